package com.lanvino.common.controller.contact.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the friend list or the friends' pictures have changed.
 */
public interface IFacebookContactCtrlObserver extends IRealCtrlObserver
{
    void onFacebookFriendListChanged();
}
