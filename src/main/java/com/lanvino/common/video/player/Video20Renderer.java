/*
 * Draws planar YUV frames with OpenGL ES 2.0. Each frame's Y, U and V planes are uploaded from the
 * shared buffer into three single-channel textures on units 0 to 2, and a shader program samples
 * them on a textured quad. onSurfaceCreated builds the program, looks up its attribute and uniform
 * locations and creates the textures, and onSurfaceChanged records the view size. setVideoSize
 * then builds the quad, the rotation matrix and the GL state for the current local orientation and
 * remote rotation. onDrawFrame rebuilds that geometry whenever the orientation flag is raised,
 * uploads the planes and draws two indexed triangles.
 */
package com.lanvino.common.video.player;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import android.opengl.GLES20;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Video20Renderer extends AbstractVideoRenderer
{
	private static final String LOG_TAG = "Video20Renderer";

	private int mViewWidth;
	private int mViewHeight;
	private int mYSize;
	private int mUVSize;
	private int mProgram;
	
	/**
	 * One-element arrays, because glGenTextures writes texture names into an int array.
	 */
	private int[] mTexY = new int[1];
	private int[] mTexU = new int[1];
	private int[] mTexV = new int[1];

	private int mPositionLoc;
	private int mTexCoordLoc;

	/**
	 * Holds x, y, z, u, v interleaved for each vertex. It stays null until a view size is known,
	 * and onSurfaceChanged treats null as a reason to rebuild.
	 */
	private FloatBuffer mVertices;
	private FloatBuffer mfBuffer;
	private Shader mVideoShader;
	
	private Rotator mMVPMatrix = new Rotator();
	private int mMVPLoc;

    private int mTextureYLoc;
    private int mTextureULoc;
    private int mTextureVLoc;

	/**
	 * Two triangles, 0-1-2 and 0-2-3, cover the four-vertex quad.
	 */
	private final short[] mIndicesData = {0,1,2,0,2,3};
	private ShortBuffer mIndices;
    
	public Video20Renderer()
	{
        // Set before any setVideoSize call, so the base class never allocates the RGBA pixel
        // buffer.
        onGL20Supported(true);

        // A direct, native-order buffer of 2-byte shorts, which is how glDrawElements with
        // GL_UNSIGNED_SHORT reads it.
        mIndices = ByteBuffer.allocateDirect(mIndicesData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndices.put(mIndicesData).position(0);
    
	}
	

	/**
	 * The GL calls in this method need the render thread's current context. The whole branch is
	 * skipped while either view dimension is zero, which is the case before the first
	 * onSurfaceChanged and right after onSurfaceCreated.
	 */
	public void setVideoSize(int width, int height) 
	{
		super.setVideoSize(width, height);
	    
		if(mViewWidth != 0 && mViewHeight != 0)
		{
			float mVerticesData[] = null;
			// viewRatio times mFrameRatio scales the letterboxed axis to keep the video's aspect.
			// A 1080x1920 view and 640x480 video give 0.5625*0.75 = 0.421875, so the quad spans
			// ±0.42 in y: 810 pixels tall for 1080 wide, which is 4:3.
			float viewRatio = mViewWidth/(float)mViewHeight;
			
			//Update the vertices (x, y, z, u, v per vertex):
			if(getLocalOrientation() == EOrientation.Portariat)
			{
				if(getRemoteRotation() == VideoData.ERotation.Zero)
				{
					// Texture coordinates stop at the part of the square texture the frame fills.
					// With mTexW 1024, that is 640/1025 ≈ 0.624 across and 480/1025 ≈ 0.468 down.
					mVerticesData = new float[]{ -1f, viewRatio*mFrameRatio, 		0f,0f,0f,
												-1f, -viewRatio*mFrameRatio, 	0f,0f,mVideoHeight/(mTexW+1f),
												1f, -viewRatio*mFrameRatio, 	0f,mVideoWidth/(mTexW+1f),mVideoHeight/(mTexW+1f),
												1f, viewRatio*mFrameRatio, 		0f,mVideoWidth/(mTexW+1f),0f};
				}
				else
				{
					// Rotated remote video gets a full-screen quad and the 90-degree model
					// rotation below. Here mVideoWidth*mFrameRatio equals mVideoHeight up to float
					// rounding.
					mVerticesData = new float[]{ -1f, 1f, 	0f,0f,0f,
							-1f, -1f, 			0f,0f,mVideoWidth*mFrameRatio/(mTexW+1f),
							1f, -1f, 			0f,mVideoWidth/(mTexW+1f),mVideoWidth*mFrameRatio/(mTexW+1f),
							1f, 1f,				0f,mVideoWidth/(mTexW+1f),0f};
				}
			}
			else if(getLocalOrientation() == EOrientation.LandscapeLeft)
			{	
				
				// The first corner, which carries the texture origin, sits at (1, 1), a quarter
				// turn from the portrait layout. The ±1 and scaled extents swap axes.
				if(getRemoteRotation() == VideoData.ERotation.Zero)
				{
					mVerticesData = new float[]{ 1f, 1, 0f,0f,0f,
							-1f, 1f, 0f,0f,mVideoWidth*mFrameRatio/(mTexW+1f),
							-1f, -1f, 0f,mVideoWidth/(mTexW+1f),mVideoWidth*mFrameRatio/(mTexW+1f),
							1f, -1f,0f,mVideoWidth/(mTexW+1f),0f};
				}
				else
				{
					mVerticesData = new float[]{ viewRatio*mFrameRatio, 1f, 	0f,0f,0f,
							-viewRatio*mFrameRatio, 1f, 0f,0f,mVideoHeight/(mTexW+1f),
							-viewRatio*mFrameRatio, -1f, 0f,mVideoWidth/(mTexW+1f),mVideoHeight/(mTexW+1f),
							viewRatio*mFrameRatio, -1f,0f,mVideoWidth/(mTexW+1f),0f};

				}

			}
			else if(getLocalOrientation() == EOrientation.LandscapeRight)
			{				
				if(getRemoteRotation() == VideoData.ERotation.Zero)
				{
					mVerticesData = new float[]{ -1f, -1, 0f,0f,0f,
							1f, -1f, 0f,0f,mVideoWidth*mFrameRatio/(mTexW+1f),
							1f, 1f, 0f,mVideoWidth/(mTexW+1f),mVideoWidth*mFrameRatio/(mTexW+1f),
							-1f, 1f,0f,mVideoWidth/(mTexW+1f),0f};
				}
				else
				{
					mVerticesData = new float[]{ -viewRatio*mFrameRatio, -1, 0f,0f,0f,
							viewRatio*mFrameRatio, -1f, 0f,0f,mVideoHeight/(mTexW+1f),
							viewRatio*mFrameRatio, 1f, 0f,mVideoWidth/(mTexW+1f),mVideoHeight/(mTexW+1f),
							-viewRatio*mFrameRatio, 1f,0f,mVideoWidth/(mTexW+1f),0f};

				}							
			}
			else if(getLocalOrientation() == EOrientation.PortariatRreverse)
			{	
				
				// These corners are the portrait ones negated through the origin, which is a half
				// turn.
				if(getRemoteRotation() == VideoData.ERotation.Zero)
				{
					mVerticesData = new float[]{ 1f, -viewRatio*mFrameRatio, 		0f,0f,0f,
												1f, viewRatio*mFrameRatio, 	0f,0f,mVideoHeight/(mTexW+1f),
												-1f,viewRatio*mFrameRatio, 		0f,mVideoWidth/(mTexW+1f),mVideoHeight/(mTexW+1f),
												-1f, -viewRatio*mFrameRatio, 	0f,mVideoWidth/(mTexW+1f),0f};
				}
				else
				{
					mVerticesData = new float[]{ 1f, -1f, 	0f,0f,0f,
							1f, 1f, 			0f,0f,mVideoWidth*mFrameRatio/(mTexW+1f),
							-1f, 1f, 			0f,mVideoWidth/(mTexW+1f),mVideoWidth*mFrameRatio/(mTexW+1f),
							-1f, -1f,				0f,mVideoWidth/(mTexW+1f),0f};
				}
			}
			
			// Four bytes per float, in a direct native-order buffer as glVertexAttribPointer needs
			// for client-side arrays.
			mVertices = ByteBuffer.allocateDirect(mVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mVertices.put(mVerticesData).position(0);
	        
	        // Plane offsets for onDrawFrame. For 640x480, U starts at 307200 and V at 307200 +
	        // 76800 = 384000.
	        mYSize = width * height;
	        mUVSize = mYSize >> 2;
	        
	        // Combines an identity perspective with a modelview turned 0 or 90 degrees about z.
	        // The product in mMVPMatrix is uploaded as u_mvpMatrix.
	        Rotator  perspective = new Rotator();
	        perspective.matrixLoadIdentity();
	        Rotator modelview = new Rotator();
	        modelview.matrixLoadIdentity();

	        //Rotate the model by the remote rotation:
	        if(getRemoteRotation() == VideoData.ERotation.Zero)
	        	modelview.rotate(0, 0.0f, 0.0f, 1.0f);
	        else
	        	modelview.rotate(90, 0.0f, 0.0f, 1.0f);
	        
	        mMVPMatrix.matrixMultiply(modelview.get(), perspective.get());
	        
		    mfBuffer = mMVPMatrix.getAsFloatBuffer();

		    //Update in runtime:
	        GLES20.glUseProgram(mProgram);
	 		GlHelper.checkGlError(getClass(), "glUseProgram");

	 		// Prepare the triangle data
	 		mVertices.position(0);
	 		// The stride is 5 floats, or 20 bytes. Position reads floats 0 to 2 of each vertex,
	 		// and moving the buffer to float 3 makes the texture-coordinate pointer read u and v.
	 		GLES20.glVertexAttribPointer(mPositionLoc, 3, GLES20.GL_FLOAT, false, 5 * 4, mVertices);
	 		GlHelper.checkGlError(getClass(), "glVertexAttribPointer");
	 		mVertices.position(3);
	 		GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 5 * 4, mVertices);
	 		
	        // Enable a handle to the Video vertices
	        GLES20.glEnableVertexAttribArray(mPositionLoc);
	        GLES20.glEnableVertexAttribArray(mTexCoordLoc);

	        // Bind the Y, U and V samplers to texture units 0, 1 and 2.
	        GLES20.glUniform1i(mTextureYLoc, 0); 
	 		GlHelper.checkGlError(getClass(), "glUniform1i");
	        GLES20.glUniform1i(mTextureULoc, 1); 
	 		GlHelper.checkGlError(getClass(), "glUniform1i");
	        GLES20.glUniform1i(mTextureVLoc, 2); 
	 		GlHelper.checkGlError(getClass(), "glUniform1i");

	        // Passes false for transpose, which GLES 2.0 requires.
	        GLES20.glUniformMatrix4fv(mMVPLoc, 1, false, mfBuffer);
	 		GlHelper.checkGlError(getClass(), "glUniformMatrix4fv");


	        // The viewport covers the whole view; the letterboxing comes from the quad extents.
	        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
	        GlHelper.checkGlError(getClass(), "glViewPort");
		}
        
	}

    /**
     * A new surface comes with a new GL context, so the program, the locations and the textures
     * are all recreated here.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Set up the shader program
        mVideoShader = new Shader();
        mProgram = mVideoShader.createProgram();
      
        mMVPLoc = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
 		GlHelper.checkGlError(getClass(), "glGetUniformLocation");

        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "position");
 		GlHelper.checkGlError(getClass(), "glGetAttribLocation");

        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "texCoord");
 		GlHelper.checkGlError(getClass(), "glGetAttribLocation");

        mTextureYLoc = GLES20.glGetUniformLocation(mProgram, "textureY");
 		GlHelper.checkGlError(getClass(), "glGetUniformLocation");

        mTextureULoc = GLES20.glGetUniformLocation(mProgram, "textureU");
 		GlHelper.checkGlError(getClass(), "glGetUniformLocation");

        mTextureVLoc = GLES20.glGetUniformLocation(mProgram, "textureV");
 		GlHelper.checkGlError(getClass(), "glGetUniformLocation");

 		// The textures take mTexW and mTexH as they are now, and later setVideoSize calls don't
 		// resize them. At 640x480 this gives a 1024 Y texture and 512 U and V textures, into which
 		// onDrawFrame writes 640x480 and 320x240 regions.
 		setupRender();	//Create textures

        // Set the clear color to Transparent
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
 		GlHelper.checkGlError(getClass(), "glClearColor");

        // Zeroing the view size and clearing mVertices forces the next onSurfaceChanged to rebuild
        // the geometry and vertex state for this context.
        mViewHeight = 0;
        mViewWidth = 0;
        mVertices = null;
        Log.d(LOG_TAG, "Surface created successfully");
    }

    private static native void setDone(boolean q);

    /**
     * setDone(false) and setDone(true) bracket each call for the native side, and every return
     * path reaches setDone(true).
     */
    public void onDrawFrame(GL10 gl)
    {
    	setDone(false);

    	mPixelBuffer = PlayerGLSurfaceView.getFrameToRenderAsByteBuffer();
    	// Nothing is drawn, and the screen isn't cleared, until a frame has arrived since the last
    	// setVideoFrameSize or while no shared buffer exists.
    	if(mPixelBuffer == null || !PlayerGLSurfaceView.IsVideoFlowStarted())
    	{
    		setDone(true);
    		return;
    	}

        // A changed orientation or remote rotation rebuilds the quad and the matrix here, on the
        // GL thread, before the flag is cleared.
        if(super.getOrientationChanged())
        {
        	setVideoSize(mVideoWidth, mVideoHeight);
        	setOrientationChanged(false);
        }
        
        // clear screen
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
 
 		GlHelper.checkGlError(getClass(), "glClear");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlHelper.checkGlError(getClass(), "glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexY[0]);
        GlHelper.checkGlError(getClass(), "glBindTexture");
        // glTexSubImage2D reads from the buffer's current position, so each plane is chosen by
        // moving it: Y at 0, U at mYSize, V at mYSize+mUVSize.
        mPixelBuffer.position(0);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mVideoWidth, mVideoHeight, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        GlHelper.checkGlError(getClass(), "glTexSubImage2D");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlHelper.checkGlError(getClass(), "glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexU[0]);
        GlHelper.checkGlError(getClass(), "glBindTexture");
        mPixelBuffer.position(mYSize);
        // Chroma planes are half width and half height, at one byte per texel in GL_ALPHA.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mVideoWidth >> 1, mVideoHeight >> 1, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        GlHelper.checkGlError(getClass(), "glTexSubImage2D");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GlHelper.checkGlError(getClass(), "glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexV[0]);
        GlHelper.checkGlError(getClass(), "glBindTexture");
        mPixelBuffer.position(mYSize+mUVSize);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mVideoWidth >> 1, mVideoHeight >> 1, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        GlHelper.checkGlError(getClass(), "glTexSubImage2D");

        // Draw the vertices
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndices);
 		GlHelper.checkGlError(getClass(), "glDrawElements");

		setDone(true);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Acts when the view size changes, or while mVertices is null after onSurfaceCreated.
        // setVideoSize leaves mVertices null until both view dimensions are
        // non-zero.
        if(mViewWidth != width || mViewHeight != height || mVertices == null)
        {
        	Log.d(LOG_TAG, "Surface changed, updating the video size");

		    // Stored before setVideoSize runs, because its geometry branch reads them.
		    mViewWidth = width;
		    mViewHeight = height;

		    setVideoSize(mVideoWidth, mVideoHeight);
        }
        
        Log.d(LOG_TAG, "Surface changed successfully");
    }
    
    private void setupRender()
    {
        setupTexture(mTexY, mTexW, mTexH);
        setupTexture(mTexU, mTexW >> 1, mTexH >> 1);
        setupTexture(mTexV, mTexW >> 1, mTexH >> 1);
    }

    /**
     * Creates a single-byte-per-texel texture with linear filtering and edge clamping. The
     * parameters shadow the fields of the same names.
     */
    private void setupTexture(int[] tex, int mTexW, int mTexH)
    {
    	GLES20.glGenTextures(1, tex, 0);
        GlHelper.checkGlError(getClass(), "glGenTextures");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GlHelper.checkGlError(getClass(), "glBindTexture");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlHelper.checkGlError(getClass(), "glTexParameteri");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlHelper.checkGlError(getClass(), "glTexParameteri");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlHelper.checkGlError(getClass(), "glTexParameteri");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlHelper.checkGlError(getClass(), "glTexParameteri");

        // allocateDirect returns a zero-filled buffer, so the texture starts with every byte at
        // zero.
        ByteBuffer texBuf = ByteBuffer.allocateDirect(mTexW*mTexH);
        texBuf.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, mTexW, mTexH, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, texBuf);
        GlHelper.checkGlError(getClass(), "glTexImage2D");
    }

}
