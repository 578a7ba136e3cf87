/*
 * Hosts the call-log tab as two screens, a main list and a detail view. Each screen is built
 * lazily and only one is shown at a time. When the service connects, the tab fetches the UI
 * controller and shows the main screen. From then on, menu and key events go to whichever screen
 * is current. switchScreen leaves the old screen before entering the new one, and
 * backToPreviousScreen returns from detail to main.
 */
package com.lanvino.voip.ui;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.ui.ETabBase;
import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.ui.ScreenBase;
import com.lanvino.common.ui.TabBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

public class CommLogTab extends	TabBase<IUIController, BriaVoipService, MainActBase<BriaVoipService, IUIController>> {
	
	public enum ELogScreen {
		eMain,
		eLogDetail,
	};
	
	private ELogScreen mCurrentScreen;
	private LogMainScreen mMainScreen;
	private LogDetailScreen mDetailScreen;
	private IUIController mUIController;

	@Override
	public ETabBase getETab() {
		return EBriaTab.eCallLogTab;
	}

	@Override
	public void onConnectedToService() {
		mUIController = getMainAct().getUIController();
		// Starts on the main screen each time the service connects; until then mCurrentScreen
		// stays null, which onDestroyUI checks for.
		mCurrentScreen = ELogScreen.eMain;
		getScreen(mCurrentScreen).switchToScreen(null);
	}

	@Override
	public void onDestroyUI() {
		// Null means onConnectedToService never ran, so there is no shown screen to leave or
		// destroy.
		if (mCurrentScreen != null) {
			getScreen(mCurrentScreen).leaveScreen();
			for (ELogScreen s : ELogScreen.values()){
				getScreen(s).onDestroy();
			}
		}else{
			Log.d("mCurrentScreen == null!");
		}
		
		mMainAct = null;
		mUIController = null;
	}

	@Override
	public void updateTabVisibilityForCurrentScreen(ETabBase eGroupingTab) {
		// both log screens are shown with the tabs
	}

	@Override
	public void callFrom(String number) {
	}

	/**
	 * Builds each screen on first request and returns the same instance afterwards. A null
	 * argument returns null, so the menu and key forwarding below needs mCurrentScreen set by
	 * onConnectedToService first.
	 */
	ScreenBase getScreen(ELogScreen screen) {
		ScreenBase ret = null;
		if (screen == ELogScreen.eMain) {
			if (mMainScreen == null)
				mMainScreen = new LogMainScreen(this);
			ret = mMainScreen;
		} else if (screen == ELogScreen.eLogDetail) {
			if (mDetailScreen == null)
				mDetailScreen = new LogDetailScreen(this);
			ret = mDetailScreen;
		}
		return ret;
	}
	
	@Override
	public void onResume() {
		Log.d("CommLogTab", "onResume");
		// Only the detail screen is refreshed on resume, and only if it has been created.
		if(mDetailScreen != null){
			mDetailScreen.updateView();
		}
	}
	
	/**
	 * Returns true only when it moved from the detail screen to the main one, telling the caller
	 * the back step was handled here.
	 */
	public boolean backToPreviousScreen() {
		boolean ret = false;
		if (mCurrentScreen == ELogScreen.eLogDetail){
			switchScreen(ELogScreen.eMain);
			ret = true;
		}
		return ret;
	}

	public void switchScreen(ELogScreen newScreen) {
		// Leaving before mCurrentScreen is replaced makes sure leaveScreen reaches the screen that
		// was actually shown.
		getScreen(mCurrentScreen).leaveScreen();
		mCurrentScreen = newScreen;
		getScreen(mCurrentScreen).switchToScreen(null);
	}
	
	public IUIController getUIController(){
		return mUIController;
	}
	
    public INotificationsUiController getStBarUICtrlEvents() {
        // Reads through the controller set in onConnectedToService and cleared in onDestroyUI, so
        // it needs the service connected and the UI not yet destroyed.
        return mUIController.getStatusBarUICBase().getUICtrlEvents();
    }

    @Override
    public boolean onCreateOptionsMenuEx(Menu menu) {
        return getScreen(mCurrentScreen).onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return getScreen(mCurrentScreen).onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelectedEx(MenuItem item) {
        return getScreen(mCurrentScreen).onOptionsItemSelectedEx(item);
    }

    @Override
    public boolean onPrepareOptionsMenuEx(Menu menu) {
        return getScreen(mCurrentScreen).onPrepareOptionMenu(menu);
    }
}
