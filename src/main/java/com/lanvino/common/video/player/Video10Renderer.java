/*
 * Draws video with OpenGL ES 1.0. onSurfaceCreated sets up one texture and onSurfaceChanged
 * records the view size. Each onDrawFrame takes the newest frame from PlayerGLSurfaceView,
 * converts it on the CPU with yuvToRgba into mPixelBuffer, uploads it, and draws a rotated,
 * aspect-fitted quad.
 */
package com.lanvino.common.video.player;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.0 renderer for devices without ES 2.0: converts each planar YUV 4:2:0 frame to RGBA
 * in the pixel buffer, uploads it into one texture and draws it on a quad turned by the local
 * orientation and the remote rotation.
 */
public class Video10Renderer extends AbstractVideoRenderer
{
	private static final String LOG_TAG = "Video10Renderer";

	private final int[] mTex = new int[1];
	private int mTexSize;
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Two triangles as a strip over the whole clip space, with corners bottom-left, bottom-right,
	 * top-left and top-right; mTexCoords lists its texture points in the same order.
	 */
	private final FloatBuffer mVertices = floatBuffer(new float[]{ -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });
	private FloatBuffer mTexCoords;

	private static FloatBuffer floatBuffer(float[] data)
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(data).position(0);
		return buffer;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, mTex, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTex[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// The texture is (re)allocated at the next frame, once its size is known.
		mTexSize = 0;
		Log.d(LOG_TAG, "Surface created successfully");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		mViewWidth = width;
		mViewHeight = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		byte[] frame = PlayerGLSurfaceView.getFrameToRender();
		// Too short means less than one full 4:2:0 frame, e.g. 640x480 needs 640*480*3/2 = 460800
		// bytes. Skipping the frame leaves the view cleared.
		if (frame == null || mPixelBuffer == null || !PlayerGLSurfaceView.IsVideoFlowStarted()
				|| frame.length < mVideoWidth * mVideoHeight * 3 / 2)
			return;

		yuvToRgba(frame);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTex[0]);
		// Storage is reallocated only when the texture width differs from the last allocation. The
		// reset to 0 in onSurfaceCreated forces an allocation on the first frame.
		if (mTexSize != mTexW)
		{
			mTexSize = mTexW;
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, mTexW, mTexH, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		}
		mPixelBuffer.position(0);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mTexW, mVideoHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mPixelBuffer);

		if (mTexCoords == null || getOrientationChanged())
		{
			// Only the video part of a possibly larger texture is sampled, e.g. 640 of 1024 texels
			// gives u = 0.625. Texture row 0 maps to the quad's top, so frame row 0 appears at the
			// top.
			float u = mVideoWidth / (float) mTexW;
			float v = mVideoHeight / (float) mTexH;
			mTexCoords = floatBuffer(new float[]{ 0f, v, u, v, 0f, 0f, u, 0f });
			setOrientationChanged(false);
		}

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// A remote rotation other than Zero adds a quarter turn to the local orientation.
		int degrees = getLocalOrientation().getDegrees() + (getRemoteRotation() == VideoData.ERotation.Zero ? 0 : 90);
		gl.glRotatef(degrees, 0f, 0f, 1f);
		// Keep the frame's aspect ratio inside the view.
		if (mViewWidth > 0 && mViewHeight > 0 && mFrameRatio > 0f)
		{
			// Odd quarter turns swap the view's axes: 90 and 270 count as turned, 180 does not.
			// The scale comes after the rotation in the matrix, so it acts on the unturned quad.
			// For example, an unturned 1080x1920 view gives a viewRatio of 1920/1080 ≈ 1.78, and
			// an mFrameRatio of 0.75 scales the height by 0.75/1.78 ≈ 0.42.
			boolean turned = (degrees / 90) % 2 == 1;
			float viewRatio = turned ? mViewWidth / (float) mViewHeight : mViewHeight / (float) mViewWidth;
			if (mFrameRatio < viewRatio)
				gl.glScalef(1f, mFrameRatio / viewRatio, 1f);
			else
				gl.glScalef(viewRatio / mFrameRatio, 1f, 1f);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Converts the Y, U and V planes of the frame into RGBA rows of mTexW texels.
	 */
	private void yuvToRgba(byte[] frame)
	{
		int w = mVideoWidth, h = mVideoHeight;
		// The planes follow one another: for 640x480, U starts at 307200 and V at 307200 + 320*240
		// = 384000.
		int uStart = w * h, vStart = uStart + (w >> 1) * (h >> 1);
		for (int row = 0; row < h; row++)
		{
			mPixelBuffer.position(row * mTexW * 4);
			for (int col = 0; col < w; col++)
			{
				// One chroma sample covers a 2x2 block of pixels, e.g. row 5, col 7 at width 640
				// uses index 2*320 + 3 = 643.
				int chroma = (row >> 1) * (w >> 1) + (col >> 1);
				float y = 1.1643f * ((frame[row * w + col] & 0xff) - 16);
				float u = (frame[uStart + chroma] & 0xff) - 128;
				float v = (frame[vStart + chroma] & 0xff) - 128;
				mPixelBuffer.put(clamp(y + 1.5958f * v));
				mPixelBuffer.put(clamp(y - 0.39173f * u - 0.8129f * v));
				mPixelBuffer.put(clamp(y + 2.017f * u));
				mPixelBuffer.put((byte) 0xff);
			}
		}
	}

	private static byte clamp(float value)
	{
		// The cast to byte turns 255 into -1, whose bits are the 0xff that GL reads as unsigned.
		return (byte) (value < 0f ? 0 : value > 255f ? 255 : (int) value);
	}
}
