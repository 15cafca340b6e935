/*
 * A frame with the RELAYBALANCE_REQUEST type and no data.
 */
package com.norrira.ltcontrol.protocol;

public class GetRelayServerRequest extends M2MLTCtrlProtocolBase
{
    public GetRelayServerRequest()
    {
        setType(M2MLTCtrlProtocolFactory.RELAYBALANCE_REQUEST);
    }
}
