package com.norrira.callbacks;

import com.norrira.stcontrol.M2MLog;

import java.util.List;

/**
 * Results of a log read; the list is ordered by LogComparator.
 */
public interface LogCtrlCallback {

    void onLogRead(List<M2MLog> logs);

    void onLogReadTimeout();
}
