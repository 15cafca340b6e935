/*
 * Stand-in for the door lock (a device): it keeps a lock's state and answers the app's 20-byte
 * secure packets (M2MBLEProtocol) through M2MBLEMessage, as the lock does over Bluetooth LE or
 * through the relay. A physical act the app waits for (finger placed, card held, smart key
 * touched) happens at once. The Bluetooth link and the relay hand packets to receive().
 */
package standin.lock;

import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLock;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static com.norrira.stcontrol.M2MBLEProtocol.*;

public class LockStandIn {

    private static final String DEFAULT_ADMIN_PASSWORD = "admin";
    private static final int APP_VERSION = 12;
    private static final int FP_CAPACITY = 100;
    private static final int RFID_CAPACITY = 100;
    private static final int COMB_COUNT = 10;
    private static final int COMB_LEN = 8;
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final M2MBLEMessage mMsg = M2MBLEMessage.getInstance();
    private final Random mRandom = new SecureRandom();
    private final M2MLock mInfo;

    // Lock state
    private final Map<Integer, byte[]> mKeys = new TreeMap<Integer, byte[]>();   // key id -> LTK
    private final Map<Integer, Long> mKeyExpiry = new TreeMap<Integer, Long>();  // absent = none
    private final Map<Integer, byte[]> mSKeys = new TreeMap<Integer, byte[]>();  // id -> ROM id
    private final Map<Integer, Boolean> mFingerprints = new TreeMap<Integer, Boolean>();
    private final Map<Integer, byte[]> mCards = new TreeMap<Integer, byte[]>();  // flash -> card id
    private final List<String> mCombinations = new ArrayList<String>();
    private final List<byte[]> mLogs = new ArrayList<byte[]>();                   // oldest first
    private String mPermanentCombination = null;
    private boolean mLocked, mMotorOn, mAlarmOn, mDoorOpened, mHomeMode, mRtcSynced, mWifiOn;
    private int mBattery = 90;
    private long mClockOffset = 0;
    private int mNextLogId = 1;

    // Session
    private byte[] mNonce = null;
    private byte[] mSessionLtk = null;
    private int mSessionKey = 0;
    private int mCounter = 0;
    private final byte[] mPendingNonce = new byte[16];
    private int mPendingNonceCmd = -1;
    private boolean mAdminVerified = false;

    public LockStandIn(String address, String name, int type) {
        mInfo = new M2MLock(address, name, type, KEY_ADMIN, new byte[16]);
        factoryReset();
    }

    public String getAddress() {
        return mInfo.getAddress();
    }

    public String getName() {
        return mInfo.getFriendlyName();
    }

    public int getType() {
        return mInfo.getType();
    }

    /**
     * Starts a session whose nonce was agreed elsewhere (the relay); the key is the one whose LTK
     * validates the first packet.
     */
    public synchronized void openSession(byte[] nonce) {
        closeSession();
        mNonce = nonce == null ? new byte[16] : nonce.clone();
    }

    public synchronized void closeSession() {
        mNonce = null;
        mSessionLtk = null;
        mSessionKey = 0;
        mCounter = 0;
        mPendingNonceCmd = -1;
        mAdminVerified = false;
    }

    /** Raw log record at index 1..log capacity, newest at the capacity; zeros for an empty slot. */
    public synchronized byte[] logRecord(int index) {
        int pos = mLogs.size() - mInfo.getLogCapacity() + index - 1;
        return pos >= 0 && pos < mLogs.size() ? mLogs.get(pos).clone() : new byte[mInfo.getLogSize()];
    }

    /** A code typed on the lock's keypad: the permanent combination, or a one-time one (then used up). */
    public synchronized boolean enterCombination(String code) {
        return code.equals(mPermanentCombination) || mCombinations.remove(code);
    }

    /** Ids of the enrolled fingerprints. */
    public synchronized Set<Integer> fingerprintIds() {
        return new TreeSet<Integer>(mFingerprints.keySet());
    }

    /** Ids of the mobile keys (the admin's key left out). */
    public synchronized Set<Integer> mobileKeyIds() {
        return new TreeSet<Integer>(mKeys.keySet()).tailSet(KEY_FIRST_MKEY);
    }

    /** Slots of the enrolled ID cards. */
    public synchronized Set<Integer> cardSlots() {
        return new TreeSet<Integer>(mCards.keySet());
    }

    /** Takes one 20-byte packet of the app and returns the lock's answers, in order. */
    public synchronized List<byte[]> receive(byte[] packet) {
        List<byte[]> out = new ArrayList<byte[]>();
        if (packet == null || packet.length != PACKET_LEN) {
            return out;
        }
        if (isConnectRequest(packet)) {
            connect(packet, out);
            return out;
        }
        if (mNonce == null) {
            return out;
        }
        byte[] ct = Arrays.copyOf(packet, CIPHER_LEN);
        byte[] mac = Arrays.copyOfRange(packet, CIPHER_LEN, PACKET_LEN);
        if (mSessionLtk == null) {
            for (Integer id : mKeys.keySet()) {
                byte[] ltk = usableKey(id);
                if (ltk != null && mMsg.validateMac(ct, mac, mNonce, ltk)) {
                    mSessionKey = id;
                    mSessionLtk = ltk;
                    break;
                }
            }
        }
        if (mSessionLtk == null || !mMsg.validateMac(ct, mac, mNonce, mSessionLtk)) {
            log(LOG_CMD_ILLEGAL_TRIES, mSessionKey, 0);
            return out;
        }
        byte[] plain = mMsg.decryptMessage(ct, mNonce, mSessionLtk);
        int counter = u16(plain, OFF_COUNTER);
        if (counter == 0xFFFF || counter <= mCounter) {
            return out;
        }
        mCounter = counter;
        handle(u16(plain, OFF_TYPE), Arrays.copyOfRange(plain, OFF_DATA, CIPHER_LEN), out);
        return out;
    }

    private boolean isConnectRequest(byte[] p) {
        boolean tail_zero = true;
        for (int i = OFF_CONNECT_APP_RANDOM + CONNECT_RANDOM_LEN; i < PACKET_LEN; ++i) {
            tail_zero &= p[i] == 0;
        }
        return tail_zero && u16(p, OFF_COUNTER) == 0 && u16(p, OFF_TYPE) == CMD_CONNECT;
    }

    private void connect(byte[] p, List<byte[]> out) {
        closeSession();
        int key_id = u16(p, OFF_CONNECT_KEY_ID);
        byte[] ltk = usableKey(key_id);
        if (ltk == null) {
            byte[] refused = new byte[PACKET_LEN];
            refused[OFF_TYPE] = (byte) FB_CONNECT;
            refused[OFF_DATA] = (byte) CONNECT_UNKNOWN_KEY;
            out.add(refused);
            return;
        }
        byte[] app_random = Arrays.copyOfRange(p, OFF_CONNECT_APP_RANDOM, OFF_CONNECT_APP_RANDOM + CONNECT_RANDOM_LEN);
        byte[] lock_random = randomBytes(CONNECT_RANDOM_LEN);
        byte[] plain = status(FB_CONNECT);
        System.arraycopy(lock_random, 0, plain, OFF_CONNECT_LOCK_RANDOM, CONNECT_RANDOM_LEN);
        out.add(seal(plain, Arrays.copyOf(app_random, 16), ltk));
        mNonce = Arrays.copyOf(app_random, 16);
        System.arraycopy(lock_random, 0, mNonce, CONNECT_RANDOM_LEN, CONNECT_RANDOM_LEN);
        mSessionKey = key_id;
        mSessionLtk = ltk;
    }

    private void handle(int type, byte[] data, List<byte[]> out) {
        byte[] fb;
        int id;
        switch (type) {
            case CMD_LOCK_STATE:
                send(out, status(FB_STATE));
                break;
            case CMD_UNLOCK:
                mLocked = false;
                log(LOG_CMD_UNLOCK, mSessionKey, 0);
                if (mHomeMode) {
                    mMotorOn = true;
                    send(out, status(FB_UNLOCK));
                }
                mMotorOn = false;
                send(out, status(FB_UNLOCK));
                // Outside home mode the bolt goes back on its own once the door may be opened.
                mLocked = !mHomeMode;
                break;
            case CMD_GUEST:
            case CMD_GO_HOME:
                mHomeMode = CMD_GO_HOME == type;
                log(mHomeMode ? LOG_CMD_HOME_MODE : LOG_CMD_OFFICE_MODE, mSessionKey, 0);
                send(out, status(FB_MODE));
                break;
            case CMD_ARM_EX:
            case CMD_DISARM_EX:
                mAlarmOn = CMD_ARM_EX == type;
                log(mAlarmOn ? LOG_CMD_ALARM_ON : LOG_CMD_ALARM_OFF, mSessionKey, 0);
                send(out, status(FB_ALARM));
                break;
            case CMD_SYNC_TIME:
                mClockOffset = u32(data, 0) - System.currentTimeMillis() / 1000;
                mRtcSynced = true;
                log(LOG_CMD_SYNC_TIME, mSessionKey, 0);
                send(out, status(FB_TIME_SYNCED));
                break;
            case CMD_PAIR_KEY:
                fb = feedback(FB_KEY_READER);
                fb[5] = (byte) PAIR_MODE;
                send(out, fb);
                // The smart key is touched to the reader at once.
                fb = feedback(FB_SKEY_PAIRED);
                id = freeId(mSKeys, KEY_FIRST_SKEY, mInfo.getsKeyCapacity());
                byte[] rom = new byte[8];
                if (id < 0) {
                    Arrays.fill(rom, (byte) 0xFF);
                } else {
                    rom = randomBytes(8);
                    rom[0] = 0x01;
                    mSKeys.put(id, rom);
                    putU16(fb, 12, id);
                }
                System.arraycopy(rom, 0, fb, OFF_DATA, 8);
                send(out, fb);
                break;
            case CMD_UNPAIR_KEY:
                send(out, feedback(FB_KEY_READER));
                break;
            case CMD_UNPAIR_SKEY:
                fb = feedback(FB_SKEY_UNPAIRED);
                Arrays.fill(fb, OFF_DATA, OFF_DATA + 8, (byte) 0xFF);
                for (Map.Entry<Integer, byte[]> e : mSKeys.entrySet()) {
                    if (Arrays.equals(e.getValue(), Arrays.copyOf(data, 8))) {
                        System.arraycopy(e.getValue(), 0, fb, OFF_DATA, 8);
                        mSKeys.remove(e.getKey());
                        break;
                    }
                }
                send(out, fb);
                break;
            case CMD_RESET_KEY:
                mSKeys.clear();
                send(out, feedback(FB_SKEY_UNPAIRED));
                break;
            case CMD_READ_LOGS:
                id = 10 == getType() ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : data[0] & 0xff;
                fb = feedback(FB_LOG);
                byte[] record = logRecord(id);
                System.arraycopy(record, 0, fb, OFF_DATA, record.length);
                send(out, fb);
                break;
            case CMD_REQ_KEY:
                id = freeId(mKeys, KEY_FIRST_MKEY, mInfo.getmKeyCapacity());
                if (id < 0) {
                    fb = feedback(FB_MKEY_CREATED);
                    fb[OFF_DATA] = (byte) MKEY_NONE;
                    send(out, fb);
                    break;
                }
                mKeys.put(id, randomBytes(16));
                if (u32(data, 0) != 0xFFFFFFFFL) {
                    mKeyExpiry.put(id, u32(data, 0));
                }
                sendKey(out, id, FB_MKEY_NONCE, FB_MKEY_CREATED);
                break;
            case CMD_RECLAIM_MKEY:
                id = data[0] & 0xff;
                fb = feedback(FB_MKEY_RECLAIMED);
                fb[OFF_DATA] = (byte) MKEY_NONE;
                if (id >= KEY_FIRST_MKEY && mKeys.remove(id) != null) {
                    mKeyExpiry.remove(id);
                    fb[OFF_DATA] = (byte) id;
                }
                send(out, fb);
                break;
            case CMD_DEF_KEY:
                for (id = KEY_FIRST_MKEY; id < KEY_FIRST_MKEY + mInfo.getmKeyCapacity(); ++id) {
                    mKeys.put(id, randomBytes(16));
                    mKeyExpiry.remove(id);
                }
                send(out, feedback(FB_MKEY_RECLAIMED));
                break;
            case CMD_MKEY_LIST:
                fb = feedback(FB_MKEY_LIST);
                for (Integer key : mKeys.keySet()) {
                    int bit = key - KEY_FIRST_MKEY;
                    if (bit >= 0 && bit < DATA_LEN * 8 && !mKeyExpiry.containsKey(key)) {
                        fb[OFF_DATA + bit / 8] |= 1 << (bit % 8);
                    }
                }
                send(out, fb);
                break;
            case CMD_MKEY_READ:
                id = data[0] & 0xff;
                if (mKeys.containsKey(id)) {
                    sendKey(out, id, FB_MKEY_READ_NONCE, FB_MKEY_READ);
                } else {
                    fb = feedback(FB_MKEY_READ);
                    fb[OFF_DATA] = (byte) MKEY_NONE;
                    send(out, fb);
                }
                break;
            case CMD_NONCE:
                if (data[1] == 0 || data[1] == 1) {
                    System.arraycopy(data, 2, mPendingNonce, data[1] * 8, 8);
                    mPendingNonceCmd = data[0] & 0xff;
                }
                break;
            case CMD_VERIFY_ADMIN_PWD:
                mAdminVerified = mPendingNonceCmd == CMD_VERIFY_ADMIN_PWD
                        && Arrays.equals(mPendingNonce, mKeys.get(KEY_ADMIN));
                send(out, result(FB_VERIFY_ADMIN_PWD, mAdminVerified));
                break;
            case CMD_SET_ADMIN_PWD:
                boolean set = mAdminVerified && mPendingNonceCmd == CMD_SET_ADMIN_PWD;
                if (set) {
                    mKeys.put(KEY_ADMIN, mPendingNonce.clone());
                }
                mAdminVerified = false;
                send(out, result(FB_SET_ADMIN_PWD, set));
                break;
            case CMD_WIFI_ON:
            case CMD_WIFI_OFF:
                fb = feedback(type);
                if (mBattery < 10) {
                    fb[OFF_DATA] = (byte) WIFI_LOW_POWER;
                } else {
                    mWifiOn = CMD_WIFI_ON == type;
                }
                send(out, fb);
                break;
            case CMD_WIFI_REQ_STATE:
                fb = feedback(CMD_WIFI_REQ_STATE);
                fb[OFF_DATA] = (byte) (mWifiOn ? 1 : 0);
                send(out, fb);
                break;
            case CMD_FP_ADD:
                if (mFingerprints.size() >= FP_CAPACITY) {
                    send(out, fingerprint(FB_FP_ADD, false, FP_ERR_ADD, mFingerprints.size()));
                    break;
                }
                // The finger is placed, lifted and placed again at once.
                send(out, fingerprint(FB_FP_ADD, true, FP_PLACE_FINGER, 0));
                send(out, fingerprint(FB_FP_ADD, true, FP_LIFT_FINGER, 0));
                send(out, fingerprint(FB_FP_ADD, true, FP_PLACE_AGAIN, 0));
                id = freeId(mFingerprints, 1, FP_CAPACITY);
                mFingerprints.put(id, Boolean.TRUE);
                send(out, fingerprint(FB_FP_ADD, true, id, mFingerprints.size()));
                break;
            case CMD_FP_DEL:
                id = u16(data, 0);
                send(out, fingerprint(FB_FP_DEL, mFingerprints.remove(id) != null, id, 0));
                break;
            case CMD_FP_RESET:
                mFingerprints.clear();
                send(out, fingerprint(FB_FP_RESET, true, 0, 0));
                break;
            case CMD_RFID_ADD:
                send(out, result(FB_RFID_RUN, true));
                // A card is held to the reader at once.
                fb = feedback(FB_RFID_ADD);
                id = freeId(mCards, 1, RFID_CAPACITY);
                if (id < 0) {
                    fb[OFF_DATA] = (byte) RFID_ADD_NUM_OUT;
                } else {
                    byte[] card = randomBytes(RFID_CARD_LEN);
                    mCards.put(id, card);
                    fb[OFF_DATA] = (byte) RFID_ADD_SUCCESS;
                    putU16(fb, OFF_RFID_FLASH, id);
                    System.arraycopy(card, 0, fb, OFF_RFID_CARD, RFID_CARD_LEN);
                }
                send(out, fb);
                break;
            case CMD_RFID_DEL:
                send(out, result(FB_RFID_DEL, mCards.remove(u16(data, 0)) != null));
                break;
            case CMD_RFID_RESET:
                mCards.clear();
                send(out, result(FB_RFID_RESET, true));
                break;
            case CMD_COMB_GEN:
                mCombinations.clear();
                while (mCombinations.size() < COMB_COUNT) {
                    StringBuilder comb = new StringBuilder();
                    while (comb.length() < COMB_LEN) {
                        comb.append(mRandom.nextInt(10));
                    }
                    mCombinations.add(comb.toString());
                }
                fb = result(FB_COMB_GEN, true);
                fb[5] = (byte) COMB_COUNT;
                send(out, fb);
                break;
            case CMD_COMB_READ:
                id = data[0] & 0xff;
                fb = feedback(FB_COMB_READ);
                if (id >= 1 && id <= mCombinations.size()) {
                    byte[] chars = mCombinations.get(id - 1).getBytes(ASCII);
                    fb[OFF_DATA] = (byte) id;
                    fb[5] = (byte) chars.length;
                    System.arraycopy(chars, 0, fb, OFF_COMB_CHARS, chars.length);
                }
                send(out, fb);
                break;
            case CMD_COMB_SET:
                int len = data[0] & 0xff;
                boolean ok = len >= 1 && len < DATA_LEN;
                if (ok) {
                    mPermanentCombination = new String(data, 1, len, ASCII);
                }
                send(out, result(FB_COMB_SET, ok));
                break;
            case CMD_FACTORY_RESET:
                send(out, result(FB_FACTORY_RESET, true));
                factoryReset();
                closeSession();
                break;
            default:
                break;
        }
    }

    private void factoryReset() {
        mKeys.clear();
        mKeyExpiry.clear();
        mKeys.put(KEY_ADMIN, mMsg.DKGen(DEFAULT_ADMIN_PASSWORD));
        mSKeys.clear();
        mFingerprints.clear();
        mCards.clear();
        mCombinations.clear();
        mPermanentCombination = null;
        mLogs.clear();
        mNextLogId = 1;
        mLocked = true;
        mMotorOn = mAlarmOn = mDoorOpened = mHomeMode = mRtcSynced = mWifiOn = false;
        mClockOffset = 0;
    }

    /** The LTK of a key id that exists and has not expired by the lock's clock, else null. */
    private byte[] usableKey(int id) {
        Long expiry = mKeyExpiry.get(id);
        if (expiry != null && expiry < now()) {
            return null;
        }
        return mKeys.get(id);
    }

    /** The key's LTK goes out as the nonce the app derives it from with its session LTK. */
    private void sendKey(List<byte[]> out, int id, int head_type, int tail_type) {
        byte[] nonce = mMsg.decryptMessage(mKeys.get(id), null, mSessionLtk);
        byte[] fb = feedback(head_type);
        System.arraycopy(nonce, 0, fb, OFF_DATA, DATA_LEN);
        send(out, fb);
        fb = feedback(tail_type);
        fb[OFF_DATA] = (byte) id;
        System.arraycopy(nonce, DATA_LEN, fb, OFF_DATA + 1, 4);
        send(out, fb);
    }

    private void log(int cmd, int key_id, int extra) {
        byte[] rec = new byte[mInfo.getLogSize()];
        putU16(rec, OFF_LOG_ID, mNextLogId);
        mNextLogId = mNextLogId == 0xFFFF ? 1 : mNextLogId + 1;
        long t = now();
        for (int i = 0; i < 4; ++i) {
            rec[OFF_LOG_TIME + i] = (byte) (t >> (8 * i));
        }
        int off = OFF_LOG_KEY;
        rec[off++] = (byte) key_id;
        if (10 == getType()) {
            rec[off++] = (byte) (key_id >> 8);
        }
        rec[off++] = (byte) cmd;
        rec[off] = (byte) extra;
        mLogs.add(rec);
        if (mLogs.size() > mInfo.getLogCapacity()) {
            mLogs.remove(0);
        }
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + mClockOffset;
    }

    private byte[] status(int fb_type) {
        byte[] fb = feedback(fb_type);
        fb[OFF_STATUS_FLAGS] = (byte) ((mMotorOn ? STATUS_MOTOR_ON : 0) | (mAlarmOn ? STATUS_ALARM_ON : 0)
                | (mDoorOpened ? STATUS_DOOR_OPENED : 0) | (mLocked ? STATUS_LOCKED : 0)
                | (mRtcSynced ? STATUS_RTC_SYNCED : 0) | (mHomeMode ? STATUS_HOME_MODE : 0));
        fb[OFF_STATUS_BATTERY] = (byte) mBattery;
        fb[OFF_STATUS_APP_VERSION] = (byte) APP_VERSION;
        return fb;
    }

    private byte[] result(int fb_type, boolean success) {
        byte[] fb = feedback(fb_type);
        fb[OFF_DATA] = (byte) (success ? 0 : 1);
        return fb;
    }

    private byte[] fingerprint(int fb_type, boolean success, int code, int data) {
        byte[] fb = result(fb_type, success);
        putU16(fb, OFF_FP_CODE, code);
        putU16(fb, OFF_FP_DATA, data);
        return fb;
    }

    private static byte[] feedback(int fb_type) {
        byte[] fb = new byte[CIPHER_LEN];
        putU16(fb, OFF_TYPE, fb_type);
        return fb;
    }

    /** Stamps the next counter on a plaintext, then encrypts and signs it for the session. */
    private void send(List<byte[]> out, byte[] plain) {
        putU16(plain, OFF_COUNTER, ++mCounter);
        out.add(seal(plain, mNonce, mSessionLtk));
    }

    private byte[] seal(byte[] plain, byte[] nonce, byte[] ltk) {
        byte[] ct = mMsg.encryptMessage(plain, nonce, ltk);
        byte[] packet = Arrays.copyOf(ct, PACKET_LEN);
        System.arraycopy(mMsg.calculateMac(ct, nonce, ltk), 0, packet, CIPHER_LEN, MAC_LEN);
        return packet;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        mRandom.nextBytes(b);
        return b;
    }

    private static int freeId(Map<Integer, ?> used, int first, int count) {
        for (int id = first; id < first + count; ++id) {
            if (!used.containsKey(id)) {
                return id;
            }
        }
        return -1;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int off) {
        return (u16(b, off) | ((long) u16(b, off + 2) << 16)) & 0xFFFFFFFFL;
    }

    private static void putU16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
