/*
 * Serves video frames to one HTTP client at a time as a motion-JPEG stream
 * (multipart/x-mixed-replace). Frames locked from a VideoFrameBuffer are posted to a handler
 * thread, which converts them from I420 to packed pixels, compresses them to JPEG and hands each
 * one to a two-slot mailbox. A separate streaming thread takes frames from the mailbox, writes
 * them to the socket and releases them back to the buffer. When the buffer reports a release
 * through onFrameReleased, the next free frame is locked and queued. start must run before stop,
 * and each may run only once per cycle.
 */
package com.lanvino.common.controller.cast.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class VideoFrameStreamer implements VideoFrameBuffer.IVideoFrameBufferObserver
{
    private static final String TAG = "VideoFrameStreamer";

    private static final int    MSG_PROCESS_VIDEO_FRAME = 0;

    /**
     * The response header ends with the first boundary line, so each frame afterwards only needs
     * its part headers, body and BOUNDARY_LINES; the boundary text here must match BOUNDARY.
     */
    private static final String STREAM_HTTP_HEADER =
        "HTTP/1.0 200 OK\r\n" +
        "Server: Peepers\r\n" +
        "Connection: close\r\n" +
        "Max-Age: 0\r\n" +
        "Expires: 0\r\n" +
        "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
        "Pragma: no-cache\r\n" +
        "Access-Control-Allow-Origin:*\r\n" +
        "Content-Type: multipart/x-mixed-replace; " +
        "boundary=--gc0p4Jq0M2Yt08jU534c0p--\r\n" +
        "\r\n" +
        "--gc0p4Jq0M2Yt08jU534c0p--\r\n";

    private static final String BOUNDARY = "--gc0p4Jq0M2Yt08jU534c0p--";
    /**
     * Written after every JPEG body: it ends the current part and opens the next one.
     */
    private static final String BOUNDARY_LINES = "\r\n" + BOUNDARY + "\r\n";

    public interface IVideoStreamReadyObserver
    {
        void onVideoStreamReady();
    }

    /**
     * mLock only guards start/stop transitions; mRunning is volatile so the streaming loops and
     * the accept timeout see a stop without taking the lock.
     */
    private final Object        mLock = new Object();
    private volatile boolean    mRunning = false;

    private final int           mPort;
    private final int           mJpegQuality;

    private Looper              mProcessVideoFrameLooper = null;
    private Handler             mProcessVideoFrameHandler = null;
    private HandlerThread       mProcessVideoFrameThread = null;

    private VideoFrameBuffer    mFrameBuffer;

    /**
     * Two-slot mailbox shared by the processing and streaming threads under mStreamLock;
     * mStreamFrameIdx is the slot the producer fills and the consumer reads next, and
     * mStreamNewFrame says whether that slot holds a frame not yet taken.
     */
    private VideoFrameBuffer.VideoFrame[] mStreamFrames = new VideoFrameBuffer.VideoFrame[2];
    private long[]              mStreamTimestamps = new long[2];
    private int                 mStreamFrameIdx = 0;
    private final Object        mStreamLock = new Object();
    private boolean             mStreamNewFrame = false;
    private Thread              mStreamThread = null;

    /**
     * Cleared by stop; the ready callback posted in stream() checks it for null before calling it.
     */
    IVideoStreamReadyObserver   mStreamReadyObserver = null;
    private Handler             mMainThreadHandler;

    public VideoFrameStreamer(int port, int jpegQuality)
    {
        mPort = port;
        mJpegQuality = jpegQuality;

        mFrameBuffer = new VideoFrameBuffer(3);
        mFrameBuffer.setObserver(this);

        // Handler() binds to the looper of the constructing thread, so the constructor must run on
        // a thread with a Looper, and the ready callback runs there.
        mMainThreadHandler = new Handler();
    }

    public VideoFrameBuffer getVideoFrameBuffer()
    {
        return mFrameBuffer;
    }

    public void start(IVideoStreamReadyObserver observer)
    {
        synchronized (mLock)
        {
            if (mRunning)
            {
                throw new IllegalStateException("VideoFrameStreamer is already running");
            }
            // Setting the flag inside the lock means two concurrent start calls cannot both get
            // past the check.
            mRunning = true;
        }

        mStreamReadyObserver = observer;

        mProcessVideoFrameThread = new HandlerThread("VideoFrameStreamer", -1);
        mProcessVideoFrameThread.setDaemon(true);
        mProcessVideoFrameThread.start();

        // getLooper blocks until the HandlerThread has prepared its looper, so the handler is
        // always bound to a ready looper.
        mProcessVideoFrameLooper = mProcessVideoFrameThread.getLooper();
        mProcessVideoFrameHandler =  new ProcessVideoFrameHandler(mProcessVideoFrameLooper);

        mStreamThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                streamThreadWorkerRun();
            }
        });
        mStreamThread.start();

        // Queue all available video frames for processing

        VideoFrameBuffer.VideoFrame frame = mFrameBuffer.lockFrame(false);
        while (null != frame)
        {
            Long rtpTimestamp = SystemClock.elapsedRealtime();

            Message msg = mProcessVideoFrameHandler.obtainMessage();
            msg.what = MSG_PROCESS_VIDEO_FRAME;
            msg.obj = new Object[] { frame, rtpTimestamp };
            msg.sendToTarget();

            frame = mFrameBuffer.lockFrame(false);
        }
    }

    public void stop()
    {
        synchronized (mLock)
        {
            if (!mRunning)
            {
                throw new IllegalStateException("VideoFrameStreamer is already stopped");
            }

            mRunning = false;

            // The interrupt wakes the streaming thread out of mStreamLock.wait; a blocked accept
            // is not interrupted, but it times out within 1000 ms and then sees mRunning false.
            mStreamThread.interrupt();
        }

        mStreamReadyObserver = null;

        // Quitting the looper stops the handler thread from processing further queued frames.
        mProcessVideoFrameLooper.quit();
    }

    private void sendVideoFrame()
    {
    	Log.i(TAG, "123456 sendVideoFrame!");
        // After stop no new frame is locked out of the buffer, even if releases keep arriving.
        if (mRunning)
        {
            VideoFrameBuffer.VideoFrame frame = mFrameBuffer.lockFrame(false);
            if (null != frame)
            {
                Long rtpTimestamp = SystemClock.elapsedRealtime();

                Message msg = mProcessVideoFrameHandler.obtainMessage();
                msg.what = MSG_PROCESS_VIDEO_FRAME;
                msg.obj = new Object[] { frame, rtpTimestamp };
                msg.sendToTarget();
            }
        }
    }

    @Override
    public void onFrameReleased()
    {
    	Log.i(TAG, "123456 onFrameReleased!");
        sendVideoFrame();
    }

    /**
     * Runs on the handler thread. The JPEG is written from offset 0 of the frame's memory stream;
     * stream() later sends the first getLength() bytes of getFrameData() as the JPEG body.
     */
    private void processVideoFrame(VideoFrameBuffer.VideoFrame frame, long timestamp)
    {
    	Log.i(TAG, "123456 processVideoFrame!");

        int[] colors = convertI420toRGB8888_faster(
            frame.getFrameData(),
            frame.getWidth(),
            frame.getHeight());
        Bitmap bmp = Bitmap.createBitmap(colors, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);

        MemoryOutputStream jpegStream = frame.getMemoryOutputStream();
        jpegStream.seek(0);
        bmp.compress(Bitmap.CompressFormat.JPEG, mJpegQuality, jpegStream);

        streamVideoFrame(frame, timestamp);
    }

    /**
     * Publishes into the current slot. If the previous frame there was never taken, it is replaced
     * and released outside the lock. For example, if frames A and B both finish before the
     * streamer wakes, B overwrites A in the same slot and A goes back to the buffer.
     */
    private void streamVideoFrame(VideoFrameBuffer.VideoFrame frame, long timestamp)
    {
    	Log.i(TAG, "123456 streamVideoFrame!");
        VideoFrameBuffer.VideoFrame droppedFrame = null;
        synchronized (mStreamLock)
        {
        	Log.i(TAG, "123456 streamVideoFrame! SYNC");
            if (mStreamNewFrame)
            {
                droppedFrame = mStreamFrames[mStreamFrameIdx];
            }
            mStreamFrames[mStreamFrameIdx] = frame;
            mStreamTimestamps[mStreamFrameIdx] = timestamp;
            mStreamNewFrame = true;

            mStreamLock.notify();
        }

        if (null != droppedFrame)
        {
            mFrameBuffer.releaseFrame(droppedFrame, true);
        }
    }

    /**
     * Re-enters stream() after each client disconnect or IOException, so a fresh server socket is
     * opened for every client until stop.
     */
    private void streamThreadWorkerRun()
    {
        while (mRunning)
        {
            try
            {
                stream();
            }
            catch (IOException exception)
            {
                Log.e(TAG, "Exception while streaming: " + exception.toString());
            }
        }
    }

    private void stream() throws IOException
    {
        ServerSocket server = null;
        Socket socket = null;
        DataOutputStream stream = null;

        try
        {
            server = new ServerSocket(mPort);
            // The 1000 ms accept timeout lets the accept loop poll mRunning about once a second.
            server.setSoTimeout(1000);

            // Once we start listening, let us know
            
            mMainThreadHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mStreamReadyObserver != null)
                    {
                        mStreamReadyObserver.onVideoStreamReady();
                    }
                }
            }, 20);
            
            
            do
            {
                try
                {
                    socket = server.accept();
                    Log.i(TAG, "123456 Connection accepted!");
                }
                catch (SocketTimeoutException timeoutException)
                {
                    //
                    //  Timeout reached on accept, stop waiting if we're
                    //  no longer running, otherwise loop back around.
                    //

                    if (!mRunning)
                    {
                        break;
                    }
                }
            }
            while (socket == null);

            //
            //  At this point, we either have a valid connection or
            //  we were stopped (mRunning = false).
            //

            if (socket != null)
            {
                // The listening socket is closed as soon as a client connects, so other
                // connections are refused until this client goes away and stream() binds again.
                server.close();
                server = null;

                stream = new DataOutputStream(socket.getOutputStream());
                stream.writeBytes(STREAM_HTTP_HEADER);
                stream.flush();

                while (mRunning)
                {
                    byte[] frameData;
                    int jpegLen;
                    VideoFrameBuffer.VideoFrame frame;
                    long timestamp;

                    //
                    //  Wait for a new frame...
                    //

                    synchronized (mStreamLock)
                    {
                        // The loop guards against spurious wakeups; only a producer setting
                        // mStreamNewFrame ends the wait.
                        while (!mStreamNewFrame)
                        {
                            try
                            {
                            	Log.i(TAG, "123456 Waiting for frame!");
                                mStreamLock.wait();
                            }
                            catch (InterruptedException interruptedException)
                            {
                                // Expected when stop() is called...
                                // Catch InterruptedException and get out of the stream() method.
                                // Do not continue waiting for a new frame.
                                return;
                            }
                        }

                        // After taking the frame the index flips, so the producer fills the other
                        // slot and never touches the frame being written to the socket;
                        // mStreamNewFrame false marks the mailbox empty.
                        frame = mStreamFrames[mStreamFrameIdx];
                        frameData = frame.getFrameData();
                        jpegLen = frame.getMemoryOutputStream().getLength();
                        timestamp = mStreamTimestamps[mStreamFrameIdx];
                        mStreamFrameIdx = (mStreamFrameIdx == 0) ? 1 : 0;
                        mStreamNewFrame = false;
                    }

                    //
                    //  We have a new frame, stream it
                    //
                    Log.i(TAG, "123456 Streaming cast frame!");
                    try
                    {
                        // Part headers for one JPEG; X-Timestamp carries the elapsedRealtime
                        // milliseconds taken when the frame was queued.
                        stream.writeBytes("Content-type: image/jpeg\r\n" +
                            "Content-Length: " + jpegLen + "\r\n" +
                            "X-Timestamp:" + timestamp + "\r\n" +
                            "\r\n");
                        stream.write(frameData, 0, jpegLen);
                        stream.writeBytes(BOUNDARY_LINES);
                        stream.flush();
                    }
                    finally
                    {
                        //
                        //  Release the frame
                        //

                        mFrameBuffer.releaseFrame(frame, true);
                    }
                }
            }
        }
        finally
        {
            if (null != stream)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error closing stream: " + e.toString());
                }
            }

            if (null != socket)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error closing socket: " + e.toString());
                }
            }

            if (null != server)
            {
                try
                {
                    server.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error closing server socket: " + e.toString());
                }
            }
        }
    }

    /**
     * Full-range YCbCr-to-RGB conversion with the JPEG coefficients, with u and v already centred
     * on zero. Each channel is clamped to 0–255 and packed with alpha 0xff, blue in bits 16–23 and
     * red in bits 0–7.
     */
    private static int convertYUVtoRGB(int y, int u, int v)
    {
        int r,g,b;

        r = y + (int)(1.402f*v);
        g = y - (int)(0.344f*u +0.714f*v);
        b = y + (int)(1.772f*u);

        r = r>255? 255 : r<0 ? 0 : r;
        g = g>255? 255 : g<0 ? 0 : g;
        b = b>255? 255 : b<0 ? 0 : b;

        return 0xff000000 | (b<<16) | (g<<8) | r;
    }

    /**
     * Expects even width and height and an input of at least width*height*3/2 bytes: the luma
     * plane followed by two quarter-size chroma planes. The first chroma plane is read into v and
     * the second into u.
     */
    public static int[] convertI420toRGB8888(byte [] input, int width, int height)
    {
        int [] output = new int[width * height];

        int size = width*height;
        int u, v, y1, y2, y3, y4;

        // i percorre os Y and the final pixels
        // k percorre os pixles U e V
        for(int i=0, k=0; i < size; i+=2, k+=1)
        {
            y1 = input[i  ]&0xff;
            y2 = input[i+1]&0xff;
            y3 = input[width+i  ]&0xff;
            y4 = input[width+i+1]&0xff;

            v = input[size+k      ]&0xff;
            u = input[size+k+size/4]&0xff;

            u = u-128;
            v = v-128;

            output[i  ] = convertYUVtoRGB(y1, u, v);
            output[i+1] = convertYUVtoRGB(y2, u, v);
            output[width+i  ] = convertYUVtoRGB(y3, u, v);
            output[width+i+1] = convertYUVtoRGB(y4, u, v);
            if (i!=0 && (i+2)%width==0)
                i+=width;
        }
        return output;
    }

    // faster version

    public static int[] convertI420toRGB8888_faster(byte [] input, int width, int height)
    {
        int [] output = new int[width * height];

        int size = width*height;
        int u, v, y1, y2, y3, y4;

        // i percorre os Y and the final pixels
        // k percorre os pixles U e V
        for(int i=0, k=0; i < size; i+=2, k+=1)
        {
            int r,g,b,r1,g1,b1;

            y1 = input[i  ]&0xff;
            y2 = input[i+1]&0xff;
            y3 = input[width+i  ]&0xff;
            y4 = input[width+i+1]&0xff;

            v = input[size+k      ]&0xff;
            u = input[size+k+size/4]&0xff;

            u = u-128;
            v = v-128;

            // Integer division truncates toward zero like the float cast. For v=100, r1 =
            // 140200/1000 = 140, the same as (int)140.2; for v=-1, r1 = -1, as with (int)-1.402.
            r1 = 1402*v/1000;
            g1 = (344*u +714*v)/1000;
            b1 = 1772*u/1000;

            r = y1+r1;
            g = y1-g1;
            b = y1+b1;
            r = r>255? 255 : r<0 ? 0 : r;
            g = g>255? 255 : g<0 ? 0 : g;
            b = b>255? 255 : b<0 ? 0 : b;
            output[i  ] = 0xff000000 | (b<<16) | (g<<8) | r;

            r = y2+r1;
            g = y2-g1;
            b = y2+b1;
            r = r>255? 255 : r<0 ? 0 : r;
            g = g>255? 255 : g<0 ? 0 : g;
            b = b>255? 255 : b<0 ? 0 : b;
            output[i+1] = 0xff000000 | (b<<16) | (g<<8) | r;

            r = y3+r1;
            g = y3-g1;
            b = y3+b1;
            r = r>255? 255 : r<0 ? 0 : r;
            g = g>255? 255 : g<0 ? 0 : g;
            b = b>255? 255 : b<0 ? 0 : b;
            output[width+i  ] = 0xff000000 | (b<<16) | (g<<8) | r;

            r = y4+r1;
            g = y4-g1;
            b = y4+b1;
            r = r>255? 255 : r<0 ? 0 : r;
            g = g>255? 255 : g<0 ? 0 : g;
            b = b>255? 255 : b<0 ? 0 : b;
            output[width+i+1] = 0xff000000 | (b<<16) | (g<<8) | r;

            // Skips the odd row already written through y3/y4. i!=0 keeps the first block from
            // triggering the skip.
            if (i!=0 && (i+2)%width==0)
                i+=width;
        }
        return output;
    }

    /**
     * Runs on mProcessVideoFrameThread's looper, so all JPEG conversion is serialized there.
     * Messages carry a frame and a Long timestamp in an Object array.
     */
    private final class ProcessVideoFrameHandler extends Handler
    {
        private ProcessVideoFrameHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Object[] args = (Object[]) msg.obj;

            switch (msg.what)
            {
                case MSG_PROCESS_VIDEO_FRAME:
                    processVideoFrame((VideoFrameBuffer.VideoFrame) args[0], (Long) args[1]);
                    return;

                default:
                    throw new IllegalArgumentException("ProcessVideoFrameHandler: Unknown message");
            }
        }
    }
}
