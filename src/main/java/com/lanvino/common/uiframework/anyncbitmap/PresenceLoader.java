package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

/**
 * {@link PresenceLoader} - Allows for loading presence data in a background process, cancelling a previous worker
 * that is executing for different data on the same view.
 * 
 *
 */
public class PresenceLoader
{

	private static final String		TAG					= PresenceLoader.class.getSimpleName();
	private Resources				mResources;
	private final Object			mPauseWorkLock		= new Object();								// stops/starts the workers
	private boolean					mPauseWork			= false;
	private Bitmap					mDummyBitmap;
	private static final int		FADE_IN_TIME		= 200;
	private boolean					mImageFadeIn		= true;

	/**
	 * {@link PresenceLoaderLayoutBundle} - Convenience class meant to bundle all of the necessary views for setting up
	 * presence data onto a screen.
	 * 
	 *
	 */
	public static class PresenceLoaderLayoutBundle
	{

		TextView	firstName;
		TextView	lastName;
		ImageView	presenceIcon;
		TextView	presenceNote;

		public PresenceLoaderLayoutBundle(TextView firstName, TextView lastName, ImageView presenceIcon, TextView presenceNote)
		{
			this.firstName = firstName;
			this.lastName = lastName;
			this.presenceIcon = presenceIcon;
			this.presenceNote = presenceNote;
		}
	}

	/**
	 * {@link PresenceLoader} default constructor.
	 * 
	 * @param context
	 *            - a {@link Context} used to get the resources and set up a dummy bitmap.
	 */
	public PresenceLoader(Context context)
	{
		mResources = context.getResources();
		// A 1x1 ALPHA_8 bitmap is the smallest placeholder the BitmapDrawable constructor accepts.
		mDummyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	}

	/**
	 * Determines if the work in a worker task can be cancelled using the presenceId. If a worker task already exists and
	 * it is executing on a different presenceId, the cancel happens. Otherwise, there is no cancellation.
	 * 
	 * @param data
	 *            - The presenceId the work needs to do.
	 * @param imageView
	 *            - The {@link ImageView} to set information on.
	 * @return False if the work needed has already been started on the {@code data}, otherwise, it is true.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView)
	{
		final PresenceWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null)
		{
			final Object bitmapData = bitmapWorkerTask.data;
			// data stays null until doInBackground starts, so a task that is queued but not yet
			// running is always cancelled and replaced, even when it was queued for the same id.
			if (bitmapData == null || !bitmapData.equals(data))
			{
				bitmapWorkerTask.cancel(true);

				if (ClientConfig.get().isDebugMode())
				{
					Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
				}
			}
			else
			{
				return false; // The same work is already in progress.
			}
		}
		return true;
	}

	/**
	 * Called to cancel work on the image view.
	 * 
	 * @param imageView
	 *            - The {@link ImageView} to cancel work on.
	 */
	public static void cancelWork(ImageView imageView)
	{
		final PresenceWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null)
		{
			bitmapWorkerTask.cancel(true);

			if (ClientConfig.get().isDebugMode())
			{
				final Object bitmapData = bitmapWorkerTask.data;
				Log.d(TAG, "cancelWork - cancelled work for " + bitmapData);
			}
		}
	}

	/**
	 * Gets the {@link PresenceWorkerTask} from the given {@link ImageView}.
	 * 
	 * @param imageView
	 *            - The {@link ImageView} to get the worker task from.
	 * @return A {@link PresenceWorkerTask} or null.
	 */
	private static PresenceWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();
			// Only the placeholder AsyncDrawable links a view to a task. After a status icon is
			// set, the view counts as free again.
			if (drawable instanceof AsyncDrawable)
			{
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Sets the {@link Drawable} on a {@link ImageView}. If mImageFadeIn is true, then a cross-fade will occur when
	 * setting the {@link Drawable}.
	 * 
	 * @param imageView
	 *            - The {@link ImageView} to set the {@link Drawable} on.
	 * @param drawable
	 *            - The {@link Drawable} to set.
	 */
	private void setImageDrawable(ImageView imageView, Drawable drawable)
	{
		if (mImageFadeIn)
		{
			final TransitionDrawable td =
					new TransitionDrawable(new Drawable[] { new ColorDrawable(mResources.getColor(android.R.color.transparent)), drawable });

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// The current drawable moves to the background so the fade runs from it, not from
				// blank.
				imageView.setBackground(imageView.getDrawable());
			}
			else
			{
				imageView.setBackgroundDrawable(imageView.getDrawable());
			}

			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		}
		else
		{
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Sets presence data on a given {@link PresenceLoaderLayoutBundle}.
	 * 
	 * @param bundle
	 *            - The {@link PresenceLoaderLayoutBundle}.
	 * @param presence
	 *            - The {@link Presence} of a {@link Buddy}.
	 */
	private void setupLayout(PresenceLoaderLayoutBundle bundle, Presence presence)
	{
		if (bundle != null)
		{
			// set contact bubble details
			bundle.firstName.setGravity(Gravity.BOTTOM);
			bundle.lastName.setGravity(Gravity.BOTTOM);
			// Requires non-null name, note views and a non-null presence.
			bundle.presenceNote.setText(presence.getPresenceNote());
			bundle.presenceNote.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This is called to get presence data and apply it to the {@link PresenceLoaderLayoutBundle}.
	 * 
	 * @param data
	 *            - The presenceId being set on the new work.
	 * @param contentLayoutBundle
	 *            - The {@link PresenceLoaderLayoutBundle} that holds all the information.
	 */
	public void loadData(int data, PresenceLoaderLayoutBundle contentLayoutBundle)
	{
		// -1 means there is no id to load. A false result from cancelPotentialWork means the same
		// id is already loading. The bundle and its presenceIcon must not be null.
		if (data == -1 || !cancelPotentialWork(data, contentLayoutBundle.presenceIcon))
		{
			return;
		}

		final PresenceWorkerTask task = new PresenceWorkerTask(contentLayoutBundle);
		final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mDummyBitmap, task);
		// The AsyncDrawable must be on the view before execute(). Otherwise getAttachedImageView()
		// finds no matching task and the worker does nothing.
		contentLayoutBundle.presenceIcon.setImageDrawable(asyncDrawable);
		task.execute(data);
	}

	/**
	 * A worker task that will load Presence data in a background thread.
	 * 
	 * 
	 */
	public class PresenceWorkerTask extends AsyncTask<Object, Void, Presence>
	{

		private final WeakReference<PresenceLoaderLayoutBundle>	mPresenceLoaderLayoutBundle;
		public Object											data;

		public PresenceWorkerTask(PresenceLoaderLayoutBundle layoutBundle)
		{
			// Use a WeakReference to ensure the layout bundle can be garbage
			// collected
			mPresenceLoaderLayoutBundle = new WeakReference<PresenceLoaderLayoutBundle>(layoutBundle);
		}

		/**
		 * Gets the {@link ImageView} from the weak reference if it is still attached to this task.
		 * 
		 * @return The {@link ImageView} that was attached.
		 */
		private ImageView getAttachedImageView()
		{
			PresenceLoaderLayoutBundle bundle = null;
			ImageView imageView = null;

			// The bundle is weakly held and may already be collected.
			if ((bundle = mPresenceLoaderLayoutBundle.get()) != null)
			{
				imageView = bundle.presenceIcon;
			}

			final PresenceWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// If the view has since been bound to another task, this returns null, so a stale
			// result is never drawn into a recycled row.
			if (this == bitmapWorkerTask)
			{
				return imageView;
			}
			return null;
		}

		/**
		 * Gets the contact details off of the main thread where the android UI is located.
		 */
		@Override
		protected Presence doInBackground(Object... integers)
		{
			if (ClientConfig.get().isDebugMode())
			{
				Log.d(TAG, "doInBackground - starting work");
			}

			data = integers[0];

			// Requires an Integer. loadData passes an int, which is autoboxed.
			int presenceId = (Integer) data;

			// gets the presence status in a background process
			Presence presence = null;

			synchronized (mPauseWorkLock)
			{
				// cancel(true) interrupts the worker, which ends the wait. The loop then re-checks
				// isCancelled(), so a paused worker that gets cancelled exits without waiting for
				// setPauseWork(false).
				while (mPauseWork && !isCancelled())
				{
					try
					{
						mPauseWorkLock.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// get presence data
			if (!isCancelled() && getAttachedImageView() != null)
			{
				String contact = Controllers.get().contacts.getExtensionAndDomainForUser(presenceId);
				if (contact != null)
				{
					Buddy buddy = Controllers.get().buddy.getBuddy(contact, null);
					// Only SIP buddies give a presence. For anything else the result is null and
					// the placeholder stays.
					if (buddy instanceof SipBuddy)
					{
						presence = buddy.getPresence();
					}
				}
			}
			if (ClientConfig.get().isDebugMode())
			{
				Log.d(TAG, "doInBackground - finished work");
			}

			return presence;
		}

		/**
		 * A method that is called when it the task is cancelled.
		 */
		@Override
		protected void onCancelled(Presence presence)
		{
			super.onCancelled(presence);

			synchronized (mPauseWorkLock)
			{
				// Wakes every thread waiting on the lock. Each one re-checks its own pause and
				// cancel state.
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * This method is called after {@link #doInBackground(Object...)} completes. All UI work happen in this method.
		 */
		@Override
		protected void onPostExecute(Presence presence)
		{
			if (isCancelled())
			{
				presence = null;
			}

			final ImageView imageView = getAttachedImageView();
			// A null or cancelled result leaves the placeholder and the layout untouched.
			if (presence != null && imageView != null)
			{
				if (ClientConfig.get().isDebugMode())
				{
					Log.d(TAG, "onPostExecute - setting presence details");
				}

				// UI work that must be done on the main thread
				setImageDrawable(imageView, presence.getStatus().getIcon()); // set the status icon
				// The bundle may have been collected by now. setupLayout ignores null.
				setupLayout(mPresenceLoaderLayoutBundle.get(), presence);
			}
		}
	}

	/**
	 * A custom {@link BitmapDrawable} that will keep a reference back to the task that is loading the {@link Presence}
	 * data.
	 * 
	 * 
	 */
	class AsyncDrawable extends BitmapDrawable
	{

		private final WeakReference<PresenceWorkerTask>	mWorkerReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, PresenceWorkerTask worker)
		{
			super(res, bitmap);
			// Held weakly so the view does not keep a finished task alive. Once the task is
			// collected, the view reports no pending work.
			mWorkerReference = new WeakReference<PresenceWorkerTask>(worker);
		}

		public PresenceWorkerTask getBitmapWorkerTask()
		{
			return mWorkerReference.get();
		}
	}

	/**
	 * Toggles the fading in of images, with the use of a {@link TransitionDrawable}.
	 * 
	 * @param fadeIn
	 *            - True to fade in images, false to set images without animation.
	 */
	public void setImageFadeIn(boolean fadeIn)
	{
		mImageFadeIn = fadeIn;
	}

	/**
	 * Pause any ongoing background work. This can be used as a temporary measure to improve performance. For example
	 * background work could be paused when a ListView or GridView is being scrolled using a
	 * {@link android.widget.AbsListView.OnScrollListener} to keep scrolling smooth.
	 * <p/>
	 * If work is paused, be sure setPauseWork(false) is called again before your fragment or activity is destroyed
	 * (for example during {@link android.app.Activity#onPause()}), or there is a risk the background thread will never
	 * finish.
	 */
	public void setPauseWork(boolean pauseWork)
	{
		synchronized (mPauseWorkLock)
		{
			mPauseWork = pauseWork;
			// Only unpausing wakes the workers. Pausing affects only workers that have not yet
			// passed the wait loop.
			if (!mPauseWork)
			{
				mPauseWorkLock.notifyAll();
			}
		}
	}
}
