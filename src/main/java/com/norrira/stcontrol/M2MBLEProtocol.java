package com.norrira.stcontrol;

/**
 * The one place for the numbers and offsets of the lock's 20-byte BLE protocol, used by the
 * controller and by the lock stand-in alike.
 *
 * A secure packet is 16 bytes of ciphertext followed by a 4-byte MAC (M2MBLEMessage). Its
 * plaintext holds the counter at bytes 0-1 and the type at bytes 2-3, both little-endian, and 12
 * data bytes at 4-15. Each side sends counters above the last one it saw and adopts the counter of
 * every packet it accepts (send 3, reply 4, next send 5); 0xFFFF is never valid.
 */
public final class M2MBLEProtocol {

    private M2MBLEProtocol() {
    }

    public static final int PACKET_LEN = 20;
    public static final int CIPHER_LEN = 16;
    public static final int MAC_LEN = 4;
    public static final int DATA_LEN = 12;
    public static final int OFF_COUNTER = 0;
    public static final int OFF_TYPE = 2;
    public static final int OFF_DATA = 4;

    // Commands named by M2MLockTaskManager and M2MRemoteController, mirrored for the stand-in.
    public static final int CMD_LOCK_STATE = 0;
    public static final int CMD_UNLOCK = 2;
    public static final int CMD_GUEST = 3;
    public static final int CMD_GO_HOME = 4;
    public static final int CMD_ARM_EX = 5;
    public static final int CMD_DISARM_EX = 6;
    public static final int CMD_PAIR_KEY = 7;
    public static final int CMD_UNPAIR_KEY = 8;
    public static final int CMD_UNPAIR_SKEY = 10;      // data: ROM id from byte 0
    public static final int CMD_RESET_KEY = 11;
    public static final int CMD_READ_LOGS = 12;        // data[0] index; type 10: data[0..1] big-endian
    public static final int CMD_REQ_KEY = 13;          // data[0..3] LE expiry, or twelve 0xFF
    public static final int CMD_RECLAIM_MKEY = 14;     // data[0] key id
    public static final int CMD_SYNC_TIME = 15;        // data[0..3] LE UNIX seconds, data[4] tz hours
    public static final int CMD_VERIFY_ADMIN_PWD = 16; // after CMD_NONCE with DKGen(old)
    public static final int CMD_SET_ADMIN_PWD = 17;    // after CMD_NONCE with DKGen(new)
    public static final int CMD_DEF_KEY = 18;
    public static final int CMD_WIFI_ON = 37;
    public static final int CMD_WIFI_OFF = 38;
    public static final int CMD_WIFI_REQ_STATE = 39;

    // Feedback named by the same code.
    public static final int FB_STATE = 0;              // 0-5 carry the status layout below
    public static final int FB_MODE = 1;
    public static final int FB_TIME_SYNCED = 2;
    public static final int FB_ALARM = 4;
    public static final int FB_UNLOCK = 5;
    public static final int FB_KEY_READER = 6;         // byte 5 bit PAIR_MODE
    public static final int FB_SKEY_PAIRED = 7;        // ROM id 4-11 (0.. fail, F.. full), key id at 12
    public static final int FB_LOG = 8;                // log record from byte 4
    public static final int FB_SKEY_UNPAIRED = 10;     // ROM id 4-11, all 0 after a reset
    public static final int FB_MKEY_NONCE = 0x0E;      // nonce bytes 0-11 of a new key at 4-15
    public static final int FB_MKEY_CREATED = 15;      // byte 4 id (0xFF none), nonce bytes 12-15 at 5-8
    public static final int FB_MKEY_RECLAIMED = 16;    // byte 4 id; after CMD_DEF_KEY 0 = OK
    public static final int FB_VERIFY_ADMIN_PWD = 17;  // byte 4: 0 = accepted
    public static final int FB_SET_ADMIN_PWD = 18;     // byte 4: 0 = set
    public static final int PAIR_MODE = 0x10;
    public static final int WIFI_LOW_POWER = 128;

    // Status layout of feedback 0-5 and of FB_CONNECT.
    public static final int OFF_STATUS_FLAGS = 4;
    public static final int OFF_STATUS_BATTERY = 5;    // percent
    public static final int OFF_STATUS_APP_VERSION = 6;
    public static final int STATUS_MOTOR_ON = 0x01;
    public static final int STATUS_ALARM_ON = 0x02;
    public static final int STATUS_DOOR_OPENED = 0x04;
    public static final int STATUS_LOCKED = 0x08;
    public static final int STATUS_RTC_SYNCED = 0x10;
    public static final int STATUS_HOME_MODE = 0x20;

    // Connect. The request is sent in clear: type CMD_CONNECT at 2-3, key id (M2MLock.getPIN())
    // LE at 4-5, 8 random bytes of the app at 6-13. A lock that knows the key answers FB_CONNECT as
    // a secure packet under that key's LTK and the nonce appRandom ‖ 8 zero bytes, with counter 0,
    // the status layout and its own 8 random bytes at 7-14; the session nonce is then
    // appRandom ‖ lockRandom and both counters restart at 0. A reply whose MAC fails means a wrong
    // LTK. A lock that does not know the key (or whose key expired) answers in clear: FB_CONNECT at
    // 2-3 and CONNECT_UNKNOWN_KEY at byte 4, no MAC.
    public static final int CMD_CONNECT = 0x40;
    public static final int FB_CONNECT = 0x40;
    public static final int OFF_CONNECT_KEY_ID = 4;
    public static final int OFF_CONNECT_APP_RANDOM = 6;
    public static final int OFF_CONNECT_LOCK_RANDOM = 7;
    public static final int CONNECT_RANDOM_LEN = 8;
    public static final int CONNECT_UNKNOWN_KEY = 1;

    // writeNonce(cmdType, nonce16): two secure packets, no answer. data[0] = cmdType low byte,
    // data[1] = part 0 or 1, data[2..9] = nonce bytes part*8 .. part*8+7.
    public static final int CMD_NONCE = 0x41;

    // Mobile keys. FB_MKEY_LIST bytes 4-15 are a bitmap: bit i (byte 4 + i/8, bit i%8) set means
    // key id 2+i exists without expiry. CMD_MKEY_READ data[0] = id; answered by FB_MKEY_READ_NONCE
    // (nonce bytes 0-11 at 4-15) and FB_MKEY_READ (byte 4 id or 0xFF, nonce bytes 12-15 at 5-8);
    // the key's LTK is M2MBLEMessage.deriveNewMKey(nonce, session LTK).
    public static final int CMD_MKEY_LIST = 0x42;
    public static final int FB_MKEY_LIST = 0x42;
    public static final int CMD_MKEY_READ = 0x43;
    public static final int FB_MKEY_READ_NONCE = 0x43;
    public static final int FB_MKEY_READ = 0x44;
    public static final int MKEY_NONE = 0xFF;

    // Fingerprints. Feedback: byte 4 result (0 = success), code LE at 5-6, data LE at 7-8.
    // CMD_FP_DEL data[0..1] = id LE. Add sends notices FP_PLACE_FINGER / FP_PLACE_AGAIN /
    // FP_LIFT_FINGER with success, then the new id (data = fingerprints stored) or a failure code.
    public static final int CMD_FP_ADD = 0x50;
    public static final int FB_FP_ADD = 0x50;
    public static final int CMD_FP_DEL = 0x51;
    public static final int FB_FP_DEL = 0x51;
    public static final int CMD_FP_RESET = 0x52;
    public static final int FB_FP_RESET = 0x52;
    public static final int OFF_FP_CODE = 5;
    public static final int OFF_FP_DATA = 7;
    public static final int FP_PLACE_FINGER = 0xFFF1;
    public static final int FP_PLACE_AGAIN = 0xFFF2;
    public static final int FP_LIFT_FINGER = 0xFFF3;
    public static final int FP_ERR_EXISTS = 0x19;
    public static final int FP_ERR_BAD_IMAGE = 0x21;
    public static final int FP_ERR_TIMEOUT = 0x23;
    public static final int FP_ERR_ADD = 0x51;

    // ID cards. CMD_RFID_ADD is answered by FB_RFID_RUN (byte 4: 0 = reader on), then FB_RFID_ADD:
    // byte 4 one of RFID_ADD_*, flash slot LE at 5-6, card id (4 bytes) at 7-10.
    // CMD_RFID_DEL data[0..1] = flash slot LE. Delete and reset answer byte 4: 0 = success.
    public static final int CMD_RFID_ADD = 0x58;
    public static final int FB_RFID_RUN = 0x57;
    public static final int FB_RFID_ADD = 0x58;
    public static final int CMD_RFID_DEL = 0x59;
    public static final int FB_RFID_DEL = 0x59;
    public static final int CMD_RFID_RESET = 0x5A;
    public static final int FB_RFID_RESET = 0x5A;
    public static final int OFF_RFID_FLASH = 5;
    public static final int OFF_RFID_CARD = 7;
    public static final int RFID_CARD_LEN = 4;
    public static final int RFID_ADD_SUCCESS = 0;
    public static final int RFID_ADD_ERROR = 1;
    public static final int RFID_ADD_TIME_OUT = 2;
    public static final int RFID_ADD_EXIST = 3;
    public static final int RFID_ADD_NUM_OUT = 4;

    // Combinations. FB_COMB_GEN byte 4 result (0 = success), byte 5 count of one-time
    // combinations, with ids 1..count. CMD_COMB_READ data[0] = id; FB_COMB_READ byte 4 id (0 = none),
    // byte 5 length, ASCII characters from byte 6. CMD_COMB_SET data[0] = length, ASCII from data[1];
    // FB_COMB_SET byte 4: 0 = set.
    public static final int CMD_COMB_GEN = 0x60;
    public static final int FB_COMB_GEN = 0x60;
    public static final int CMD_COMB_READ = 0x61;
    public static final int FB_COMB_READ = 0x61;
    public static final int CMD_COMB_SET = 0x62;
    public static final int FB_COMB_SET = 0x62;
    public static final int OFF_COMB_CHARS = 6;

    // Factory reset: FB_FACTORY_RESET byte 4: 0 = done; the lock then holds the admin password
    // "admin" and nothing else.
    public static final int CMD_FACTORY_RESET = 0x70;
    public static final int FB_FACTORY_RESET = 0x70;

    // Log record (M2MLock.getLogSize() bytes, carried from byte 4 of FB_LOG): log id LE at 0-1,
    // UNIX seconds LE at 2-5, key id at 6 (type 10: LE at 6-7), then the operation code and one
    // extra byte (fingerprint id for key 200, card flash slot for key 202). An all-zero record is
    // an empty slot (log id 0).
    public static final int OFF_LOG_ID = 0;
    public static final int OFF_LOG_TIME = 2;
    public static final int OFF_LOG_KEY = 6;
    public static final int LOG_CMD_UNLOCK = CMD_UNLOCK;
    public static final int LOG_CMD_OFFICE_MODE = CMD_GUEST;
    public static final int LOG_CMD_HOME_MODE = CMD_GO_HOME;
    public static final int LOG_CMD_ALARM_ON = CMD_ARM_EX;
    public static final int LOG_CMD_ALARM_OFF = CMD_DISARM_EX;
    public static final int LOG_CMD_SYNC_TIME = CMD_SYNC_TIME;
    public static final int LOG_CMD_ILLEGAL_UNLOCK = 0x80;
    public static final int LOG_CMD_ILLEGAL_TRIES = 0x81;
    public static final int LOG_CMD_UNKNOWN = 0xFF;

    // Key ids (LoglistActivity, LogItemAdapter): 1 admin, 2.. mobile keys, 129.. smart keys.
    public static final int KEY_ADMIN = 1;
    public static final int KEY_FIRST_MKEY = 2;
    public static final int KEY_FIRST_SKEY = 129;
    public static final int KEY_FINGERPRINT = 200;
    public static final int KEY_COMBINATION = 201;
    public static final int KEY_RFID = 202;
}
