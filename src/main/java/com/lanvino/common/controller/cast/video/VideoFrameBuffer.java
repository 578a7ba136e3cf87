/*
 * Keeps a fixed pool of preallocated byte frames, with a queue of filled frames kept oldest first.
 * A writer calls lockFrame(true) to get a free frame, fills it, then calls releaseFrame(frame,
 * false) to queue it. A reader calls lockFrame(false) to take the oldest queued frame, then
 * releaseFrame(frame, true) to return it to the free pool. Locking, releasing and resizing are
 * synchronized on the buffer, and the observer is told after each release that matches a pooled
 * frame.
 */
package com.lanvino.common.controller.cast.video;

import java.util.LinkedList;

public class VideoFrameBuffer
{
    private final static String LOG_TAG = "VideoFrameBuffer";

    private IVideoFrameBufferObserver mObserver;
    /**
     * Holds only frames that also sit in mFrames, since releaseFrame queues the pooled object and
     * not the caller's argument.
     */
    private LinkedList<VideoFrame> mFrameBuffer;
    private VideoFrame[] mFrames;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mBufferLength;

    // Frame size in bytes: 3/2 is because x(for U) /4 + x(for V) /4 + x).
    private int mFrameSize;

    public static class VideoFrame
    {
        private byte[] mFrameData;
        private MemoryOutputStream mStream;

        private boolean mLocked = false;
        private boolean mEmpty = true;

        private int mWidth;
        private int mHeight;
        private int mSize;

        /**
         * The constructor is private, so only initBuffer creates frames. The data array is
         * allocated once at the given size, and the stream is built over that same array.
         */
        private VideoFrame(int width, int height, int size)
        {
            mWidth = width;
            mHeight = height;
            mSize = size;

            mFrameData = new byte[mSize];
            mStream = new MemoryOutputStream(mFrameData);

        }

        public boolean isLocked()
        {
            return mLocked;
        }

        private void setLocked(final boolean locked)
        {
            mLocked = locked;
        }

        public boolean isEmpty()
        {
            return mEmpty;
        }

        private void setEmpty(final boolean empty)
        {
            mEmpty = empty;
        }

        public byte[] getFrameData()
        {
            return mFrameData;
        }

        public int getWidth()
        {
            return mWidth;
        }

        public int getHeight()
        {
            return mHeight;
        }

        public int getSize()
        {
            return mSize;
        }

        /**
         * Compares array identity, not contents; this is how releaseFrame finds the pooled frame
         * that owns a given buffer.
         */
        public boolean match(final byte[] frameData)
        {
            return frameData == mFrameData;
        }

        public MemoryOutputStream getMemoryOutputStream()
        {
            return mStream;
        }
    }

    public static interface IVideoFrameBufferObserver
    {
        void onFrameReleased();
    }

    /**
     * A 1x1 size gives 1 * 1 * 3 / 2 = 1 byte per frame until updateFrameSize sets real
     * dimensions.
     */
    public VideoFrameBuffer(final int bufferLength)
    {
        initBuffer(bufferLength,1,1);
    }

    public VideoFrameBuffer(final int bufferLength, int width, int height)
    {
        initBuffer(bufferLength,width,height);
    }

    private void initBuffer(final int bufferLength, int width, int height)
    {
        // The multiplication runs before the division, so 640x480 gives 640*480*3 = 921600, halved
        // to 460800 bytes; dividing 3 by 2 first would truncate the factor to 1.
        mBufferLength = bufferLength;
        mFrameWidth = width;
        mFrameHeight = height;

        // Frame size in bytes, computed from the width and height set above.
        mFrameSize = mFrameWidth * mFrameHeight * 3/2;

        mFrames = new VideoFrame[mBufferLength];
        for(int i = 0; i < mBufferLength; i++ )
        {
            mFrames[i] = new VideoFrame(mFrameWidth, mFrameHeight, mFrameSize);
        }

        // A new empty queue drops any frames queued before a rebuild.
        mFrameBuffer = new LinkedList<VideoFrame>();
    }

    // Return VideoFrame instance if the one is available for 'acquire=true' or not empty for 'acquire = false'.
    // If acquire = true check all items for empty data, if acquire = false return first item from volatile list. Return null if no VideoFrame available.
    public synchronized VideoFrame lockFrame(final boolean acquire)
    {
        if(acquire)
        {
            // Returns the first frame, in pool order, that is both empty and unlocked. Locking it
            // stops a second acquire from getting the same frame before it is released.
            for(VideoFrame frame : mFrames)
            {
                if(frame.isEmpty() && !frame.isLocked())
                {
                    frame.setLocked(true);
                    return frame;
                }
            }
        }
        else if(!mFrameBuffer.isEmpty())
        {
            // Because the frame is removed from the queue, a reader never gets the same filled
            // frame twice.
            VideoFrame frame = mFrameBuffer.removeFirst();
            frame.setLocked(true);
            return frame;
        }

        return null;
    }

    // Set frame data 'empty' status.
    public synchronized void releaseFrame(final VideoFrame frame, final boolean empty)
    {
        // A frame taken before updateFrameSize owns an array that is not in the rebuilt pool. It
        // matches nothing, so the call changes no state and notifies nobody.
        for(VideoFrame videoFrame : mFrames)
        {
            if(videoFrame.match(frame.getFrameData()))
            {
                videoFrame.setEmpty(empty);
                videoFrame.setLocked(false); // unlock.

                if(!empty)
                {
                    // Put frame buffer to volatile list if it's not empty. Earliest frame in queue is first.
                    mFrameBuffer.addLast(videoFrame);
                }

                if(mObserver != null)
                    mObserver.onFrameReleased();

                break;
            }
        }
    }

    /**
     * Reallocates every frame at the new size and keeps the same pool length. Frames handed out
     * earlier are no longer part of the buffer.
     */
    public synchronized void updateFrameSize(int width, int height)
    {
        initBuffer(mBufferLength, width, height);
    }

    public int getFrameWidth() { return mFrameWidth; }
    public int getFrameHeight() { return mFrameHeight; }
    public int getFrameSize() { return mFrameSize; }

    public void setObserver(IVideoFrameBufferObserver observer)
    {
        mObserver = observer;
    }
}
