/*
 * Pairs each UI controller's actions interface (getUICtrlEvents) with the observable that
 * observers attach to. NetLogin, Phone and VideoInterface also expose a current state.
 * IUIController's getters return these types. UIController hands out the accounts, phone,
 * call-log, call-head and status-bar controllers through them. IUIController has default getters
 * that return null for net-login, video and two other types, so callers must check for null.
 */
package com.lanvino.voip.uicontroller;

import com.lanvino.common.util.IObservable;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.callhead.ICallHeadUiCtrlEvents;
import com.lanvino.voip.uicontroller.callhead.ICallHeadUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlActions;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;

/**
 * How the UI sees the UI controllers it keeps references to: their actions, their observable and,
 * where needed, their current state. The UI controllers implement these next to their actions
 * interface.
 */
public interface IUIBaseType
{
    /**
     * Returned by getAccountsUICBase. AccountsUiCtrl implements it, so a caller can attach an
     * observer and call actions on the same object.
     */
    interface Accounts
    {
        IAccountsUiCtrlActions getUICtrlEvents();

        IObservable<IAccountsUiCtrlObserver> getObservable();
    }

    /**
     * IUIController's default getCastUICBase returns null, so code using this type must handle a
     * missing controller.
     */
    interface Cast
    {
        ICastUiCtrlActions getUICtrlEvents();

        IObservable<ICastUiCtrlObserver> getObservable();
    }

    /**
     * Also reached only through a default getter that returns null, as with Cast.
     */
    interface Facebook
    {
        IFacebookUiCtrlEvents getUICtrlEvents();

        IObservable<IFacebookUiCtrlObserver> getObservable();
    }

    interface CallHead
    {
        ICallHeadUiCtrlEvents getUICtrlEvents();

        IObservable<ICallHeadUiCtrlObserver> getObservable();
    }

    /**
     * Returned by getLogUICBase and implemented by CallLogUiCtrl in the hub.
     */
    interface CommLog
    {
        ICallLogUiCtrlEvents getUICtrlEvents();

        IObservable<ICallLogUiCtrlObserver> getObservable();
    }

    /**
     * The network-login UI controller of the oldest generation (accounts and their registration).
     */
    interface NetLogin
    {
        INetLoginUIEvents getUICtrlEvents();

        IObservable<INetLoginUIObserver> getObservable();

        /**
         * Lets a caller read the current state directly instead of waiting for an observer
         * callback. The default getNetLoginUICBase returns null, so this is reached only through a
         * non-default implementation.
         */
        INetLoginUIEvents.ENetworkLoginUIState getState();
    }

    interface Phone
    {
        IPhoneUIEvents getUICtrlEvents();

        IObservable<IPhoneUIObserver> getObservable();

        /**
         * PhoneUICtrl provides this state through getPhoneUICBase, the one getter of these three
         * state-bearing types that the hub overrides.
         */
        IPhoneUIEvents.EPhoneUIState getState();
    }

    /**
     * Returned by getStatusBarUICBase and implemented by NotificationsUiController. Its actions
     * type is INotificationsUiController itself, not a separate Events or Actions interface.
     */
    interface StatusBar
    {
        INotificationsUiController getUICtrlEvents();

        IObservable<INotificationsUiControllerObserver> getObservable();
    }

    interface VideoInterface
    {
        IVideoUICtrlEvents getUICtrlEvents();

        IObservable<IVideoUICtrlObserver> getObservable();

        /**
         * Like NetLogin, reached only through a default getter that returns null.
         */
        IVideoUICtrlEvents.EVideoUIState getState();
    }
}
