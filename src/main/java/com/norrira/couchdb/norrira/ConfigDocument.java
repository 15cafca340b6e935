/*
 * Stores app configuration as typed properties of one document, with each getter supplying a
 * default when its key is absent. Boolean settings are stored as Boolean values and cast back
 * directly, while the lock list is kept as JSON array text. The base hooks are not overridden, so
 * values are written unencrypted. Setters only change the in-memory map until the caller commits.
 */
package com.norrira.couchdb.norrira;

import android.util.Log;

import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.M2MDocumentBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 系统配置
 */
public class ConfigDocument extends M2MDocumentBase {
    private static final String TAG = "ConfigDocument";

    /**
     * Stored as the string form of a JSON array, for example ["A","B"], not as a native list.
     */
    private static final String KEY_LOCK_LIST  = "SHAKE_LIST";  // JSONArray<String>
    private static final String KEY_FASTUNLOCK_ENABLED  = "SHAKE_ENABLE"; // 快速开锁是否启动, Boolean
    private static final String KEY_KEYGUARD_ENABLED  = "KEYGUARD_ENAGBLE"; // 是否出现android锁定界面, Boolean
    private static final String KEY_AUTO_SYNC  = "AUTO_SYNC";  // 是否自动同步, Boolean
    private static final String KEY_AUTO_SYNC_WITH_WIFI  = "SYNC_VIA_WIFI";  // 是否只能WiFi状态下同步, Boolean
    private static final String KEY_COMMON_LOCK  = "COMMON_LOCK"; // 常用锁

    public ConfigDocument(M2MDatabase db, String doc_id) {
        super(db, doc_id);
    }
    // ****************************SHAKE_LIST****************************
    public void setFastUnlockList(List<String> locks) {
        // A null list leaves the stored value untouched, while an empty list stores an empty JSON
        // array.
        if (null == locks) {
            return;
        }

        JSONArray json_locks = new JSONArray();
        for (String lock : locks) {
            json_locks.put(lock);
        }

        // Failure here means the document was not opened; it is only logged, so callers get no
        // signal.
        if (! setProperty(KEY_LOCK_LIST, json_locks.toString())) {
            Log.e(TAG, "failed to set KEY_LOCK_LIST");
        }
    }

    public List<String> getFastUnlockList() {
        List<String> locks = null;

        // A stored value that is not a String throws ClassCastException here rather than falling
        // back to an empty list.
        String tmp = (String)getProperty(KEY_LOCK_LIST);
        if (tmp != null) {
            try {
                JSONArray json_locks = new JSONArray(tmp);
                locks = new ArrayList<>();
                for (int i = 0; i < json_locks.length(); i++) {
                    locks.add(json_locks.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Absent or unparseable text yields an empty list, never null.
        if (null == locks) {
            locks = new ArrayList<>();
        }

        return locks;
    }
    // ****************************SHAKE_ENABLE****************************
    public void setFastUnlockEnabled(boolean fast_unlock_enabled) {
        if (! setProperty(KEY_FASTUNLOCK_ENABLED, fast_unlock_enabled)) {
            Log.e(TAG, "failed to set KEY_FASTUNLOCK_ENABLED");
        }
    }

    public boolean getFastUnlockEnabled() {
        Object tmp = getProperty(KEY_FASTUNLOCK_ENABLED);

        return tmp == null ? false : (Boolean) tmp;
    }
    // ****************************KEYGUARD_ENAGBLE****************************
    public void setKeyguardEnabled(boolean keyguard_enabled) {
        if (! setProperty(KEY_KEYGUARD_ENABLED, keyguard_enabled)) {
            Log.e(TAG, "failed to set KEY_KEYGUARD_ENABLED");
        }
    }

    public boolean getKeyguardEnabled() {
        Object tmp = getProperty(KEY_KEYGUARD_ENABLED);

        // Unlike the other flags, an absent keyguard setting defaults to true.
        return tmp == null ? true : (Boolean) tmp;
    }
    // ****************************AUTO_SYNC****************************
    public void setAutoSyncEnabled(boolean auto_sync_enabled) {
        if (! setProperty(KEY_AUTO_SYNC, auto_sync_enabled)) {
            Log.e(TAG, "failed to set KEY_AUTO_SYNC");
        }
    }

    public boolean getAutoSyncEnabled() {
        Object tmp = getProperty(KEY_AUTO_SYNC);

        return tmp == null ? false : (Boolean) tmp;
    }

    public boolean getAutoSyncConfigured() {
        // Tells "never set" apart from "set to false", which getAutoSyncEnabled cannot do since
        // both return false.
        return hasProperty(KEY_AUTO_SYNC);
    }
    // ****************************SYNC_VIA_WIFI****************************
    public void setAutoSyncWithWiFi(boolean auto_sync_with_wifi) {
        if (! setProperty(KEY_AUTO_SYNC_WITH_WIFI, auto_sync_with_wifi)) {
            Log.e(TAG, "failed to set KEY_AUTO_SYNC_WITH_WIFI");
        }
    }

    public boolean getAutoSyncWithWiFi() {
        Object tmp = getProperty(KEY_AUTO_SYNC_WITH_WIFI);

        return tmp == null ? false : (Boolean) tmp;
    }
    // ****************************COMMON_LOCK****************************
    public void setCommonLock(String lock_id) {
        // A null id is rejected by setProperty and only logged, so the previous value stays.
        if (! setProperty(KEY_COMMON_LOCK, lock_id)) {
            Log.e(TAG, "failed to set KEY_COMMON_LOCK");
        }
    }

    public void deleteCommonLock() {
        // Clears by storing an empty string rather than removing the key, so getCommonLock
        // afterwards returns that empty string, not null.
        if (! setProperty(KEY_COMMON_LOCK, "")) {
            Log.e(TAG, "failed to delete KEY_COMMON_LOCK");
        }
    }

    public String getCommonLock() {
        Object tmp = getProperty(KEY_COMMON_LOCK);

        return tmp == null ? null : (String)tmp;
    }
}
