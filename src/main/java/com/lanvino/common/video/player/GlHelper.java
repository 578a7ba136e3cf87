package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.util.Log;

/**
 * Logs the errors GL has recorded since the last check.
 */
public class GlHelper
{
	/**
	 * Reads and logs every pending GL error, naming the renderer class and the operation.
	 *
	 * @return true when there was no error
	 */
	public static boolean checkGlError(Class<?> owner, String op)
	{
		boolean ok = true;
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(owner.getSimpleName(), op + ": glError " + error);
			ok = false;
		}
		return ok;
	}
}
