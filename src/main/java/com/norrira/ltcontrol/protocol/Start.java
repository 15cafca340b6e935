/*
 * A frame with the START type and no data.
 */
package com.norrira.ltcontrol.protocol;

public class Start extends M2MLTCtrlProtocolBase
{
    public Start()
    {
        setType(M2MLTCtrlProtocolFactory.START);
    }
}
