package com.lanvino.common.uiframework.anyncbitmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.AndroidLog;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * This class wraps up loading bitmap completely asynchronously,
 * to protect UI thread from being hung up by blocking calls.<br>
 * <br>
 * To load a bitmap, simply call the loadImage method. E.g.<br>
 * <code>
 * ImageLoader imageLoader = new { override Bitmap processBitmap(data) {...} };<br>
 * imageLoader.loadImage(data, id, imageView);
 * </code>
 * <br><br>
 * The ImageLoader class will manage all loading operations<br>
 * together with caching functionality.
 */
public abstract class ImageLoader {

	private final static String TAG			= ImageLoader.class.getSimpleName();
	private static final int    FADE_IN_TIME			= 200;

	private       ImageCache mImageCache;
	
	private Resources mResources;
	private int mImageSizePx;

	private final Object  mPauseWorkLock = new Object();
	private boolean       mPauseWork     = false;
	private boolean       mImageFadeIn   = true;
	private Bitmap        mLoadingBitmap;

	protected ImageLoader(Context pContext, int pImageSizePx) {
		mResources   = pContext.getResources();
		mImageSizePx = pImageSizePx;

		// Every loader shares the one cache instance, so equal ids from different loaders map to
		// the same cached bitmap.
		mImageCache  = ImageCache.getInstance();
	}
	
	/**
	 * Calculate an inSampleSize for use in a
	 * {@link android.graphics.BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link android.graphics.BitmapFactory}. 
	 * 
	 * This implementation calculates the closest inSampleSize that will result in
	 * the final decoded bitmap having a width and height equal to or larger than
	 * the requested width and height. This implementation does not ensure
	 * a power of 2 is returned for inSampleSize, which can be faster when decoding
	 * the image by avoiding the scaling down to the exact width/height.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options pOptions, int pReqWidth, int pReqHeight) {
	    // Raw height and width of image
	    final int    height = pOptions.outHeight;
	    final int    width  = pOptions.outWidth;
	    int          inSampleSize = 1;

	    if (height > pReqHeight || width > pReqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) pReqHeight);
	        final int widthRatio  = Math.round((float) width / (float) pReqWidth);

	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

	        // This offers some additional logic in case the image has a strange
	        // aspect ratio. For example, a panorama may have a much larger
	        // width than height. In these cases the total pixels might still
	        // end up being too large to fit into memory. So we should be more
	        // aggressive with sample down the image (=larger inSampleSize)
	        final float totalPixels = width * height;

	        // Anything more than x2 times what we need
	        final float totalReqPixelsCap = (pReqWidth * pReqHeight) * 2;

	        // Float division by 0 gives Infinity, so a zero start becomes 1 on the first pass. In
	        // the 1000x50 case, 50000 > 40000 then pushes it to 2 (12500). For 2000x1000 into
	        // 200x200, the ratios are 5 and 10, so it starts at 5; 2000000/25 = 80000 equals the
	        // cap, so 5 stays and the result is 400x200.
	        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	            inSampleSize++;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Determine if there is already a pending of the specified bitmap's data into given cell. 
	 *
	 * Out of possible parameters, given data and ID are enough to identify the pending task,
	 * since it's impossible to have 2 different pictures with the same ID. So it is enough
	 * to compare this ID with ID that is pending already. If so, it's unnecessary to
     * load the same data second time.
     *
	 * @param data - The bitmap data to load
     * @param id - supposed to be the image's ID key
	 * @param container - The ImageView that bitmap data could be pending.
	 * @return false if the same bitmap is already pending, and true otherwise
	 */
	public static boolean cancelPotentialWork(Object data, Object id, ImageView container) {
		boolean bNeedsWorking = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(container);
		if (bitmapWorkerTask != null) {
			Object containerData = bitmapWorkerTask.data;
			Object containerId   = bitmapWorkerTask.id;
			// The running task is kept only when both id and data match; any mismatch cancels it.
			// data and id are assigned in doInBackground, so a task that has not started yet
			// always counts as a mismatch and is cancelled.
			if (containerId != null && containerId.equals(id) 
			&&	containerData != null && containerData.equals(data)) {
				bNeedsWorking = false;
			} else {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
                // Debug info
                if (ClientConfig.get().isDebugMode()) {
                    AndroidLog.d(TAG, "cancelPotentialWork - cancelled work for " + containerData + ", id " + containerId);
                }
			}
		}
		return bNeedsWorking;
	}

	/**
	 * Cancels pending tasks for the image being in given container
	 *
	 * @param container - view to make sure that no bitmap is being loaded to
	 */
	public static void cancelWork(ImageView container) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(container);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
            // Debug info
            if (ClientConfig.get().isDebugMode()) {
                Object containerData = bitmapWorkerTask.data;
                Object containerId   = bitmapWorkerTask.id;
                AndroidLog.d(TAG, "cancelWork - cancelled work for " + containerData + ", id " + containerId);
            }
		}
	}

	/**
	 * Decode and sample down a bitmap from a file descriptor to the requested width and height.
	 *
     * @param pFileDescriptor readable fd to be decoded
     * @param pReqWidth requested result bitmap width in pixels
     * @param pReqHeight requested result bitmap height in pixels
	 * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     *         that are equal to or greater than the requested width and height
     */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor pFileDescriptor, int pReqWidth, int pReqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight without allocating pixels. The same
		// descriptor is then decoded a second time with the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(pFileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options, pReqWidth, pReqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFileDescriptor(pFileDescriptor, null, options);
	}

	/**
	 * @param pImageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * Null if there is no such task.
     */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView pImageView) {
		if (pImageView != null) {
			final Drawable drawable = pImageView.getDrawable();
			// A view maps to a task only while its drawable is that task's AsyncDrawable. Any
			// later setImage* call on the view detaches the task.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Sets image to ImageView, fades it in if needed.
	 * @param imageView - ImageView to which image should be set.
     * @param bitmap - Image to be set.
     */
	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		// set image to imageview, fade in if needed
		if (mImageFadeIn) {
			// Transition drawable with a transparent drawable and the final drawable
			final TransitionDrawable td = new TransitionDrawable(
					new Drawable[] {
							new ColorDrawable(mResources.getColor(android.R.color.transparent)),
							new BitmapDrawable(mResources, bitmap)
						});			
			// set the old image as background to make fade out effect
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
				// The previous drawable stays as the background and shows through the transparent
				// first layer while the new bitmap fades in over FADE_IN_TIME milliseconds.
				imageView.setBackground(imageView.getDrawable());
			} else {
				imageView.setBackgroundDrawable(imageView.getDrawable());					
			}			
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	public int getImageSize() {
		return mImageSizePx;
	}

	/**
	 * Loads image to specified ImageView on the asynchronous thread.
     *
	 * @param data - Source for the bitmap, such as URL to download the picture or file path.
     * @param id - Image identifier/caching key, such as file path.
     * @param imageView - Target imageView.
     */
	@SuppressWarnings("unused")
	public void loadImage(Object data, Object id, ImageView imageView) {
		if (data == null) {
			// Replacing the drawable here, or on a cache hit below, detaches any running task from
			// the view, so its result is discarded in onPostExecute.
			imageView.setImageBitmap(mLoadingBitmap);
		} else {
			// The cache key is String.valueOf(id), so a null id becomes the key "null".
			Bitmap bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(id));
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, id, imageView)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
				// The AsyncDrawable must be set before execute so the worker's
				// getAttachedImageView finds this task.
				imageView.setImageDrawable(asyncDrawable);
				task.execute(data, id);
			}
		}
	}
	
	/**
	 * Should be implemented by inheriting objects
     *
	 * @param pData - Image file/URL/etc.
     * @return Bitmap that is loaded
     */
	protected abstract Bitmap processBitmap(Object pData);

	/**
	 * Set if image should fade in when loaded (UI option)
     *
	 * @param pFadeIn - indicates fade in
     */
	public void setImageFadeIn(boolean pFadeIn) {
		mImageFadeIn = pFadeIn;
	}

	/**
	 * Set loading image to be set to ImageView while target image is loading.
	 *
	 * @param resourceId - Resource ID for loading image, such as R.drawable.<loadingImage>
     */
	public void setLoadingImage(int resourceId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resourceId);
	}

	/**
	 * Pause any ongoing background work. This can be used as a temporary
	 * measure to improve performance. For example background work could
	 * be paused when a ListView or GridView is being scrolled using a
	 * {@link android.widget.AbsListView.OnScrollListener} to keep
	 * scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     *
     * @param pPause - indicates to pause
     */
	public void setPauseWork(boolean pPause) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pPause;
			if (!mPauseWork) {
				// Wakes workers blocked in doInBackground; without this they would wait until
				// cancelled.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/*
	 * Gets executed on worker thread. When bitmap is loaded, caches it immediately after loading.
	 */
    @SuppressWarnings("unused")
    public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		
		/**
		 * Held weakly so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		
		public Object data;
		public Object id;

		public BitmapWorkerTask(ImageView pImageView) {
			mImageViewReference = new WeakReference<ImageView>(pImageView);
		}

		/**
		 * Returns ImageView associated with current task
         *
		 * @return - imageView associated with current task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = mImageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask =
					getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			if (ClientConfig.get().isDebugMode()) {
				AndroidLog.d(TAG, "doInBackground - starting work");
			}
			data = params[0];
			id   = params[1];
			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// Interrupts are swallowed, so the loop ends only on resume or cancellation.
				// cancel(true) interrupts the thread, which makes the loop re-check isCancelled.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException unused) {
						// keep waiting until resumed or cancelled
					}
				}
			}

			// If the ImageView is still attached to this task, process the data
			if (!isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(data);
			}

			// Cache the loaded bitmap
			if (bitmap != null) {
				// The bitmap is cached even if the task is cancelled after processing, so a later
				// load with the same id hits the cache.
				mImageCache.addBitmapToCache(String.valueOf(id), bitmap);
			}

			if (ClientConfig.get().isDebugMode()) {
				AndroidLog.d(TAG, "doInBackground - finished work");
			}

			return bitmap;
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Sets the bitmap to target imageView when bitmap is ready.
         *
		 * @param bitmap - Loaded bitmap.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				// A cancelled result is dropped. getAttachedImageView also drops it when the view
				// has moved on to another load, so recycled views never show a stale image.
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();

			if (bitmap != null && imageView != null) {
				if (ClientConfig.get().isDebugMode()) {
					AndroidLog.d(TAG, "onPostExecute - setting bitmap");
				}
				setImageBitmap(imageView, bitmap);
			}
		}
	} //AsyncTask to load bitmaps
	
}
