package com.norrira.ddzm;

import static com.norrira.ddzm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.ui.activity.AddDeviceActivity;
import com.norrira.ddzm.ui.activity.ControlActivity;
import com.norrira.ddzm.ui.activity.PasswordManageActivity;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.stcontrol.LockLink;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLock;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.lock.LockStandIn;

/** Jobs 53-56: the keypad passwords of a bound lock, from ControlActivity's password button. */
@RunWith(RobolectricTestRunner.class)
public class JobPasswordsTest {
    static final String MAC = "C0:11:22:33:44:66";
    ApiServer server;
    LockStandIn lock;
    PasswordManageActivity screen;

    @Before
    public void openPasswords() throws Exception {
        server = startServer();
        loginUser(server, "13900000001", "secret1", "");
        CouchDBClient.getInstance().closeDatabase(GlobalParameter.userInfo.getUserDBId());
        lock = new LockStandIn(MAC, "Door", 12);
        new LockLink(RuntimeEnvironment.getApplication(), lock);
        M2MBLEController.getController().setLock(new M2MLock(MAC, "Door", 12, 1, "admin"));
        org.robolectric.android.controller.ActivityController<AddDeviceActivity> c = org.robolectric.Robolectric.buildActivity(AddDeviceActivity.class).setup();
        AddDeviceActivity add = c.get();
        type(add, R.id.et_dev_name, "Door");
        type(add, R.id.et_dev_pwd, "admin");
        click(add, R.id.btn_add);
        for (int i = 0; i < 50 && !add.getString(R.string.cn_ana_add_device_success).equals(dialogMessage()); i++) {
            LockLink.idle(200);
            settle(20);
        }
        ok();
        c.pause().stop().destroy();
        M2MBLEController.getController().lockDisconnect();
        M2MBLEController.getController().setLock(new M2MLock(MAC, "Door", 12, 1,
                M2MBLEMessage.getInstance().DKGen(GlobalParameter.userInfo.userId)));
        org.robolectric.android.controller.ActivityController<ControlActivity> cc = org.robolectric.Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity control = cc.get();
        LockLink.idle(1000);
        click(control, R.id.password_button);
        Intent i = nextIntent(control, PasswordManageActivity.class);
        cc.pause();
        screen = open(PasswordManageActivity.class, i);
        LockLink.idle(1000);
    }

    @After
    public void stop() {
        M2MBLEController.getController().lockDisconnect();
        server.stop();
    }

    static String dialogMessage() { // TEMP until AppHarness has it
        android.app.Dialog d = dialog();
        android.widget.TextView m = d == null ? null : (android.widget.TextView) d.findViewById(R.id.message);
        return m == null ? null : m.getText().toString();
    }

    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : t.getView() != null ? String.join("\n", visibleTexts(t.getView())) : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    static void ok() {
        clickDialog(R.id.btn_ensure_datasync);
    }

    private JSONArray stored() {
        LockDocument doc = new LockDocument(CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId()), MAC);
        doc.open(false);
        JSONArray list = doc.getCombinationList();
        doc.close();
        return list;
    }

    @Test
    public void job53_countsTheStoredOneTimePasswords() throws Exception {
        assertEquals(stored().length() + "", text(screen, R.id.tv_num_pwd));
        assertEquals("10", text(screen, R.id.tv_num_pwd));
    }

    @Test
    public void job54_sendsTheFirstOneTimePasswordBySms() throws Exception {
        String first = stored().getJSONObject(0).getString("PWD");
        click(screen, R.id.ll_send_pwd);
        assertEquals(screen.getString(R.string.pma_error_send_message), dialogMessage());
        ok();
        clickDialog(R.id.tv_ensure);
        assertEquals(screen.getString(R.string.pma_pw_view_send_receiver), toast());
        assertEquals(10, stored().length());
        ((EditText) dialog().findViewById(R.id.edit)).setText("13900000002");
        clickDialog(R.id.tv_ensure);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:13900000002 " + first,
                sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
        assertEquals(9, stored().length());
        assertTrue(lock.enterCombination(first));
    }

    @Test
    public void job55_regeneratesTheOneTimePasswordsOnTheLock() throws Exception {
        String old = stored().getJSONObject(0).getString("PWD");
        M2MBLEController.getController().lockDisconnect();
        click(screen, R.id.ll_update_pwd);
        assertEquals(screen.getString(R.string.cta_disconnect), dialogMessage());
        ok();
        LockLink.idle(1000);
        assertEquals(old, stored().getJSONObject(0).getString("PWD"));
        click(screen, R.id.ll_update_pwd);
        assertEquals(screen.getString(R.string.pma_error_reset_message), dialogMessage());
        ok();
        LockLink.idle(1000);
        assertEquals(screen.getString(R.string.pma_success_generate_repo), dialogMessage());
        assertEquals("10", text(screen, R.id.tv_num_pwd));
        assertFalse(lock.enterCombination(old));
        assertTrue(lock.enterCombination(stored().getJSONObject(9).getString("PWD")));
    }

    @Test
    public void job56_setsTheSixCharacterPermanentPassword() throws Exception {
        type(screen, R.id.et_new_pwd, "12345");
        click(screen, R.id.btn_apply);
        assertEquals(screen.getString(R.string.pma_passwd_format_incorrect), toast());
        type(screen, R.id.et_new_pwd, "123456");
        click(screen, R.id.btn_apply);
        LockLink.idle(1000);
        assertEquals(screen.getString(R.string.pma_apply_ok) + "\n" + screen.getString(R.string.pma_remember_passwd), dialogMessage());
        assertFalse(lock.enterCombination("12345"));
        assertTrue(lock.enterCombination("123456"));
    }
}
