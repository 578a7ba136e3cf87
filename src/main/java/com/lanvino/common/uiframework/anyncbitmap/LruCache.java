package com.lanvino.common.uiframework.anyncbitmap;

/**
 * Memory cache of the image loaders; sizes are counted in kilobytes.
 */
public class LruCache<K, V> extends android.support.v4.util.LruCache<K, V> {

	public LruCache(int maxSizeKb) {
		super(maxSizeKb);
	}

	/**
	 * @param percent share of the maximum heap
	 * @return cache size in kilobytes
	 */
	public static int calculateMemCacheSize(float percent) {
		return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}
}
