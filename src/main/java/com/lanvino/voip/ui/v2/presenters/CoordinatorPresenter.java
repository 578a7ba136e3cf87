/*
 * Passes changes of the UseNewWindowManager setting on to presenter listeners. The constructor
 * registers it as an observer of the OtherSettings group, and onAppShuttingDown detaches it.
 * onSettingsChanged fires WINDOW_MANAGER_CHANGED with the setting's current value.
 */
package com.lanvino.voip.ui.v2.presenters;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.Set;

public class CoordinatorPresenter extends AbstractPresenter implements ISettingsObserver {

	public static enum Events implements IPresenterEventTypeEnum {
		WINDOW_MANAGER_CHANGED;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}
	
	public CoordinatorPresenter() {
		Controllers.get().settings.attachObserver(this, new ESettingGroup[] { ESettingGroup.OtherSettings });
	}
	
	@Override
	public Events[] getAvailableEvents() {
		return Events.values();
	}
	
	@Override
	public void onAppShuttingDown() {
		super.onAppShuttingDown();
		// Detaching stops further callbacks after shutdown.
		Controllers.get().settings.detachObserver(this);
	}
	
	// ***************************************************** \\
	// ************* ISettingsObserver interface ************ \\
	// ***************************************************** \\

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// A null set or a change of any other setting in the group is ignored.
		if (changedSettings != null && changedSettings.contains(ESetting.UseNewWindowManager)) {
			boolean isNewWindowManagerEnabled = Controllers.get().settings.getBool(ESetting.UseNewWindowManager);
			// The payload is read fresh from settings, not taken from the changed set.
			firePresenterEvent(Events.WINDOW_MANAGER_CHANGED, isNewWindowManagerEnabled);
		}
	}
	
}
