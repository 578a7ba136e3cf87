package com.lanvino.common.connectivity;

/**
 * A thread of a controller that others can hand work to.
 */
public interface IGenericContext
{
	/**
	 * Runs r later on this context's thread, after what was posted before.
	 */
	void Post(Runnable r);
}
