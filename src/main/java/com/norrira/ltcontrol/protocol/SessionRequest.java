/*
 * Builds and reads the fixed 36-byte session-open frame, whose fields sit at fixed offsets in one
 * data array that the accessors write and read in place.
 */
package com.norrira.ltcontrol.protocol;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Opens a relay session: data = 4-byte little-endian session id, 16-byte session key (its
 * characters, zero-padded), 16-byte nonce that the app and the lock use for the session.
 */
public class SessionRequest extends M2MLTCtrlProtocolBase
{
    private static final int ID_LEN = 4;
    private static final int KEY_LEN = 16;
    private static final int NONCE_LEN = 16;

    public SessionRequest()
    {
        setType(M2MLTCtrlProtocolFactory.SESSION_REQUEST);
        // Allocated zero-filled up front, so the fields can be set in any order and unset ones
        // stay zero.
        setData(new byte[ID_LEN + KEY_LEN + NONCE_LEN]);
    }

    public void setSessionId(int session_id)
    {
        writeInt(getData(), 0, session_id);
    }

    public int getSessionId()
    {
        return readInt(getData(), 0);
    }

    public void setSessionKey(String session_key)
    {
        byte[] key = (session_key == null) ? new byte[0] : session_key.getBytes(Charset.forName("UTF-8"));
        // Arrays.copyOf truncates a key longer than 16 UTF-8 bytes and zero-pads a shorter one;
        // null gives 16 zero bytes.
        byte[] field = Arrays.copyOf(key, KEY_LEN);
        System.arraycopy(field, 0, getData(), ID_LEN, KEY_LEN);
    }

    public String getSessionKey()
    {
        int end = ID_LEN;
        // Reads up to the first zero byte or the full 16 bytes, so a key of exactly 16 bytes has
        // no terminator.
        while (end < ID_LEN + KEY_LEN && getData()[end] != 0)
            end++;
        return new String(getData(), ID_LEN, end - ID_LEN, Charset.forName("UTF-8"));
    }

    public void setNonce(byte[] nonce)
    {
        // Only the first 16 bytes are used; a shorter array makes System.arraycopy throw.
        System.arraycopy(nonce, 0, getData(), ID_LEN + KEY_LEN, NONCE_LEN);
    }

    public byte[] getNonce()
    {
        return Arrays.copyOfRange(getData(), ID_LEN + KEY_LEN, ID_LEN + KEY_LEN + NONCE_LEN);
    }
}
