/*
 * Loads contact data off the caller's thread, then posts SYNC_FINISHED to the given handler. The
 * completion is therefore handled on the handler's own thread.
 */
package com.lanvino.voip.contacts;

import android.os.Handler;

import com.lanvino.common.util.Log;

class ContactsSynchronizer implements Runnable
{
	private Handler mHandler;

	public ContactsSynchronizer(Handler handler)
	{
		mHandler = handler;
	}

	@Override
	public void run()
	{
		ContactsHelper.retrieveData(false);
		Log.d("ContactsSynchronizer", "Retriving done!");
		mHandler.sendMessage(mHandler.obtainMessage(ContactsHelper.SYNC_FINISHED));
	}
}
