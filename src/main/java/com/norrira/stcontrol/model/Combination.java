package com.norrira.stcontrol.model;

/**
 * A one-time combination of the lock: its id and its characters.
 */
public class Combination {

    public int mId;
    public String mPwd;

    public Combination(int id, String pwd) {
        mId = id;
        mPwd = pwd;
    }
}
