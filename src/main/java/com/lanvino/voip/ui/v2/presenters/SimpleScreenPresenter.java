package com.lanvino.voip.ui.v2.presenters;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

/**
 * Presenter of the coordinator screens that show controller data directly (dialer, call log, IM
 * and account lists); it fires no events.
 */
public class SimpleScreenPresenter extends AbstractPresenter {

	@Override
	public IPresenterEventTypeEnum[] getAvailableEvents() {
		return new IPresenterEventTypeEnum[0];
	}
}
