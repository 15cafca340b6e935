package com.norrira.ltcontrol.protocol;

/**
 * The relay's answer to a session request: data = 4-byte little-endian feedback code, 0 when
 * the session is open.
 */
public class SessionResponse extends M2MLTCtrlProtocolBase
{
    public SessionResponse()
    {
        setType(M2MLTCtrlProtocolFactory.SESSION_RESPONSE);
    }

    public void setFeedbackCode(int code)
    {
        byte[] data = new byte[4];
        writeInt(data, 0, code);
        setData(data);
    }

    /** A reply without a code counts as a failure (-1). */
    public int getFeedbackCode()
    {
        return getData().length < 4 ? -1 : readInt(getData(), 0);
    }
}
