/*
 * onHandle matches the intent action against fixed strings and turns each one into a coordinator
 * flow step to one screen. It returns whether that step succeeded, or false when no action
 * matched. Call actions also ask the VoIP service to show the call UI first.
 */
package com.lanvino.voip.ui.v2.helpers;

import android.content.Intent;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

/**
 * Routes the intents MainActivity gets in the coordinator mode: the tab actions (home screen
 * widget, notifications, show accounts) open their tab's first screen, the call actions bring back
 * the call screen.
 */
public class MainActivityIntentHandler extends AbstractIntentHandler {

    public MainActivityIntentHandler(MainActivity activity, UiManager uiManager, ICoordinator coordinator) {
        super(activity, uiManager, coordinator);
    }

    @Override
    protected boolean onHandle(Intent intent) {
        String action = intent.getAction();
        if ("com.lanvino.voip.action.ACTIVE_CALL".equals(action) || "INTENT_ACTION_INCOMING_CALL".equals(action)) {
            if (Controllers.get().phone.getCallCount() > 0) {
                // The call UI is shown only while a call exists; the dialer is opened below in
                // both cases.
                BriaVoipService.Instance().showCallUi(action, null);
            }
            return showScreen(EScreenList.DialerScreen);
        }
        if ("com.lanvino.voip.action.PHONE_TAB".equals(action) || "ACTION_WIDGET_SMP_PHONE".equals(action)) {
            return showScreen(EScreenList.DialerScreen);
        }
        if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) {
            return showScreen(EScreenList.ContactListScreen);
        }
        if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action) || "NOTIFICATION_VOIP_MISSED_CALL".equals(action)) {
            return showScreen(EScreenList.CallLogListScreen);
        }
        if ("ACTION_WIDGET_SMP_IM".equals(action) || "NOTIFICATION_UNREAD_IM".equals(action)
                || "NOTIFICATION_UNREAD_SMS".equals(action)) {
            return showScreen(EScreenList.ImListScreen);
        }
        if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
            return showScreen(EScreenList.SettingsScreen);
        }
        if ("INTENT_ACTION_SHOW_ACCOUNTS".equals(action)) {
            return showScreen(EScreenList.AccountListScreen);
        }
        // A null or unknown action matches none of the strings above.
        return false;
    }

    private boolean showScreen(IScreenEnum screen) {
        // Counts as handled when goTo returns a non-null result.
        return mCoordinator.flow().goTo(screen) != null;
    }
}
