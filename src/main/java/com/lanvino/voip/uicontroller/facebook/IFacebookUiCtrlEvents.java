/*
 * Declares the Facebook operations the UI can call through FacebookUiCtrl: session and login
 * state, key hash generation, login and logout, jid-keyed friend status and picture lookups, the
 * current user, and a publish dialog. EFacebookUiState has no constants.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Set;

public interface IFacebookUiCtrlEvents extends IUICtrlEvents {
	public static enum EFacebookUiState implements IUIStateEnum {

	}

	void clearMemory();

	boolean isLoggedIn();

	boolean isFacebookAppInstalled(Context context);

	Session getSession();

	void setSession(Session session);

	Set<String> generateKeyHash();

	void doLogout();

	void doLogoutWithoutFiringEvent();

	void doLogin(Activity activity);

	/**
	 * Each request method here has a matching getter that takes the same key, or no key for the
	 * current user.
	 */
	void requestLastStatus(String jid);

	FacebookStatus getLastFriendStatus(String jid);

	void requestFriendProfilePicture(String jid);
	
	Bitmap getFriendProfilePicture(String jid);

	void requestCurrentUser();

	GraphUser getCurrentUser();

	void createPublishDialog(Activity activity);
}
