/*
 * Callbacks heard by observers of the social network controller when the login state, the current
 * user or cached friend data change, or when a publish attempt ends.
 */
package com.lanvino.common.controller.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;
import com.facebook.model.GraphUser;

/**
 * Events of the social network controller.
 */
public interface IFacebookCtrlObserver extends IRealCtrlObserver
{
	void onFacebookLoginStateChanged();

	void onFacebookCurrentUserChanged(GraphUser me);

	void onFacebookFriendStatusesDelivered();

	void onFacebookFriendStatusChanged();

	void onFacebookFriendPictureChanged();

	void onFacebookPublishCompleted(FacebookController.FacebookPublishState state);
}
