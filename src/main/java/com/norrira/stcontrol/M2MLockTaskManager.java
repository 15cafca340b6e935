/*
 * Keeps a pool of in-flight lock commands and routes BLE feedback to them. Each task sets a
 * command type, a payload and the feedback type it waits for. Most tasks' start() pools the task,
 * starts a 10000-unit timeout and writes the command through the controller while the lock is
 * connected. handleLockFeedback hands each notification to the first pooled task that matches it,
 * and that task's next() parses the bytes, reports through the controller's named callbacks and
 * leaves the pool with finish(). Multi-step tasks hold child tasks and drive them from their own
 * next(); a timeout cancels the task and any pooled parent, then reports CMD_TIMEOUT.
 */
package com.norrira.stcontrol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.stcontrol.comparator.LogComparator;
import com.norrira.stcontrol.task.M2MTask;
import com.norrira.stcontrol.task.M2MTaskTimeoutCallback;
import com.norrira.stcontrol.task.M2MTaskTimeoutTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Lock Task Manager to help execute standalone tasks, e.g., send a BLE command and wait for its feedback.
 * M2MLockTaskManager can contain several M2MTask to execute them together.
 *
 */
class M2MLockTaskManager {

    /**
     * Used for every write, connection check and result callback in the inner tasks, which reach
     * it through the enclosing instance.
     */
    private M2MBLEController mController = null;

    /**
     * Tasks waiting for feedback, in insertion order; handleLockFeedback scans it front to back,
     * so an earlier task wins when two tasks accept the same feedback type.
     */
    private List<M2MTask> mTaskPool = null;

    public M2MLockTaskManager(M2MBLEController controller) {
        mController = controller;
        mTaskPool = new ArrayList<M2MTask>();
    }

    /**
     * Terminates only the first pooled task with CMD_READ_LOGS. The cast holds because
     * ReadLogsTask is the only task here that sets that command type.
     */
    protected void stopReadLogsTask() {
        for (M2MTask task : mTaskPool) {
            if (CMD_READ_LOGS == task.getCmdType()) {
                ((ReadLogsTask)task).terminate();
                break;
            }
        }
    }

    /**
     * Returns true only when the task was appended. Null is refused, and so is a task that is
     * already pooled or that a pooled task reports containing; a pooled parent can therefore keep
     * its steps out of the pool.
     */
    protected boolean addTask(M2MTask task) {
        boolean ret = false;
        if (null == task) {
            return ret;
        }

        boolean existed = false;
        // Identity is checked, not equals(), so two separate tasks sending the same command can
        // both be pooled.
        for (M2MTask t : mTaskPool) {
            if (t == task || t.contains(task)) {
                existed = true;
                break;
            }
        }
        if (!existed) {
            Log.i("debug", "has "+mTaskPool.size()+" tasks");
            mTaskPool.add(task);
            ret = true;
        }

        return ret;
    }

    /**
     * Null is ignored, and removing a task that is not pooled changes nothing, so finish() and
     * cancel() may run on tasks that were never added.
     */
    protected void removeTask(M2MTask task) {
        if (null != task) {
            mTaskPool.remove(task);
            Log.i("debug", "remain "+mTaskPool.size()+" tasks");
        }
    }

    protected void clearTasks() {
        // cancel() stops each task's timer and removes it from the pool, hence the copy
        for (M2MTask task : new ArrayList<>(mTaskPool)) {
            task.cancel();
        }
        // Drops anything the cancel() calls left in the pool.
        mTaskPool.clear();
    }

    /**
     * Matches the class's binary name, so for these inner classes the argument must look like
     * com.norrira.stcontrol.M2MLockTaskManager$UnlockTask.
     */
    protected M2MTask getTask(String task_name) {
        // Returns null when no pooled task has that exact class name; with several matches the
        // earliest pooled one is returned.
        M2MTask ret = null;
        for (M2MTask task : mTaskPool) {
            if (task.getClass().getName().equals(task_name)) {
                ret = task;
                break;
            }
        }
        return ret;
    }

    /**
     * Only the first matching task gets the feedback, because the loop breaks. A task matches on
     * its own feedback type or when it reports containing the type, which is how a parent receives
     * its steps' replies.
     */
    protected void handleLockFeedback(int fb_type, BluetoothGattCharacteristic fb) {
        boolean task_found = false;
        for (M2MTask task : mTaskPool) {
            if (fb_type == task.getFbType() || task.contains(fb_type)) {
                task.next(fb);
                task_found = true;
                break;
            }
        }
        // Unlock and alarm feedback with no waiting task is still applied: a new, unpooled task
        // parses it and fires onLockStateChanged. The alarm task's on/off argument only picks the
        // command type, which is not sent on this path.
        if (!task_found) {
            switch (fb_type) {
                case M2MBLEProtocol.FB_UNLOCK:
                    new UnlockTask().next(fb);
                    break;
                case M2MBLEProtocol.FB_ALARM:
                    new ControlAlarmTask(false).next(fb);
                    break;
                // Any other unsolicited feedback type is dropped without a callback.
                default:
                    break;
            }
        }
    }

    /**
     * Reads the unsigned 16-bit type field at M2MBLEProtocol.OFF_TYPE; Android's getIntValue reads
     * it low byte first.
     */
    private int getFbTypeFromGattCharacteristic(BluetoothGattCharacteristic feedback) {
        return feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, M2MBLEProtocol.OFF_TYPE);
    }

    /**
     * When the lock is not connected nothing is written and no error is raised, so the caller's
     * timeout is left to expire and report CMD_TIMEOUT.
     */
    private void sendCmd(M2MTask task) {
        if (mController.isLockConnected()) {
            mController.writeSecureCmd(task.getCmdType(), task.getCmdData());
        }
    }

    private static final int CMD_UNLOCK = 2;
    private static final int CMD_GUEST = 3;
    private static final int CMD_GO_HOME = 4;
    private static final int CMD_ARM_EX = 5;
    private static final int CMD_DISARM_EX = 6;
    private static final int CMD_PAIR_KEY = 7;
    private static final int CMD_UNPAIR_KEY = 8;
    private static final int CMD_RESET_KEY = 11;
    private static final int CMD_READ_LOGS = 12;
    private static final int CMD_REQ_KEY = 13;
    private static final int CMD_RECLAIM_MKEY = 14;
    private static final int CMD_DEF_KEY = 18;
    private static final int CMD_SYNC_TIME = 15;
    private static final int CMD_WIFI_ON = 37;
    private static final int CMD_WIFI_OFF = 38;
    private static final int CMD_WIFI_REQ_STATE = 39;
    /**
     * Set only on ModifyAdminPwdTask, which never sends its own command; its two steps send the
     * protocol's password commands instead.
     */
    private static final int CMD_CHANGE_ADMIN_PWD = 65536;

    /**
     * Changes the admin password in two steps: verify the old one, then set the new one. Each step
     * is registered as a sub-task so contains() lets pooled feedback for either step reach this
     * task.
     */
    public class ModifyAdminPwdTask extends M2MTaskWithTimer {
        private static final String TAG = "ModifyAdminPwdTask";

        private VerifyAdminPwdTask mStep1 = null;
        private SetAdminPwdTask mStep2 = null;

        public ModifyAdminPwdTask(String old_pwd, String new_pwd) {
            super();

            setCmdType(CMD_CHANGE_ADMIN_PWD);
            mStep1 = new VerifyAdminPwdTask(old_pwd);
            mStep2 = new SetAdminPwdTask(new_pwd);
            addSubTask(mStep1);
            addSubTask(mStep2);
        }

        /**
         * Pools this task without calling super.start(), so its own timer is not started; the
         * steps' timers cover the exchange.
         */
        @Override
        public void start() {
            addTask(this);
            mStep1.start();
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // Feedback of the verify step's type goes to step 1; any other feedback routed here is
            // treated as step 2's reply.
            int feedback_type = getFbTypeFromGattCharacteristic(feedback);
            if (feedback_type == mStep1.getFbType()) {
                mStep1.next(feedback);
                // A failed check stops here; step 1 has already reported INCORRECT_OLD_PASSWD, so
                // this task only leaves the pool.
                if (mStep1.isVerified()) {
                    mStep2.start();
                } else {
                    finish();
                }
            } else {
                // Step 2 reports the outcome itself; this task then finishes whatever the result.
                mStep2.next(feedback);
                finish();
            }
        }
    }

    /**
     * First step of the password change. The old password is turned into a key by DKGen in the
     * constructor, and that key is written as a nonce before the command, which carries a
     * zero-filled payload.
     */
    private class VerifyAdminPwdTask extends M2MTaskWithTimer {
        private static final String TAG = "VerifyAdminPwdTask";

        private byte[] mPwd = null;
        private boolean mVerified = false;
        public VerifyAdminPwdTask(String admin_pwd) {
            super();

            mPwd = M2MBLEMessage.getInstance().DKGen(admin_pwd);
            setCmdType(M2MBLEProtocol.CMD_VERIFY_ADMIN_PWD);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_VERIFY_ADMIN_PWD);
            mVerified = false;
        }

        @Override
        public void start() {
            super.start();
            // The nonce must go out before sendCmd, and both are skipped when the lock is not
            // connected.
            if (mController.isLockConnected()) {
                mController.writeNonce(getCmdType(), mPwd);
            }
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);
            // Byte 4 is the lock's result code: 0 means the old password was accepted and leaves
            // mVerified true; any other value reports INCORRECT_OLD_PASSWD.
            int verifyOldPasswordId = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            if (0 == verifyOldPasswordId) {
                mVerified = true;
            } else {
                mController.doCallback("onAdminPasswdModified", M2MBLEController.ModPwdState.INCORRECT_OLD_PASSWD);
            }
            finish();
        }

        public boolean isVerified() {
            return mVerified;
        }
    }

    /**
     * Second step of the password change; sends the key DKGen derives from the new password as a
     * nonce, followed by the command with a zero-filled payload.
     */
    private class SetAdminPwdTask extends M2MTaskWithTimer {
        private static final String TAG = "SetAdminPwdTask";

        private byte[] mPwd = null;

        public SetAdminPwdTask(String new_admin_pwd) {
            super();

            mPwd = M2MBLEMessage.getInstance().DKGen(new_admin_pwd);

            setCmdType(M2MBLEProtocol.CMD_SET_ADMIN_PWD);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_SET_ADMIN_PWD);
        }

        @Override
        public void start() {
            super.start();

            if (mController.isLockConnected()) {
                mController.writeNonce(getCmdType(), mPwd);
            }
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // A result of 0 in byte 4 means success. The lock is disconnected before MOD_PWD_OK is
            // reported; any other value reports FAILED_TO_MODIFY_PASSWD.
            int new_passwd_id = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            if (0 == new_passwd_id) {
                mController.lockDisconnect();
                mController.doCallback("onAdminPasswdModified", M2MBLEController.ModPwdState.MOD_PWD_OK);
            } else {
                mController.doCallback("onAdminPasswdModified", M2MBLEController.ModPwdState.FAILED_TO_MODIFY_PASSWD);
            }
            finish();
        }
    }

    /**
     * Turns the lock's Wi-Fi module on or off; the command and feedback types share one value, so
     * the reply type tells which request it answers.
     */
    public class ControlWiFiTask extends M2MTaskWithTimer {
        private static final String TAG = "ControlWiFiTask";

        public ControlWiFiTask(boolean on) {
            super();

            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);

            if (on) {
                setCmdType(CMD_WIFI_ON);
                setFbType(CMD_WIFI_ON);
            } else {
                setCmdType(CMD_WIFI_OFF);
                setFbType(CMD_WIFI_OFF);
            }
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            int feedback_type = getFbTypeFromGattCharacteristic(feedback);
            // Byte 4 is a status code: 0 reports the new state, M2MBLEProtocol.WIFI_LOW_POWER
            // reports a low-power failure, and every other value a generic failure.
            int code = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            switch (code) {
                case 0:
                    // The state is derived from the feedback type, not from the constructor flag:
                    // only a CMD_WIFI_OFF reply reports false.
                    boolean on = true;
                    if (CMD_WIFI_OFF == feedback_type) {
                        on = false;
                    }
                    mController.doCallback("onWiFiModuleStateChanged", on);
                    break;
                case M2MBLEProtocol.WIFI_LOW_POWER:
                    mController.doCallback("onWiFiConfigureError", M2MBLEController.WiFiConfigError.WIFI_SWITCH_FAIL_LOWPOWER);
                    break;
                default:
                    mController.doCallback("onWiFiConfigureError", M2MBLEController.WiFiConfigError.WIFI_SWITCH_FAIL_OTHER);
                    break;
            }
            finish();
        }
    }

    /**
     * Asks the lock whether its Wi-Fi module is on; the command and feedback types share one
     * value.
     */
    public class RequestWiFiStateTask extends M2MTaskWithTimer {
        private static final String TAG = "RequestWiFiStateTask";

        public RequestWiFiStateTask() {
            super();

            setCmdType(CMD_WIFI_REQ_STATE);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(CMD_WIFI_REQ_STATE);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // Byte 4 of 0 is reported as off; every other value, e.g. 1 or 255, as on.
            int state = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            boolean on = true;
            if (0 == state) {
                on = false;
            }
            mController.doCallback("onWiFiModuleStateChanged", on);
            finish();
        }
    }

    /**
     * Sends CMD_DEF_KEY and waits for the same mobile-key feedback type as ReclaimMobileKeyTask.
     */
    public class ResetMobileKeyTask extends M2MTaskWithTimer {
        private static final String TAG = "ResetMobileKeyTask";

        public ResetMobileKeyTask() {
            super();
            setCmdType(CMD_DEF_KEY);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_MKEY_RECLAIMED);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // Byte 4 of 0 reports onMKeyReset; any other value reports MKEY_CANNOT_RECLAIM.
            int mkey_id = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            if (0 == mkey_id) {
                mController.doCallback("onMKeyReset");
            } else {
                mController.doCallback("onMKeyError", M2MBLEController.mKeyError.MKEY_CANNOT_RECLAIM);
            }
            finish();
        }
    }

    /**
     * Reclaims one mobile key, addressed by its number, from the lock.
     */
    public class ReclaimMobileKeyTask extends M2MTaskWithTimer {
        private static final String TAG = "ReclaimMobileKeyTask";

        private int mPin = 0;

        public ReclaimMobileKeyTask (int pin) {
            super();
            mPin = pin;
            byte[] data = new byte[M2MBLEProtocol.DATA_LEN];
            // Only the low 8 bits of pin go into byte 0, e.g. 5 is sent as 0x05.
            data[0] = (byte) pin;
            setCmdType(CMD_RECLAIM_MKEY);
            setCmdData(data);
            setFbType(M2MBLEProtocol.FB_MKEY_RECLAIMED);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // Success needs byte 4, read unsigned in 0..255, to equal the pin exactly; the number
            // is then passed to onMKeyReclaimed.
            int mkey_id = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            if (mPin == mkey_id) {
                mController.doCallback("onMKeyReclaimed", mkey_id);
            } else {
                mController.doCallback("onMKeyError", M2MBLEController.mKeyError.MKEY_CANNOT_RECLAIM);
            }
            finish();
        }
    }

    /**
     * Resets the smart key and waits for the smart-key-unpaired feedback type, which
     * UnpairSmartKeyTask also uses.
     */
    public class ResetSmartKeyTask extends M2MTaskWithTimer {
        private static final String TAG = "ResetSmartKeyTask";

        public ResetSmartKeyTask() {
            super();
            setCmdType(CMD_RESET_KEY);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_SKEY_UNPAIRED);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);
            // Bytes 4..11 of the reply form an 8-byte id that becomes a 16-character hex string;
            // only one fixed value reports onSKeyReset, anything else SKEY_FAILED_TO_RESET.
            byte[] data = new byte[8];
            for (int i = 0; i < 8; ++i) {
                data[i] = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        4 + i).byteValue();
            }
            String romid = M2MStringUtils.byteArrayToHexString(data);

            if (romid.equals("0000000000000000")) {
                mController.doCallback("onSKeyReset");
            } else {
                mController.doCallback("onSKeyError", M2MBLEController.sKeyError.SKEY_FAILED_TO_RESET);
            }
            finish();
        }
    }

    /**
     * Unpairs the smart key whose hex id is given and checks that the lock echoes the same id
     * back.
     */
    public class UnpairSmartKeyTask extends M2MTaskWithTimer {
        private static final String TAG = "UnpairSmartKeyTask";

        private String mDelRomid = null;

        public UnpairSmartKeyTask (String romid) {
            super();

            mDelRomid = romid;
            // The decoded id is copied to the front of a zero-filled payload; it must decode to at
            // most DATA_LEN bytes, or the copy runs past the end of the array.
            byte[] tmp = M2MStringUtils.hexStringToByteArray(romid);
            byte[] data = new byte[M2MBLEProtocol.DATA_LEN];
            for (int i = 0; i < tmp.length; i++) {
                data[i] = tmp[i];
            }
            setCmdData(data);
            setCmdType(M2MBLEProtocol.CMD_UNPAIR_SKEY);
            setFbType(M2MBLEProtocol.FB_SKEY_UNPAIRED);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            byte[] data = new byte[8];
            for (int i = 0; i < 8; ++i) {
                data[i] = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        4+i).byteValue();
            }
            String romid = M2MStringUtils.byteArrayToHexString(data);
            // Exact string equality, so mDelRomid must be in the same form byteArrayToHexString
            // produces, including letter case.
            if (romid.equals(mDelRomid)) {
                mController.doCallback("onSKeyUnpaired", romid);
            } else {
                mController.doCallback("onSKeyError", M2MBLEController.sKeyError.SKEY_FAILED_TO_UNPAIR);
            }
            finish();
        }
    }

    /**
     * Pairs a new smart key: the key reader is first put into pair mode, then the lock's pairing
     * result arrives as FB_SKEY_PAIRED. No command type is set here; only the child's command is
     * sent.
     */
    public class PairSmartKeyTask extends M2MTaskWithTimer {
        private static final String TAG = "PairSmartKeyTask";

        private ControlKeyReaderTask mEnterPairMode = null;
        private int mLockType = -1;

        public PairSmartKeyTask(int lock_type) {
            super();

            mLockType = lock_type;
            mEnterPairMode = new ControlKeyReaderTask(0);
            setFbType(M2MBLEProtocol.FB_SKEY_PAIRED);

            addSubTask(mEnterPairMode);
        }

        /**
         * Pools this task and starts its timer, then writes the child's pair command directly; the
         * child itself is never started or pooled.
         */
        @Override
        public void start() {
            super.start();

            sendCmd(mEnterPairMode);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            int feedback_type = getFbTypeFromGattCharacteristic(feedback);
            if (feedback_type == mEnterPairMode.getFbType()) {
                mEnterPairMode.next(feedback);
                // A reply without pair mode ends the pairing.
                if (!mEnterPairMode.isPairMode()) {
                    mController.doCallback("onSKeyError", M2MBLEController.sKeyError.SKEY_FAILED_TO_PAIR);
                    finish();
                }
            } else {
                // A pairing reply that comes while not in pair mode ends the task with no
                // callback.
                if (mEnterPairMode.isPairMode()) {
                    byte[] data = new byte[8];
                    for (int i = 0; i < 8; ++i) {
                        data[i] = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                                4 + i).byteValue();
                    }
                    int key_id = 0;
                    // Lock type 10 stores the key id as an unsigned 16-bit value at offset 12;
                    // other types store a single byte there.
                    if (10 == mLockType) {
                        key_id = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 12);
                    } else {
                        key_id = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
                    }
                    Log.d("river", "key id: " + key_id);

                    // Pair mode is cleared before the result is reported, so a later reply cannot
                    // be treated as a second pairing.
                    mEnterPairMode.setPairMode(false);
                    String romid = M2MStringUtils.byteArrayToHexString(data);
                    // Two fixed id values are errors (pairing failed, keys out of use); any other
                    // id reports onSKeyPaired with the key id and the hex id.
                    if (romid.equals("0000000000000000")) {
                        mController.doCallback("onSKeyError", M2MBLEController.sKeyError.SKEY_FAILED_TO_PAIR);
                    } else if (romid.equals("FFFFFFFFFFFFFFFF")) {
                        mController.doCallback("onSKeyError", M2MBLEController.sKeyError.SKEY_OUT_OF_USE);
                    } else {
                        mController.doCallback("onSKeyPaired", key_id, romid);
                    }
                }
                finish();
            }
        }
    }

    /**
     * Switches the key reader into pair (mode 0) or unpair (any other mode) state and records
     * whether the lock reports pair mode.
     */
    public class ControlKeyReaderTask extends M2MTaskWithTimer {

        private static final String TAG = "ControlKeyReaderTask";

        private boolean mPairMode = false;

        public ControlKeyReaderTask(int mode) {
            super();

            if (0 == mode) {
                setCmdType(CMD_PAIR_KEY);
            } else {
                setCmdType(CMD_UNPAIR_KEY);
            }
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_KEY_READER);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // Byte 5 is a bit field; only the PAIR_MODE bit matters. A cleared bit leaves
            // mPairMode as it was and fires no callback.
            int mode = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            if ((mode & M2MBLEProtocol.PAIR_MODE) != 0) {
                mPairMode = true;
                mController.doCallback("onSKeyPairReady");
            }
            finish();
        }

        public boolean isPairMode() {
            return mPairMode;
        }

        public void setPairMode(boolean pairMode) {
            mPairMode = pairMode;
        }
    }

    /**
     * Asks the lock to create a mobile key valid until auth_end_time, or without an end when the
     * time is 0.
     */
    public class RequestMobileKeyTask extends M2MTaskWithTimer {
        private static final String TAG = "RequestMobileKeyTask";

        public RequestMobileKeyTask(long auth_end_time) {
            super();

            byte[] data;
            // With no end time the whole payload is 0xFF bytes.
            if (0 == auth_end_time) {
                data = new byte[M2MBLEProtocol.DATA_LEN];
                for (int i = 0; i < M2MBLEProtocol.DATA_LEN; ++i) {
                    data[i] = (byte) 0xFF;
                }
            } else {
                byte[] tmp = mController.convertTimeStamp(auth_end_time);
                data = new byte[M2MBLEProtocol.DATA_LEN];
                // The first four bytes of the converted time are reversed, e.g. {a, b, c, d}
                // becomes {d, c, b, a}; the rest of the payload stays zero.
                for (int i = 0; i < 4; ++i) {
                    data[i] = tmp[3 - i];
                }
            }

            setCmdType(CMD_REQ_KEY);
            setCmdData(data);
            setFbType(M2MBLEProtocol.FB_MKEY_CREATED);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            int mkey_id = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            // M2MBLEProtocol.MKEY_NONE means no key slot is left and reports MKEY_OUT_OF_USE; any
            // other id makes the controller read that key.
            if (M2MBLEProtocol.MKEY_NONE == mkey_id) {
                mController.doCallback("onMKeyError", M2MBLEController.mKeyError.MKEY_OUT_OF_USE);
            } else {
                mController.readMobileKey(mkey_id);
            }
            finish();
        }
    }

    /**
     * Reads the lock's log one entry per command, walking the index down from log_capacity until
     * it reaches the entry right after the start point, then reports the newer entries sorted.
     */
    public class ReadLogsTask extends M2MTaskWithTimer {
        private static final String TAG = "ReadLogsTask";

        private int mStartPoint = -1;
        private int mReadIndex = -1;
        private List<M2MLog> mCache = null;
        private boolean mTerminated = false;
        private int mLockType = -1;
        private int mLogSize = 0;

        /**
         * A second timer for the whole read, sized log_capacity * LOG_READ_SLOT_TIME; its timeout
         * only reports onLogReadTimeout and does not cancel the task.
         */
        private M2MTaskTimeoutTimer mReadLogTimer = null;
        private M2MTaskTimeoutCallback mReadLogTimeoutCallback = new M2MTaskTimeoutCallback() {
            public void onTimeout() {
                mController.doCallback("onLogReadTimeout");
            }
        };

        /**
         * Takes effect on the next reply, which then cancels the task instead of reading the log.
         */
        public void terminate() {
            mReadLogTimer.stop();
            mTerminated = true;
        }

        public ReadLogsTask(int lock_type, int start, int log_capacity, int log_size) {
            super();

            setCmdType(CMD_READ_LOGS);
            setFbType(M2MBLEProtocol.FB_LOG);

            mLockType = lock_type;
            // The index starts at log_capacity and is decremented before each follow-up request.
            mReadIndex = log_capacity;
            mStartPoint = start;
            mCache = new ArrayList<M2MLog>();
            mLogSize = log_size;
            mTerminated = false;
            setCmdData(genCmdData());

            mReadLogTimer = new M2MTaskTimeoutTimer(log_capacity * M2MBLEController.LOG_READ_SLOT_TIME, mReadLogTimeoutCallback);
        }

        @Override
        public void start() {
            super.start();
            mReadLogTimer.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // After terminate() the reply is discarded and the task leaves the pool without
            // onLogRead.
            if (mTerminated) {
                cancel();
            } else {
                // Bytes 4 to 4 + mLogSize - 1 of the reply hold one raw log entry.
                byte[] log = new byte[mLogSize];
                for (int i = 0; i < mLogSize; ++i) {
                    log[i] = feedback.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                            4 + i).byteValue();
                }
                M2MLog slog = new M2MLog(log, mLockType);

                if (slog.mLogId > mStartPoint) { //only logs newer than the start point are kept
                    mCache.add(slog);
                }

                // Example with start 5 and capacity 10: index 10 returns id 12, which is kept and
                // is above 6, so index 9 is requested; the read stops on id 6 or lower, or once
                // the index is down to 1.
                if (mReadIndex > 1 && slog.mLogId > (mStartPoint + 1)) {  //keep reading backwards until the log right after the start point
                    mReadIndex--;
                    setCmdData(genCmdData());
                    // Re-running start() is how the next index is requested: addTask refuses the
                    // already pooled task, the timers are started again and the new payload is
                    // sent.
                    start();
                } else {  //log is in sync
                    // The cache may be empty when the first entry read is not newer than the start
                    // point.
                    mReadLogTimer.stop();
                    Collections.sort(mCache, new LogComparator());
                    mController.doCallback("onLogRead", mCache);
                    finish();
                }
            }

        }

        /**
         * Lock type 10 takes a 16-bit big-endian index, e.g. 300 gives 0x01 0x2C; other types get
         * the low byte only.
         */
        private byte[] genCmdData() {
            byte[] data = new byte[M2MBLEProtocol.DATA_LEN];

            if (10 == mLockType) {
                data[0] = (byte) (mReadIndex >> 8);
                data[1] = (byte) (mReadIndex & 0xff);
            } else {
                data[0] = (byte) mReadIndex;
            }

            return data;
        }
    }

    /**
     * Sets the lock's clock. The reply carries lock status, which is parsed before onTimeSynced is
     * reported.
     */
    public class SyncTimeTask extends M2MTaskWithTimer {
        private static final String TAG = "SyncTimeTask";

        public SyncTimeTask(long time_stamp, long time_zone) {
            super();

            byte[] data_RTC_buffer = mController.convertTimeStamp(time_stamp);
            byte[] data_RTC = new byte[M2MBLEProtocol.DATA_LEN];
            // The first four timestamp bytes are reversed, and byte 4 carries the low 8 bits of
            // time_zone.
            for (int i = 0; i < 4; ++i) {
                data_RTC[i] = data_RTC_buffer[3-i];
            }
            // Example: time_zone 8 gives 0x08, -5 gives 0xFB.
            data_RTC[4] = (byte) time_zone;

            setCmdType(CMD_SYNC_TIME);
            setCmdData(data_RTC);
            setFbType(M2MBLEProtocol.FB_TIME_SYNCED);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);
            mController.getLock().parseStatus(feedback);
            mController.doCallback("onTimeSynced");
            finish();
        }
    }

    /**
     * Switches the lock to home mode for MODE_HOME and to guest mode for any other mode value.
     */
    public class ControlModeTask extends M2MTaskWithTimer {
        private static final String TAG = "ControlModeTask";

        public ControlModeTask(M2MBLEController.ModeType mode) {
            super();

            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_MODE);

            if (M2MBLEController.ModeType.MODE_HOME == mode) {
                setCmdType(CMD_GO_HOME);
            } else {
                setCmdType(CMD_GUEST);
            }
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            // The reply holds the new lock status; it is parsed before listeners are told.
            mController.getLock().parseStatus(feedback);
            mController.doCallback("onLockStateChanged");
            finish();
        }
    }

    /**
     * Arms (true) or disarms (false) the alarm; the reply is parsed as lock status.
     */
    public class ControlAlarmTask extends M2MTaskWithTimer {
        private static final String TAG = "ControlAlarmTask";

        public ControlAlarmTask(boolean on) {
            super();
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_ALARM);
            if (on) {
                setCmdType(CMD_ARM_EX);
            } else {
                setCmdType(CMD_DISARM_EX);
            }
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);
            mController.getLock().parseStatus(feedback);
            mController.doCallback("onLockStateChanged");
            finish();
        }
    }

    /**
     * Unlocks the lock. In home mode the lock sends two status replies and the task stays pooled
     * until the second one.
     */
    public class UnlockTask extends M2MTaskWithTimer {
        private int mFbCounter = 0;
        private static final String TAG = "UnlockTask";

        public UnlockTask() {
            super();
            setCmdType(CMD_UNLOCK);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_UNLOCK);
        }

        @Override
        public void start() {
            super.start();
            // The reply count restarts on every start, so a reused task again waits for two
            // replies in home mode.
            mFbCounter = 0;
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);
            mFbCounter++;

            mController.getLock().parseStatus(feedback);
            // An invalid status is only logged; the callback still fires and the count still moves
            // on.
            if (!mController.getLock().isStatusValid()) {
                Log.w(TAG, "Lock status is invalid");
            }
            mController.doCallback("onLockStateChanged");
            // The mode is read after parseStatus, so it reflects the status in this reply.
            if (mController.getLock().mHomeMode) {
                if (2 == mFbCounter) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Requests the current lock status and reports it through onLockStateChanged.
     */
    public class RequestLockStateTask extends M2MTaskWithTimer {
        private static final String TAG = "ReqLockStateTask";

        public RequestLockStateTask() {
            super();
            setCmdType(M2MBLEProtocol.CMD_LOCK_STATE);
            setCmdData(new byte[M2MBLEProtocol.DATA_LEN]);
            setFbType(M2MBLEProtocol.FB_STATE);
        }

        @Override
        public void start() {
            super.start();
            sendCmd(this);
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            super.next(feedback);

            mController.getLock().parseStatus(feedback);
            mController.doCallback("onLockStateChanged");
            finish();
        }
    }

    /**
     * Base for every task here: start() pools the task and starts its timeout, next() only stops
     * the timer, and finish() and cancel() both stop it and leave the pool. Subclasses must end
     * next() with finish() or cancel(), or the task stays pooled.
     */
    private abstract class M2MTaskWithTimer extends M2MTask{
        private static final String TAG = "M2MTaskWithTimer";

        /**
         * Passed to M2MTaskTimeoutTimer as-is; its unit is whatever that timer uses.
         */
        public static final long TASK_TIMEOUT_THRESHOLD = 10000;

        private M2MTaskTimeoutCallback mTimeoutCallback = new M2MTaskTimeoutCallback() {
            public void onTimeout() {
                // cancel() comes first so the task is already out of the pool when the timeout is
                // reported. A step's timeout also cancels the pooled task that runs it.
                cancel();   //task automatically quits after timeout.
                // cancel() has already removed this task, so the loop can only find a parent. The
                // break right after task.cancel() is required: cancel removes from mTaskPool
                // during the for-each, and iterating further could throw
                // ConcurrentModificationException.
                for (M2MTask task : mTaskPool) {
                    if (task.contains(M2MTaskWithTimer.this)) {
                        task.cancel();
                        break;
                    }
                }
                onTaskTimeout();
            }
        };

        /**
         * Created with the task, so each instance has its own timer even when the task is never
         * started.
         */
        private M2MTaskTimeoutTimer mTimer = new M2MTaskTimeoutTimer(TASK_TIMEOUT_THRESHOLD, mTimeoutCallback);

        @Override
        public void start() {
            addTask(this);
            mTimer.start();
        }

        @Override
        public void next(BluetoothGattCharacteristic feedback) {
            // Subclasses call this first so that any reply, even an unexpected one, stops the
            // timeout.
            mTimer.stop();
        }

        @Override
        public void cancel() {
            mTimer.stop();
            removeTask(this);
        }

        @Override
        public void finish() {
            mTimer.stop();
            removeTask(this);
        }

        /**
         * The timeout is reported only after the task and any pooled parent have been cancelled.
         */
        private void onTaskTimeout() {
            mController.doCallback("onCommunicationError", M2MBLEController.CommError.CMD_TIMEOUT);
        }
    }
}
