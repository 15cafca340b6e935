/*
 * Holds one lock log entry, built either by decoding a raw record or from stored fields, and maps
 * between its CmdType and the numeric operation code. Both constructors turn a code into a CmdType
 * through toCmdType, which searches the enum using cmdId, so one table serves both directions.
 */
package com.norrira.stcontrol;

import com.norrira.stcontrol.M2MBLEController.CmdType;

import static com.norrira.stcontrol.M2MBLEProtocol.*;

/**
 * One log entry, decoded from the lock's record (layout in M2MBLEProtocol) or rebuilt from the
 * database.
 */
public class M2MLog {

    public int mLogId = 0;
    public long mTimeStp = 0;
    public int mKeyId = 0;
    public CmdType mCmdType = null;
    public String mCmdComment = "";
    public String mKeyComment = "";
    public String mKeyUuid = null;
    public byte[] mOrigLog = null;
    public int mFingerprintId = 0;
    public int mRfidFlash = 0;

    public M2MLog(byte[] rawLog, int lockType) {
        mOrigLog = rawLog;
        // Little-endian 16-bit id; u8 yields 0 past the end of the array, so a short record
        // decodes to zeros instead of throwing.
        mLogId = u8(rawLog, OFF_LOG_ID) | (u8(rawLog, OFF_LOG_ID + 1) << 8);
        for (int i = 3; i >= 0; --i) {
            // Builds a little-endian 32-bit time from the highest byte down: bytes 34 12 5E 5F
            // give 0x5F5E1234, and masking in u8 plus the long field keep it unsigned.
            mTimeStp = (mTimeStp << 8) | u8(rawLog, OFF_LOG_TIME + i);
        }
        int off = OFF_LOG_KEY;
        mKeyId = u8(rawLog, off++);
        // Type 10 stores a two-byte key id, which moves the command and extra bytes one place
        // later.
        if (10 == lockType) {
            mKeyId |= u8(rawLog, off++) << 8;
        }
        mCmdType = toCmdType(u8(rawLog, off++));
        int extra = u8(rawLog, off);
        // The extra byte is kept as a fingerprint id or an RFID value only for those two key ids;
        // for any other key it is dropped.
        if (KEY_FINGERPRINT == mKeyId) {
            mFingerprintId = extra;
        } else if (KEY_RFID == mKeyId) {
            mRfidFlash = extra;
        }
    }

    public M2MLog(int logId, long timeStamp, int keyId, String keyUuid, String keyComment, int cmdType) {
        mLogId = logId;
        mTimeStp = timeStamp;
        mKeyId = keyId;
        mKeyUuid = keyUuid;
        mKeyComment = keyComment;
        mCmdType = toCmdType(cmdType);
    }

    /** The operation code stored for mCmdType; getUnknownCmdType() when it has none. */
    public int getCmdID() {
        return cmdId(mCmdType);
    }

    private static int cmdId(CmdType type) {
        if (null == type) {
            return getUnknownCmdType();
        }
        switch (type) {
            case CMDTYPE_UNLOCK: return LOG_CMD_UNLOCK;
            case CMDTYPE_ALARMON: return LOG_CMD_ALARM_ON;
            case CMDTYPE_ALARMOFF: return LOG_CMD_ALARM_OFF;
            case CMDTYPE_OFFICEMODE: return LOG_CMD_OFFICE_MODE;
            case CMDTYPE_HOMEMODE: return LOG_CMD_HOME_MODE;
            case CMDTYPE_SYNCTIME: return LOG_CMD_SYNC_TIME;
            case CMDTYPE_ILLEGAL_UNLOCK: return LOG_CMD_ILLEGAL_UNLOCK;
            case CMDTYPE_ILLEGAL_TRIES: return LOG_CMD_ILLEGAL_TRIES;
            default: return getUnknownCmdType();
        }
    }

    public static int getUnknownCmdType() {
        return LOG_CMD_UNKNOWN;
    }

    private static CmdType toCmdType(int code) {
        for (CmdType type : CmdType.values()) {
            if (cmdId(type) == code) {
                return type;
            }
        }
        return null;
    }

    private static int u8(byte[] b, int i) {
        return i < b.length ? b[i] & 0xff : 0;
    }
}
