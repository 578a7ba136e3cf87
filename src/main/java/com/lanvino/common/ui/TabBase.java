package com.lanvino.common.ui;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.Log;

public abstract class TabBase<TUiControllerConcrete extends IUIControllerBase, 
									 TBriaServiceConcrete extends BriaService<TUiControllerConcrete>, 
									 TMainActConcrete extends MainActBase<TBriaServiceConcrete, TUiControllerConcrete>> 
{

	private static final String LOG_TAG = "TabBase";

	private FrameLayout mTabFrameLayout;
	
	protected TMainActConcrete mMainAct = null;
	
	public TabBase() {
	}
	
	/**
	 * 
	 * Initialize the Tab using the Activity of the MainAct and the FrameLayout for this tab.
	 * @param mainAct the activity of the MainAct
	 * @param tabFrameLayout the FrameLayout belonging to this tab
	 */
	public void initialize(TMainActConcrete mainAct, FrameLayout tabFrameLayout) {
		Log.d(LOG_TAG, "Entering TabBase::initilize() ; this=="+this+" ; mMainAct=="+mMainAct);
		mMainAct = mainAct;
		mTabFrameLayout = tabFrameLayout;
		Log.d(LOG_TAG, "Exiting TabBase::initilize() ; this=="+this+" ; mMainAct=="+mMainAct);
	}

	
	public FrameLayout getFrameLayout() {
		return mTabFrameLayout;
	}
	
	public TMainActConcrete getMainAct() {
		return mMainAct;
	}
	
	public abstract ETabBase getETab();

	
	
	/**
	 * When the UiConnection is established, the onConnected() method in the MainActBase will in turn 
	 * call the onConnectedToService() method for every tab which extends TabBase.
	 */
	public abstract void onConnectedToService();
	
	
	
	/**
	 * Updates the tab's visibility for the screen currently shown.
	 * @param eGroupingTab ETab which holds the updated value of the SreenManager's visibility
	 */
	public abstract void updateTabVisibilityForCurrentScreen(ETabBase eGroupingTab);	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
  	  	return false;
    }
	
	public void onDestroyUI() {
		Log.d(LOG_TAG, "Entering TabBase::onDestroyUI() ; this=="+this+" ; mMainAct=="+mMainAct);
		mTabFrameLayout=null;
		mMainAct = null;
		Log.d(LOG_TAG, "Exiting TabBase::onDestroyUI() ; this=="+this+" ; mMainAct=="+mMainAct);
	}
	
	
	/**
	 * Hook for performing the screen switch; does nothing by default.
	 * @param screenOrdinal ordinal of the targeted screen
	 */
	public void showScreen(int screenOrdinal)
	{
		
	}
	
	
	public boolean onCreateOptionsMenuEx(Menu menu)
	{
		return true;
	}

	public boolean onPrepareOptionsMenuEx(Menu menu)
	{
		return true;
	}
	
	public boolean onOptionsItemSelectedEx(MenuItem item)
	{
		return false;
	}

	public void onResume()
	{
  }

	/**
	 * Call coming in from somewhere else... just forward it to a tab that needs to know
	 * 
	 * @param fromNum the number to call
	 */
  public void callFrom(String fromNum)
  {
  	
  }

}
