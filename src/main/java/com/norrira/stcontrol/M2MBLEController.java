/*
 * Drives one lock over Bluetooth LE, entirely on the main thread: every GATT callback is reposted
 * to mHandler, and results from any GATT object other than mGatt are dropped. lockConnect finds
 * the lock, gattConnect opens the link, onServicesDiscovered enables notifications and sends the
 * clear connect request, and onConnectReply builds the session nonce. Commands then go through
 * startTask to a task, through writeSecureCmd and sendSecure, and into a one-at-a-time write
 * queue. Notifications come back through validateAndDecrypt to the task manager, which reports
 * through doCallback. closeLink resets all of this shared session state.
 */
package com.norrira.stcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norrira.androidutils.utlis.M2MRandomUtils;
import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.stcontrol.model.Combination;
import com.norrira.stcontrol.model.MobileKey;
import com.norrira.stcontrol.task.M2MTask;
import com.norrira.stcontrol.task.M2MTaskTimeoutCallback;
import com.norrira.stcontrol.task.M2MTaskTimeoutTimer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The lock controller over Bluetooth LE: one lock at a time (setLock), one command in flight,
 * 20-byte secure packets (16-byte ciphertext + 4-byte MAC) written to LOCK_WRITE_UUID, feedback
 * notified on LOCK_NOTIFY_UUID. Results reach the registered callbacks on the main thread.
 */
public class M2MBLEController {
    private static final String TAG = "M2MBLEController";

    // The lock's GATT layout and advertisement, named nowhere else.
    public static final UUID LOCK_SERVICE_UUID = UUID.fromString("8a5b0001-3c2e-4f7d-9b1a-2f6c5d4e3a10");
    public static final UUID LOCK_WRITE_UUID = UUID.fromString("8a5b0002-3c2e-4f7d-9b1a-2f6c5d4e3a10");
    public static final UUID LOCK_NOTIFY_UUID = UUID.fromString("8a5b0003-3c2e-4f7d-9b1a-2f6c5d4e3a10");
    /**
     * The descriptor that receives ENABLE_NOTIFICATION_VALUE, so that the lock starts notifying on
     * LOCK_NOTIFY_UUID.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * When this service is present and the lock service is not, the link is reported as
     * onDeviceInDfuMode rather than as a BLE error.
     */
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final int LOCK_MANUFACTURER_ID = 0xFFFF;

    /**
     * In milliseconds, from gattConnect until onSessionStarted; when it elapses, mConnTimeout
     * closes the link.
     */
    public static final long CONNECT_TIMEOUT = 10000;
    /**
     * A scan waits this long in total, checking the scanner every SCAN_POLL_TIME, so there are
     * about 25 polls before onDeviceOutofRange.
     */
    public static final long SCAN_WAIT_TIME = 5000;
    /**
     * Multiplied by the lock's log capacity for the whole read, e.g. a capacity of 100 allows
     * 50,000 ms.
     */
    public static final long LOG_READ_SLOT_TIME = 500;
    private static final long SCAN_POLL_TIME = 200;
    /**
     * Disconnect status codes that onLinkLost compares to pick the callback.
     */
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final int GATT_CONN_TERMINATE_PEER_USER = 19;

    /**
     * Set only by the first init call that has a context; getController returns null before that.
     */
    private static M2MBLEController Instance = null;

    /**
     * True only between a verified connect reply and the next closeLink; isLockConnected reports
     * it.
     */
    protected boolean mSessionStarted = false;
    /**
     * True from lockConnect until the session starts or the link closes; it makes repeated
     * lockConnect calls no-ops.
     */
    protected boolean mLockConnecting = false;
    /**
     * Records the command waiting for feedback, so that a second command is refused as
     * CMD_SENT_TOO_FAST.
     */
    protected M2MCmdManager mCmdMgr = new M2MCmdManager();
    protected M2MLock mILock = null;
    protected List<M2MLog> mLogCache = new ArrayList<M2MLog>();
    /**
     * Slot index of the log last requested by bleLogRead.
     */
    protected int mLogCounter = 0;
    /**
     * Set when the read-log timer fires before the read ends.
     */
    protected boolean mLogReadTerminated = false;

    private Context mContext = null;
    private M2MBLEScanner mScanner = null;
    /**
     * Guarded by its own monitor, since callbacks may be added from any thread.
     */
    private final List<Object> mCallbacks = new ArrayList<Object>();
    /**
     * The main looper, where every GATT event, timeout and callback runs, so the session fields
     * are changed from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private M2MLockTaskManager mTaskMgr = new M2MLockTaskManager(this);

    /**
     * The current link; GATT events carrying any other object are ignored, and it is null when
     * there is no link.
     */
    private BluetoothGatt mGatt = null;
    private BluetoothGattCharacteristic mWriteChar = null;
    /**
     * Pairs of {descriptor or characteristic, value} waiting for their turn.
     */
    private final LinkedList<Object[]> mWriteQueue = new LinkedList<Object[]>();
    /**
     * True while a GATT write awaits its acknowledgement.
     */
    private boolean mWriting = false;
    /**
     * While true, the next notification is taken as the reply to the connect request.
     */
    private boolean mHandshaking = false;
    /**
     * The 16-byte session nonce: the app's random bytes followed by the lock's.
     */
    private byte[] mNonce = null;
    /**
     * One counter for both directions: sendSecure increments it for each packet, and
     * validateAndDecrypt only accepts a higher counter and adopts it. E.g. after sending counter
     * 1, the reply must carry at least 2, and the next command then uses 3.
     */
    private int mMsgCounter = 0;
    private byte[] mAppRandom = null;
    /**
     * The 12 data bytes of the last FB_MKEY_READ_NONCE feedback, which readMobileKey uses to
     * derive a key's LTK.
     */
    private byte[] mKeyNonce = null;
    /**
     * An uptime in milliseconds at which the scan gives up.
     */
    private long mScanDeadline = 0;
    /**
     * Key ids still to be read, in ascending order, for getAllPermanentMobileKey.
     */
    private final LinkedList<Integer> mKeyIdsToRead = new LinkedList<Integer>();

    /**
     * Non-null only while a log read is in progress.
     */
    private M2MTaskTimeoutTimer mReadLogTimer = null;

    /**
     * Calls after the first successful one, and calls with a null context, change nothing.
     */
    public static void init(Context app_context) {
        if (Instance == null && app_context != null) {
            Instance = new M2MBLEController();
            Instance.setApplicationContext(app_context);
        }
    }

    public static M2MBLEController getController() {
        return Instance;
    }

    public M2MBLEController() {
    }

    protected void setApplicationContext(Context context) {
        // Keeps the application context where there is one, so the long-lived singleton does not
        // hold on to an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mScanner = new M2MBLEScanner(mContext);
    }

    public M2MBLEScanner getScanner() {
        return mScanner;
    }

    public void setLock(M2MLock lock) {
        mILock = lock;
    }

    public M2MLock getLock() {
        return mILock;
    }

    public boolean isLockConnected() {
        return mSessionStarted;
    }

    public void addCallback(Object callback) {
        synchronized (mCallbacks) {
            // Null and an already registered callback (by equals) are ignored, so each callback is
            // called at most once per event.
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void removeCallback(Object callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Calls the callback method of that name, with these arguments, on every registered callback
     * that has one (the callbacks interfaces, or any public method for events no interface names,
     * such as the smart-key ones); always on the main thread.
     */
    protected void doCallback(final String name, final Object... args) {
        // Off the main thread, the call is reposted to it with the same arguments; on the main
        // thread, it runs synchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doCallback(name, args);
                }
            });
            return;
        }
        List<Object> callbacks;
        synchronized (mCallbacks) {
            // Iterates over a copy, so a callback may add or remove callbacks during dispatch.
            callbacks = new ArrayList<Object>(mCallbacks);
        }
        for (Object callback : callbacks) {
            // Callbacks without a matching public method are skipped silently.
            Method method = findCallbackMethod(callback.getClass(), name, args);
            if (method == null) {
                continue;
            }
            try {
                method.invoke(callback, args);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "cannot call " + name, e);
            } catch (InvocationTargetException e) {
                // An exception thrown inside a callback is unwrapped and rethrown, which stops
                // dispatch to the remaining callbacks; a checked cause is wrapped in a
                // RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * A public method of that name whose parameters take the arguments, boxed ones matching
     * primitive parameters; made accessible, as callbacks are often anonymous classes.
     */
    private static Method findCallbackMethod(Class<?> cls, String name, Object[] args) {
        // getMethods includes inherited public methods in no fixed order, so the first overload
        // whose parameters fit is used.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && argsMatch(m.getParameterTypes(), args)) {
                // Without this, invoking a public method of a non-public class, such as an
                // anonymous one, fails with IllegalAccessException.
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static boolean argsMatch(Class<?>[] types, Object[] args) {
        // Arity must match exactly; varargs parameters are not expanded.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t.isPrimitive()) {
                // Swaps a primitive type for its wrapper by position in the two parallel lists,
                // e.g. int.class at index 0 gives Integer.class.
                t = Arrays.asList(Integer.class, Boolean.class, Long.class, Byte.class, Short.class,
                        Character.class, Float.class, Double.class).get(Arrays.asList(int.class,
                        boolean.class, long.class, byte.class, short.class, char.class, float.class,
                        double.class).indexOf(t));
                // A null argument cannot fill a primitive parameter.
                if (args[i] == null) {
                    return false;
                }
            }
            // A null argument matches any reference parameter.
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- connection

    private BluetoothAdapter getAdapter() {
        // Null when init was never called or the system has no Bluetooth service.
        BluetoothManager manager = mContext == null ? null
                : (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Finds the lock by its advertisement first (onLockScanning, or onDeviceOutofRange when it is
     * not seen within SCAN_WAIT_TIME), then connects (onLockConnecting) and opens a session: the
     * session nonce is written and the lock state read. A valid answer gives
     * onLockConnected(CONN_OK); one the lock's key cannot verify gives MKEY_ERROR.
     */
    public void lockConnect() {
        // Without a lock, or with a session already open or being opened, nothing happens and no
        // callback is made.
        if (mILock == null || mSessionStarted || mLockConnecting) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            doCallback("onBluetoothDisabled");
            return;
        }
        mLockConnecting = true;
        // When the scanner already sees the lock's address, scanning is skipped.
        if (mScanner.isDeviceInRange(mILock.getAddress())) {
            gattConnect(adapter);
        } else {
            doCallback("onLockScanning");
            mScanner.startScan();
            // E.g. at uptime 1000 the deadline is 6000, and mScanWait checks at 1200, 1400 and so
            // on.
            mScanDeadline = SystemClock.uptimeMillis() + SCAN_WAIT_TIME;
            mHandler.postDelayed(mScanWait, SCAN_POLL_TIME);
        }
    }

    private final Runnable mScanWait = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = getAdapter();
            // Stops quietly once closeLink or a finished connect has cleared mLockConnecting.
            if (!mLockConnecting || mILock == null || adapter == null) {
                return;
            }
            if (mScanner.isDeviceInRange(mILock.getAddress())) {
                gattConnect(adapter);
            } else if (SystemClock.uptimeMillis() < mScanDeadline) {
                mHandler.postDelayed(this, SCAN_POLL_TIME);
            } else {
                // Cleared so that lockConnect can be called again.
                mLockConnecting = false;
                doCallback("onDeviceOutofRange");
            }
        }
    };

    /**
     * Armed in gattConnect and removed by onSessionStarted or closeLink.
     */
    private final Runnable mConnTimeout = new Runnable() {
        @Override
        public void run() {
            closeLink();
            doCallback("onLockConnTimeout");
        }
    };

    private void gattConnect(BluetoothAdapter adapter) {
        doCallback("onLockConnecting");
        // A new link starts counting again from zero.
        mMsgCounter = 0;
        // Armed before connectGatt, so an attempt that never calls back still ends.
        mHandler.postDelayed(mConnTimeout, CONNECT_TIMEOUT);
        BluetoothDevice device = adapter.getRemoteDevice(mILock.getAddress());
        // autoConnect false makes a direct attempt; TRANSPORT_LE forces LE on dual-mode devices.
        // The returned object becomes the one that the GATT events must match.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void lockDisconnect() {
        closeLink();
        // Reported even when no link was open.
        doCallback("onLockDisconnected");
    }

    /**
     * Drops the link and every pending write, task and timer of this session.
     */
    private void closeLink() {
        // Pending polls and the timeout are removed first, so they cannot fire on a closed
        // session.
        mHandler.removeCallbacks(mScanWait);
        mHandler.removeCallbacks(mConnTimeout);
        BluetoothGatt gatt = mGatt;
        // Cleared before disconnect, so events from the closing link fail the gatt == mGatt check
        // and are dropped.
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        mWriteQueue.clear();
        mWriting = false;
        mHandshaking = false;
        mSessionStarted = false;
        mLockConnecting = false;
        mMsgCounter = 0;
        // Without this reset, the first command of the next session could be refused as sent too
        // fast.
        mCmdMgr.initCmdStatus();
        // This also stops a read-logs task that is still waiting.
        stopReadLogTimer();
        mTaskMgr.clearTasks();
    }

    private void onLinkLost(int status) {
        // Read before closeLink clears both flags, because they decide the callback: status 8
        // always gives onDeviceOutofRange, status 19 in a session gives onNoActionDisconnect, and
        // otherwise a pending connect gets BLE_ERROR and an open session gets onLockDisconnected.
        boolean connecting = mLockConnecting;
        boolean started = mSessionStarted;
        closeLink();
        if (status == GATT_CONN_TIMEOUT) {
            doCallback("onDeviceOutofRange");
        } else if (started && status == GATT_CONN_TERMINATE_PEER_USER) {
            doCallback("onNoActionDisconnect");
        } else if (connecting) {
            doCallback("onLockConnected", ConnState.BLE_ERROR);
        } else if (started) {
            doCallback("onLockDisconnected");
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(LOCK_SERVICE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null
                || service.getCharacteristic(LOCK_WRITE_UUID) == null
                || service.getCharacteristic(LOCK_NOTIFY_UUID) == null) {
            // Checked before closeLink closes this link.
            boolean dfu = gatt.getService(DFU_SERVICE_UUID) != null;
            closeLink();
            if (dfu) {
                doCallback("onDeviceInDfuMode");
            } else {
                doCallback("onLockConnected", ConnState.BLE_ERROR);
            }
            return;
        }
        mWriteChar = service.getCharacteristic(LOCK_WRITE_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(LOCK_NOTIFY_UUID);
        // This only enables notifications locally; the lock starts sending once its descriptor has
        // been written.
        if (!gatt.setCharacteristicNotification(notify, true)) {
            closeLink();
            doCallback("onLockConnected", ConnState.BLE_ERROR);
            return;
        }
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
        if (cccd != null) {
            // Queued ahead of the connect request, and writes go one at a time, so notifications
            // are on before the lock can answer.
            queueWrite(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // The connect request goes in clear: key id and the app's half of the session nonce.
        mHandshaking = true;
        mAppRandom = M2MRandomUtils.genRandomByteArray(M2MBLEProtocol.CONNECT_RANDOM_LEN);
        byte[] request = new byte[M2MBLEProtocol.PACKET_LEN];
        request[M2MBLEProtocol.OFF_TYPE] = (byte) M2MBLEProtocol.CMD_CONNECT;
        // The 16-bit key id is sent little-endian, e.g. 0x0102 is written as 02 01.
        request[M2MBLEProtocol.OFF_CONNECT_KEY_ID] = (byte) mILock.getPIN();
        request[M2MBLEProtocol.OFF_CONNECT_KEY_ID + 1] = (byte) (mILock.getPIN() >> 8);
        System.arraycopy(mAppRandom, 0, request, M2MBLEProtocol.OFF_CONNECT_APP_RANDOM, mAppRandom.length);
        queueWrite(mWriteChar, request);
    }

    /**
     * The lock's answer to the connect request, under the key's LTK and the nonce appRandom + 8
     * zero bytes: the lock status and the lock's half of the session nonce. An answer that does not
     * verify (wrong LTK, or a clear "unknown key") means the mobile key is not valid.
     */
    private void onConnectReply(byte[] packet) {
        // The lock's reply is verified under the app random zero-padded to 16 bytes; the second
        // half is filled in once the reply is accepted.
        mNonce = Arrays.copyOf(mAppRandom, 16);
        // Set to -1 so that a reply carrying counter 0 passes the higher-counter check.
        mMsgCounter = -1;
        byte[] plaintext = validateAndDecrypt(packet);
        int fbType = plaintext == null ? -1 : u16(plaintext, M2MBLEProtocol.OFF_TYPE);
        // A bad length, a MAC that fails, a replayed counter or any other type all end as
        // MKEY_ERROR.
        if (fbType != M2MBLEProtocol.FB_CONNECT) {
            closeLink();
            doCallback("onLockConnected", ConnState.MKEY_ERROR);
            return;
        }
        System.arraycopy(plaintext, M2MBLEProtocol.OFF_CONNECT_LOCK_RANDOM, mNonce, mAppRandom.length,
                M2MBLEProtocol.CONNECT_RANDOM_LEN);
        // Reset so that the first command of the session carries counter 1.
        mMsgCounter = 0;
        mILock.parseStatus(plaintext);
        onSessionStarted();
    }

    private void onSessionStarted() {
        mHandler.removeCallbacks(mConnTimeout);
        mHandshaking = false;
        mLockConnecting = false;
        mSessionStarted = true;
        doCallback("onLockConnected", ConnState.CONN_OK);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignored when the event comes from a link that has already been replaced or
                    // closed.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                            || status != BluetoothGatt.GATT_SUCCESS) {
                        onLinkLost(status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        M2MBLEController.this.onServicesDiscovered(gatt, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The write status is not checked; the queue moves on either way.
            onWriteDone(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            onWriteDone(gatt);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            if (!LOCK_NOTIFY_UUID.equals(c.getUuid()) || c.getValue() == null) {
                return;
            }
            // Copied on the binder thread, since the characteristic's value can change before the
            // posted runnable runs.
            final byte[] packet = c.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        onLockMessage(packet);
                    }
                }
            });
        }
    };

    // ---------------------------------------------------------------- packets

    private void onWriteDone(final BluetoothGatt gatt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == mGatt) {
                    mWriting = false;
                    writeNext();
                }
            }
        });
    }

    private void queueWrite(Object target, byte[] value) {
        mWriteQueue.add(new Object[]{target, value});
        // When idle the write starts at once; otherwise onWriteDone picks it up.
        if (!mWriting) {
            writeNext();
        }
    }

    /**
     * GATT takes one write at a time; the next goes out when the previous one is acknowledged.
     */
    private void writeNext() {
        // If GATT refuses a write, mWriting is cleared, that value is dropped, and the loop tries
        // the next one.
        while (mGatt != null && !mWriting && !mWriteQueue.isEmpty()) {
            Object[] w = mWriteQueue.poll();
            boolean ok;
            mWriting = true;
            if (w[0] instanceof BluetoothGattDescriptor) {
                ((BluetoothGattDescriptor) w[0]).setValue((byte[]) w[1]);
                ok = mGatt.writeDescriptor((BluetoothGattDescriptor) w[0]);
            } else {
                ((BluetoothGattCharacteristic) w[0]).setValue((byte[]) w[1]);
                ok = mGatt.writeCharacteristic((BluetoothGattCharacteristic) w[0]);
            }
            if (!ok) {
                Log.w(TAG, "GATT write refused");
                mWriting = false;
            }
        }
    }

    /**
     * Sends one command: counter (bytes 0-1), type (2-3) and 12 data bytes (4-15), little-endian,
     * encrypted and signed with the lock's key and the session nonce.
     */
    protected void writeSecureCmd(int type, byte[] data) {
        // Refused while the previous command awaits feedback; setCmd runs only after a successful
        // queueing, so a failed send blocks nothing.
        if (!mCmdMgr.isCmdSendable(type)) {
            doCallback("onCommunicationError", CommError.CMD_SENT_TOO_FAST);
            return;
        }
        if (sendSecure(type, data)) {
            mCmdMgr.setCmd(type);
        }
    }

    private boolean sendSecure(int type, byte[] data) {
        // Without a link, a write characteristic or a session nonce, nothing is sent and no
        // callback is made.
        if (mGatt == null || mWriteChar == null || mNonce == null) {
            return false;
        }
        byte[] plaintext = new byte[M2MBLEProtocol.CIPHER_LEN];
        plaintext[M2MBLEProtocol.OFF_TYPE] = (byte) type;
        plaintext[M2MBLEProtocol.OFF_TYPE + 1] = (byte) (type >> 8);
        // Data beyond DATA_LEN bytes is cut off; shorter data leaves zeros.
        System.arraycopy(data, 0, plaintext, M2MBLEProtocol.OFF_DATA, Math.min(M2MBLEProtocol.DATA_LEN, data.length));
        // Incremented before use, e.g. counter 258 is written as 02 01.
        mMsgCounter++;
        plaintext[M2MBLEProtocol.OFF_COUNTER] = (byte) mMsgCounter;
        plaintext[M2MBLEProtocol.OFF_COUNTER + 1] = (byte) (mMsgCounter >> 8);
        M2MBLEMessage msg = M2MBLEMessage.getInstance();
        byte[] ciphertext = msg.encryptMessage(plaintext, mNonce, mILock.getLTK());
        // The MAC is computed over the ciphertext; if either step fails, the session is closed
        // with INVALID_BLE_MSG.
        byte[] mac = ciphertext == null ? null : msg.calculateMac(ciphertext, mNonce, mILock.getLTK());
        if (mac == null) {
            doCallback("onCommunicationError", CommError.INVALID_BLE_MSG);
            lockDisconnect();
            return false;
        }
        byte[] packet = Arrays.copyOf(ciphertext, M2MBLEProtocol.PACKET_LEN);
        System.arraycopy(mac, 0, packet, M2MBLEProtocol.CIPHER_LEN, M2MBLEProtocol.MAC_LEN);
        queueWrite(mWriteChar, packet);
        return true;
    }

    /**
     * Hands the lock the nonce (16 bytes) of the next command of that type, e.g. the derived old
     * or new admin password: two secure packets of 8 nonce bytes each, not answered.
     */
    void writeNonce(int cmdType, byte[] nonce) {
        for (int part = 0; part < 2; part++) {
            byte[] data = new byte[M2MBLEProtocol.DATA_LEN];
            data[0] = (byte) cmdType;
            data[1] = (byte) part;
            System.arraycopy(nonce, part * 8, data, 2, 8);
            // Sent directly, not through writeSecureCmd, so these packets are not recorded as
            // awaiting feedback; each one still advances the counter.
            sendSecure(M2MBLEProtocol.CMD_NONCE, data);
        }
    }

    /**
     * Checks length, MAC and counter (above the last one, not 0xFFFF, then adopted), and returns
     * the 16-byte plaintext, or null.
     */
    private byte[] validateAndDecrypt(byte[] packet) {
        if (packet.length != M2MBLEProtocol.PACKET_LEN || mILock == null) {
            return null;
        }
        byte[] ciphertext = Arrays.copyOfRange(packet, 0, M2MBLEProtocol.CIPHER_LEN);
        byte[] mac = Arrays.copyOfRange(packet, M2MBLEProtocol.CIPHER_LEN, M2MBLEProtocol.PACKET_LEN);
        M2MBLEMessage msg = M2MBLEMessage.getInstance();
        // The MAC is checked before anything is decrypted.
        if (!msg.validateMac(ciphertext, mac, mNonce, mILock.getLTK())) {
            return null;
        }
        byte[] plaintext = msg.decryptMessage(ciphertext, mNonce, mILock.getLTK());
        int counter = u16(plaintext, M2MBLEProtocol.OFF_COUNTER);
        // E.g. with mMsgCounter at 5, a counter of 5 is rejected as a replay, and 6 is accepted
        // and stored.
        if (counter == 0xffff || counter <= mMsgCounter) {
            return null;
        }
        mMsgCounter = counter;
        return plaintext;
    }

    /** The little-endian 16-bit value at off. */
    private static int u16(byte[] b, int off) {
        // E.g. bytes 34 12 give 0x1234.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private void onLockMessage(byte[] packet) {
        // During the handshake, every notification goes to onConnectReply.
        if (mHandshaking) {
            onConnectReply(packet);
            return;
        }
        byte[] plaintext = validateAndDecrypt(packet);
        if (plaintext == null) {
            // Any packet that fails validation ends the session before the error is reported.
            lockDisconnect();
            doCallback("onCommunicationError", CommError.INVALID_BLE_MSG);
            return;
        }
        // Marks the pending command as answered, so the next one can be sent.
        mCmdMgr.setCmdGetFeedback(true);
        int fbType = u16(plaintext, M2MBLEProtocol.OFF_TYPE);
        if (fbType == M2MBLEProtocol.FB_MKEY_READ_NONCE) {
            // Copied from OFF_DATA up to byte 16, i.e. the 12 data bytes.
            mKeyNonce = Arrays.copyOfRange(plaintext, M2MBLEProtocol.OFF_DATA, 16);
        }
        // The task manager reads the feedback at plaintext offsets.
        BluetoothGattCharacteristic feedback = new BluetoothGattCharacteristic(LOCK_NOTIFY_UUID, 0, 0);
        feedback.setValue(plaintext);
        mTaskMgr.handleLockFeedback(fbType, feedback);
    }

    /**
     * Big-endian bytes of the UNIX time; callers reverse the first four.
     */
    protected byte[] convertTimeStamp(long time) {
        // Keeps only the low 32 bits, e.g. 0x01020304 gives 01 02 03 04.
        return new byte[]{(byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time};
    }

    /**
     * Reads an existing mobile key: the lock sends its nonce (12 bytes, then 4 with the id) and the
     * key's LTK is derived from it and the lock key. Reported by onMKeyReceived(id, ltkHex).
     */
    void readMobileKey(int mkeyId) {
        readMobileKey(mkeyId, null);
    }

    /**
     * With keys null a single read is reported; otherwise this read is one step of the list read.
     */
    private void readMobileKey(int mkeyId, final List<MobileKey> keys) {
        byte[] data = new byte[M2MBLEProtocol.DATA_LEN];
        data[0] = (byte) mkeyId;
        // Started directly: the feedback that chains the next read has already freed the command
        // manager.
        new CtrlTask(M2MBLEProtocol.CMD_MKEY_READ, data, M2MBLEProtocol.FB_MKEY_READ) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                int id = fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                byte[] ltk = null;
                // No LTK can be derived for MKEY_NONE, or before any key nonce has arrived.
                if (id != M2MBLEProtocol.MKEY_NONE && mKeyNonce != null) {
                    byte[] nonce = Arrays.copyOf(mKeyNonce, 16);
                    // The key's nonce is the 12 stored bytes plus plaintext bytes 5 to 8.
                    System.arraycopy(fb.getValue(), 5, nonce, 12, 4);
                    ltk = M2MBLEMessage.getInstance().deriveNewMKey(nonce, mILock.getLTK());
                }
                if (keys == null) {
                    if (ltk == null) {
                        doCallback("onMKeyError", mKeyError.MKEY_OUT_OF_USE);
                    } else {
                        doCallback("onMKeyReceived", id, M2MStringUtils.byteArrayToHexString(ltk));
                    }
                } else if (ltk == null) {
                    // The list read stops at the first key that cannot be read; the remaining ids
                    // stay queued until the next list read clears them.
                    doCallback("onMKeyListReceived", (Object) null);
                } else {
                    MobileKey key = new MobileKey();
                    key.mKeyId = id;
                    key.mLtk = M2MStringUtils.byteArrayToHexString(ltk);
                    keys.add(key);
                    // Each feedback starts the next read; the last one reports the list.
                    readNextMobileKey(keys);
                }
                return true;
            }
        }.start();
    }

    // ---------------------------------------------------------------- commands

    /**
     * Starts a task unless a command still waits for its feedback (CMD_SENT_TOO_FAST).
     */
    private void startTask(M2MTask task) {
        if (!mCmdMgr.isCmdSendable(task.getCmdType())) {
            doCallback("onCommunicationError", CommError.CMD_SENT_TOO_FAST);
            return;
        }
        task.start();
    }

    /**
     * A command the task manager has no task for, with the same handling: pooled, answered by
     * feedback of its type, CMD_TIMEOUT when no feedback comes within the task timeout.
     */
    private abstract class CtrlTask extends M2MTask {
        private final M2MTaskTimeoutTimer mTimer = new M2MTaskTimeoutTimer(
                M2MCmdManager.CMD_FEEDBACK_TIMEOUT, new M2MTaskTimeoutCallback() {
            public void onTimeout() {
                cancel();
                doCallback("onCommunicationError", CommError.CMD_TIMEOUT);
            }
        });

        CtrlTask(int cmdType, byte[] data, int fbType) {
            setCmdType(cmdType);
            setCmdData(data);
            setFbType(fbType);
        }

        /**
         * Handles one feedback; returns true when the command is done.
         */
        abstract boolean onFeedback(BluetoothGattCharacteristic fb);

        @Override
        public void start() {
            // Registered before the write, so that even a fast feedback finds the task.
            mTaskMgr.addTask(this);
            mTimer.start();
            // Without a session nothing is sent, and the task waits until its timer reports
            // CMD_TIMEOUT.
            if (isLockConnected()) {
                writeSecureCmd(getCmdType(), getCmdData());
            }
        }

        @Override
        public void next(BluetoothGattCharacteristic fb) {
            // The timer restarts after each feedback that does not end the task, so the timeout
            // applies to each step of a multi-step command.
            mTimer.stop();
            if (onFeedback(fb)) {
                finish();
            } else {
                mTimer.start();
            }
        }

        @Override
        public void cancel() {
            mTimer.stop();
            mTaskMgr.removeTask(this);
        }

        @Override
        public void finish() {
            cancel();
        }
    }

    /**
     * A command answered by one feedback whose byte 4 is 0 on success; the result goes to the
     * named callback as a boolean.
     */
    private void resultCmd(int cmdType, byte[] data, final String callback) {
        // Here the feedback type is the same as the command type.
        startTask(new CtrlTask(cmdType, data, cmdType) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                doCallback(callback, fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4) == 0);
                return true;
            }
        });
    }

    /**
     * Each value keeps its low 8 bits; callers may pass at most DATA_LEN values, or the array
     * index overflows.
     */
    private static byte[] cmdData(int... bytes) {
        byte[] data = new byte[M2MBLEProtocol.DATA_LEN];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return data;
    }

    public void lockStateRequest() {
        startTask(mTaskMgr.new RequestLockStateTask());
    }

    public void unLock() {
        startTask(mTaskMgr.new UnlockTask());
    }

    public void alarmSwitch(boolean on) {
        startTask(mTaskMgr.new ControlAlarmTask(on));
    }

    public void timeSync(long unixTime, long timeZone) {
        startTask(mTaskMgr.new SyncTimeTask(unixTime, timeZone));
    }

    public void adminPasswdModify(String oldPwd, String newPwd) {
        startTask(mTaskMgr.new ModifyAdminPwdTask(oldPwd, newPwd));
    }

    /**
     * Reads the logs newer than startLogId, from the last slot downward (onLogRead, or
     * onLogReadTimeout when the whole read takes longer than LOG_READ_SLOT_TIME per slot).
     */
    public void logRead(int startLogId) {
        // Needs a lock set with setLock, since its type, capacity and log size are read here.
        startTask(mTaskMgr.new ReadLogsTask(mILock.getType(), startLogId, mILock.getLogCapacity(),
                mILock.getLogSize()));
    }

    /**
     * Asks for the log in slot index (mLogCounter). The first call of a read starts the read-log
     * timer (LOG_READ_SLOT_TIME per slot); when it fires before stopReadLogTimer() the read is
     * terminated (mLogReadTerminated).
     */
    protected void bleLogRead(int index) {
        mLogCounter = index;
        if (mReadLogTimer == null) {
            mLogReadTerminated = false;
            // E.g. a capacity of 200 allows 100,000 ms; a capacity of 0 still allows 500 ms.
            mReadLogTimer = new M2MTaskTimeoutTimer(LOG_READ_SLOT_TIME * Math.max(1, mILock.getLogCapacity()),
                    new M2MTaskTimeoutCallback() {
                        public void onTimeout() {
                            mLogReadTerminated = true;
                            mReadLogTimer = null;
                        }
                    });
            mReadLogTimer.start();
        }
        byte[] data = new byte[M2MBLEProtocol.DATA_LEN];
        // Lock type 10 takes a two-byte index, high byte first (300 gives 01 2C); other types take
        // only the low byte (300 gives 2C).
        if (10 == mILock.getType()) {
            data[0] = (byte) (index >> 8);
            data[1] = (byte) index;
        } else {
            data[0] = (byte) index;
        }
        writeSecureCmd(M2MBLEProtocol.CMD_READ_LOGS, data);
    }

    /**
     * Ends a log read: the read-log timer, and a read-logs task still waiting.
     */
    protected void stopReadLogTimer() {
        if (mReadLogTimer != null) {
            mReadLogTimer.stop();
            mReadLogTimer = null;
        }
        mTaskMgr.stopReadLogsTask();
    }

    public void mKeyReset() {
        startTask(mTaskMgr.new ResetMobileKeyTask());
    }

    /**
     * A new mobile key valid until expiryTimestamp (UNIX seconds, 0 = no expiry), reported by
     * onMKeyReceived(id, ltkHex).
     */
    public void mKeyRequest(long expiryTimestamp) {
        startTask(mTaskMgr.new RequestMobileKeyTask(expiryTimestamp));
    }

    public void mKeyReclaim(int mkeyID) {
        startTask(mTaskMgr.new ReclaimMobileKeyTask(mkeyID));
    }

    /**
     * Every mobile key without expiry, with its LTK, reported by onMKeyListReceived (null on failure).
     */
    public void getAllPermanentMobileKey() {
        startTask(new CtrlTask(M2MBLEProtocol.CMD_MKEY_LIST, cmdData(), M2MBLEProtocol.FB_MKEY_LIST) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                byte[] map = fb.getValue();
                mKeyIdsToRead.clear();
                for (int i = 0; i < M2MBLEProtocol.DATA_LEN * 8; i++) {
                    // Bit i of data byte i/8, lowest bit first, marks key KEY_FIRST_MKEY + i; e.g.
                    // a first byte of 0x05 marks the first and third ids.
                    if ((map[M2MBLEProtocol.OFF_DATA + i / 8] >> (i % 8) & 1) != 0) {
                        mKeyIdsToRead.add(M2MBLEProtocol.KEY_FIRST_MKEY + i);
                    }
                }
                // An empty bitmap reports an empty list at once.
                readNextMobileKey(new ArrayList<MobileKey>());
                return true;
            }
        });
    }

    private void readNextMobileKey(List<MobileKey> keys) {
        Integer id = mKeyIdsToRead.poll();
        if (id == null) {
            doCallback("onMKeyListReceived", keys);
        } else {
            readMobileKey(id, keys);
        }
    }

    public void sKeyPair() {
        startTask(mTaskMgr.new PairSmartKeyTask(mILock.getType()));
    }

    /**
     * Leaves pair mode: the pending pairing is dropped and the key reader set back.
     */
    public void sKeyPairCancel() {
        // The pairing task is looked up by its class name and cancelled before the reader command
        // is sent.
        M2MTask pairing = mTaskMgr.getTask(M2MLockTaskManager.PairSmartKeyTask.class.getName());
        if (pairing != null) {
            pairing.cancel();
        }
        startTask(mTaskMgr.new ControlKeyReaderTask(1));
    }

    public void sKeyUnpair(String skeyRomId) {
        // Rejected before any command is sent.
        if (skeyRomId == null || skeyRomId.isEmpty()) {
            doCallback("onSKeyError", sKeyError.SKEY_INVALID_ROMID);
            return;
        }
        startTask(mTaskMgr.new UnpairSmartKeyTask(skeyRomId));
    }

    public void sKeyReset() {
        startTask(mTaskMgr.new ResetSmartKeyTask());
    }

    /**
     * Enrols a finger: onFingerprintAdd(true, notice, 0) for each step the lock asks of the user,
     * then (true, newId, stored) or (false, errorCode, 0).
     */
    public void fingerprintAdd() {
        startTask(new CtrlTask(M2MBLEProtocol.CMD_FP_ADD, cmdData(), M2MBLEProtocol.FB_FP_ADD) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                boolean success = fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4) == 0;
                int code = fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, M2MBLEProtocol.OFF_FP_CODE);
                doCallback("onFingerprintAdd", success, code,
                        fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, M2MBLEProtocol.OFF_FP_DATA));
                // A successful code between FP_PLACE_FINGER and FP_LIFT_FINGER is a step prompt,
                // so the task keeps waiting; anything else ends it.
                return !success || code < M2MBLEProtocol.FP_PLACE_FINGER || code > M2MBLEProtocol.FP_LIFT_FINGER;
            }
        });
    }

    public void fingerprintDelete(int fpckeyID) {
        // The 16-bit id is sent little-endian, e.g. 0x0105 is written as 05 01.
        fingerprintCmd(M2MBLEProtocol.CMD_FP_DEL, cmdData(fpckeyID, fpckeyID >> 8), "onFingerprintDel");
    }

    public void fingerprintReset() {
        fingerprintCmd(M2MBLEProtocol.CMD_FP_RESET, cmdData(), "onFingerprintReset");
    }

    private void fingerprintCmd(int cmdType, byte[] data, final String callback) {
        startTask(new CtrlTask(cmdType, data, cmdType) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                doCallback(callback, fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4) == 0,
                        fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, M2MBLEProtocol.OFF_FP_CODE));
                return true;
            }
        });
    }

    /**
     * Adds an ID card: onRunRFIDCard(readerOn), then onAddRFIDCard(result, cardIdHex, flashSlot).
     */
    public void rfidAdd() {
        startTask(new CtrlTask(M2MBLEProtocol.CMD_RFID_ADD, cmdData(), M2MBLEProtocol.FB_RFID_ADD) {
            @Override
            public boolean contains(int fbType) {
                // Declares FB_RFID_RUN as a feedback type this task also takes, alongside
                // FB_RFID_ADD.
                return fbType == M2MBLEProtocol.FB_RFID_RUN;
            }

            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                int result = fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                if (fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, M2MBLEProtocol.OFF_TYPE) == M2MBLEProtocol.FB_RFID_RUN) {
                    doCallback("onRunRFIDCard", result == 0);
                    // When the reader starts, the task keeps waiting for the add result; when it
                    // fails to start, the task ends.
                    return result != 0;
                }
                // The result byte indexes RFIDAdd, e.g. 3 gives ADD_RFID_EXIST; out-of-range
                // values map to ADD_RFID_ERROR.
                RFIDAdd state = result < RFIDAdd.values().length ? RFIDAdd.values()[result] : RFIDAdd.ADD_RFID_ERROR;
                byte[] card = Arrays.copyOfRange(fb.getValue(), M2MBLEProtocol.OFF_RFID_CARD,
                        M2MBLEProtocol.OFF_RFID_CARD + M2MBLEProtocol.RFID_CARD_LEN);
                doCallback("onAddRFIDCard", state, M2MStringUtils.byteArrayToHexString(card),
                        fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, M2MBLEProtocol.OFF_RFID_FLASH));
                return true;
            }
        });
    }

    public void rfidDelete(int flash) {
        resultCmd(M2MBLEProtocol.CMD_RFID_DEL, cmdData(flash, flash >> 8), "onDeleteRFIDCard");
    }

    public void rfidReset() {
        resultCmd(M2MBLEProtocol.CMD_RFID_RESET, cmdData(), "onResetRFIDCard");
    }

    /**
     * The lock makes a new set of one-time combinations (onOneTimeCombRepoGenerated), which are
     * then read one by one (onOneTimeCombRepoReceived, null on failure).
     */
    public void updateOneTimeCombination() {
        startTask(new CtrlTask(M2MBLEProtocol.CMD_COMB_GEN, cmdData(), M2MBLEProtocol.FB_COMB_GEN) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                boolean ok = fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4) == 0;
                doCallback("onOneTimeCombRepoGenerated", ok);
                if (ok) {
                    // Reads ids 1 up to the count in byte 5; a count of 0 reports an empty list at
                    // once.
                    readCombination(1, fb.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5),
                            new ArrayList<Combination>());
                }
                return true;
            }
        });
    }

    private void readCombination(final int id, final int count, final List<Combination> combs) {
        if (id > count) {
            doCallback("onOneTimeCombRepoReceived", combs);
            return;
        }
        new CtrlTask(M2MBLEProtocol.CMD_COMB_READ, cmdData(id), M2MBLEProtocol.FB_COMB_READ) {
            @Override
            boolean onFeedback(BluetoothGattCharacteristic fb) {
                byte[] v = fb.getValue();
                // A reply for a different id reports null and ends the chain.
                if ((v[4] & 0xff) != id) {
                    doCallback("onOneTimeCombRepoReceived", (Object) null);
                    return true;
                }
                combs.add(new Combination(id, new String(v, M2MBLEProtocol.OFF_COMB_CHARS,
                        Math.min(v[5] & 0xff, v.length - M2MBLEProtocol.OFF_COMB_CHARS))));
                readCombination(id + 1, count, combs);
                return true;
            }
        }.start();
    }

    public void setPermanentCombination(char[] comb, int combCount) {
        // The data is the count followed by one byte per character, e.g. {'1','2','3'} with count
        // 3 gives 03 31 32 33; comb needs at least combCount entries.
        int[] data = new int[1 + combCount];
        data[0] = combCount;
        for (int i = 0; i < combCount; i++) {
            data[1 + i] = comb[i];
        }
        resultCmd(M2MBLEProtocol.CMD_COMB_SET, cmdData(data), "onPermanentCombinationSet");
    }

    public void resetDevice() {
        resultCmd(M2MBLEProtocol.CMD_FACTORY_RESET, cmdData(), "onFactoryDataReset");
    }

    public static enum ConnState {
        CONN_OK, MKEY_ERROR, BLE_ERROR, UNKNOWN_ERROR
    }

    public static enum CommError {
        CMD_TIMEOUT, CMD_SENT_TOO_FAST, INVALID_BLE_MSG
    }

    public static enum ModPwdState {
        MOD_PWD_OK, FAILED_TO_MODIFY_PASSWD, INVALID_PASSWD, INCORRECT_OLD_PASSWD
    }

    public static enum mKeyError {
        MKEY_CANNOT_RECLAIM, MKEY_OUT_OF_USE
    }

    public static enum sKeyError {
        SKEY_FAILED_TO_RESET, SKEY_FAILED_TO_UNPAIR, SKEY_FAILED_TO_PAIR, SKEY_OUT_OF_USE, SKEY_INVALID_ROMID
    }

    public static enum WiFiConfigError {
        WIFI_SWITCH_FAIL_LOWPOWER, WIFI_SWITCH_FAIL_OTHER
    }

    public static enum ModeType {
        MODE_HOME, MODE_OFFICE
    }

    public static enum CmdType {
        CMDTYPE_UNLOCK, CMDTYPE_ALARMON, CMDTYPE_ALARMOFF, CMDTYPE_OFFICEMODE, CMDTYPE_HOMEMODE,
        CMDTYPE_SYNCTIME, CMDTYPE_ILLEGAL_UNLOCK, CMDTYPE_ILLEGAL_TRIES
    }

    /**
     * Order matters: rfidAdd maps the lock's result byte to these values by index.
     */
    public static enum RFIDAdd {
        ADD_RFID_SUCCESS, ADD_RFID_ERROR, ADD_RFID_TIME_OUT, ADD_RFID_EXIST, ADD_RFID_NUM_OUT
    }
}
