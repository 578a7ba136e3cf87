/*
 * Holds one flag for the More tab and exposes it through getUICtrlEvents, which returns this
 * object. It attaches to no core controller, so shutdown has nothing to undo.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * State of the More tab that outlives its screens.
 */
public class MoreTabUiCtrl extends SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, Void> implements IMoreTabUiCtrlEvents
{
	/**
	 * The field is volatile, so a value set on one thread is seen by a reader on another. It
	 * starts false.
	 */
	private volatile boolean mSkipAccTemplateScreen;

	public MoreTabUiCtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller)
	{
	}

	@Override
	public IMoreTabUiCtrlEvents getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
	}

	@Override
	public boolean getSkipAccTemplateScreen()
	{
		return mSkipAccTemplateScreen;
	}

	@Override
	public void setSkipAccTemplateScreen(boolean skip)
	{
		mSkipAccTemplateScreen = skip;
	}
}
