/*
 * Holds one lock's record in an encrypted document and gives typed access to it. encryptValue
 * packs the lock's scalar fields into one JSON object, which is stored encrypted under LOCK. It
 * also encrypts each of the five entry lists (mKey, sKey, fingerprint, password, RFID) separately
 * from its JSON text. decryptValue reverses this and hands the lists back as JSONArray objects,
 * which the list getters cast. Accessors go through the inherited getProperty, setProperty and
 * hasProperty. List mutators read the current JSONArray, find entries by a linear scan on an
 * integer id or the ROMID string, and write the whole array back with setProperty.
 */
package com.norrira.couchdb.norrira;

import android.util.Log;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.M2MDocumentBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock document class.
 * The schema of lock document looks like the following:
 * <p/>
 * DOC_ID : <PLAIN-TEXT>:
 * LOCK   : <ENC-STRING>: Json string to represent the lock instance
 * format: {LOCK_ID, LOCK_TYPE, USER_MKEY, LTK, COMMENT, SLOCK_VERSION, LOCK_BODY, HW_VERSION}
 * MKEY_LIST  : <ENC-STRING>: Json string array to represent owners (mKey) of the lock
 * format: {[PIN, LTK, USABLE, COMMENT, AUTH_START, AUTH_END, RECEIVER], ...}
 * <p/>
 * The sKey, fingerprint, password and RFID lists are stored encrypted as well.
 */


public class LockDocument extends M2MDocumentBase {
    private static final String TAG = "LockDocument";

    /**
     * LOCK and the list names are the only top-level keys in the map that encryptValue returns.
     * The public constants name the plain properties and the fields inside the lock JSON object
     * and inside list entries.
     */
    private static final String KEY_LOCK_INFO = "LOCK";
    private static final String KEY_MKEY_LIST = "MKEY_LIST";
    public static final String KEY_ROMID = "ROMID";
    public static final String KEY_PWD = "PWD";
    /**
     * FLASH is the identity field of RFID entries; every RFID add, lookup, update and remove
     * matches on its int value.
     */
    public static final String KEY_RFID_FLASH = "FLASH";
    public static final String KEY_ID = "ID";
    public static final String KEY_PIN = "PIN";
    public static final String KEY_USER_MKEY = "USER_MKEY";
    private static final String KEY_SKEY_LIST = "SKEY_LIST";
    private static final String KEY_FINGERPRINT_LIST = "FINGERPRINT_LIST";
    /**
     * Password entries live under PASSWORD_LIST although the code calls them combinations; each
     * entry holds an ID and a PWD field.
     */
    private static final String KEY_COMBINATION_LIST = "PASSWORD_LIST";
    private static final String KEY_RFID_LIST = "RFID_LIST";
    public static final String KEY_LOCK_ID = "LOCK_ID";
    public static final String KEY_LOCK_TYPE = "LOCK_TYPE";
    public static final String KEY_LTK = "LTK";
    public static final String KEY_COMMENT = "COMMENT";
    public static final String KEY_LOCK_APP_VERSION = "SLOCK_VERSION";
    public static final String KEY_LOCK_HW_VERSION = "HW_VERSION";
    public static final String KEY_SKEY_ID = "SKEY_ID";
    public static final String KEY_LOCK_BODY = "LOCK_BODY";
    public static final String KEY_AUTH_START = "AUTH_START";
    public static final String KEY_AUTH_END = "AUTH_END";
    public static final String KEY_FACYORY_PW = "FACTORY_PW";
    public static final String KEY_RECVPHONE = "RECEIVER";
    public static final String KEY_USABLE = "USABLE";

    /**
     * The lock id is handed to the base constructor together with the database; this class adds no
     * instance state of its own, as all its fields are static constants.
     */
    public LockDocument(M2MDatabase database, String lockId) {
        super(database, lockId);
    }

    @Override
    protected Map<String, Object> encryptValue(Map<String, Object> plainProperties) {
        // Turns the plain property map into the stored form: required scalars, then optional ones,
        // go into one JSON object that is encrypted as LOCK, and each present list is encrypted on
        // its own. The returned map is empty when a required field is missing, JSON building fails
        // or the lock info cannot be encrypted, so emptiness is the only sign of failure a caller
        // gets.
        Map<String, Object> encryptedProperties = new HashMap<String, Object>();
        Object entryValue = null;

        // lock_id
        entryValue = plainProperties.get(KEY_LOCK_ID);
        // LOCK_ID, LOCK_TYPE, USER_MKEY, LTK and COMMENT are required and checked in that order;
        // the first missing one ends the method with the empty map, before anything is encrypted.
        if (entryValue == null) {
            Log.e(TAG, "lock ID is null");
            return encryptedProperties;
        }
        String strLockId = (String) entryValue;

        // lock type
        entryValue = plainProperties.get(KEY_LOCK_TYPE);
        if (entryValue == null) {
            Log.e(TAG, "lock type is null");
            return encryptedProperties;
        }
        // The cast unboxes an Integer; a value held as another type, such as Long, throws
        // ClassCastException here instead of being logged. USER_MKEY and the hardware version and
        // body below are read the same way.
        int lockType = (int) entryValue;

        //usermkeyid
        entryValue = plainProperties.get(KEY_USER_MKEY);
        if (entryValue == null) {
            Log.e(TAG, "user mKey ID is null");
            return encryptedProperties;
        }
        int usermkeyid = (int) entryValue;

        // lock ltk
        entryValue = plainProperties.get(KEY_LTK);
        if (entryValue == null) {
            Log.e(TAG, "user mKey LTK is null");
            return encryptedProperties;
        }
        String strLTK = (String) entryValue;

        // comment
        entryValue = plainProperties.get(KEY_COMMENT);
        if (entryValue == null) {
            Log.e(TAG, "lock name is null");
            return encryptedProperties;
        }
        String strComment = (String) entryValue;

        // lock version
        entryValue = plainProperties.get(KEY_LOCK_APP_VERSION);
        // The app version is optional: its absence is only a warning, and it decides the hardware
        // version default just below.
        String strLockVersion = null;
        if (entryValue == null) {
            Log.w(TAG, "lock app version is null");
        } else {
            strLockVersion = (String) entryValue;
        }

        // lock hardware version
        entryValue = plainProperties.get(KEY_LOCK_HW_VERSION);
        // -1 marks an unknown hardware version. For example, with no HW_VERSION and app version
        // "0.3" the stored value is -1, with "0.2" it is 0, and a stored 5 is kept as 5 whatever
        // the app version.
        int hardwareversion = -1;
        if (entryValue == null) {
            // without a stored value, lock app versions 0.1 and 0.2 imply hardware version 0
            if (strLockVersion != null && ("0.1".equals(strLockVersion) || "0.2".equals(strLockVersion))) {
                hardwareversion = 0;
            }
        } else {
            hardwareversion = (int) entryValue;
        }

        // lock body
        entryValue = plainProperties.get(KEY_LOCK_BODY);
        Integer mlockbody = null;
        if (entryValue != null) {
            mlockbody = (int) entryValue;
        }

        JSONObject jsonLockInfo = new JSONObject();
        try {
            jsonLockInfo.put(KEY_LOCK_ID, strLockId);
            jsonLockInfo.put(KEY_LOCK_TYPE, lockType);
            jsonLockInfo.put(KEY_USER_MKEY, usermkeyid);
            jsonLockInfo.put(KEY_LTK, strLTK);
            jsonLockInfo.put(KEY_COMMENT, strComment);
            // Android's org.json drops a key when put() gets a null value. A missing app version,
            // lock body or factory password therefore leaves that key out of the stored JSON,
            // decryptValue skips it through has(), and hasLockAppVersion / hasLockBody report
            // false after a reload.
            jsonLockInfo.put(KEY_LOCK_APP_VERSION, strLockVersion);
            jsonLockInfo.put(KEY_LOCK_BODY, mlockbody);
            jsonLockInfo.put(KEY_LOCK_HW_VERSION, hardwareversion);
            // The factory password is copied without a presence check, in whatever form the plain
            // map holds it; setFactoryPW puts it there already transformed by utf8Str2HexStr.
            jsonLockInfo.put(KEY_FACYORY_PW, plainProperties.get(KEY_FACYORY_PW));
        } catch (JSONException e) {
            e.printStackTrace();
            // null serves as the failure flag tested just below, so a JSON error ends the method
            // like the other early exits.
            jsonLockInfo = null;
        }

        if (jsonLockInfo == null) {
            Log.e(TAG, "failed to construct json format of lock info");
            return encryptedProperties;
        }

        // All lock scalars travel as one ciphertext. If the cipher returns null, the method stops
        // before any list is encrypted and returns the empty map.
        String encryptedLockInfo = getDatabase().getDBCipher().encrypt(jsonLockInfo.toString());
        if (encryptedLockInfo == null) {
            Log.e(TAG, "failed to encrypt lock info");
            return encryptedProperties;
        }

        // mKey
        entryValue = plainProperties.get(KEY_MKEY_LIST);
        // Lists are encrypted from toString(); for a JSONArray that is its JSON text, which
        // decryptValue turns back into an array with new JSONArray. Each list is optional and its
        // ciphertext stays null when the list is absent.
        String encryptedMKeyList = null;
        if (entryValue != null) {
            encryptedMKeyList = getDatabase().getDBCipher().encrypt(entryValue.toString());
        }
        // sKey
        entryValue = plainProperties.get(KEY_SKEY_LIST);
        String encryptedSKeyList = null;
        if (entryValue != null) {
            encryptedSKeyList = getDatabase().getDBCipher().encrypt(entryValue.toString());
        }

        // fingerprint
        entryValue = plainProperties.get(KEY_FINGERPRINT_LIST);
        String encryptedFingerprintList = null;
        if (entryValue != null) {
            encryptedFingerprintList = getDatabase().getDBCipher().encrypt(entryValue.toString());
        }

        // combination
        entryValue = plainProperties.get(KEY_COMBINATION_LIST);
        String encryptedCombinationList = null;
        if (entryValue != null) {
            encryptedCombinationList = getDatabase().getDBCipher().encrypt(entryValue.toString());
        }

        // rfid
        entryValue = plainProperties.get(KEY_RFID_LIST);
        String encryptedRfidList = null;
        if (entryValue != null) {
            encryptedRfidList = getDatabase().getDBCipher().encrypt(entryValue.toString());
        }

        encryptedProperties.put(KEY_LOCK_INFO, encryptedLockInfo);
        // MKEY_LIST is always put, so with no mKey list the key is present with a null value,
        // which HashMap allows; the other four lists are added only when they exist.
        encryptedProperties.put(KEY_MKEY_LIST, encryptedMKeyList);
        if (encryptedSKeyList != null) {
            encryptedProperties.put(KEY_SKEY_LIST, encryptedSKeyList);
        }

        if (encryptedFingerprintList != null) {
            encryptedProperties.put(KEY_FINGERPRINT_LIST, encryptedFingerprintList);
        }

        if (encryptedCombinationList != null) {
            encryptedProperties.put(KEY_COMBINATION_LIST, encryptedCombinationList);
        }
        if (encryptedRfidList != null) {
            encryptedProperties.put(KEY_RFID_LIST, encryptedRfidList);
        }


        return encryptedProperties;
    }

    @Override
    protected Map<String, Object> decryptValue(Map<String, Object> encryptedProperties) {
        // Reverses encryptValue. It decrypts LOCK and every present list first and only then
        // parses the JSON, so a decryption failure leaves no partial data. Every failure path
        // returns an empty map, and decryption and parse failures also call close() first.
        Map<String, Object> plainPropreties = new HashMap<String, Object>();
        Object entryValue = null;

        // lock
        entryValue = encryptedProperties.get(KEY_LOCK_INFO);
        // A document without LOCK yields an empty map with only a warning, and unlike the failure
        // paths below it does not close the document.
        if (entryValue == null) {
            Log.w(TAG, "lock info is null");
            return plainPropreties;
        }
        String decryptedLockInfo = getDatabase().getDBCipher().decrypt((String) entryValue);
        if (decryptedLockInfo == null) {
            Log.e(TAG, "failed to decrypt lock info");
            // The document is closed before the empty map is returned; the same close-and-return
            // step follows each list that fails to decrypt.
            this.close();
            return plainPropreties;
        }

        // mKey
        entryValue = encryptedProperties.get(KEY_MKEY_LIST);
        String decryptedMKeyList = null;
        if (entryValue != null) {
            decryptedMKeyList = getDatabase().getDBCipher().decrypt((String) entryValue);
            if (decryptedMKeyList == null) {
                Log.e(TAG, "failed to decrypt mKey list");
                this.close();
                return plainPropreties;
            }
        }

        // sKey
        entryValue = encryptedProperties.get(KEY_SKEY_LIST);
        String decryptedSKeyList = null;
        if (entryValue != null) {
            decryptedSKeyList = getDatabase().getDBCipher().decrypt((String) entryValue);
            if (decryptedSKeyList == null) {
                Log.e(TAG, "failed to decrypt sKey list");
                this.close();
                return plainPropreties;
            }
        }

        // fingerprint
        entryValue = encryptedProperties.get(KEY_FINGERPRINT_LIST);
        String decryptedFingerprintList = null;
        if (entryValue != null) {
            decryptedFingerprintList = getDatabase().getDBCipher().decrypt((String) entryValue);
            if (decryptedFingerprintList == null) {
                Log.e(TAG, "failed to decrypt fingerprint list");
                this.close();
                return plainPropreties;
            }
        }

        // combination
        entryValue = encryptedProperties.get(KEY_COMBINATION_LIST);
        String decryptedCombinationList = null;
        if (entryValue != null) {
            decryptedCombinationList = getDatabase().getDBCipher().decrypt((String) entryValue);
            if (decryptedCombinationList == null) {
                Log.e(TAG, "failed to decrypt combination list");
                this.close();
                return plainPropreties;
            }
        }
        // rfid
        entryValue = encryptedProperties.get(KEY_RFID_LIST);
        String decryptedRfidList = null;
        if (entryValue != null) {
            decryptedRfidList = getDatabase().getDBCipher().decrypt((String) entryValue);
            if (decryptedRfidList == null) {
                Log.e(TAG, "failed to decrypt rfid list");
                this.close();
                return plainPropreties;
            }
        }

        try {
            // The five required fields use get methods that throw JSONException when the field is
            // missing or cannot be read as the requested type. That jumps to the catch at the end,
            // which discards everything read so far.
            JSONObject jsonLockInfo = new JSONObject(decryptedLockInfo);
            plainPropreties.put(KEY_LOCK_ID, jsonLockInfo.getString(KEY_LOCK_ID));
            plainPropreties.put(KEY_LOCK_TYPE, jsonLockInfo.getInt(KEY_LOCK_TYPE));
            plainPropreties.put(KEY_USER_MKEY, jsonLockInfo.getInt(KEY_USER_MKEY));
            plainPropreties.put(KEY_LTK, jsonLockInfo.getString(KEY_LTK));
            plainPropreties.put(KEY_COMMENT, jsonLockInfo.getString(KEY_COMMENT));
            // Optional fields are read only when has() reports them, so an absent field stays
            // absent from the plain map, while an unreadable one gets a fallback value.
            if (jsonLockInfo.has(KEY_LOCK_APP_VERSION)) {
                try {
                    plainPropreties.put(KEY_LOCK_APP_VERSION, jsonLockInfo.getString(KEY_LOCK_APP_VERSION));
                } catch (JSONException e) {
                    // If getString throws for a stored app version, "0.0" is used instead.
                    plainPropreties.put(KEY_LOCK_APP_VERSION, "0.0");
                }
            }
            if (jsonLockInfo.has(KEY_LOCK_HW_VERSION)) {
                try {
                    plainPropreties.put(KEY_LOCK_HW_VERSION, jsonLockInfo.getInt(KEY_LOCK_HW_VERSION));
                } catch (JSONException e) {
                    // A hardware version that is stored but not readable as an int becomes 0, for
                    // example a stored "x". An absent one stays absent, and getLockHwVersion then
                    // returns -1.
                    plainPropreties.put(KEY_LOCK_HW_VERSION, 0);
                }
            }
            if (jsonLockInfo.has(KEY_FACYORY_PW)) {
                // Unlike the other optional fields there is no inner catch here, so an unreadable
                // FACTORY_PW goes to the outer catch and empties the whole result.
                plainPropreties.put(KEY_FACYORY_PW, jsonLockInfo.getString(KEY_FACYORY_PW));
            }
            if (jsonLockInfo.has(KEY_LOCK_BODY)) {
                try {
                    plainPropreties.put(KEY_LOCK_BODY, jsonLockInfo.getInt(KEY_LOCK_BODY));
                } catch (JSONException e) {
                    // An unreadable body becomes -1, while an absent one leaves getLockBody
                    // returning 0; hasLockBody tells absent apart from stored.
                    plainPropreties.put(KEY_LOCK_BODY, -1);
                }
            }

            Log.i(TAG, "lock info read");

            // Lists are placed in the map as JSONArray objects, the type every list getter casts
            // to. Decrypted text that is not a JSON array throws and empties the whole result.
            if (decryptedMKeyList != null) {
                JSONArray jsonMKeyList = new JSONArray(decryptedMKeyList);
                plainPropreties.put(KEY_MKEY_LIST, jsonMKeyList);
                Log.i(TAG, "mKey list read");
            }

            if (decryptedSKeyList != null) {
                JSONArray jsonSKeyList = new JSONArray(decryptedSKeyList);
                plainPropreties.put(KEY_SKEY_LIST, jsonSKeyList);
                Log.i(TAG, "sKey list read");
            }

            if (decryptedFingerprintList != null) {
                JSONArray jsonFingerprintList = new JSONArray(decryptedFingerprintList);
                plainPropreties.put(KEY_FINGERPRINT_LIST, jsonFingerprintList);
                Log.i(TAG, "fingerprint list read");
            }

            if (decryptedCombinationList != null) {
                JSONArray jsonCombinationList = new JSONArray(decryptedCombinationList);
                plainPropreties.put(KEY_COMBINATION_LIST, jsonCombinationList);
                Log.i(TAG, "password list read");
            }

            if (decryptedRfidList != null) {
                JSONArray jsonRfidList = new JSONArray(decryptedRfidList);
                plainPropreties.put(KEY_RFID_LIST, jsonRfidList);
                Log.i(TAG, "rfid list read");
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to read JSON data");
            this.close();
            // A fresh map replaces the partly filled one, so a parse failure at any step returns
            // nothing rather than some of the fields.
            plainPropreties = new HashMap<String, Object>();
        }

        return plainPropreties;
    }

    public void setLockId(String lockId) {
        // Setters share this shape: setProperty reports success as a boolean, and a failure is
        // only logged, never thrown or returned to the caller.
        boolean success = setProperty(KEY_LOCK_ID, lockId);
        if (!success) {
            Log.e(TAG, "failed to set KEY_LOCK_ID");
        }
    }

    public String getLockId() {
        Object value = getProperty(KEY_LOCK_ID);
        return value == null ? null : (String) value;
    }

    public void setLockType(int lockType) {
        boolean success = setProperty(KEY_LOCK_TYPE, lockType);
        if (!success) {
            Log.e(TAG, "failed to set KEY_LOCK_TYPE");
        }
    }

    public int getLockType() {
        Object value = getProperty(KEY_LOCK_TYPE);
        // -1 stands for no lock type stored.
        return value == null ? -1 : (int) value;
    }

    public void setUsermKeyId(int pin) {
        boolean success = setProperty(KEY_USER_MKEY, pin);
        if (!success) {
            Log.e(TAG, "failed to set KEY_USER_MKEY");
        }
    }

    public int getUsermKeyId() {
        Object value = getProperty(KEY_USER_MKEY);
        // 0 stands for no user mKey id stored. As a result, PIN 0 is treated as the user's own key
        // by getmKey and updatemKeyComment when USER_MKEY is absent.
        return value == null ? 0 : (int) value;
    }

    public void setUsermKeyLTK(byte[] existedLTK) {
        // The LTK bytes are kept as the text produced by byteArrayToHexString, and getUsermKeyLTK
        // reverses that with hexStringToByteArray. The stored property is therefore a String,
        // which is how encryptValue casts it.
        boolean success = setProperty(KEY_LTK, M2MStringUtils.byteArrayToHexString(existedLTK));
        if (!success) {
            Log.e(TAG, "failed to set KEY_LTK");
        }
    }

    public byte[] getUsermKeyLTK() {
        Object value = getProperty(KEY_LTK);
        return value == null ? null : M2MStringUtils.hexStringToByteArray((String) value);
    }

    public void setLockComment(String strComment) {
        // The comment is stored transformed by utf8Str2HexStr and reversed in getLockComment, so
        // the COMMENT value in the map and in the lock JSON is not the text the caller passed.
        // mKey, sKey, fingerprint and RFID comments are stored the same way.
        boolean success = setProperty(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(strComment));
        if (!success) {
            Log.e(TAG, "failed to set KEY_COMMENT");
        }
    }

    public String getLockComment() {
        Object value = getProperty(KEY_COMMENT);
        return value == null ? null : M2MStringUtils.hexStr2Utf8Str((String) value);
    }

    public void setFactoryPW(String clientPW) {
        // Stored in the same transformed form as the lock comment; encryptValue copies it
        // unchecked into the lock JSON.
        boolean success = setProperty(KEY_FACYORY_PW, M2MStringUtils.utf8Str2HexStr(clientPW));
        if (!success) {
            Log.e(TAG, "failed to set KEY_FACYORY_PW");
        }
    }

    public String getFactoryPW() {
        Object value = getProperty(KEY_FACYORY_PW);
        return value == null ? null : M2MStringUtils.hexStr2Utf8Str((String) value);
    }

    /**
     * 鎖app版本
     *
     * @param strVersion
     */
    public void setLockAppVersion(String strVersion) {
        // The version string is stored unchanged; encryptValue compares it with "0.1" and "0.2"
        // when no hardware version is present.
        boolean success = setProperty(KEY_LOCK_APP_VERSION, strVersion);
        if (!success) {
            Log.e(TAG, "failed to set KEY_LOCK_VERSION");
        }
    }

    public String getLockAppVersion() {
        Object value = getProperty(KEY_LOCK_APP_VERSION);
        return value == null ? null : (String) value;
    }

    /**
     * 鎖硬件版本
     *
     * @param hwVersion
     */
    public void setLockHwVersion(int hwVersion) {
        boolean success = setProperty(KEY_LOCK_HW_VERSION, hwVersion);
        if (!success) {
            Log.e(TAG, "failed to set KEY_LOCK_APP_VERSION");
        }
    }

    /**
     * Returns -1 when no hardware version is stored, matching the value encryptValue writes for an
     * unknown one.
     */
    public int getLockHwVersion() {
        Object value = getProperty(KEY_LOCK_HW_VERSION);
        return value == null ? -1 : (int) value;
    }

    public void addmKey(int pin, byte[] ltk, boolean usable, String comment, long auth_start, long auth_end, String recvPhone) {
        // Reads the current list or starts an empty one, refuses a PIN already present, appends
        // the new entry and writes the whole list back. On a duplicate PIN nothing is written and
        // the existing entry stays as it was. The LTK is stored in hex form, the comment
        // transformed, the auth bounds as longs and the receiver as passed.
        Object value = getProperty(KEY_MKEY_LIST);
        JSONArray jsonMKeyList = value == null ? new JSONArray() : (JSONArray) value;

        if (mKeyExists(jsonMKeyList, pin)) {
            Log.e(TAG, "the mKey already exists in the list");

        } else {
            JSONObject jsonMKey = new JSONObject();
            try {
                jsonMKey.put(KEY_PIN, pin);
                jsonMKey.put(KEY_LTK, M2MStringUtils.byteArrayToHexString(ltk));
                jsonMKey.put(KEY_USABLE, usable);
                jsonMKey.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
                jsonMKey.put(KEY_AUTH_START, auth_start);
                jsonMKey.put(KEY_AUTH_END, auth_end);
                jsonMKey.put(KEY_RECVPHONE, recvPhone);
            } catch (JSONException e) {
                Log.e(TAG, "failed to create mKey JSONObject");
                // A JSON failure leaves the entry null, so nothing is appended or written.
                jsonMKey = null;
            }

            if (jsonMKey != null) {
                jsonMKeyList.put(jsonMKey);
                setProperty(KEY_MKEY_LIST, jsonMKeyList);
                Log.i(TAG, "mKey added");
            }
        }
    }

    public JSONArray getmKeyList() {
        // Returns null, not an empty array, when no list has ever been set; after removeAllmKey it
        // returns an empty array instead.
        Object value = getProperty(KEY_MKEY_LIST);
        return value == null ? null : (JSONArray) value;
    }

    // Get a mKey and convert to JSONObject
    public JSONObject getmKey(int pin) {
        // The user's own key is not looked up in the list. Instead, a fresh object holding only
        // PIN and LTK is built from the lock fields, so it has no USABLE, COMMENT or AUTH fields.
        // Because getUsermKeyId returns 0 when nothing is stored, getmKey(0) takes this branch on
        // such a document.
        if (getUsermKeyId() == pin) {
            JSONObject mkeyobject = new JSONObject();
            try {
                mkeyobject.put(KEY_PIN, pin);
                mkeyobject.put(KEY_LTK, M2MStringUtils.byteArrayToHexString(getUsermKeyLTK()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mkeyobject;
        }

        JSONArray jsonMKeyList = getmKeyList();
        if (jsonMKeyList == null) {
            return null;
        }

        JSONObject jsonmKey = null;
        // A linear scan that returns the first entry with the PIN; an entry whose PIN cannot be
        // read is skipped and the scan goes on.
        for (int i = 0; i < jsonMKeyList.length(); i++) {
            try {
                jsonmKey = jsonMKeyList.getJSONObject(i);
                if (jsonmKey.getInt(KEY_PIN) == pin) {
                    return jsonmKey;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // Remove a mKey from the list
    public void removemKey(int pin) {
        // Rebuilds the list without the PIN, dropping every entry that has it, duplicates
        // included. An entry whose PIN cannot be read throws before it is copied, so it is dropped
        // too. The new list is always written, so with no list stored the result is an empty
        // array.
        JSONArray jsonMKeyList = getmKeyList();

        //创建的目的是，保留或不删除的数据
        JSONArray jsonNewMKeyList = new JSONArray();
        if (jsonMKeyList != null) {
            for (int i = 0; i < jsonMKeyList.length(); i++) {
                try {
                    JSONObject jsonmKey = jsonMKeyList.getJSONObject(i);
                    if (jsonmKey.getInt(KEY_PIN) == pin) {
                        //当前要删除这个数据
                    } else {
                        //不是要删除的数据，保持原样
                        jsonNewMKeyList.put(jsonmKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean success = setProperty(KEY_MKEY_LIST, jsonNewMKeyList);
        if (!success) {
            Log.e(TAG, "failed to remove mKey");
        }
    }

    // Remove All mKey from the list
    public void removeAllmKey() {
        // Writes an empty array instead of removing the property, so getmKeyList afterwards
        // returns an empty array and encryptValue still stores an encrypted MKEY_LIST.
        JSONArray jsonNewMKeyList = new JSONArray();
        boolean success = setProperty(KEY_MKEY_LIST, jsonNewMKeyList);
        if (!success) {
            Log.e(TAG, "failed to remove mKey");
        }
    }

    // Update the comment of a mKey
    public void updatemKeyComment(int pin, String comment) {
        //说明：如果用户自己的钥匙，修改的是锁的名称
        if (getUsermKeyId() == pin) {
            // The user's own PIN changes the lock's COMMENT rather than a list entry, and the mKey
            // list is left untouched.
            setLockComment(comment);
        } else {
            JSONArray jsonMKeyList = getmKeyList();
            JSONArray jsonNewMKeyList = new JSONArray();

            if (jsonMKeyList != null) {
                for (int i = 0; i < jsonMKeyList.length(); i++) {
                    try {
                        JSONObject jsonmKey;
                        jsonmKey = jsonMKeyList.getJSONObject(i);

                        if (jsonmKey.getInt(KEY_PIN) == pin) {
                            // The entry object is changed in place and then copied into the new
                            // list along with the unchanged ones, keeping their order.
                            jsonmKey.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
                        }

                        jsonNewMKeyList.put(jsonmKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Written even when no PIN matched; entries that could not be read are left out of the
            // written list.
            boolean success = setProperty(KEY_MKEY_LIST, jsonNewMKeyList);
            if (!success) {
                Log.e(TAG, "failed to remove mKey");
            }
        }
    }

    // Update the usable flag of a mKey
    public void updatemKeyUsable(int pin, boolean usable) {
        // Unlike updatemKeyComment, there is no branch for the user's own PIN, so that PIN only
        // changes an entry actually present in the list. The list is written back whether or not a
        // PIN matched.
        JSONArray jsonMKeyList = getmKeyList();
        JSONArray jsonNewMKeyList = new JSONArray();

        if (jsonMKeyList != null) {
            for (int i = 0; i < jsonMKeyList.length(); i++) {
                try {
                    JSONObject jsonmKey;
                    jsonmKey = jsonMKeyList.getJSONObject(i);

                    if (jsonmKey.getInt(KEY_PIN) == pin) {
                        jsonmKey.put(KEY_USABLE, usable);
                    }

                    jsonNewMKeyList.put(jsonmKey);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean success = setProperty(KEY_MKEY_LIST, jsonNewMKeyList);
        if (!success) {
            Log.e(TAG, "failed to remove mKey");
        }
    }

    public void addsKey(String strRomId, String strComment, int sKeyId) {
        // sKeys are deduplicated by SKEY_ID only, so two entries may share a ROMID. For example,
        // adding ROMID "A" with id 1 and again with id 2 gives two entries, and the ROMID lookup
        // then returns the first.
        Object value = getProperty(KEY_SKEY_LIST);
        JSONArray jsonSKeyList = value == null ? new JSONArray() : (JSONArray) value;

        if (sKeyExists(jsonSKeyList, sKeyId)) {
            Log.e(TAG, "the sKey already exists in the list");

        } else {
            JSONObject jsonSKey = new JSONObject();
            try {
                jsonSKey.put(KEY_ROMID, strRomId);
                jsonSKey.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(strComment));
                jsonSKey.put(KEY_SKEY_ID, sKeyId);
            } catch (JSONException e) {
                Log.e(TAG, "failed to create sKey JSONObject");
                jsonSKey = null;
            }

            if (jsonSKey != null) {
                jsonSKeyList.put(jsonSKey);
                setProperty(KEY_SKEY_LIST, jsonSKeyList);
                Log.i(TAG, "sKey added");
            }
        }
    }

    public JSONArray getsKeyList() {
        Object value = getProperty(KEY_SKEY_LIST);
        return value == null ? null : (JSONArray) value;
    }

    // Get a sKey and convert to JSONObject
    public JSONObject getsKey(int sKeyId) {

        // Matches on SKEY_ID and returns the first hit, or null when there is no list or no match.
        JSONArray jsonSKeyList = getsKeyList();
        if (jsonSKeyList == null) {
            return null;
        }

        JSONObject jsonmKey = null;
        for (int i = 0; i < jsonSKeyList.length(); i++) {
            try {
                jsonmKey = jsonSKeyList.getJSONObject(i);
                if (jsonmKey.getInt(KEY_SKEY_ID) == sKeyId) {
                    return jsonmKey;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject getsKey(String strRomId) {

        // Matches on ROMID and returns the first hit. strRomId must not be null, since equals is
        // called on it; an entry without a readable ROMID is skipped.
        JSONArray jsonSKeyList = getsKeyList();
        if (jsonSKeyList == null) {
            return null;
        }

        JSONObject jsonmKey = null;
        for (int i = 0; i < jsonSKeyList.length(); i++) {
            try {
                jsonmKey = jsonSKeyList.getJSONObject(i);
                String strRomId2=jsonmKey.getString(KEY_ROMID);
                if (strRomId.equals(strRomId2)) {
                    return jsonmKey;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Remove a sKey from the list
    public void removesKey(int sKeyId) {
        // The rebuilt list is written only when a list exists; with none stored, nothing is
        // written and the property stays absent.
        JSONArray jsonSKeyList = getsKeyList();

        //创建的目的是，保留或不删除的数据
        JSONArray jsonNewSKeyList = new JSONArray();
        if (jsonSKeyList != null) {
            for (int i = 0; i < jsonSKeyList.length(); i++) {
                try {
                    JSONObject jsonmKey = jsonSKeyList.getJSONObject(i);
                    if (jsonmKey.getInt(KEY_SKEY_ID) == sKeyId) {
                        //当前要删除这个数据
                    } else {
                        //不是要删除的数据，保持原样
                        jsonNewSKeyList.put(jsonmKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            boolean success = setProperty(KEY_SKEY_LIST, jsonNewSKeyList);
            if (!success) {
                Log.e(TAG, "failed to remove sKey");
            }
        }
    }

    // Remove a sKey from the list
    public void removesKey(String strRomId) {
        // Removes every entry whose ROMID equals strRomId, which must be non-null. Entries whose
        // ROMID cannot be read are dropped as well, and nothing is written when no list exists.
        JSONArray jsonSKeyList = getsKeyList();

        //创建的目的是，保留或不删除的数据
        JSONArray jsonNewSKeyList = new JSONArray();
        if (jsonSKeyList != null) {
            for (int i = 0; i < jsonSKeyList.length(); i++) {
                try {
                    JSONObject jsonmKey = jsonSKeyList.getJSONObject(i);
                    String romid=jsonmKey.getString(KEY_ROMID);
                    if (strRomId.equals(romid)) {
                        //当前要删除这个数据
                    } else {
                        //不是要删除的数据，保持原样
                        jsonNewSKeyList.put(jsonmKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            boolean success = setProperty(KEY_SKEY_LIST, jsonNewSKeyList);
            if (!success) {
                Log.e(TAG, "failed to remove sKey");
            }
        }
    }

    // Remove All sKey from sKey list
    public void removesKeyList() {
        // Leaves an empty array rather than an absent property, so getsKeyList returns an empty
        // array afterwards.
        JSONArray jsonSKeyList = new JSONArray();
        boolean success = setProperty(KEY_SKEY_LIST, jsonSKeyList);
        if (!success) {
            Log.e(TAG, "failed to remove sKey list");
        }
    }

    public void updatesKeyComment(int pin, String comment) {
        // The pin argument is compared with SKEY_ID, not with any PIN field. The list is written
        // only if one exists, and entries whose SKEY_ID cannot be read are left out of it.
        JSONArray jsonSKeyList = getsKeyList();
        JSONArray jsonNewSKeyList = new JSONArray();

        if (jsonSKeyList != null) {
            for (int i = 0; i < jsonSKeyList.length(); i++) {
                try {
                    JSONObject jsonmKey = jsonSKeyList.getJSONObject(i);
                    if (jsonmKey.getInt(KEY_SKEY_ID) != pin) {
                        jsonNewSKeyList.put(jsonmKey);
                    } else {
                        jsonmKey.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
                        jsonNewSKeyList.put(jsonmKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            boolean success = setProperty(KEY_SKEY_LIST, jsonNewSKeyList);
            if (!success) {
                Log.e(TAG, "failed to remove sKey");
            }
        }
    }

    public void updatesKeyComment(String romid, String comment) {
        // Works like the SKEY_ID variant but matches on ROMID, so every entry with that ROMID gets
        // the new comment; romid must be non-null.
        JSONArray jsonSKeyList = getsKeyList();
        JSONArray jsonNewSKeyList = new JSONArray();

        if (jsonSKeyList != null) {
            for (int i = 0; i < jsonSKeyList.length(); i++) {
                try {
                    JSONObject jsonmKey = jsonSKeyList.getJSONObject(i);
                    String romid2=jsonmKey.getString(KEY_ROMID);
                    if (!romid.equals(romid2)) {
                        jsonNewSKeyList.put(jsonmKey);
                    } else {
                        jsonmKey.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
                        jsonNewSKeyList.put(jsonmKey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            boolean success = setProperty(KEY_SKEY_LIST, jsonNewSKeyList);
            if (!success) {
                Log.e(TAG, "failed to remove sKey");
            }
        }
    }

    public void addFingerprint(int id, String comment) {
        // Fingerprints are keyed by ID. A duplicate ID is logged and nothing is written; otherwise
        // the new entry is appended and the whole list is stored.
        Object value = getProperty(KEY_FINGERPRINT_LIST);
        JSONArray jsonFingerprintList = value == null ? new JSONArray() : (JSONArray) value;

        if (fingerExists(jsonFingerprintList, id)) {
            Log.e(TAG, "the fingerprint already in the list");

        } else {
            JSONObject jsonFP = new JSONObject();
            try {
                jsonFP.put(KEY_ID, id);
                jsonFP.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
            } catch (JSONException e) {
                e.printStackTrace();
                jsonFP = null;
            }

            if (jsonFP != null) {
                jsonFingerprintList.put(jsonFP);
                setProperty(KEY_FINGERPRINT_LIST, jsonFingerprintList);
                Log.i(TAG, "fingerprint added");
            }
        }
    }

    public JSONArray getFingerprintList() {
        Object value = getProperty(KEY_FINGERPRINT_LIST);
        return value == null ? null : (JSONArray) value;
    }

    public JSONObject getFingerprint(int id) {
        JSONArray jsonFingerprintList = getFingerprintList();
        if (jsonFingerprintList != null) {
            for (int i = 0; i < jsonFingerprintList.length(); i++) {
                try {
                    JSONObject jsonFP = jsonFingerprintList.getJSONObject(i);
                    if (jsonFP.getInt(KEY_ID) == id) {
                        return jsonFP;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public void removeFingerprint(int id) {
        // Always writes the rebuilt list, so removing from a document with no list stores an empty
        // one.
        JSONArray jsonFingerprintList = getFingerprintList();
        JSONArray jsonNewFingerprintList = new JSONArray();
        if (jsonFingerprintList != null) {
            for (int i = 0; i < jsonFingerprintList.length(); i++) {
                try {
                    JSONObject jsonFP = jsonFingerprintList.getJSONObject(i);
                    if (jsonFP.getInt(KEY_ID) == id) {
                        // the fingerprint being removed is left out
                    } else {
                        jsonNewFingerprintList.put(jsonFP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean success = setProperty(KEY_FINGERPRINT_LIST, jsonNewFingerprintList);
        if (!success) {
            Log.e(TAG, "failed to remove fingerprint");
        }
    }

    // Remove All Fingerprints from Fingerprint list
    public void removeFingerprintList() {
        JSONArray jsonNewFingerprintList = new JSONArray();
        boolean success = setProperty(KEY_FINGERPRINT_LIST, jsonNewFingerprintList);
        if (!success) {
            Log.e(TAG, "failed to remove fingerprint list");
        }
    }

    public void updateFingerComment(int id, String comment) {
        // Every entry with the ID gets the new comment. The list is written even when nothing
        // matched or no list was stored.
        JSONArray jsonFingerprintList = getFingerprintList();
        JSONArray jsonNewFingerprintList = new JSONArray();
        if (jsonFingerprintList != null) {
            for (int i = 0; i < jsonFingerprintList.length(); i++) {
                try {
                    JSONObject jsonFP = jsonFingerprintList.getJSONObject(i);
                    if (jsonFP.getInt(KEY_ID) != id) {
                        jsonNewFingerprintList.put(jsonFP);
                    } else {
                        jsonFP.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
                        jsonNewFingerprintList.put(jsonFP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean success = setProperty(KEY_FINGERPRINT_LIST, jsonNewFingerprintList);
        if (!success) {
            Log.e(TAG, "failed to remove fingerprint");
        }
    }

    public void addCombination(int id, String password) {
        // The password is stored as passed, not transformed like comments, and a duplicate ID is
        // refused without writing.
        Object value = getProperty(KEY_COMBINATION_LIST);
        JSONArray jsonCombinationList = value == null ? new JSONArray() : (JSONArray) value;

        if (combinationExists(jsonCombinationList, id)) {
            Log.e(TAG, "the combination already exists in the list");

        } else {
            JSONObject jsonCombination = new JSONObject();
            try {
                jsonCombination.put(KEY_ID, id);
                jsonCombination.put(KEY_PWD, password);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonCombination = null;
            }

            if (jsonCombination != null) {
                jsonCombinationList.put(jsonCombination);
                setProperty(KEY_COMBINATION_LIST, jsonCombinationList);
                Log.i(TAG, "combination added");
            }
        }
    }

    public void updateCombination(int id, String newPassword) {
        // A missing ID is handed to addCombination. Otherwise, the first entry with the ID is
        // changed only when its password differs, and only then is the list written back. With ID
        // 3 holding "1234", updateCombination(3, "1234") writes nothing and updateCombination(3,
        // "5678") writes once.
        Object value = getProperty(KEY_COMBINATION_LIST);
        JSONArray jsonCombinationList = value == null ? new JSONArray() : (JSONArray) value;

        if (!combinationExists(jsonCombinationList, id)) {
            Log.w(TAG, "the combination does not exist in the list, just add one");
            addCombination(id, newPassword);

        } else {
            boolean updated = false;
            try {
                JSONObject jsonCombination;
                for (int i = 0; i < jsonCombinationList.length(); i++) {
                    jsonCombination = jsonCombinationList.getJSONObject(i);
                    if (jsonCombination.getInt(KEY_ID) == id &&
                            !jsonCombination.getString(KEY_PWD).equals(newPassword)) {
                        jsonCombination.put(KEY_PWD, newPassword);
                        updated = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                // The try encloses the whole loop, so one unreadable entry ends the scan and the
                // entries after it are not checked.
                e.printStackTrace();
            }

            if (updated) {
                setProperty(KEY_COMBINATION_LIST, jsonCombinationList);
                Log.i(TAG, "combination updated");
            }
        }
    }

    public JSONArray getCombinationList() {
        Object value = getProperty(KEY_COMBINATION_LIST);
        return value == null ? null : (JSONArray) value;
    }

    public String getCombination(int id) {
        // Returns the PWD of the first entry with the ID, or null when there is no list or no
        // match. An entry that throws while being read is skipped and the scan continues.
        JSONArray combinationList = getCombinationList();
        if (combinationList != null) {
            JSONObject jsonCombination;
            for (int i = 0; i < combinationList.length(); i++) {
                try {
                    jsonCombination = combinationList.getJSONObject(i);
                    if (jsonCombination.getInt(KEY_ID) == id) {
                        return jsonCombination.getString(KEY_PWD);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 根据id删除密码
     *
     * @param id
     */
    public void removeCombination(int id) {
        // Rebuilds the password list without the ID and always writes it, so with no list stored
        // an empty array is saved. Entries with an unreadable ID are dropped.
        JSONArray combinationList = getCombinationList();
        JSONArray jsonCombinationList = new JSONArray();
        if (combinationList != null) {
            JSONObject jsonCombination = null;
            for (int i = 0; i < combinationList.length(); i++) {
                try {
                    jsonCombination = combinationList.getJSONObject(i);
                    if (jsonCombination.getInt(KEY_ID) == id) {
                        continue;
                    } else {
                        jsonCombinationList.put(jsonCombination);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean success = setProperty(KEY_COMBINATION_LIST, jsonCombinationList);
        if (!success) {
            Log.e(TAG, "failed to remove combination");
        }
    }

    /**
     * 删除所有密码
     */
    public void removeCombinationList() {

        // Empties the list by writing an empty array, leaving the property present.
        JSONArray combinationList = new JSONArray();
        boolean success = setProperty(KEY_COMBINATION_LIST, combinationList);
        if (!success) {
            Log.e(TAG, "failed to remove combination list");
        }

    }

    public boolean hasLockAppVersion() {
        // Reports only whether the property is present, not whether it holds a usable version.
        return hasProperty(KEY_LOCK_APP_VERSION);
    }

    public int getLockBody() {
        Object value = getProperty(KEY_LOCK_BODY);
        // Returns 0 when no body is stored, which cannot be told from a stored 0 except through
        // hasLockBody.
        return value == null ? 0 : (int) value;
    }

    public void setLockBody(int body) {
        boolean success = setProperty(KEY_LOCK_BODY, body);
        if (!success) {
            Log.e(TAG, "failed to set KEY_LOCK_BODY");
        }
    }

    public boolean hasLockBody() {
        return hasProperty(KEY_LOCK_BODY);
    }

    /**
     * Existence helpers for the add methods: each scans linearly on its own key field and returns
     * true at the first match, skipping entries whose key cannot be read.
     */
    private boolean mKeyExists(JSONArray jsonMKeyList, int _pin) {
        JSONObject jsonmKey = null;

        for (int i = 0; i < jsonMKeyList.length(); i++) {
            try {
                jsonmKey = jsonMKeyList.getJSONObject(i);
                if (jsonmKey.getInt(KEY_PIN) == _pin) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Matches on SKEY_ID only; ROMID plays no part in the duplicate check.
     */
    private boolean sKeyExists(JSONArray jsonmKeyList, int _sKeyId) {
        JSONObject jsonmKey = null;

        for (int i = 0; i < jsonmKeyList.length(); i++) {
            try {
                jsonmKey = jsonmKeyList.getJSONObject(i);
                if (jsonmKey.getInt(KEY_SKEY_ID) == _sKeyId) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean fingerExists(JSONArray jsonFingerList, int _fingerID) {
        JSONObject jsonFP = null;

        for (int i = 0; i < jsonFingerList.length(); i++) {
            try {
                jsonFP = jsonFingerList.getJSONObject(i);
                if (jsonFP.getInt(KEY_ID) == _fingerID) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean combinationExists(JSONArray jsonCombinationList, int _id) {
        JSONObject jsonCombination = null;

        for (int i = 0; i < jsonCombinationList.length(); i++) {
            try {
                jsonCombination = jsonCombinationList.getJSONObject(i);
                if (jsonCombination.getInt(KEY_ID) == _id) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void addRfid(int rfid, String comment) {
        // RFIDs are keyed by the int FLASH value. A duplicate is refused without writing, and the
        // comment is stored transformed.
        Object value = getProperty(KEY_RFID_LIST);
        JSONArray jsonRfidList = value == null ? new JSONArray() : (JSONArray) value;
        if (rfidExists(jsonRfidList, rfid)) {
            Log.e(TAG, "the RFID already exists in the list");
        } else {
            JSONObject jsonRfid = new JSONObject();
            try {
                jsonRfid.put(KEY_RFID_FLASH, rfid);
                jsonRfid.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
            } catch (JSONException e) {
                Log.e(TAG, "failed to create RFID JSONObject");
                jsonRfid = null;
            }
            if (jsonRfid != null) {
                jsonRfidList.put(jsonRfid);
                setProperty(KEY_RFID_LIST, jsonRfidList);
                Log.i(TAG, "RFID added");
            }
        }
    }

    public void removeRfid(int rfid) {
        // Always writes the rebuilt list, dropping every entry with the FLASH value and any entry
        // whose FLASH cannot be read.
        JSONArray jsonRfidList = getRfidList();
        JSONArray jsonNewRfidList = new JSONArray();
        if (jsonRfidList != null) {
            for (int i = 0; i < jsonRfidList.length(); i++) {
                try {
                    JSONObject jsonRfiddel = jsonRfidList.getJSONObject(i);
                    if (jsonRfiddel.getInt(KEY_RFID_FLASH) == rfid) {
                        // the RFID being removed is left out
                    } else {
                        jsonNewRfidList.put(jsonRfiddel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean success = setProperty(KEY_RFID_LIST, jsonNewRfidList);
        if (!success) {
            Log.e(TAG, "failed to remove fingerprint");
        }
    }

    public void upDateRfidComment(int rfid, String comment) {
        // Every entry with the FLASH value gets the new comment; the list is written only when one
        // is stored.
        JSONArray jsonRfidList = getRfidList();
        JSONArray jsonNewRfidList = new JSONArray();
        if (jsonRfidList != null) {
            for (int i = 0; i < jsonRfidList.length(); i++) {
                try {
                    JSONObject jsonRfiddel = jsonRfidList.getJSONObject(i);
                    if (jsonRfiddel.getInt(KEY_RFID_FLASH) == rfid) {
                        jsonRfiddel.put(KEY_COMMENT, M2MStringUtils.utf8Str2HexStr(comment));
                        jsonNewRfidList.put(jsonRfiddel);
                    } else {
                        jsonNewRfidList.put(jsonRfiddel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            boolean success = setProperty(KEY_RFID_LIST, jsonNewRfidList);
            if (!success) {
                Log.e(TAG, "failed to remove fingerprint");
            }
        }

    }

    private boolean rfidExists(JSONArray jsonrfid, int number) {
        JSONObject jsonRFID = null;
        // Returns true at the first entry whose FLASH equals number, and false when none does or
        // the list is empty.
        boolean exitNo = false;
        for (int i = 0; i < jsonrfid.length(); i++) {
            try {
                jsonRFID = jsonrfid.getJSONObject(i);
                if (jsonRFID.getInt(KEY_RFID_FLASH) == number) {
                    exitNo = true;
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exitNo;
    }

    // Remove All RFIDs from RFID list
    public void removeRfidList() {
        // Writes an empty array, so getRfidList then returns an empty array rather than null.
        JSONArray jsonRfidList = new JSONArray();
        boolean success = setProperty(KEY_RFID_LIST, jsonRfidList);
        if (!success) {
            Log.e(TAG, "failed to remove sKey list");
        }
    }


    public JSONArray getRfidList() {
        Object value = getProperty(KEY_RFID_LIST);
        return value == null ? null : (JSONArray) value;
    }

    public JSONObject getRfid(int rfid) {
        // Returns the first entry with the FLASH value, or null when there is no list or no match.
        JSONArray jsonRfidList = getRfidList();
        if (jsonRfidList != null) {
            for (int i = 0; i < jsonRfidList.length(); i++) {
                try {
                    JSONObject jsonFP = jsonRfidList.getJSONObject(i);
                    if (jsonFP.getInt(KEY_RFID_FLASH) == rfid) {
                        return jsonFP;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
