/*
 * Turns raw lock logs into stored log documents with readable labels. The constructor reads the
 * lock's mKey, RFID and fingerprint lists once and caches each entry's hex-decoded comment in a
 * map, keyed by a type prefix plus a number. insert then takes each log in turn: it picks a
 * command label and an operator label from those maps, derives a key UUID for mKeys, and writes
 * one document per log. The key ranges, capacities and the lock address used in document ids all
 * come from the controller's current lock, so that lock must be set before insert runs.
 */
package com.norrira.couchdb.norrira;

import android.content.Context;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.ddzm.R;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MBLEProtocol;
import com.norrira.stcontrol.M2MLog;
import com.orhanobut.logger.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogDocumentInsert {
    private static final String TAG = LogDocumentInsert.class.getSimpleName();

    private M2MDatabase db;
    private Context context;
    private LockDocument lockDocument;

    private static final String MKEY_TAG = "mkey";
    private static final String RFID_TAG = "rfid";
    private static final String FINGER_TAG = "finger";

    /**
     * Comment caches filled only by the constructor, e.g. the comment for pin 3 is stored under
     * "mkey3". Any lookup that misses falls back to the unknown-user label.
     */
    private final JSONObject mkeyLogJson = new JSONObject();
    private final JSONObject rfidLogJson = new JSONObject();
    private final JSONObject fingerLogJson = new JSONObject();

    /**
     * Loads the key, RFID and fingerprint comments of the lock so they can be attached to its logs.
     */
    public LogDocumentInsert(Context context, M2MDatabase db, String mac){
        if (db == null){
            throw  new NullPointerException("M2MDatabase == null");
        }
        if(mac == null){
            throw new NullPointerException("mac == null");
        }
        if(context == null){
            throw new NullPointerException("context == null");
        }

        this.db = db;
        this.context = context;

        // The lock document is opened read-only just long enough to copy the three lists. It is
        // opened again for each mKey log by getLtkByPIN.
        lockDocument = new LockDocument(this.db, mac);
        lockDocument.open(false);
        JSONArray jsonArrayMkey = lockDocument.getmKeyList();
        JSONArray jsonArrayRfid = lockDocument.getRfidList();
        JSONArray jsonArrayFinger = lockDocument.getFingerprintList();
        lockDocument.close();

        if(jsonArrayMkey != null){
            for(int i = 0; i < jsonArrayMkey.length(); i ++){
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArrayMkey.getJSONObject(i);
                    // Only mKeys whose usable flag is false get a cached comment, so every other
                    // pin is labelled as an unknown user by getmKeyComment. An entry with no
                    // usable flag throws here and is skipped.
                    if(!jsonObject.getBoolean(LockDocument.KEY_USABLE)){
                        mkeyLogJson.put(MKEY_TAG + jsonObject.getInt(LockDocument.KEY_PIN), M2MStringUtils.hexStr2Utf8Str(jsonObject.getString(LockDocument.KEY_COMMENT)));
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped on its own, so one bad record does not stop the
                    // rest of the list from being cached.
                    e.printStackTrace();
                }
            }
        }

        if(jsonArrayFinger != null){
            for(int i = 0; i < jsonArrayFinger.length(); i ++){
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArrayFinger.getJSONObject(i);
                    // Fingerprints are keyed by their id, which matches the mFingerprintId that
                    // getFingerComment looks up.
                    fingerLogJson.put(FINGER_TAG + jsonObject.getInt(LockDocument.KEY_ID), M2MStringUtils.hexStr2Utf8Str(jsonObject.getString(LockDocument.KEY_COMMENT)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(jsonArrayRfid != null){
            for(int i = 0; i < jsonArrayRfid.length(); i ++){
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArrayRfid.getJSONObject(i);
                    // RFID entries are keyed by their flash value, which is what getRfidComment
                    // later receives from mRfidFlash.
                    rfidLogJson.put(RFID_TAG + jsonObject.getInt(LockDocument.KEY_RFID_FLASH), M2MStringUtils.hexStr2Utf8Str(jsonObject.getString(LockDocument.KEY_COMMENT)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.t(TAG).json(mkeyLogJson.toString());
        Logger.t(TAG).json(rfidLogJson.toString());
        Logger.t(TAG).json(fingerLogJson.toString());

    }

    /**
     * Each log is annotated in place with its command label, operator label and key UUID, then
     * written to its own document. A null list throws at the loop. Documents are committed one at
     * a time, so a failure part-way leaves the earlier logs stored.
     */
    public void insert(List<M2MLog> log_list)
    {
        for(M2MLog log : log_list) {
            log.mCmdComment = getCmdComment(log.mCmdType);
            log.mKeyComment = getKeyComment(log);

            // Ids have the form address_logId, e.g. lock "L1" and log 42 give "L1_42". A given
            // lock and log id therefore always map to the same document. The query view recovers
            // the lock part by splitting at the underscore.
            String doc_id = genLogId(M2MBLEController.getController().getLock().getAddress() , log.mLogId);
            log.mKeyUuid = getKeyUuid(log.mKeyId);

            LogDocument log_doc = new LogDocument(db, doc_id);
            log_doc.open(true);

            log_doc.setLockId(M2MBLEController.getController().getLock().getAddress());
            log_doc.setLogId(log.mLogId);
            log_doc.setCmdType(log.getCmdID());
            log_doc.setTimeStamp(log.mTimeStp);
            log_doc.setKeyId(log.mKeyId);
            // The admin key gets a fixed UUID string instead of one derived from a stored LTK.
            if(M2MBLEProtocol.KEY_ADMIN == log.mKeyId) {
                log_doc.setKeyUuid("00000000000000000000000000000000");
            } else {
                log_doc.setKeyUuid(log.mKeyUuid);
            }
            log_doc.setKeyComment(log.mKeyComment);
            log_doc.setOrigLog(log.mOrigLog);
            log_doc.setLogId(log.mLogId);

            log_doc.commit();

            log_doc.close();
        }
    }

    /**
     * Maps a command type to its localized label. Any type not listed, including null, falls back
     * to the unlock label.
     */
    private String getCmdComment(M2MBLEController.CmdType cmd_type)
    {
        String cmd_desc = null;
        if(M2MBLEController.CmdType.CMDTYPE_UNLOCK == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_unlock);
        } else if (M2MBLEController.CmdType.CMDTYPE_ALARMON == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_unalarm);
        } else if (M2MBLEController.CmdType.CMDTYPE_ALARMOFF == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_alarm);
        } else if(M2MBLEController.CmdType.CMDTYPE_OFFICEMODE == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_on_office);
        } else if(M2MBLEController.CmdType.CMDTYPE_HOMEMODE == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_on_home);
        } else if (M2MBLEController.CmdType.CMDTYPE_SYNCTIME == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_sync);
        } else if (M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_illegal_operate);
        } else if (M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES == cmd_type) {
            cmd_desc = context.getString(R.string.cn_lla_illegal_key_tries);
        } else {
            cmd_desc = context.getString(R.string.cn_lla_unlock);
        }
        return cmd_desc;
    }

    private String getKeyComment(M2MLog log)
    {
        String log_comment = null;

        // Ranges are tested in order and the first match wins. Example: with an mKey capacity of
        // 10, ids 1..11 are mKeys; with an sKey capacity of 5, the sKey range is
        // KEY_FIRST_SKEY..KEY_FIRST_SKEY+4. sKey, password and the other listed ids carry no
        // stored comment.
        if(log.mKeyId >= 1 && log.mKeyId <= (M2MBLEController.getController().getLock().getmKeyCapacity() + 1)) {
            // Within the mKey range, the admin id is labelled directly instead of being looked up
            // in the cache.
            if(M2MBLEProtocol.KEY_ADMIN == log.mKeyId) {
                log_comment = context.getString(R.string.cn_lla_admin);
            } else {
                Logger.t(TAG).d("go to get mkey comment . id = " + log.mKeyId);
                log_comment = getmKeyComment(log.mKeyId);
            }
        } else if (log.mKeyId >= M2MBLEProtocol.KEY_FIRST_SKEY && log.mKeyId <= (M2MBLEController.getController().getLock().getsKeyCapacity() + M2MBLEProtocol.KEY_FIRST_SKEY - 1)) {
            //KEYTYPE_sKey
            log_comment = null;
        } else if(M2MBLEProtocol.KEY_FINGERPRINT == log.mKeyId) {
            //KEYTYPE_FINGER
            Logger.t(TAG).d("go to get finger comment . id = " + log.mFingerprintId);
            // Fingerprint and RFID logs are matched by their own sub-id. mKeyId only tells which
            // kind of key was used.
            log_comment = getFingerComment(log.mFingerprintId);
        } else if(M2MBLEProtocol.KEY_COMBINATION == log.mKeyId) {
            //KEYTYPE_PW
            log_comment = null;
        } else if(M2MBLEProtocol.KEY_RFID == log.mKeyId) {
            //KEYTYPE_RFID
            Logger.t(TAG).d("go to get rfid comment . flash = " + log.mRfidFlash);
            log_comment = getRfidComment(log.mRfidFlash);
        } else if(127 == log.mKeyId) {
            //KEYTYPE_VOICE
            log_comment = null;
        } else if(128 == log.mKeyId) {
            //KEYTYPE_PHONE
            log_comment = null;
        } else {
            //UNKNOWN
            log_comment = null;
        }
        // Every path without a label ends here, so this method never returns null.
        if(null == log_comment) {
            log_comment = context.getString(R.string.cn_lla_unkown_user);
        }
        return log_comment;
    }

    private String getmKeyComment(int pin) {
        String data = null;

        if (mkeyLogJson != null) {
            try {
                // getString throws when the key is absent. The exception is printed and data stays
                // null, which the check below turns into the unknown-user label.
                data = mkeyLogJson.getString(MKEY_TAG + pin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null == data) {
            data =  context.getString(R.string.cn_lla_unkown_user);
        }
        return data;
    }

    private String getFingerComment(int id) {
        String data = null;

        if (fingerLogJson != null) {
            try {
                // Same miss handling as getmKeyComment: an id with no cached entry yields the
                // unknown-user label.
                data = fingerLogJson.getString(FINGER_TAG + id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null == data) {
            data =  context.getString(R.string.cn_lla_unkown_user);
        }
        return data;
    }

    private String getRfidComment(int flash) {
        String data = null;

        if (rfidLogJson != null) {
            try {
                // An RFID flash value with no cached entry also ends up as the unknown-user label.
                data = rfidLogJson.getString(RFID_TAG + flash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null == data) {
            data =  context.getString(R.string.cn_lla_unkown_user);
        }
        return data;
    }

    private String genLogId(String lock_id, int log_id) {
        return lock_id + "_" + log_id;
    }

    /**
     * Returns the hex form of the MD5 digest of the given bytes, or null when the bytes are null.
     */
    private String genKeyUuid(byte[] key_identifier){
        String key_uuid = null;
        if (key_identifier == null) {
            key_uuid=null;
        } else {
            byte[] digest = M2MBLEMessage.getInstance().computeMD5(key_identifier);
            key_uuid = M2MStringUtils.byteArrayToHexString(digest);
        }
        return key_uuid;
    }

    /**
     * Only mKeys get a UUID, derived from the LTK stored for that pin. Every other key type yields
     * null.
     */
    private String getKeyUuid(int key_id){
        int key_type = getKeyType(key_id);

        String key_uuid = null;
        if(key_type == 0){
            byte[] ltk = getLtkByPIN(key_id);
            key_uuid = genKeyUuid(ltk);
        }

        return key_uuid;
    }

    /**
     * Opens and closes the lock document on every call, so each mKey log entry costs one extra
     * open. If the key is not listed or "LTK" is absent, hex_ltk stays null.
     */
    private byte[] getLtkByPIN(int key_id){
        lockDocument.open(false);
        JSONObject mkey = lockDocument.getmKey(key_id);
        String hex_ltk = null;
        try {
            hex_ltk = mkey == null ? null : mkey.getString(LockDocument.KEY_LTK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lockDocument.close();
        return M2MStringUtils.hexStringToByteArray(hex_ltk);
    }

    /**
     * Classifies an id using the same ranges as getKeyComment: 0 mKey, 1 sKey, 2 fingerprint, 3
     * password, and -1 for anything not matched. RFID has no case of its own here.
     */
    private int getKeyType(int key_id) {
        int key_type = -1;
        if((key_id >= 1) && (key_id <= (M2MBLEController.getController().getLock().getmKeyCapacity() + 1))) {
            // mKey
            key_type = 0;
        } else if((key_id >= M2MBLEProtocol.KEY_FIRST_SKEY) && (key_id <= (M2MBLEController.getController().getLock().getsKeyCapacity() + M2MBLEProtocol.KEY_FIRST_SKEY - 1))) {
            // sKey
            key_type = 1;
        } else if(M2MBLEProtocol.KEY_FINGERPRINT == key_id){
            // fingerprint
            key_type = 2;
        } else if(M2MBLEProtocol.KEY_COMBINATION == key_id) {
            // password
            key_type = 3;
        }

        return key_type;
    }
}
