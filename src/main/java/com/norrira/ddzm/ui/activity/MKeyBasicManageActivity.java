/*
 * Base activity for managing mKeys: it loads the user's key list from the server on every resume
 * and sends allocate, remove and change-duration requests through UserService with Retrofit
 * callbacks. Each request follows the same path: check the network, show a wait dialog, make the
 * call, then read the `code` and `message` fields from the JSON reply. A zero code hands the data
 * to saveData or getListSaveData, which rewrite LockDocument entries in the user's CouchDB
 * database and then call the mKeyDataUpdate hook. saveData and hasAllocateMKey both work on the
 * lock currently held by M2MBLEController, so a lock must be set on the controller before they
 * run. An allocation chains into a silent list refresh with isAllocate set, and the allocation
 * success dialog is shown only when that refresh finishes.
 */
package com.norrira.ddzm.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.norrira.androidutils.dialog.Msgboxutils;
import com.norrira.androidutils.network.NetWork;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.api2.UserService;
import com.norrira.couchdb.CouchDBClient;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.norrira.LockDocument;
import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.app.ServerParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MKeyBasicManageActivity extends BleBasicControlActivity {
    private static final String TAG = MKeyBasicManageActivity.class.getSimpleName();

    /**
     * Resolved once, when the activity object is built, so GlobalParameter.userInfo must already
     * be filled in by then; every method here except getListSaveData writes through this handle.
     */
    private final M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());

    /**
     * Empty hook that subclasses can override to refresh their views. It runs after a local
     * document is deleted, after a non-allocating saveData, and at the end of every
     * getListSaveData.
     */
    protected void mKeyDataUpdate(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs as a silent refresh (auto-update set, not an allocation), so being offline or
        // getting a server error shows no dialog and no wait dialog on resume.
        getMKeyList(true, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true after showing the error dialog for the first key entry whose USABLE flag is
     * false; otherwise it returns false, including when the list is null. For example, with
     * [{USABLE:true},{USABLE:false}] the loop shows the dialog at index 1 and returns true.
     */
    public boolean hasAllocateMKey(){
        LockDocument lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());
        lockDocument.open(false);
        JSONArray jsonArray = lockDocument.getmKeyList();
        // The document is closed before the loop, so the scan only reads the array that was
        // already fetched.
        lockDocument.close();
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    //已分配密钥不可删除
                    if (!jsonObject.getBoolean("USABLE")) {
                        Msgboxutils.ShowErrorDialog(this, null, getString(R.string.cn_mda_del_alarm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        // Returning at the first match means at most one dialog is shown, however
                        // many entries are unusable.
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An entry that fails to parse, or has no USABLE key, stops the scan and
                    // reports false, so entries after it are never checked.
                    return false;
                }catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    //管理员删除密钥
    public void adminRemoveMKey(final String recvUid, String mac, final JSONObject data){
        // A null uid or MAC only writes a log line and returns, with no dialog and no request.
        // Callers get no sign of this.
        if(recvUid == null){
            Logger.t(TAG).d("removeMKey recvUid == null");
            return;
        }
        if(mac == null){
            Logger.t(TAG).d("removeMKey mac == null");
            return;
        }

        if(!NetWork.isNetworkAvailable(this)){
            Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            return;
        }
        showWaitDialog();
        // The remove endpoint takes a list of receivers, so the single uid is wrapped in a
        // one-element list.
        List<String> recvUids = new ArrayList<>();
        recvUids.add(recvUid);
        UserService.RemoveMKey(ServerParameter.API_BASE, !GlobalParameter.isDebugMode,
                GlobalParameter.userInfo.userToken, GlobalParameter.userInfo.userId, recvUids, mac, new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The wait dialog is closed before any parsing, so every outcome below,
                        // including exceptions, leaves it closed.
                        dismissWaitDialog();
                        try {
                            // Retrofit gives a null body for non-2xx responses, so the
                            // NullPointerException here is caught below and shown as the delete
                            // error dialog.
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            Logger.t(TAG).json(responseData);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if(code == 0) {
                                // With a non-null uid, a null comment and a start of -1, saveData
                                // takes its second branch: the key is put back as usable, with the
                                // default name and zero times. Its isAllocate is false, so only
                                // the hook runs afterwards.
                                saveData(data,recvUid,null,-1l,-1,false);
                                Msgboxutils.ShowRightDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_allocate_change_delete_success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }else{
                                Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_allocate_change_delete_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        dismissWaitDialog();
                        Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_allocate_change_delete_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                    }
                });
    }

    /**
     * Follows the same request pattern as adminRemoveMKey. On success the local entry keeps its
     * PIN and LTK, and only its time window and receiver are rewritten.
     */
    public void changeMKeyDuration(final String recvUid, String deviceMac, long startTime, long endTime, final JSONObject data){
        if(recvUid == null){
            Logger.t(TAG).d("changeMKeyDuration recvUid == null");
            return;
        }
        if(deviceMac == null){
            Logger.t(TAG).d("changeMKeyDuration deviceMac == null");
            return;
        }

        if(!NetWork.isNetworkAvailable(this)){
            Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            return;
        }
        showWaitDialog();
        UserService.ChangeMKeyDuration(ServerParameter.API_BASE, !GlobalParameter.isDebugMode,
                GlobalParameter.userInfo.userToken, GlobalParameter.userInfo.userId, recvUid, deviceMac, startTime, endTime, new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dismissWaitDialog();
                        try {
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            Logger.t(TAG).json(responseData);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if(code == 0) {
                                // A non-null uid, a null comment and a start time of 0 or more
                                // select saveData's third branch. The name comes from the entry's
                                // COMMENT, or from the default name when that is absent.
                                saveData(data,recvUid,null,startTime,endTime,false);
                                Msgboxutils.ShowRightDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_change_time_success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }else{
                                Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_change_time_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        dismissWaitDialog();
                        Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_change_time_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                    }
                });
    }

    /**
     * The five null checks run in a fixed order, and the first null one logs and returns silently.
     * The comment is expected to be hex-encoded, because it is decoded back to UTF-8 when saved.
     */
    public void allocateMKey(final String recvPhone, String mKeyData, String mKeyMD5, String deviceMac, String comment, final long startTime, final long endTime, final JSONObject data){
        if(recvPhone == null){
            Logger.t(TAG).d("allocateMKey recvPhone == null");
            return;
        }
        if(deviceMac == null){
            Logger.t(TAG).d("allocateMKey deviceMac == null");
            return;
        }
        if(mKeyMD5 == null){
            Logger.t(TAG).d("allocateMKey mKeyMD5 == null");
            return;
        }
        if(comment == null){
            Logger.t(TAG).d("allocateMKey comment == null");
            return;
        }
        if(mKeyData == null){
            Logger.t(TAG).d("allocateMKey mKeyData == null");
            return;
        }

        if(!NetWork.isNetworkAvailable(this)){
            Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            return;
        }
        showWaitDialog();
        UserService.AllocateMKey(ServerParameter.API_BASE, !GlobalParameter.isDebugMode,
                GlobalParameter.userInfo.userToken, GlobalParameter.userInfo.userId, recvPhone,
                mKeyData, mKeyMD5, deviceMac, comment, startTime, endTime, new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The wait dialog closed here opens again at once, because the success
                        // path goes on into getMKeyList with isAllocate set.
                        dismissWaitDialog();
                        try {
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            Logger.t(TAG).json(responseData);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if(code == 0) {
                                // The receiver's uid comes from the server reply, not from the
                                // phone number that was sent. saveData stores that uid with the
                                // key.
                                String recv_uid = jsonObject.getString("recv_uid");
                                // A non-null uid and comment, with a start time of 0 or more,
                                // select saveData's first branch and store the key as not usable.
                                // Because isAllocate is true, saveData then re-fetches the list,
                                // and that fetch shows the success dialog, so none is shown here.
                                saveData(data,recv_uid, M2MStringUtils.hexStr2Utf8Str(comment),startTime,endTime, true);
                            }else{
                                Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_allocate_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        dismissWaitDialog();
                        Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mkma_allocate_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                    }
                });
    }

    //用户删除密钥
    public void userRemoveMKey(final String deviceMac){
        // Unlike the admin calls, this one needs only the device MAC; the server works out the key
        // from the user's token and id.
        if(deviceMac == null){
            Logger.t(TAG).d("userRemoveMKey deviceMac == null");
            return;
        }

        if(!NetWork.isNetworkAvailable(this)){
            Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            return;
        }
        showWaitDialog();
        UserService.UserRemoveMKey(ServerParameter.API_BASE, !GlobalParameter.isDebugMode,
                GlobalParameter.userInfo.userToken, GlobalParameter.userInfo.userId, deviceMac, new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Here the wait dialog is closed inside each branch, after the local work
                        // is done, not before parsing.
                        try {
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            Logger.t(TAG).json(responseData);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if(code == 0) {
                                //删除本地的mKey文件
                                delelockDocument(deviceMac);
                                dismissWaitDialog();
                                Msgboxutils.ShowRightDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mda_del_success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }else{
                                dismissWaitDialog();
                                Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).e(e, TAG);
                            dismissWaitDialog();
                            Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mda_del_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        dismissWaitDialog();
                        Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mda_del_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                    }
                });
    }

    //请求密钥列表
    public void getMKeyList(final boolean isAutoUpDate, final boolean isAllocate){
        // isAutoUpDate hides the offline dialog, the wait dialog and every result dialog.
        // isAllocate forces the wait dialog on and also hides the result dialogs.
        if(!NetWork.isNetworkAvailable(this)){
            if(!isAutoUpDate) {
                Msgboxutils.ShowErrorDialog(this, null, getString(R.string.network_inavailable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
            }
            return;
        }
        // The calls used here are (true,false) on resume, which is fully silent, and (true,true)
        // after an allocation, which shows the wait dialog and later the allocation success
        // dialog. With (false,false) the user gets the wait dialog and a result dialog.
        if(!isAutoUpDate) {
            showWaitDialog();
        }
        if(isAllocate){
            showWaitDialog();
        }
        UserService.GetMKeyList(ServerParameter.API_BASE, !GlobalParameter.isDebugMode,
                GlobalParameter.userInfo.userToken,GlobalParameter.userInfo.userId, new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String responseData = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseData);
                            Logger.t(TAG).json(responseData);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if(code == 0) {
                                // The list is saved before the wait dialog is closed, so on an
                                // allocation the success dialog from getListSaveData opens while
                                // the wait dialog is still up.
                                getListSaveData(jsonObject,isAllocate);
                                dismissWaitDialog();
                                // Result dialogs appear only for a manual refresh, where neither
                                // flag is set.
                                if(!isAutoUpDate && !isAllocate) {
                                    Msgboxutils.ShowRightDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mda_get_remote_success), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    });
                                }
                            }else{
                                dismissWaitDialog();
                                if(!isAutoUpDate && !isAllocate) {
                                    Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, message, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // This catch also receives the unchecked exceptions that
                            // getListSaveData lets through from splitting and parsing a decrypted
                            // key.
                            Logger.t(TAG).e(e, TAG);
                            dismissWaitDialog();
                            if(!isAutoUpDate && !isAllocate) {
                                Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mda_get_remote_error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.t(TAG).e(t, TAG);
                        dismissWaitDialog();
                        if(!isAutoUpDate && !isAllocate) {
                            Msgboxutils.ShowErrorDialog(MKeyBasicManageActivity.this, null, getString(R.string.cn_mda_get_remote_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                        }
                    }
                });
    }

    //删除lockDocument
    public void delelockDocument(String deviceMac){
        //删除本地的mKey文件
        db.deleteDoc(deviceMac);
        // Listeners are told after the delete, so a subclass reload will no longer see this lock.
        mKeyDataUpdate();
    }

    /**
     * Rewrites one key entry, found by its PIN, in the current lock's document. The branch is
     * picked by which of recvUid and comment are null and whether startTime is negative. A null
     * jsonObject does nothing, not even the follow-up refresh or hook.
     */
    public void saveData(JSONObject jsonObject,String recvUid,String comment,long startTime,long endTime,boolean isAllocate){
        LockDocument lockDocument = new LockDocument(db, M2MBLEController.getController().getLock().getAddress());
        if(jsonObject != null) {
            try {
                // PIN selects the entry, and LTK is a hex string turned into bytes for each
                // re-add. Any existing entry with this PIN is removed first, so a re-add replaces
                // it instead of adding a second copy.
                int pin = jsonObject.getInt("PIN");
                String ltk = jsonObject.getString("LTK");
                lockDocument.open(false);
                lockDocument.removemKey(pin);
                // Allocation path: the key is stored as not usable, with the caller's comment,
                // time window and the receiver's uid.
                if(recvUid != null && comment != null && startTime >= 0) {//添加自己接收的M2Mkey
                    lockDocument.addmKey(pin, M2MStringUtils.hexStringToByteArray(ltk), false, comment, startTime, endTime, recvUid);
                }else if(recvUid != null && comment == null && startTime < 0){//删除自己接收的M2Mkey
                    // Path for a removed receiver: the key goes back as usable, with the default
                    // name and zero start and end times.
                    lockDocument.addmKey(pin, M2MStringUtils.hexStringToByteArray(ltk), true, getString(R.string.cn_ada_add_name),0,0,"123");
                }else if(recvUid != null && comment == null && startTime >= 0){//修改时间自己接收的M2Mkey
                    // optString with a null fallback returns null when COMMENT is missing. The
                    // default name is then hex-encoded so that the decode below handles both cases
                    // the same way.
                    String name = jsonObject.optString("COMMENT", null);
                    if(name == null){
                        name = M2MStringUtils.utf8Str2HexStr(getString(R.string.cn_ada_add_name));
                    }
                    lockDocument.addmKey(pin, M2MStringUtils.hexStringToByteArray(ltk), false, M2MStringUtils.hexStr2Utf8Str(name),startTime,endTime,recvUid);
                }else if(recvUid == null && comment != null) {//添加或修改已经分配过的M2Mkey
                    String phone = jsonObject.getString("RECEIVER");
                    lockDocument.addmKey(pin, M2MStringUtils.hexStringToByteArray(ltk), false, comment,startTime,endTime,phone);
                }//删除已分配过的M2Mkey Nothing
                // If no branch matched (null recvUid and null comment), the entry stays removed
                // and that removal is what gets committed.
                lockDocument.commit();
                lockDocument.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs whether or not the PIN and LTK were read. An allocation triggers a silent
            // list re-fetch that ends in the success dialog; any other call only fires the hook.
            if(isAllocate){
                getMKeyList(true,isAllocate);
            }else {
                mKeyDataUpdate();
            }
        }
    }

    /**
     * Rebuilds local state from the server lists. Each entry in remotekeys becomes one lock
     * document holding one key, and each entry in managedkeys adds a receiver and MAC tag. Both
     * sets are then stored per user in LSTO.
     */
    private void getListSaveData(JSONObject data,boolean isAllocate){
        Set<String> allocateSet = new HashSet<>();
        Set<String> receiveSet = new HashSet<>();

        try {
            JSONArray remotekeys = data.getJSONArray("remotekeys");
            for(int i=0;i<remotekeys.length();i++) {
                JSONObject dataInfo = remotekeys.getJSONObject(i);
                String mkey_data = dataInfo.getString("mkey_data");
                String device_mac = dataInfo.getString("device_mac");
                long endTime = dataInfo.getLong("to_time");
                long startTime = dataInfo.getLong("from_time");

                // Decryption uses the device MAC; a null result skips the entry, which then never
                // reaches receiveSet.
                String decryptedMkey = M2MBLEMessage.getInstance().decryptmKey(device_mac,mkey_data);
                if(decryptedMkey != null) {
                    JSONObject jsonObject = new JSONObject();
                    // The caret is escaped because it is an anchor in regular expressions. Fields
                    // are read by position: 0 is the name, 2 the key hex, 3 the key id and 5 the
                    // lock type.
                    String lock_info[] = decryptedMkey.split("\\^");
                    String name = lock_info[0];
                    jsonObject.put("name", name);
                    // A non-numeric field, or fewer than six parts, throws an unchecked exception
                    // that the JSONException catch does not handle. It therefore goes back to the
                    // catch in getMKeyList's onResponse, and the LSTO sets are not written.
                    int decrpted_lock_type = Integer.parseInt(lock_info[5]);
                    jsonObject.put("decrpted_lock_type", decrpted_lock_type);
                    int decrpted_mkey_id = Integer.parseInt(lock_info[3]);
                    jsonObject.put("decrpted_mkey_id", decrpted_mkey_id);
                    byte[] decrpted_mkey = M2MStringUtils.hexStringToByteArray(lock_info[2]);
                    Logger.t(TAG).json(jsonObject.toString());

                    // The local db shadows the field but is fetched from the same user database
                    // id.
                    M2MDatabase db = CouchDBClient.getInstance().getDatabase(GlobalParameter.userInfo.getUserDBId());
                    LockDocument lockDocument = new LockDocument(db,device_mac);
                    lockDocument.open(true);
                    //判断是否进行修改密钥添加操作
                    JSONArray mkeyJSONArray = lockDocument.getmKeyList();
                    // If the document already holds keys, the first entry's comment is kept, so a
                    // user-set name survives the refresh. Otherwise the name from the decrypted
                    // key is used.
                    if(mkeyJSONArray != null && mkeyJSONArray.length() != 0) {
                        JSONObject mKeyJSONObject = mkeyJSONArray.getJSONObject(0);
                        String comment = M2MStringUtils.hexStr2Utf8Str(mKeyJSONObject.getString("COMMENT"));
                        // All existing keys are cleared before the add, so each received lock
                        // document ends up holding exactly one key entry.
                        lockDocument.removeAllmKey();
                        lockDocument.addmKey(decrpted_mkey_id, decrpted_mkey, false, comment, startTime, endTime, "123");
                    }else {
                        lockDocument.removeAllmKey();
                        lockDocument.addmKey(decrpted_mkey_id, decrpted_mkey, false, name, startTime, endTime, "123");
                    }
                    // Lock-level fields are rewritten on every refresh, so local edits to them are
                    // replaced by the decrypted values and the fixed comment string.
                    lockDocument.setLockId(device_mac);
                    lockDocument.setLockComment(getString(R.string.cn_mda_get_remote));
                    lockDocument.setLockType(decrpted_lock_type);
                    lockDocument.setUsermKeyId(decrpted_mkey_id);
                    lockDocument.setUsermKeyLTK(decrpted_mkey);
                    lockDocument.setLockAppVersion("0.1");
                    lockDocument.commit();
                    lockDocument.close();

                    // The set only holds MACs whose key decrypted and was saved.
                    receiveSet.add(device_mac);
                }else{
                    Logger.t(TAG).d("failed to decrypt mKey");
                }
            }
            JSONArray managedkeys = data.getJSONArray("managedkeys");
            for(int i = 0 ;i < managedkeys.length();i++) {
                JSONObject dataInfo = managedkeys.getJSONObject(i);
                String device_mac = dataInfo.getString("device_mac");
                String receiver = dataInfo.getString("receiver");
                // Each managed key is recorded as receiver, underscore, MAC; for example receiver
                // u1 and MAC AA:BB give u1_AA:BB, and a duplicate pair adds nothing.
                allocateSet.add(receiver + "_" + device_mac);
            }
        } catch (JSONException e) {
            // A JSON error stops both loops, but the sets collected so far are still written
            // below.
            e.printStackTrace();
        }
        // Both LSTO lists are replaced, not merged, under the current user's id on every
        // successful refresh.
        LSTO.getInstance().setAppLatestAllocateMkeyList(GlobalParameter.userInfo.userId,allocateSet);
        LSTO.getInstance().setAppLatestReceiveMkeyList(GlobalParameter.userInfo.userId,receiveSet);
        mKeyDataUpdate();
        // This is the only place the allocation success dialog is shown, after the re-fetch that
        // allocateMKey started through saveData.
        if(isAllocate) {
            Msgboxutils.ShowRightDialog(this, null, getString(R.string.cn_mkma_allocate_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }
}
