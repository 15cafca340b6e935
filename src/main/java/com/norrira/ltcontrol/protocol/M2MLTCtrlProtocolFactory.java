/*
 * Maps numeric protocol type codes to new, empty message objects. Callers pass either an int code
 * or the four raw type bytes read from the wire. The byte form decodes them little-endian and
 * passes the result to the int form, so both paths share one switch. Every call returns a fresh
 * object. An unknown code or a malformed byte array yields null, which callers must check.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class M2MLTCtrlProtocolFactory
{
    private static final String TAG = "LTCtrlProtocolFactory";

    /* Protocol type definition */
    public static final int START              = 0x01;
    public static final int RELAYBALANCE_REQUEST   = 0x04;
    public static final int RELAYBALANCE_RESPONSE  = 0x05;

    public static final int SESSION_REQUEST    = 0x6A;
    public static final int SESSION_RESPONSE   = 0x6B;
    public static final int MESSAGE_RELAY      = 0x6D;
    public static final int APP_TIMEOUT        = 0x7C;

    public static final int LOG_READ_REQUEST   = 0x7E;
    public static final int LOG_READ_RESPONSE  = 0x7F;

    /**
     * Returns null for any code without a case below, so a null result means the type is
     * unrecognized.
     */
    public static M2MLTCtrlProtocolBase createProtocol(int type)
    {
        M2MLTCtrlProtocolBase protocol = null;

        switch(type)
        {
            case START:
                protocol = new Start();
                break;

            case RELAYBALANCE_REQUEST:
                protocol = new GetRelayServerRequest();
                break;

            case RELAYBALANCE_RESPONSE:
                protocol = new GetRelayServerResponse();
                break;

            case SESSION_REQUEST:
                protocol = new SessionRequest();
                break;

            case SESSION_RESPONSE:
                protocol = new SessionResponse();
                break;

            case MESSAGE_RELAY:
                protocol = new RelayMessage();
                break;

            case LOG_READ_REQUEST:
                protocol = new LogReadRequest();
                break;

            case LOG_READ_RESPONSE:
                protocol = new LogReadResponse();
                break;

            case APP_TIMEOUT:
                protocol = new ConnTimeout();
                break;

            default:
                break;
        }

        return protocol;

    }

    public static M2MLTCtrlProtocolBase createProtocol(byte[] raw_type)
    {
        M2MLTCtrlProtocolBase protocol = null;

        if((raw_type != null) && (4 == raw_type.length))
        {
            // The bytes are little-endian, so byte 0 is the lowest. For example, {0x6D, 0, 0, 0}
            // gives 0x6D, which is a RelayMessage. {0, 0, 0, 0x6D} gives 0x6D000000, which matches
            // no case and yields null. Masking each byte with 0xff stops negative bytes from
            // sign-extending.
            int type = (raw_type[0] & 0xff)
                | ((raw_type[1] & 0xff)<<8)
                | ((raw_type[2] & 0xff)<<16)
                | ((raw_type[3] & 0xff)<<24);

            protocol = createProtocol(type);
        }
        else
        {
            Log.e(TAG, "invalid type");
        }

        return protocol;
    }
}
