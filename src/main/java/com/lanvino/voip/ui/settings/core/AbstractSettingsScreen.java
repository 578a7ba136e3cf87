/*
 * Gives every settings-tab screen the settings and accounts UI controllers. They are fetched once
 * from the activity's UI controller in the constructor and kept for the screen's life, and each
 * such screen is filed under the Settings screen group.
 */
package com.lanvino.voip.ui.settings.core;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Base of the screens of the settings tab, with the settings and accounts UI controllers at hand.
 */
public abstract class AbstractSettingsScreen extends BaseScreen {
	private final ISettingsUiCtrlActions mSettingsUiCtrl;
	private final IAccountsUiCtrlActions mAccountsUiCtrl;

	public AbstractSettingsScreen(MainActivity activity) {
		super(activity);
		mSettingsUiCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	protected ISettingsUiCtrlActions getSettingsUICtrl() {
		return mSettingsUiCtrl;
	}

	protected IAccountsUiCtrlActions getAccountsUICtrl() {
		return mAccountsUiCtrl;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		// Every subclass falls in this group unless it overrides this method.
		return EScreenGroup.Settings;
	}
}
