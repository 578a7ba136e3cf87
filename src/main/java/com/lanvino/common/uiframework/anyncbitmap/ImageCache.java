package com.lanvino.common.uiframework.anyncbitmap;

import android.graphics.Bitmap;
import android.os.Build;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.Log;

/**
 * Cache for bitmaps. Sized as a percentage of the memory available to the application.
 */
public class ImageCache {
	
	private final static String TAG	= ImageCache.class.getSimpleName();
	private static ImageCache mInstance;
	private static final Object     mInitializerLock     = new Object();
	private static final float	    CACHE_SIZE_PERCENT	 = 0.2f;

	private LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(float pCacheSizePercent) {
		init(pCacheSizePercent);
	}
	
	public static void destroy() {
		Log.d(TAG, "Destroying "+TAG);			
		if(null != mInstance) {
			mInstance.init(null);
		}
		// The next getInstance call builds a fresh cache.
		mInstance = null;
	}

	/**
	 * Returns byte size of bitmap.
	 */
	public static int getBitmapSize(Bitmap pBitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return pBitmap.getByteCount();
		} else {
			// getByteCount is not available on API<12
			return pBitmap.getRowBytes() * pBitmap.getHeight();
		}
	}

	/**
	 * Returns singleton class instance
	 */
	public static ImageCache getInstance() {
		if (mInstance == null) {
			synchronized (mInitializerLock) {
				if (mInstance == null) {
					 mInstance = new ImageCache(CACHE_SIZE_PERCENT);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Initialize the cache using set percentage of memory this application is
	 * allowed to have.
	 *
	 * If parameter is null disposes the LRU cache.
	 */
	private void init(Float pCacheSizePercent) {

		// cleanup?
		if (pCacheSizePercent == null) {
			if (mMemoryCache != null) {
				mMemoryCache.evictAll();
			}
			// After disposal, addBitmapToCache does nothing and getBitmapFromMemCache returns
			// null.
			mMemoryCache = null;

		// initialize
		} else {
			int cacheSize = LruCache.calculateMemCacheSize(pCacheSizePercent);

			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "Memory cache created (size = " + cacheSize + ")");
			}

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String pKey, Bitmap pBitmap) {
					// sizeOf reports kilobytes, rounded down, with a floor of 1 so tiny bitmaps
					// still count. For example, a 100x100 ARGB_8888 bitmap is 40000 bytes, which
					// gives 39.
					final int bitmapSize = getBitmapSize(pBitmap) / 1024;
					return bitmapSize == 0 ? 1 : bitmapSize;
				}
			};
		}
	}
	
	public void addBitmapToCache(String pKey, Bitmap pBitmap) {
		// Add to memory cache
		if (pKey != null && pBitmap != null && mMemoryCache != null) {
			// An existing entry for the key is kept rather than replaced.
			if (mMemoryCache.get(pKey) == null) {
				mMemoryCache.put(pKey, pBitmap);
			}
		}		
	}
	
	public Bitmap getBitmapFromMemCache(String pKey) {

		// Check for bitmap in memory cache
		if (mMemoryCache != null) {
			Bitmap memBitmap = mMemoryCache.get(pKey);
			if (memBitmap != null) {
				if (ClientConfig.get().isDebugMode()) {
					Log.d(TAG, "Memory cache hit");
				}
				return memBitmap;
			}
		}
		return null;		
	}
}
