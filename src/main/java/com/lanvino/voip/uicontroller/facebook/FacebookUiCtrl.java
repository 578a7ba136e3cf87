/*
 * Sits between UI code and the shared FacebookController. Calls from the UI are forwarded to the
 * controller's action interface. Events from the controller arrive through IFacebookCtrlObserver
 * callbacks and are re-broadcast to this controller's own observers. The constructor fetches the
 * controller's events object and attaches itself as an observer, and onUiCtrlShutDown detaches it,
 * so shutdown must run before the object is discarded. Each incoming event is logged and then
 * wrapped in an INotificationAction that is handed to the inherited notifyObserver. The
 * friend-statuses-delivered event is only logged and is not passed on.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Set;

/**
 * The class implements both IFacebookCtrlObserver, to hear the controller, and
 * IFacebookUiCtrlObserver. Because their callback names match, a single method such as
 * onFacebookLoginStateChanged serves both interfaces.
 */
public class FacebookUiCtrl extends
		SpecUICtrl<IFacebookUiCtrlObserver, IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState>
		implements IFacebookUiCtrlEvents, IUIBaseType.Facebook,
		IFacebookUiCtrlObserver, IFacebookCtrlObserver {

	private final String LOG_TAG = "FacebookUiCtrl";
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IFacebookCtrlActions mFacebookController;

	public FacebookUiCtrl(
			IUIController _uiCtrl,
			IRealCtrlBase<IControllerObserver, IController> _objController) {

		mController = _objController;
		mFacebookController = FacebookController.getInstance().getEvents();
		// Attaching inside the constructor means controller events can reach this object as soon
		// as construction finishes.
		FacebookController.getInstance().getObservable()
				.attachObserver(this);
	}

	@Override
	public IFacebookUiCtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		FacebookController.getInstance().getObservable()
				.detachObserver(this);
	}

	@Override
	public void clearMemory() {
		mFacebookController.clearMemory();

	}

	@Override
	public boolean isLoggedIn() {
		return mFacebookController.isLoggedIn();
	}

	@Override
	public boolean isFacebookAppInstalled(Context context) {
		return mFacebookController.isFacebookAppInstalled(context);
	}

	@Override
	public Session getSession() {
		return mFacebookController.getSession();
	}

	@Override
	public void setSession(Session session) {
		mFacebookController.setSession(session);
	}

	@Override
	public Set<String> generateKeyHash() {
		return mFacebookController.generateKeyHash();
	}

	@Override
	public void doLogout() {
		mFacebookController.doLogout();
	}

	@Override
	public void doLogoutWithoutFiringEvent() {
		mFacebookController.doLogoutWithoutFiringEvent();
	}

	@Override
	public void doLogin(Activity activity) {
		mFacebookController.doLogin(activity);
	}

	/**
	 * The UI-facing name differs from the controller's: requestLastStatus maps to
	 * requestLastFriendStatus, and the result is read back with getLastFriendStatus using the same
	 * jid.
	 */
	@Override
    public void requestLastStatus(String jid) {
	    mFacebookController.requestLastFriendStatus(jid);
	}

	@Override
	public FacebookStatus getLastFriendStatus(String jid) {
		return mFacebookController.getLastFriendStatus(jid);
	}

	@Override
	public void requestFriendProfilePicture(String jid) {
		mFacebookController.requestFriendProfilePicture(jid);
	}

	@Override
	public Bitmap getFriendProfilePicture(String jid) {
		return mFacebookController.getFriendProfilePicture(jid);
	}

	@Override
	public void requestCurrentUser() {
		mFacebookController.requestCurrentUser();
	}

	@Override
	public GraphUser getCurrentUser() {
		return mFacebookController.getCurrentUser();
	}

	@Override
	public void createPublishDialog(Activity activity) {
		mFacebookController.createPublishDialog(activity);

	}

	public Object[] getParams() {
		return null;
	}

	@Override
	public void onRCCreated(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {

	}

	@Override
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {

	}

	/**
	 * The user argument is not forwarded. The fire method re-reads the current user from the
	 * controller instead.
	 */
	@Override
	public void onFacebookCurrentUserChanged(GraphUser user) {
		Log.d(LOG_TAG, "onFacebookCurrentUserChanged()");
		fireOnFacebookCurrentUserChanged();
	}

	@Override
	public void onFacebookLoginStateChanged() {
		Log.d(LOG_TAG, "onFacebookLoginStateChanged()");
		fireOnFacebookLoginStateChanged();
	}

	@Override
    public void onFacebookFriendStatusChanged() {
		Log.d(LOG_TAG, "onFacebookFriendStatusChanged");
		fireOnFacebookFriendStatusChanged();
	}

	@Override
	public void onFacebookFriendPictureChanged() {
		Log.d(LOG_TAG, "onFacebookFriendPictureChanged");
		fireOnFacebookFriendPictureChanged();
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
		Log.d(LOG_TAG, "onFacebookPublishCompleted");
		fireOnFacebookPublishCompleted(state);
	}

	/**
	 * Only logged: no notification reaches this controller's observers for this event.
	 */
	@Override
	public void onFacebookFriendStatusesDelivered() {
		Log.d(LOG_TAG, "onFacebookFriendStatusesDelivered");
	}

	/**
	 * Each fire method builds an action that calls the same-named method on one observer. The
	 * inherited notifyObserver decides on which observers, and how, that action runs.
	 */
	private void fireOnFacebookLoginStateChanged() {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver observer) {
				observer.onFacebookLoginStateChanged();
			}
		});
	}

	private void fireOnFacebookFriendStatusChanged() {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver observer) {
				observer.onFacebookFriendStatusChanged();
			}
		});
	}

	private void fireOnFacebookFriendPictureChanged() {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver observer) {
				observer.onFacebookFriendPictureChanged();
			}
		});
	}

	private void fireOnFacebookCurrentUserChanged() {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver observer) {
				// getCurrentUser is called inside execute. Each observer therefore gets the user
				// the controller holds at the moment that observer is notified, not the value
				// given to the incoming callback.
				observer.onFacebookCurrentUserChanged(mFacebookController
						.getCurrentUser());
			}
		});
	}

	/**
	 * state is final so the anonymous action can capture it, and every observer receives that same
	 * value.
	 */
	private void fireOnFacebookPublishCompleted(final FacebookController.FacebookPublishState state) {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver observer) {
				observer.onFacebookPublishCompleted(state);
			}
		});
	}

}
