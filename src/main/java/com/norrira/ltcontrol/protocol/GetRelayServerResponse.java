/*
 * Builds and parses the relay-address reply: the port is stored in the first four bytes and the
 * ASCII host name in the bytes that follow.
 */
package com.norrira.ltcontrol.protocol;

import java.nio.charset.Charset;

/**
 * The lock center's answer naming the relay: data = 4-byte little-endian port, then the host
 * name in ASCII.
 */
public class GetRelayServerResponse extends M2MLTCtrlProtocolBase
{
    private static final Charset ASCII = Charset.forName("US-ASCII");

    public GetRelayServerResponse()
    {
        setType(M2MLTCtrlProtocolFactory.RELAYBALANCE_RESPONSE);
    }

    public void setServer(String host, int port)
    {
        byte[] name = host.getBytes(ASCII);
        byte[] data = new byte[4 + name.length];
        // Little-endian, e.g. port 8080 (0x1F90) is written as 90 1F 00 00.
        writeInt(data, 0, port);
        System.arraycopy(name, 0, data, 4, name.length);
        setData(data);
    }

    public int getServerPort()
    {
        // Data shorter than four bytes gives port 0 instead of reading past the end.
        return getData().length < 4 ? 0 : readInt(getData(), 0);
    }

    public String getServerHost()
    {
        byte[] data = getData();
        // Null for short data; four bytes of data alone give an empty host name.
        return data.length < 4 ? null : new String(data, 4, data.length - 4, ASCII);
    }
}
