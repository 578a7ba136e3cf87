package com.lanvino.common.controller.analytics.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;

/**
 * Analytics of the Rogers brand, counted apart from the generic ones.
 */
public class RogersAnalyticsController extends GenericAnalyticsController {

	public RogersAnalyticsController(IController controller) {
		super(controller);
	}

	@Override
	protected String getStoreName() {
		return "analytics_rogers";
	}
}
