package com.lanvino.voip.ui.v2.presenters;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

/**
 * Presenter of the preferences screen; the preferences fragment the screen holds does the work,
 * so it fires no events.
 */
public class PreferencesPresenter extends AbstractPresenter {

	@Override
	public IPresenterEventTypeEnum[] getAvailableEvents() {
		return new IPresenterEventTypeEnum[0];
	}
}
