package com.lanvino.common.controller.analytics;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * The analytics controller sends no events.
 */
public interface IAnalyticsCtrlObserver extends IRealCtrlObserver {

}
