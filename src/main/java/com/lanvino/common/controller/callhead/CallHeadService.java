/*
 * A started service that owns the overlay windows for call heads. onCreate stores the instance in
 * a static field that get() returns, and it creates the WindowManager handle and mHeadImages, the
 * set of views currently attached. update() turns the wrapper's added, deleted and unchanged
 * CallHeadData sets into CallHead views and drops repeats. It then removes deleted views,
 * refreshes and re-attaches unchanged ones, and attaches new ones in stacked rows. It is
 * synchronized because several loaders deliver updates in turn.
 */
package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.lanvino.common.customelements.internal.views.CallHead;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class CallHeadService extends Service {
	private static CallHeadService mThis;
	private static final String TAG = CallHeadService.class.getSimpleName();
	private WindowManager mWindowManager;
	private Set<CallHead> mHeadImages;
	private ICallHeadCtrlActions mCallHeadC;
	
	/**
	 * mHeadImages records the view only after the add succeeds. On failure the view is also
	 * removed, and the result of that removal is returned.
	 */
	private boolean addViewWithoutCrashing(Set<CallHead> mHeads, WindowManager manager, CallHead head, LayoutParams layoutParams) {
		boolean result;
		try {
			manager.addView(head, layoutParams);
			mHeadImages.add(head);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot add view " + head + " to the window manager", e);
			result = removeViewWithoutCrashing(mHeads, manager, head);
		}
		return result;
	}

	private Set<CallHead> createCallHeadImageSetFromCallHeads(Set<CallHeadData> set) {
		if (set == null)
			return new HashSet<CallHead>();
		Set<CallHead> result = new HashSet<CallHead>();
		for (CallHeadData callHead : set)
			try {
				result.add(new CallHead(this, callHead, mCallHeadC));
			} catch (Exception e) {
				Log.w(TAG, "Error while creating a CallHead ", e);
			}
		return result;
	}
	
	public static CallHeadService get() {
		return mThis;
	}
	
	/**
	 * The view is a 72dp square, 12dp from the left edge, in row max(i,1): y = 12dp + height*row.
	 * Example at density 2: width = ceil(144) = 144, x = 24, and i = 2 gives y = 24 + 288 = 312.
	 */
	private WindowManager.LayoutParams getLayoutParamsForImageView(int i) {
		LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
                );
		float scale = getResources().getDisplayMetrics().density;
		
		params.gravity = Gravity.TOP | Gravity.START;
		params.width = (int) Math.ceil(72f * scale);
		params.height = params.width;
		params.x = (int) (12f * scale);
		int rowNumber = i < 1 ? 1 : i;
		params.y = (int) (12f * scale + params.height * rowNumber);
		
		return params;
	}

	// Drops added heads that already exist (treating them as unchanged) and deleted heads that are not shown
	private void removeMaliciousData(Set<CallHead> addedHeads, Set<CallHead> deletedHeads, Set<CallHead> sameHeads) {
		// Loaders resend the same wrapper, so on the second delivery the added heads are already
		// attached. Moving them to sameHeads refreshes them instead of attaching them twice.
		Set<CallHead> maliciousData = new HashSet<CallHead>();
		
		for (CallHead added : addedHeads) {
			if (mHeadImages.contains(added)) {
				maliciousData.add(added);
				sameHeads.add(added);
			}
		}
		
		for (CallHead deleted : deletedHeads) {
			if (!mHeadImages.contains(deleted)) {
				maliciousData.add(deleted);
			}
		}
		
		for (CallHead toRemove : maliciousData) {
			addedHeads.remove(toRemove);
			deletedHeads.remove(toRemove);
		}
	}

	private boolean removeViewWithoutCrashing(Set<CallHead> mHeads, WindowManager manager, CallHead head) {
		boolean result;
		try {
			// If the removal throws, mHeadImages is left unchanged and false is returned.
			manager.removeView(head);
			mHeadImages.remove(head);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot remove view " + head + " from the window manager", e);
			result = false;
		}
		return result;
	}

	@SuppressLint("NewApi")
	public void killService() {
		Log.d(TAG, "Stopping the service..");
		// stopService reports whether the service was running; if it reports false, stopSelf is
		// used instead.
		boolean killed =  stopService(new Intent(this, getClass())); 
		if (!killed) {
			stopSelf();
		}
		Log.d(TAG, "Service is" + (killed ? "": " not") + " stopped.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The static field stays set after destruction because nothing here clears it.
		mThis = this;
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mHeadImages = new HashSet<CallHead>();
	}

	public synchronized void update(ICallHeadCtrlActions ctrlActions, CallHeadsUpdateInfo wrapper) {
		Log.d(TAG, "update()");
		mCallHeadC = ctrlActions;
		String HEAD_IMAGE;
		// The fallback avatar resource name depends on whether this is the tablet app.
		if (Utils.isTabletApp())
			HEAD_IMAGE = "contact_default_picture"; 
		else
			HEAD_IMAGE = "default_avatar";
		Set<CallHead> addedHeads = createCallHeadImageSetFromCallHeads(wrapper.added);
		Set<CallHead> deletedHeads = createCallHeadImageSetFromCallHeads(wrapper.deleted);
		Set<CallHead> sameHeads = createCallHeadImageSetFromCallHeads(wrapper.same);
		boolean showHeads = wrapper.showHeads;
		
		removeMaliciousData(addedHeads, deletedHeads, sameHeads);
		
		// Existing views get the latest controller so their clicks reach the current action
		// handler.
		for (CallHead updated : mHeadImages)
			updated.setController(mCallHeadC);
		
		for (CallHead deleted : deletedHeads) {
			CallHead head = null;
			// Views are matched to attached ones by hashCode.
			for (CallHead current : mHeadImages) {
				if (deleted.hashCode() == current.hashCode()) {
					head = current;
					break;
				}
			}
			if (head == null) {
				Log.e(TAG, "Did not find a head reference!");
				addedHeads.add(deleted);
				continue;
			}
			
			head.setOnTouchListener(null);
			head.setOnClickListener(null);
			head.setHeadImage(null);
			head.setVisibility(View.GONE);
			removeViewWithoutCrashing(mHeadImages, mWindowManager, head);
		}
		
		for (CallHead same : sameHeads) {
			CallHead head = null;
			for (CallHead current : mHeadImages) {
				if (same.hashCode() == current.hashCode()){
					head = current;
					break;
				}
			}
			// An unchanged head with no attached view is treated as new and attached below.
			if (head == null) {
				Log.e(TAG, "Did not find a head reference!");
				addedHeads.add(same);
				continue;
			}
			
			LayoutParams params = (LayoutParams) head.getLayoutParams();
			// Views with no layout params, or placed at (0,0), are skipped and left as they are.
			if (params == null || (params.x == 0 && params.y == 0)) {
				Log.e(TAG, "Something is wrong, params do not exist");
				continue;
			}
			
			if (head.getHead().getImage() == null) {
				Bitmap bMap;
				bMap = Utils.getResourceBitmapDrawable(HEAD_IMAGE).getBitmap();
				if (bMap != null && bMap.getWidth() > 0 && bMap.getHeight() > 0)
					head.setHeadImage(bMap);
			} else
				head.setHeadImage(head.getHead().getImage());
			
			head.setVisibility(showHeads ? View.VISIBLE : View.GONE);
			// Held calls, local or remote, are drawn at 60% opacity.
			if (head.getHead().getCallData().getOnHold() || head.getHead().getCallData().getRemoteHold()) 
				params.alpha = 0.6f;
			else 
				params.alpha = 1f;
				
			head.setLayoutParams(params);
			head.updateIcon();
			// Removing and re-adding the view makes the WindowManager apply the changed params,
			// visibility and alpha.
			removeViewWithoutCrashing(mHeadImages, mWindowManager, head);
			addViewWithoutCrashing(mHeadImages, mWindowManager, head, params);
		}
		
		for (CallHead head : addedHeads) {
			Log.d(TAG, "Add head [" + head + "]");
			// The row comes from the count of attached views plus one. Each successful add grows
			// mHeadImages, so heads added in one pass take successive rows.
			LayoutParams params = getLayoutParamsForImageView(mHeadImages.size() + 1);
			Log.d(TAG, "Created head params [" + params.x + "," + params.y + "]. Size is " + params.width + "px");
			// The touch listener gets the same params object that is passed to the WindowManager.
			head.setOnTouchListener(new CallHeadTouchListener(mWindowManager, params));
			if (head.getHead().getImage() == null) {
				BitmapDrawable bm = Utils.getResourceBitmapDrawable(HEAD_IMAGE);
				head.setHeadImage(bm.getBitmap());
			} else
				head.setHeadImage(head.getHead().getImage());
			
			head.setVisibility(showHeads ? View.VISIBLE : View.GONE);
			
			if (head.getHead().getCallData().getOnHold() || head.getHead().getCallData().getRemoteHold()) 
				params.alpha = 0.6f;
			else 
				params.alpha = 1f;
			
			head.setLayoutParams(params);
			addViewWithoutCrashing(mHeadImages, mWindowManager, head, params);
		}
	}
}
