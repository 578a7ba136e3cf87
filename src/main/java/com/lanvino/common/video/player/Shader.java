/*
 * createProgram compiles the two sources below through loadShader and links them. It returns 0
 * instead of a handle when any step fails, and writes the GL log. Every GLES20 call here needs a
 * current GL context, so createProgram belongs on the rendering thread.
 */
package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.util.Log;

/**
 * The shader program of Video20Renderer: draws a quad (attributes position and texCoord, uniform
 * u_mvpMatrix) and converts the three planes of a YUV 4:2:0 frame (GL_ALPHA textures textureY,
 * textureU, textureV) to RGB.
 */
public class Shader
{
	private static final String LOG_TAG = "Shader";

	private static final String VERTEX_SHADER =
		"uniform mat4 u_mvpMatrix;\n" +
		"attribute vec4 position;\n" +
		"attribute vec2 texCoord;\n" +
		"varying vec2 v_texCoord;\n" +
		"void main() {\n" +
		"  gl_Position = u_mvpMatrix * position;\n" +
		"  v_texCoord = texCoord;\n" +
		"}\n";

	/**
	 * Each plane arrives as a GL_ALPHA texture, so the sample is read from .a and is already
	 * scaled to 0..1. The coefficients are the same as in Video10Renderer.yuvToRgba, which works
	 * on raw bytes 0..255.
	 */
	private static final String FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"varying vec2 v_texCoord;\n" +
		"uniform sampler2D textureY;\n" +
		"uniform sampler2D textureU;\n" +
		"uniform sampler2D textureV;\n" +
		"void main() {\n" +
		"  float y = 1.1643 * (texture2D(textureY, v_texCoord).a - 0.0625);\n" +
		"  float u = texture2D(textureU, v_texCoord).a - 0.5;\n" +
		"  float v = texture2D(textureV, v_texCoord).a - 0.5;\n" +
		"  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n" +
		"}\n";

	/**
	 * Compiles and links the program.
	 *
	 * @return the program handle, or 0 when compiling or linking failed
	 */
	public int createProgram()
	{
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		// A 0 from either shader stops here, so the caller gets 0 without a program being created.
		if (vertexShader == 0 || fragmentShader == 0)
			return 0;

		int program = GLES20.glCreateProgram();
		if (program == 0)
			return 0;
		GLES20.glAttachShader(program, vertexShader);
		// The result is not acted on; pending errors are only logged under this class's name.
		GlHelper.checkGlError(getClass(), "glAttachShader");
		GLES20.glAttachShader(program, fragmentShader);
		GlHelper.checkGlError(getClass(), "glAttachShader");
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// Linking can fail even when both shaders compiled, e.g. when a varying does not agree
		// between them, so the status is read back.
		if (linkStatus[0] != GLES20.GL_TRUE)
		{
			Log.e(LOG_TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		if (shader == 0)
			return 0;
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// Zero is GL_FALSE. The info log is read before the shader is deleted, since the log
		// belongs to that object.
		if (compiled[0] == 0)
		{
			Log.e(LOG_TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
