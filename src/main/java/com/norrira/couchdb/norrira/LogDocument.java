/*
 * Represents one lock operation log entry whose fields are held in plain form in memory but stored
 * encrypted. On save, encryptValue packs the eight fields into one JSON object, encrypts its text
 * with the database's cipher, and stores only that ciphertext under LOG. On load, decryptValue
 * decrypts and parses it back into separate fields. The typed getters and setters work on the
 * in-memory map through the base class. Log id, command type, time stamp, key id, original log and
 * lock id must all be set before commit for LOG to be written, while key UUID and description are
 * optional.
 */
package com.norrira.couchdb.norrira;

import android.util.Log;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.M2MDocumentBase;
import com.norrira.stcontrol.M2MLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * key operation log
 */
public class LogDocument extends M2MDocumentBase {
    private static final String TAG = "LogDocument";

    private static final String KEY_LOG_ID = "LOG_ID";
    private static final String KEY_CMD_TYPE = "CMD_TYPE";
    private static final String KEY_TIME_STAMP = "TIME_STAMP";
    private static final String KEY_KEY_ID = "KEY_ID";
    private static final String KEY_KEY_UUID = "KEY_UUID";
    private static final String KEY_KEY_DESC = "KEY_DESC";
    private static final String KEY_ORIG_LOG = "ORIG_LOG";
    private static final String KEY_LOCK_ID = "LOCK_ID";
    private static final String KEY_LOG = "LOG";

    public LogDocument(M2MDatabase db, String doc_id) {
        super(db, doc_id);
    }

    // override
    @Override
    protected Map<String, Object> encryptValue(Map<String, Object> plain_properties) {
        // Only the LOG entry is ever added, so the stored document holds no plaintext fields. When
        // a required field is absent, the loop exits before that entry is put.
        Map<String, Object> encrypted_properties = new HashMap<>();

        do {
            Object value = plain_properties.get(KEY_LOG_ID);
            if (null == value) {
                Log.e(TAG, "log ID is null");
                break;
            }
            // These casts match the setters' autoboxing: setLogId stores an Integer and
            // setTimeStamp a Long, as do the getInt and getLong results of decryptValue.
            int log_id = (Integer) value;

            value = plain_properties.get(KEY_CMD_TYPE);
            if (null == value) {
                Log.e(TAG, "cmd type is null");
                encrypted_properties = null;
                break;
            }
            int cmd_type = (Integer) value;

            value = plain_properties.get(KEY_TIME_STAMP);
            if (null == value) {
                Log.e(TAG, "time stamp is null");
                break;
            }
            long time_stamp = (Long) value;

            value = plain_properties.get(KEY_KEY_ID);
            if (null == value) {
                Log.e(TAG, "key ID is null");
                break;
            }
            int key_id = (Integer) value;

            // UUID and description may be absent; org.json's put with a null value leaves the key
            // out of the JSON, which is why decryptValue reads them with has and opt.
            String key_uuid = null;
            value = plain_properties.get(KEY_KEY_UUID);
            if (null != value) {
                key_uuid = (String) value;
            }

            String key_comment = null;
            value = plain_properties.get(KEY_KEY_DESC);
            if (null != value) {
                key_comment = (String) value;
            }

            value = plain_properties.get(KEY_ORIG_LOG);
            if (null == value) {
                Log.e(TAG, "orig log is null");
                break;
            }
            String orig_log = (String)value;

            value = plain_properties.get(KEY_LOCK_ID);
            if (null == value) {
                Log.e(TAG, "lock ID is null");
                break;
            }
            String lock_id = (String) value;

            JSONObject log = new JSONObject();

            try {
                log.put(KEY_LOG_ID, log_id);
                log.put(KEY_CMD_TYPE, cmd_type);
                log.put(KEY_TIME_STAMP, time_stamp);
                log.put(KEY_KEY_ID, key_id);
                log.put(KEY_KEY_UUID, key_uuid);
                log.put(KEY_KEY_DESC, key_comment);
                log.put(KEY_ORIG_LOG, orig_log);
                log.put(KEY_LOCK_ID, lock_id);
            } catch (JSONException e) {
                e.printStackTrace();
                log = null;
            }

            if (null == log) {
                Log.e(TAG, "failed to construct log JSONObject");
                break;
            }

            // The whole record is encrypted as one JSON string such as {"LOG_ID":7,...}, so no
            // field can be read on its own from the stored document.
            String encrypted_log = getDatabase().getDBCipher().encrypt(log.toString());
            if (null == encrypted_log) {
                Log.e(TAG, "failed to encrypt log data");
                break;
            }

            encrypted_properties.put(KEY_LOG, encrypted_log);
        } while (false);

        return encrypted_properties;
    }

    // override
    @Override
    protected Map<String, Object> decryptValue(Map<String, Object> encrypted_properties) {
        Map<String, Object> decrypted_propreties = new HashMap<>();

        do {
            // A missing LOG entry, as in a freshly created document, or a failed decryption gives
            // an empty map.
            Object value = encrypted_properties.get(KEY_LOG);
            if (null == value) {
                break;
            }

            String decrypted_log = getDatabase().getDBCipher().decrypt((String) value);
            if (null == decrypted_log) {
                break;
            }

            try {
                JSONObject log = new JSONObject(decrypted_log);
                decrypted_propreties.put(KEY_LOG_ID, log.getInt(KEY_LOG_ID));
                decrypted_propreties.put(KEY_CMD_TYPE, log.getInt(KEY_CMD_TYPE));
                decrypted_propreties.put(KEY_TIME_STAMP, log.getLong(KEY_TIME_STAMP));
                decrypted_propreties.put(KEY_KEY_ID, log.getInt(KEY_KEY_ID));
                // opt, as a log stored without a description has no such key.
                decrypted_propreties.put(KEY_KEY_DESC, log.opt(KEY_KEY_DESC));
                decrypted_propreties.put(KEY_ORIG_LOG, log.getString(KEY_ORIG_LOG));
                decrypted_propreties.put(KEY_LOCK_ID, log.getString(KEY_LOCK_ID));

                if (log.has(KEY_KEY_UUID)) {
                    decrypted_propreties.put(KEY_KEY_UUID, log.getString(KEY_KEY_UUID));
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to read log data");
                // Any missing or mistyped required field discards everything read so far, so the
                // document loads as empty rather than partial.
                decrypted_propreties = new HashMap<>();
            }
        } while (false);

        return decrypted_propreties;
    }

    public int getLogId() {
        Object tmp = getProperty(KEY_LOG_ID);

        return tmp == null ? 0 : (Integer) tmp;
    }

    public void setLogId(int id) {
        if (! setProperty(KEY_LOG_ID, id)) {
            Log.e(TAG, "failed to set KEY_LOG_ID");
        }
    }

    public int getCmdType() {
        Object tmp = getProperty(KEY_CMD_TYPE);

        // An absent command type maps to the value M2MLog.getUnknownCmdType supplies, not to 0.
        return tmp == null ? M2MLog.getUnknownCmdType() : (Integer) tmp;
    }

    public void setCmdType(int cmd_type) {
        if (! setProperty(KEY_CMD_TYPE, cmd_type)) {
            Log.e(TAG, "failed to set KEY_CMD_TYPE");
        }
    }

    public long getTimeStamp() {
        Object tmp = getProperty(KEY_TIME_STAMP);

        return tmp == null ? 0 : (Long)tmp;
    }

    public void setTimeStamp(long time) {
        if (! setProperty(KEY_TIME_STAMP, time)) {
            Log.e(TAG, "failed to set KEY_TIME_STAMP");
        }
    }

    public int getKeyId() {
        Object tmp = getProperty(KEY_KEY_ID);

        return tmp == null ? 0 : (Integer) tmp;
    }

    public void setKeyId(int id) {
        if (! setProperty(KEY_KEY_ID, id)) {
            Log.e(TAG, "failed to set KEY_KEY_ID");
        }
    }

    public String getKeyUuid() {
        Object tmp = getProperty(KEY_KEY_UUID);

        return tmp == null ? null : (String)tmp;
    }

    public void setKeyUuid(String uuid) {
        // A null uuid is rejected by setProperty, so the key stays absent and getKeyUuid returns
        // null.
        if (! setProperty(KEY_KEY_UUID, uuid)) {
            Log.e(TAG, "failed to set KEY_KEY_UUID");
        }
    }

    public String getKeyComment() {
        Object tmp = getProperty(KEY_KEY_DESC);

        return tmp == null ? null : M2MStringUtils.hexStr2Utf8Str((String)tmp);
    }

    public void setKeyComment(String comment) {
        // The description is stored in the form utf8Str2HexStr produces, and getKeyComment applies
        // hexStr2Utf8Str to read it back.
        comment = M2MStringUtils.utf8Str2HexStr(comment);
        if (! setProperty(KEY_KEY_DESC, comment)) {
            Log.e(TAG, "failed to set KEY_KEY_DESC");
        }
    }

    public byte[] getOrigLog() {
        Object tmp = getProperty(KEY_ORIG_LOG);

        return tmp == null ? null : M2MStringUtils.hexStringToByteArray((String)tmp);
    }

    public void setOrigLog(byte[] log) {
        // Raw bytes are kept as the string byteArrayToHexString returns, because the JSON record
        // holds only strings and numbers; getOrigLog converts back with hexStringToByteArray.
        if (! setProperty(KEY_ORIG_LOG, M2MStringUtils.byteArrayToHexString(log))) {
            Log.e(TAG, "failed to set KEY_ORIG_LOG");
        }
    }

    public String getLockId() {
        Object tmp = getProperty(KEY_LOCK_ID);

        return tmp == null ? null : (String)tmp;
    }

    public void setLockId(String lock) {
        if (! setProperty(KEY_LOCK_ID, lock)) {
            Log.e(TAG, "failed to set KEY_LOCK_ID");
        }
    }
}
