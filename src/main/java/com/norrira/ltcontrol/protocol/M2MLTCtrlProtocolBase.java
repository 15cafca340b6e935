package com.norrira.ltcontrol.protocol;

/**
 * One frame of the lock center / relay protocol: 4-byte type and 4-byte data length, both
 * little-endian, followed by the data.
 */
public abstract class M2MLTCtrlProtocolBase
{
    public static final int HEADER_LEN = 8;

    private int mType = 0;
    private int mDataLength = 0;
    private byte[] mData = new byte[0];

    protected M2MLTCtrlProtocolBase()
    {
    }

    protected void setType(int type)
    {
        mType = type;
    }

    public int getType()
    {
        return mType;
    }

    /** Keeps the array itself; its length becomes the data length. */
    public void setData(byte[] data)
    {
        mData = (data == null) ? new byte[0] : data;
        mDataLength = mData.length;
    }

    /** The data array itself, so subclasses can fill it in place. */
    public byte[] getData()
    {
        return mData;
    }

    public void setDataLength(byte[] raw_length)
    {
        mDataLength = readInt(raw_length, 0);
    }

    public int getDataLength()
    {
        return mDataLength;
    }

    public byte[] getBytes()
    {
        byte[] frame = new byte[HEADER_LEN + mData.length];
        writeInt(frame, 0, mType);
        writeInt(frame, 4, mData.length);
        System.arraycopy(mData, 0, frame, HEADER_LEN, mData.length);
        return frame;
    }

    protected static int readInt(byte[] buf, int offset)
    {
        int value = 0;
        for (int i = 3; i >= 0; i--)
            value = (value << 8) | (buf[offset + i] & 0xff);
        return value;
    }

    protected static void writeInt(byte[] buf, int offset, int value)
    {
        for (int i = 0; i < 4; i++)
            buf[offset + i] = (byte)((value >> (8 * i)) & 0xff);
    }
}
