/*
 * Holds the video size, texture size and orientation state that the GL renderers share.
 * setVideoSize derives the frame ratio and a square power-of-two texture size, and allocates an
 * RGBA pixel buffer only when GL 2.0 has not been reported. The orientation setters raise a dirty
 * flag that a subclass reads through getOrientationChanged and clears with setOrientationChanged
 * after rebuilding its geometry. The drawing and surface callbacks are left to subclasses.
 */
package com.lanvino.common.video.player;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import android.opengl.GLSurfaceView;

import com.lanvino.common.sdkwrapper.CallData;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractVideoRenderer implements GLSurfaceView.Renderer {

	protected int mVideoWidth;
	protected int mVideoHeight;
	protected float mFrameRatio = 0f;

	/**
	 * Square texture side; it stays 256 until setVideoSize runs.
	 */
	protected int mTexW = 256;
	protected int mTexH = 256;

	/**
	 * Allocated here only when GL 2.0 is off, at four bytes per texel.
	 */
	protected ByteBuffer mPixelBuffer;
	private boolean mGL20SupportedFlag = false;
	private EOrientation localOrientation = EOrientation.Portariat;
	private VideoData.ERotation remoteRotation = VideoData.ERotation.Zero;
	private boolean orientationChanged = false;
	
	public AbstractVideoRenderer()
	{
		
	}
	
	/**
	 * Must run before setVideoSize for the pixel buffer allocation to be skipped.
	 */
	public void onGL20Supported(boolean aVal)
	{
		mGL20SupportedFlag = aVal;
	}
	
	
    public void setVideoSize(int width, int height)
    {
    	mVideoWidth = width;
    	mVideoHeight = height;
    	
    	mFrameRatio = (float)mVideoHeight / mVideoWidth;

        //Square power of 2 texture covering the larger side:
		if(width > height)
    		mTexW = getTextureSize(width);
    	else
    		mTexW = getTextureSize(height);
        mTexH = mTexW;
        
    	//Pixel buffer is not needed for GL20:
    	if (!mGL20SupportedFlag)
    	{
    		mPixelBuffer = ByteBuffer.allocateDirect(mTexW * mTexH * 4);
    	}
    }

    /**
     * Returns the smallest power of two strictly greater than frameSize. 640 halves nine times to
     * reach 1, so TV is 512, doubled to 1024. 512 also yields 1024, and any value up to 1 yields
     * 2.
     */
    private int getTextureSize(int frameSize)
    {
		int TV = 1;
		while (frameSize > 1) 
		{
			frameSize /= 2;
			TV *= 2;
		}
		TV *= 2;
		return TV;
    }
    
	/**
	 * Raises orientationChanged only on a real change, so repeated calls with the same value don't
	 * force a rebuild.
	 */
	public void setLocalOrientation(EOrientation orient) 
	{
		if(orient != localOrientation)
		{
			localOrientation = orient;
			orientationChanged = true;
		}
	}

	public void setRemoteRotation(VideoData.ERotation rotation)
	{
		if(rotation != remoteRotation)
		{
			remoteRotation = rotation;
			orientationChanged = true;
		}
	}	

	protected void setOrientationChanged(boolean changed)
	{
		orientationChanged = changed;
	}
	
	protected EOrientation getLocalOrientation()
	{
		return localOrientation;
	}
	
	protected VideoData.ERotation getRemoteRotation()
	{
		return remoteRotation;
	}
	
	protected boolean getOrientationChanged()
	{
		return orientationChanged;
	}
	
	
	public abstract void onDrawFrame(GL10 gl);
	public abstract void onSurfaceChanged(GL10 gl, int width, int height);
	public abstract void onSurfaceCreated(GL10 gl, EGLConfig config);
	
}
