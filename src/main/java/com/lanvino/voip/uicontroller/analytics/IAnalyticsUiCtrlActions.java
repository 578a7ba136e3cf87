/*
 * Declares the single analytics action screens can call, collectAnalyticsData, and a state enum
 * with the one value eDefault.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IAnalyticsUiCtrlActions extends IUICtrlEvents {

	static public enum EAnalyticsUiCtrlState implements IUIStateEnum {
		eDefault
	}

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event);
}
