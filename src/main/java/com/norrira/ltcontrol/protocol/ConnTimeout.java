/*
 * A frame with the APP_TIMEOUT type and no data.
 */
package com.norrira.ltcontrol.protocol;

public class ConnTimeout extends M2MLTCtrlProtocolBase
{
    public ConnTimeout()
    {
        setType(M2MLTCtrlProtocolFactory.APP_TIMEOUT);
    }
}
