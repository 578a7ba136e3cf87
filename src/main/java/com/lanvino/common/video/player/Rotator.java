package com.lanvino.common.video.player;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A 4x4 column-major transformation matrix as GL expects it.
 */
public class Rotator
{
	private final float[] mMatrix = new float[16];

	public Rotator()
	{
		matrixLoadIdentity();
	}

	public void matrixLoadIdentity()
	{
		Matrix.setIdentityM(mMatrix, 0);
	}

	/**
	 * Rotates the matrix by angle degrees about the axis (x, y, z).
	 */
	public void rotate(float angle, float x, float y, float z)
	{
		if (angle != 0f)
			Matrix.rotateM(mMatrix, 0, angle, x, y, z);
	}

	/**
	 * Sets this matrix to the product a * b.
	 */
	public void matrixMultiply(float[] a, float[] b)
	{
		float[] result = new float[16];
		Matrix.multiplyMM(result, 0, a, 0, b, 0);
		System.arraycopy(result, 0, mMatrix, 0, 16);
	}

	public float[] get()
	{
		return mMatrix;
	}

	public FloatBuffer getAsFloatBuffer()
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(mMatrix.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(mMatrix).position(0);
		return buffer;
	}
}
