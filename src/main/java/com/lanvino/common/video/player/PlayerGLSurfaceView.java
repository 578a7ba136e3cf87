/*
 * Hosts the video on a GLSurfaceView and picks the GLES 2.0 or 1.0 renderer from the device's
 * reported OpenGL ES version, telling the native side which one it picked. setVideoFrameSize sizes
 * a shared direct buffer for Y, U and V planes and hands it to native code through setFramePtr.
 * OnVideoFrameReady then marks the flow as started and asks the most recently constructed view to
 * render. Because the render mode is when-dirty, a frame is drawn only after such a request, and
 * the renderer reads the buffer back through the static getters.
 */
package com.lanvino.common.video.player;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PlayerGLSurfaceView extends GLSurfaceView implements  SurfaceHolder.Callback
{
	private static final String LOG_TAG = "PlayerGLSurfaceView";
	private AbstractVideoRenderer mRenderer;

	/**
	 * Static, like frameBuffer and frameToRender, so these values are shared by every instance and
	 * reflect the latest construction.
	 */
	private static boolean mGL20SupportedFlag = false;
	public static boolean mVideoFlowStarted = false;
    public static int curReceivedFrameCtr = 0;

    private native void setClassReference();
    private native void SetGl20Supported(int yesOrNo);

    private static native void setFramePtr(Buffer rw, int len);
    
    private static PlayerGLSurfaceView mInstance = null;
    
    private static byte[] frameToRender = null;
    private static ByteBuffer frameBuffer = null;

	public int receivedWidth = -1, receivedHeight = -1;
    
    private boolean detectOpenGLES20() {
    	ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    	ConfigurationInfo info = am.getDeviceConfigurationInfo();
    	Log.d(LOG_TAG, "OpenGL Ver: "+info.getGlEsVersion());

    	// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 or more means
    	// version 2.0 or later.
    	return (info.reqGlEsVersion >= 0x20000);
    }

    
    /**
     * Only the view held in mInstance is asked to redraw. With no view yet, the counter and the
     * flag still update.
     */
    public static void OnVideoFrameReady()
    {
        mVideoFlowStarted = true;
        curReceivedFrameCtr ++; 
        if(mInstance != null)
			mInstance.requestRender();           
    }

    public static boolean IsVideoFlowStarted()
    {
    	return mVideoFlowStarted;
    }
    
    public static ByteBuffer getFrameToRenderAsByteBuffer() 
    { 
  	  return frameBuffer; 
    }
    
    /**
     * frameToRender is allocated only on the non-GL20 path, with the same vSize as frameBuffer's
     * capacity, so get copies one whole frame. clear then resets the position and limit for the
     * next reader.
     */
    public static byte[] getFrameToRender() 
    { 
    	if(frameBuffer == null)
    		return null;
    	frameBuffer.rewind();
    	frameBuffer.get(frameToRender); //This copy can be eliminated!
    	frameBuffer.clear();
    	return frameToRender;
    }

    public PlayerGLSurfaceView(Context c, int frameWidth, int frameHeight)
	{
		super(c);
		
		if(detectOpenGLES20())
		{
			SetGl20Supported(1);
			// GLSurfaceView requires setEGLContextClientVersion to be called before setRenderer.
			setEGLContextClientVersion(2);
			mRenderer = new Video20Renderer();
			mGL20SupportedFlag = true; 
		}
		else
		{
			SetGl20Supported(0);
			mRenderer = new Video10Renderer();
		}
        // Must run after the renderer exists, because it forwards the size to it. The argument
        // order matches the height-first signature.
        setVideoFrameSize(frameHeight, frameWidth);

        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mInstance = this;
        setClassReference();

   }
    
    public void setVideoFrameSize(int frameHeight, int frameWidth)
    {
        Log.d(LOG_TAG, "Received from native Width = " + frameWidth + ", Height = " +frameHeight); 

        // Clearing the flag makes the renderer skip drawing until OnVideoFrameReady runs again.
        mVideoFlowStarted = false;
        receivedWidth = frameWidth;
        receivedHeight = frameHeight;
        
        mRenderer.setVideoSize(frameWidth, frameHeight);
        
        // A full Y plane plus quarter-size U and V planes: 640x480 gives 307200 + 2*76800 = 460800
        // bytes.
        int vSize = frameWidth * frameHeight * 3 /2;
     	if(frameToRender != null && frameToRender.length != vSize)
    		frameToRender = null;

    	if(!mGL20SupportedFlag && frameToRender == null)
    		frameToRender = new byte[vSize]; 

        //Prepare to receive frames:
        //This will allocate if no frameBuffer was created yet or the capacity is not matching the received size:
    	if(frameBuffer == null || (frameBuffer.capacity() != vSize))
    	{
    		frameBuffer = null;
    			frameBuffer = ByteBuffer.allocateDirect(vSize);
    	}
    	
        if(frameBuffer != null)
        	setFramePtr(frameBuffer, vSize);
    }
	
	/**
	 * The renderer only raises its orientation flag here; the geometry is rebuilt on the next
	 * drawn frame.
	 */
	public void setLocalOrientation(EOrientation orient)
	{
		mRenderer.setLocalOrientation(orient);
	}
	
	public void setRemoteRotation(VideoData.ERotation rotation)
	{
		mRenderer.setRemoteRotation(rotation);
	}	
	
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	super.surfaceCreated(holder);
    	Log.d(LOG_TAG,"surfaceCreated");
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    { 
    	super.surfaceDestroyed(holder);
    }
	
  
}
