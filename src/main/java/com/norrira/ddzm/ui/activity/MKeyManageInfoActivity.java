/*
 * Lists the temporary access keys stored in the current lock's local CouchDB document and lets the
 * user revoke one. Each resume rebuilds mKeyItems from the document's key list and keeps only
 * entries whose USABLE flag is false; the adapter shows that shared list. Tapping a row opens a
 * bottom sheet whose delete text or icon calls removeMKey, which sends the receiver and lock
 * address to UserService.RemoveMKey. On a zero result code, saveData rewrites that key in the
 * local document and then rebuilds the list. Every step reads the lock address from
 * M2MBLEController's current lock at the moment it runs.
 */
package com.norrira.ddzm.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.api2.UserService;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.ui.adapter.MKeyItemAdapter;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.item.MKeyItem;
import com.norrira.stcontrol.M2MBLEController;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MKeyManageInfoActivity extends BasicActivity {
  private final static String TAG = MKeyManageInfoActivity.class.getSimpleName();
  /**
   * Shared with the adapter by reference, so upDateLocalData clears and refills this same list
   * object instead of replacing it.
   */
  private final List<MKeyItem> mKeyItems = new ArrayList<>();
  private MKeyItemAdapter adapter;
  private ListView listView;
  private LockDocument lockDocument;
  /**
   * Raw key entries from the last document read; upDateLocalData overwrites it on each refresh.
   */
  private JSONArray mKeyList;
  /**
   * Holds only the most recently opened bottom sheet, which dismissBottomDialog closes.
   */
  private Dialog mBottomDialog;

  /**
   * Any open bottom sheet is closed first. Only the back button has a case, so the reset button,
   * which shares this listener, just closes the sheet.
   */
  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      dismissBottomDialog();
      switch (v.getId()) {
        case R.id.back:
          finish();
          break;
      }

    }
  };

  private void init() {
    Toolbar mkeyToolbar = (Toolbar) findViewById(R.id.mkey_toolbar);
    setSupportActionBar(mkeyToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
    // The adapter gets mKeyItems itself, so notifyDataSetChanged after a refill is enough to
    // redraw the rows.
    adapter = new MKeyItemAdapter(MKeyManageInfoActivity.this, R.layout.mkey_item, mKeyItems);
    listView = (ListView) findViewById(R.id.mkey_list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes mKeyItems directly, which holds because the adapter draws from
        // that same list.
        showBottomDialog(mKeyItems.get(position));
      }
    });
    // INVISIBLE hides this button and the reset button below while keeping their space in the
    // layout.
    AddFloatingActionButton occupyButton = (AddFloatingActionButton) findViewById(R.id.occupy_mkey);
    occupyButton.setVisibility(View.INVISIBLE);
    ImageButton back = (ImageButton) findViewById(R.id.back);
    back.setOnClickListener(mClickListener);
    Button reSet = (Button) findViewById(R.id.reset_mkey_button);
    reSet.setVisibility(View.INVISIBLE);
    reSet.setOnClickListener(mClickListener);
  }

  /**
   * Builds a new dialog on every tap and stores it in mBottomDialog, so only the last one can be
   * dismissed through that field.
   */
  private void showBottomDialog(final MKeyItem mKeyItem) {
    mBottomDialog = new Dialog(this, R.style.bottom_dialog);
    View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_mkey_edit_info, null);
    mBottomDialog.setContentView(rootView);

    mBottomDialog.setCanceledOnTouchOutside(true);

    // The window attributes are changed after show(), and setAttributes applies them to the window
    // that is already showing.
    mBottomDialog.show();

    Window dialogWindow = mBottomDialog.getWindow();
    dialogWindow.setGravity(Gravity.BOTTOM);
    dialogWindow.setWindowAnimations(R.style.bottom_dialogstyle);  //添加动画
    WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    lp.alpha = 1f;    //设置透明度
    // measure(0, 0) uses UNSPECIFIED specs, so the measured height is the content's natural
    // height. That height replaces the MATCH_PARENT set above, so the sheet is only as tall as its
    // contents.
    rootView.measure(0, 0);
    lp.height = rootView.getMeasuredHeight();
    dialogWindow.setAttributes(lp);

    TextView name = (TextView) rootView.findViewById(R.id.tv_dev_name);
    name.setText(mKeyItem.getMkeyName());
    TextView time = (TextView) rootView.findViewById(R.id.tv_dev_id);
    // The key's status text, built in upDateLocalData, goes into the tv_dev_id view.
    time.setText(mKeyItem.getMkeyStatus());
    TextView changDeleText = (TextView) rootView.findViewById(R.id.tv_dev_del);
    ImageView changDeleImg = (ImageView) rootView.findViewById(R.id.img_dev_del);
    // The delete text and the delete icon do the same thing: close the sheet, then start the
    // removal.
    changDeleText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissBottomDialog();
        removeMKey(mKeyItem);
      }
    });
    changDeleImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissBottomDialog();
        removeMKey(mKeyItem);
      }
    });


  }

  /**
   * If the entry has no RECEIVER key, the JSONException is only printed and no request is sent.
   */
  private void removeMKey(MKeyItem mKeyItem) {
    try {
      //调用管理员删除M访问锁临时权限的api
      String phone = mKeyItem.getJsonObject().getString("RECEIVER");
      adminRemoveMKey(phone, M2MBLEController.getController().getLock().getAddress(), mKeyItem.getJsonObject());

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * A null receiver or lock address returns early with only a log line. No network shows an error
   * dialog. Otherwise a wait dialog stays up until one of the two callbacks dismisses it.
   */
  private void adminRemoveMKey(String recvUid, String mac, final JSONObject data) {
    if (recvUid == null) {
      Logger.t(TAG).d("removeMKey recvUid == null");
      return;
    }
    if (mac == null) {
      Logger.t(TAG).d("removeMKey mac == null");
      return;
    }

    if (!NetWork.isNetworkAvailable(this)) {
      Msgboxutils.ShowErrorDialog(this, null,
          getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
      return;
    }

    showWaitDialog();

    List<String> recvUids = new ArrayList<String>();
    recvUids.add(recvUid);
    // The server takes a list of receivers, here with one element, plus the lock address and the
    // user's token and id.
    UserService.RemoveMKey(ServerParameter.API_BASE,
        !GlobalParameter.isDebugMode,
        GlobalParameter.userInfo.userToken,
        GlobalParameter.userInfo.userId,
        recvUids,
        mac,
        new Callback<ResponseBody>() {

          @Override
          public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            dismissWaitDialog();

            try {

              // A missing body or a body that is not JSON with code and message raises an
              // exception, which the catch below turns into the generic delete-error dialog.
              String responseData = response.body().string();
              JSONObject jsonObject = new JSONObject(responseData);
              Logger.t(TAG).json(responseData);
              int code = jsonObject.getInt("code");
              String message = jsonObject.getString("message");

              if (code == 0) {

                // A null comment and start of -1 select the second branch in saveData, which
                // rewrites the key locally and then refreshes the list.
                saveData(data, recvUid, null, -1, -1, false);

                Msgboxutils.ShowRightDialog(MKeyManageInfoActivity.this, null,
                    getString(R.string.cn_mkma_allocate_change_delete_success),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    });

              } else {
                Msgboxutils.ShowErrorDialog(MKeyManageInfoActivity.this, null,
                    message,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    });
              }
            } catch (Exception e) {
              Logger.t(TAG).e(e, TAG);
              Msgboxutils.ShowErrorDialog(MKeyManageInfoActivity.this, null,
                  getString(R.string.cn_mkma_allocate_change_delete_error),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  });
            }
          }

          @Override
          public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.t(TAG).e(t, TAG);
            dismissWaitDialog();
            Msgboxutils.ShowErrorDialog(MKeyManageInfoActivity.this, null,
                getString(R.string.cn_mkma_allocate_change_delete_error),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
                });
          }


        });
  }

  /**
   * Always removes the entry with the JSON's PIN before any add, so an add replaces that key. The
   * branch is picked from the arguments: (uid, "x", 100) uses the given comment and times; (uid,
   * null, -1) adds the default name with zero times; (uid, null, 5) decodes COMMENT from the JSON;
   * (null, "x", …) takes RECEIVER from the JSON. Any other combination leaves the key only
   * removed. A null jsonObject does nothing at all, not even a refresh.
   */
  public void saveData(JSONObject jsonObject, String recvUid, String comment, long start, long end, boolean isMKey) {
    M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
    LockDocument lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());

    if (jsonObject != null) {

      try {

        int PIN = jsonObject.getInt("PIN");
        String LTK = jsonObject.getString("LTK");


        lockDocument.open(false);
        lockDocument.removemKey(PIN);

        if (recvUid != null && comment != null && start >= 0) {
          // LTK is stored in the JSON as a hex string and is turned into bytes here.
          lockDocument.addmKey(PIN, M2MStringUtils.hexStringToByteArray(LTK), false, comment, start, end, recvUid);
        } else if (recvUid != null && comment == null && start < 0) {
          lockDocument.addmKey(PIN, M2MStringUtils.hexStringToByteArray(LTK), true, getString(R.string.cn_ada_add_name), 0, 0, "123");
        } else if (recvUid != null && comment == null && start >= 0) {
          // COMMENT in the JSON is hex-encoded UTF-8; the fallback is encoded the same way so the
          // decode below handles both.
          String commentTmp = jsonObject.getString("COMMENT");
          if (commentTmp == null) {
            commentTmp = M2MStringUtils.utf8Str2HexStr(getString(R.string.cn_ada_add_name));
          }

          lockDocument.addmKey(PIN, M2MStringUtils.hexStringToByteArray(LTK), false, M2MStringUtils.hexStr2Utf8Str(commentTmp), start, end, recvUid);
        } else if (recvUid == null && comment != null) {
          recvUid = jsonObject.getString("RECEIVER");
          lockDocument.addmKey(PIN, M2MStringUtils.hexStringToByteArray(LTK), false, comment, start, end, recvUid);
        }

        // The changes reach the document on commit, before it is closed.
        lockDocument.commit();
        lockDocument.close();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // The list is refreshed even when reading PIN or LTK failed.
      upDateLocalData();
    }
  }

  private void dismissBottomDialog() {
    if (mBottomDialog != null && mBottomDialog.isShowing()) {
      mBottomDialog.dismiss();
    }
  }

  /**
   * Each call opens the lock document read-only, as in the other uses here, copies its key list
   * and closes it again before building any rows.
   */
  private void upDateLocalData() {

    mKeyItems.clear();

    M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
    LockDocument lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());
    lockDocument.open(false);
    mKeyList = lockDocument.getmKeyList();
    lockDocument.close();

    if (mKeyList != null) {

      // Receivers recorded by LSTO for this user and lock; a key whose receiver is missing from
      // this set is flagged as deleted.
      Set<String> appLatestAllocateMkeyList = LSTO.getInstance().getAppLatestAllocateMkeyList(GlobalParameter.userInfo.userId, M2MBLEController.getController().getLock().getAddress());
      for (int i = 0; i < mKeyList.length(); i++) {
        try {
          JSONObject json = mKeyList.getJSONObject(i);
          // Entries with USABLE true are skipped and never listed.
          if (!json.getBoolean("USABLE")) {
            String name = json.getString("COMMENT");
            long time = json.getLong("AUTH_END");
            String recvPhone = json.getString("RECEIVER");
            boolean isDel = false;
            if (!appLatestAllocateMkeyList.contains(recvPhone)) {
              isDel = true;
            }

            // AUTH_END of 0 gets the two limit-time strings with no date. A nonzero value is in
            // seconds, so it is multiplied by 1000 to compare with currentTimeMillis. For example,
            // AUTH_END 1000 gives 1,000,000 ms, which is in the past, so the expired branch is
            // taken.
            if (time == 0) {
              String Status;
              if (isDel) {
                Status = getString(R.string.cn_mkma_limit_time) + getString(R.string.cn_mkma_limit_time_) + getString(R.string.cn_mkma_user_del);
              } else {
                Status = getString(R.string.cn_mkma_limit_time) + getString(R.string.cn_mkma_limit_time_);
              }
              MKeyItem mKeyItem = new MKeyItem(M2MStringUtils.hexStr2Utf8Str(name), Status, json, isDel);
              mKeyItems.add(mKeyItem);

            } else if (1000 * time < System.currentTimeMillis()) {

              String Status;
              if (isDel) {
                Status = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString(1000 * time) + getString(R.string.cn_mkma_user_del);
              } else {
                Status = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString(1000 * time) + getString(R.string.cn_mkma_limit_time_out);
              }
              // Expired keys always pass true as the last argument, whatever isDel is.
              MKeyItem mKeyItem = new MKeyItem(M2MStringUtils.hexStr2Utf8Str(name), Status, json, true);
              mKeyItems.add(mKeyItem);
            } else {
              String Status;
              if (isDel) {
                Status = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString(1000 * time) + getString(R.string.cn_mkma_user_del);
              } else {
                Status = getString(R.string.cn_mkma_limit_time) + M2MStringUtils.GetFormatDateString(1000 * time);
              }
              MKeyItem mKeyItem = new MKeyItem(M2MStringUtils.hexStr2Utf8Str(name), Status, json, isDel);
              mKeyItems.add(mKeyItem);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (Exception ee) {
          ee.printStackTrace();
        }

      }
    }

    // notifyDataSetChanged must run on the UI thread. runOnUiThread runs it at once when already
    // there and posts it otherwise.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        adapter.notifyDataSetChanged();
      }
    });

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mkey_manage);
    init();
    M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
    lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());


  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    // Reloading on each resume makes the list reflect document changes made while this screen was
    // in the background.
    upDateLocalData();

  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

}
