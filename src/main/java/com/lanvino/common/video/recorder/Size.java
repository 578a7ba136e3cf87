package com.lanvino.common.video.recorder;

import android.hardware.Camera;

/**
 * A video frame size in pixels. Unlike Camera.Size it needs no open camera to be created, and its
 * fields may be changed in place.
 */
public class Size
{
	public int width;
	public int height;

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public Size(Camera.Size size)
	{
		this(size.width, size.height);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
	}

	@Override
	public int hashCode()
	{
		return width * 32713 + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
