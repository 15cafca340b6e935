package com.norrira.stcontrol.comparator;

import com.norrira.stcontrol.M2MLog;

import java.util.Comparator;

/**
 * Orders logs newest first, by descending log id.
 */
public class LogComparator implements Comparator<M2MLog> {

    @Override
    public int compare(M2MLog lhs, M2MLog rhs) {
        return rhs.mLogId - lhs.mLogId;
    }
}
