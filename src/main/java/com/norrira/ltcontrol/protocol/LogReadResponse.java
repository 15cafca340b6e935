package com.norrira.ltcontrol.protocol;

import com.norrira.stcontrol.M2MLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lock's logs sent by the relay: data = raw log records back to back, logSize bytes each.
 */
public class LogReadResponse extends M2MLTCtrlProtocolBase
{
    public LogReadResponse()
    {
        setType(M2MLTCtrlProtocolFactory.LOG_READ_RESPONSE);
    }

    /** Logs at or below startLogId are left out, as on the Bluetooth path. */
    public List<M2MLog> getLogList(int logSize, int lockType, int startLogId)
    {
        List<M2MLog> logs = new ArrayList<M2MLog>();
        byte[] data = getData();
        for (int i = 0; logSize > 0 && i + logSize <= data.length; i += logSize)
        {
            M2MLog log = new M2MLog(Arrays.copyOfRange(data, i, i + logSize), lockType);
            if (log.mLogId > startLogId)
                logs.add(log);
        }
        return logs;
    }
}
