/*
 * Callbacks that FacebookUiCtrl fires to UI observers when the Facebook user, login state, friend
 * statuses or pictures change, or when a publish finishes.
 */
package com.lanvino.voip.uicontroller.facebook;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.facebook.model.GraphUser;

public interface IFacebookUiCtrlObserver extends IUICtrlObserver {
	void onFacebookCurrentUserChanged(GraphUser user);

	void onFacebookLoginStateChanged();

    void onFacebookFriendStatusChanged();
	void onFacebookFriendPictureChanged();

	void onFacebookPublishCompleted(FacebookController.FacebookPublishState state);
}
