/*
 * Abstract base for a step-driven task: subclasses supply start, next (handed a GATT
 * characteristic), cancel and finish, while the base keeps a command type, raw command bytes, an
 * fb type and a list of sub-tasks. The contains overloads query that list by fb type or by
 * instance.
 */
package com.norrira.stcontrol.task;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

public abstract class M2MTask {

    private int mCmdType = 0;
    /**
     * Stored and returned by reference, so the caller and the task share one array.
     */
    private byte[] mCmdData = null;
    private int mFbType = 0;
    private List<M2MTask> mSubTasks = new ArrayList<>();

    public abstract void start();

    public abstract void next(BluetoothGattCharacteristic ch);

    public abstract void cancel();

    public abstract void finish();

    public boolean contains(int fb_type) {
        boolean ret = false;
        // Stops at the first match; an empty list yields false.
        for (M2MTask task : mSubTasks) {
            if (task.getFbType() == fb_type) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean contains(M2MTask task) {
        boolean ret = false;
        for (M2MTask t : mSubTasks) {
            // Reference identity, so an equal but distinct task is not found.
            if (t == task) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public void addSubTask(M2MTask subtask) {
        // Null is ignored; duplicates are not checked.
        if (subtask != null)
            mSubTasks.add(subtask);
    }

    public int getCmdType() {
        return mCmdType;
    }

    public void setCmdType(int cmdType) {
        mCmdType = cmdType;
    }

    public byte[] getCmdData() {
        return mCmdData;
    }

    public void setCmdData(byte[] cmdData) {
        mCmdData = cmdData;
    }

    public int getFbType() {
        return mFbType;
    }

    public void setFbType(int fbType) {
        mFbType = fbType;
    }
}
