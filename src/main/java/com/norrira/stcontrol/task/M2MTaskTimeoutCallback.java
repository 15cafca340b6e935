/*
 * Hook whose onTimeout runs when an M2MTaskTimeoutTimer expires.
 */
package com.norrira.stcontrol.task;

public abstract class M2MTaskTimeoutCallback {

    public abstract void onTimeout();

}
