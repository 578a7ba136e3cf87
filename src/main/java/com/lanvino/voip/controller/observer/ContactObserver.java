package com.lanvino.voip.controller.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Watches the device address book and has the contacts controller read it again when it changes.
 * Changes are handled on the main thread of the UI controller's context.
 */
public class ContactObserver extends ContentObserver
{
    private static final String LOG_TAG = "ContactObserver";

    public ContactObserver(IUIController uiController)
    {
        super(new Handler(uiController.getContext().getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange)
    {
        Log.d(LOG_TAG, "Device contacts changed");
        if (!Controllers.isDestroyed())
            Controllers.get().contacts.reloadContacts();
    }
}
