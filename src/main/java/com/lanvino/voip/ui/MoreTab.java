/*
 * The More tab: it hosts the More screens in its frame layout and tracks which EMoreScreen is
 * current. When it connects to the service, it restores the last visited screen and its parameter
 * and subscribes to the More-tab UI controller. That controller can then switch screens or set the
 * remembered screen. When the UI is destroyed, the current screen and parameter are saved in
 * EMoreScreen's static state, every screen is told to tear down, and the observer is detached.
 */
package com.lanvino.voip.ui;

import android.view.KeyEvent;

import com.lanvino.common.ui.ETabBase;
import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.ui.TabBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

public class MoreTab extends TabBase<IUIController, BriaVoipService, MainActBase<BriaVoipService, IUIController>>
	implements IMoreTabUiCtrlObserver
{
	private IUIController mUiController;
	/**
	 * It starts at the root screen, and onConnectedToService replaces it with the last visited
	 * one.
	 */
	private EMoreScreen mCurrentMoreScreen = EMoreScreen.eMain;
	
	@Override
	public ETabBase getETab()
	{
		return EBriaTab.eMoreTab;
	}
	
	@Override
	public void onConnectedToService()
	{
		mUiController = getMainAct().getUIController();

		// The parameter is put back on the enum value before switchToScreen, so the screen can
		// read it while building its view.
		mCurrentMoreScreen = EMoreScreen.sGetLastVisitedMoreScreen();
		mCurrentMoreScreen.setParam(EMoreScreen.smParamOfLastVisitedMoreScreen);
		mCurrentMoreScreen.getMoreScreen(this).switchToScreen();
		mUiController.getMoreTabUICBase().getObservable().attachObserver(this);
	}

	@Override
	public void onDestroyUI()
	{
		Log.d("UI", "last leaving phone screen " + mCurrentMoreScreen);
		mCurrentMoreScreen.leaveScreen();
		EMoreScreen.sSetLastVisitedMoreScreen(mCurrentMoreScreen);
		// Saved with the screen type, so onConnectedToService can restore both together.
		EMoreScreen.smParamOfLastVisitedMoreScreen = mCurrentMoreScreen.getParam();

		// Every screen type gets onDestroyUI, not just the current one. This lets, for example,
		// the main screen save an open dialog.
		for (EMoreScreen eMoreScreenI : EMoreScreen.values()) eMoreScreenI.onDestroyUI();

		if (mUiController != null)
		{
			// Detached and nulled only if it was attached, so destroying the UI before the service
			// connects does not touch the controller.
			mUiController.getMoreTabUICBase().getObservable().detachObserver(this);
			mUiController = null;
		}
		super.onDestroyUI();
	}

	@Override
	public void updateTabVisibilityForCurrentScreen(ETabBase eGroupingTab)
	{
		// every More screen is shown with the tabs
	}

	@Override
	public void callFrom(String f)
	{
	}
	
	public void showMoreScreen(EMoreScreen moreScreen)
	{
		// The old screen's leaveScreen runs before the current value changes, and the new screen's
		// switchToScreen clears the frame before adding its view.
		getMoreScreen(mCurrentMoreScreen).leaveScreen();
		mCurrentMoreScreen = moreScreen;
		getMoreScreen(mCurrentMoreScreen).switchToScreen();
	}
	
	public MoreScreen getMoreScreen(EMoreScreen eMoreScreen)
	{
		return eMoreScreen.getMoreScreen(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys go to the current screen; with no current screen or screen object, the key is
		// reported as unhandled.
		return (mCurrentMoreScreen != null  &&  mCurrentMoreScreen.getMoreScreen(this) != null) ?
			mCurrentMoreScreen.getMoreScreen(this).onKeyDown(keyCode, event) :
			false;
	}
	
	public INotificationsUiController getStBarUICtrlEvents()
	{
		return mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents();
	}

	/******* IMoreTabUiCtrlObserver implementation ********/

	public void onShowMoreScreen(EMoreScreen eMoreScreen)
	{
		showMoreScreen(eMoreScreen);
	}

	public void onSetLastVisitedScreen(EMoreScreen eMoreScreen)
	{
		// Only the remembered screen changes here; the visible screen stays as it is until the
		// next connect.
		EMoreScreen.sSetLastVisitedMoreScreen(eMoreScreen);
	}
}
