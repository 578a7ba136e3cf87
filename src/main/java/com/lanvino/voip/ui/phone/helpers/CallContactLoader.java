/*
 * Runs one contact lookup for a call on the shared thread pool. doInBackground finds the contact
 * and stores its picture in mAvatar, and onPostExecute then reports to the listener on the main
 * thread. A cancelled task reports only onGiveUp. Each instance can be executed once.
 */
package com.lanvino.voip.ui.phone.helpers;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

/**
 * Looks up, off the main thread, the device contact of a call's remote party (by user, then by
 * user@domain) and reports it, its name and picture to the listener on the main thread.
 */
public class CallContactLoader extends AsyncTask<Void, Void, ContactFullInfo> {
	/**
	 * Written by doInBackground and read by onPostExecute. Stays null when the contact has no
	 * picture.
	 */
	private Bitmap mAvatar;

	public interface CallContactListener {
		void onContactFound(CallData callData, ContactFullInfo contact);

		void onContactNotFound(CallData callData);

		void onContactNameUpdated(CallData callData, String contactFormattedName);

		void onAvatarLoaded(CallData callData, Bitmap avatar);

		/**
		 * The lookup was cancelled.
		 */
		void onGiveUp(CallData callData);
	}

	private final CallData mCall;
	private final CallContactListener mListener;

	public CallContactLoader(CallData call, CallContactListener listener) {
		mCall = call;
		mListener = listener;
	}

	/**
	 * Starts the lookup.
	 */
	public CallContactLoader execute() {
		// The thread pool lets lookups for several calls run side by side. Returning this lets the
		// caller keep the task and cancel it.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}

	@Override
	protected ContactFullInfo doInBackground(Void... params) {
		// Without the contacts permission, or after the controllers are destroyed, null is
		// returned and the listener gets onContactNotFound.
		if (!PermissionHandler.checkPermission(Utils.getContext(), Manifest.permission.READ_CONTACTS) || Controllers.isDestroyed())
			return null;
		IContactsCtrlEvents contacts = Controllers.get().contacts;
		String user = Validator.sanitizeNumber(mCall.getRemoteUser());
		int id = contacts.getContactID(user);
		// -1 means the bare user did not match, so the lookup is retried with "user@domain".
		if (id == -1)
			id = contacts.getContactID(user + "@" + mCall.getRemoteDomain());
		if (id < 0)
			return null;
		ContactFullInfo contact = new ContactFullInfo(contacts.getContactById(id));
		// The large photo is preferred. The small one is fetched only when there is no large photo
		// and the contact reports having one.
		mAvatar = contact.getLargePhoto();
		if (mAvatar == null && contact.getHasPhoto())
			mAvatar = contact.getPhoto();
		return contact;
	}

	@Override
	protected void onPostExecute(ContactFullInfo contact) {
		if (contact == null) {
			mListener.onContactNotFound(mCall);
			return;
		}
		mListener.onContactFound(mCall, contact);
		mListener.onContactNameUpdated(mCall, contact.getDisplayNameForUI());
		if (mAvatar != null)
			mListener.onAvatarLoaded(mCall, mAvatar);
	}

	@Override
	protected void onCancelled(ContactFullInfo contact) {
		// After cancel, onPostExecute does not run, so this is the only callback.
		mListener.onGiveUp(mCall);
	}
}
