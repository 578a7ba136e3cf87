package com.lanvino.common.uiframework.anyncbitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable shown while an {@link ImageLoader} task loads the real image; it links the
 * image view to that task.
 */
class AsyncDrawable extends BitmapDrawable {

	private final WeakReference<ImageLoader.BitmapWorkerTask> mWorkerReference;

	public AsyncDrawable(Resources res, Bitmap bitmap, ImageLoader.BitmapWorkerTask worker) {
		super(res, bitmap);
		mWorkerReference = new WeakReference<ImageLoader.BitmapWorkerTask>(worker);
	}

	public ImageLoader.BitmapWorkerTask getBitmapWorkerTask() {
		return mWorkerReference.get();
	}
}
