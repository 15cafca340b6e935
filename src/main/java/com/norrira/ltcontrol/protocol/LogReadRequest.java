/*
 * A frame with the LOG_READ_REQUEST type and no data.
 */
package com.norrira.ltcontrol.protocol;

public class LogReadRequest extends M2MLTCtrlProtocolBase
{
    public LogReadRequest()
    {
        setType(M2MLTCtrlProtocolFactory.LOG_READ_REQUEST);
    }
}
