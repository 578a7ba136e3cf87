package com.lanvino.common.controller.cast.video;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a fixed byte array, so a frame's buffer can be refilled (e.g. with its JPEG form)
 * without allocating. The length is the position reached by the writes since the last seek.
 */
public class MemoryOutputStream extends OutputStream
{
    private final byte[] mBuffer;
    private int mPosition = 0;

    public MemoryOutputStream(byte[] buffer)
    {
        mBuffer = buffer;
    }

    public void seek(int position)
    {
        if (position < 0 || position > mBuffer.length)
            throw new IllegalArgumentException("position " + position + " outside 0.." + mBuffer.length);
        mPosition = position;
    }

    public int getLength()
    {
        return mPosition;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (mPosition >= mBuffer.length)
            throw new IOException("buffer full (" + mBuffer.length + " bytes)");
        mBuffer[mPosition++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (len > mBuffer.length - mPosition)
            throw new IOException("buffer full (" + mBuffer.length + " bytes)");
        System.arraycopy(b, off, mBuffer, mPosition, len);
        mPosition += len;
    }
}
