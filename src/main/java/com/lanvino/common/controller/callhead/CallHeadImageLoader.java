/*
 * An AsyncTask that finds a contact photo for one head off the main thread, stores it on the head
 * and asks CallHeadService to apply the shared update. The constructor posts the wrapper once, so
 * the diff is applied at once with whatever image the head already has. After loading, it posts
 * the wrapper again so the new image appears. Both posts run on the given handler and call
 * CallHeadService.get() there.
 */
package com.lanvino.common.controller.callhead;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

public class CallHeadImageLoader extends AsyncTask<Void, Void, Void> {
	private static final String LOG_TAG = CallHeadImageLoader.class.getSimpleName();
	private Handler mHandler;
	private ICallHeadCtrlActions mCallHeadC;
	private IContactsCtrlEvents mContactsC;
	private ISettingsCtrlActions mSettingsC;
	private CallHeadsUpdateInfo mWrapper;
	private CallHeadData mHead;
	
	public CallHeadImageLoader(CallHeadData head, CallHeadsUpdateInfo wrapper, IController c, Handler handler) {
		mHead = head;
		mHandler = handler;
		mWrapper = wrapper;
		mCallHeadC = c.getCallHeadCtrl().getEvents();
		mContactsC = c.getContactsCtrl().getEvents();
		mSettingsC = c.getSettingsCtrl().getEvents();
		// This first post happens when the loader is built, before execute(), so the view diff
		// does not wait for the photo lookup.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				CallHeadService.get().update(mCallHeadC, mWrapper); 
			}
		});
	}
	
	private ContactFullInfo getContact(CallData data) {
		ContactFullInfo result = null;
		// The remote URI is sanitized, cut at the '@' and stripped of a leading "sip:" to form the
		// lookup id. If that id is unknown (-1), it is tried again with "@" plus the remote
		// domain. Example: an id "alice" that fails is retried as "alice@" followed by the domain.
		String contactId = Utils.getPartBeforeAtSign(Validator.sanitizeNumber(data.getRemoteUri()));
		if (contactId.startsWith("sip:")) 
			contactId = contactId.replaceFirst("sip:", "");
		int ID = mContactsC.getContactID(contactId);
		if (ID == -1)
			ID = mContactsC.getContactID(contactId + "@" + data.getRemoteDomain());
		if (ID > -1)
			result = new ContactFullInfo(mContactsC.getContactById(ID));

		return result;
	} 
	
	private Bitmap getImage(ContactFullInfo contact, CallData data) throws OutOfMemoryError {
		Bitmap result = null;
		
		// Only when the ContactImage setting is on. The order tried is the contact's large photo,
		// its cached photo, its full photo if the contact reports one, then the call's remote
		// photo, then the call's own photo.
		if (contact != null && data != null && mSettingsC.getBool(ESetting.ContactImage)){
			result = contact.getLargePhoto();
			
			if (result == null) {
				result = contact.getCachedPhoto();
				if (result == null && contact.getHasPhoto()) 
					result = contact.getPhoto();
			}
			
			if (result == null && data.getRemotePhoto() != null)
				result = data.getRemotePhoto();
			else 
				if(result == null && data.getPhoto() != null)
					result = data.getPhoto();
				
		}
		return result;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Bitmap image = null;
		boolean hasPermission = PermissionHandler.checkPermission(Utils.getContext(), Manifest.permission.READ_CONTACTS);
		// Without READ_CONTACTS the head keeps whatever image it already had, but the service is
		// still asked to update.
		if (hasPermission) {
			ContactFullInfo contact = getContact(mHead.getCallData());
			// An empty contact stands in for an unknown caller, so getImage can still fall through
			// to the photos carried by the call itself.
			if (contact == null)
				contact = new ContactFullInfo();
			try {
				image = getImage(contact, mHead.getCallData());
			} catch (OutOfMemoryError e) {
				Log.e(LOG_TAG, "Out of memory! ", e);
			}
			// After an OutOfMemoryError the image is null, so the service falls back to the
			// default avatar resource.
			mHead.setImage(image);
		}
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				CallHeadService.get().update(mCallHeadC, mWrapper); 
			}
		});
		return null;
	}
}
