package com.lanvino.common.ui;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.util.Log;

public abstract class ScreenBase2 {
	protected TabBase<?,?,?> mTabBase;
	protected static final int MENU_OPTIONS_BASE = 0; 
	
	public ScreenBase2(TabBase<?,?,?> tabBaseUI) {
		mTabBase = tabBaseUI;
	}


	public abstract void refresh();


	
	
	/*
	 * To the extent that we need to refresh the views of this Manager, we can factor all those method-calls
	 * into this method.
	 */
	public void switchToScreen(Object[] asInstructions){
		// Before switching to the targeted screen, we need to remove all views from the
		// ScreenManager's FrameLayout
		mTabBase.getFrameLayout().removeAllViews();
		this.showScreen(asInstructions);
	}
	

	
	protected abstract void showScreen(Object[] asInstructions);


	
    public void leaveScreen() {
        Log.i("ScreenBase", "leaveScreen");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	public void onDestroy()
	{
		 Log.i("ScreenBase", "onDestroy");
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    return false;
	}

	public boolean onPrepareOptionMenu(Menu menu)
	{
		return false;
	}
	
	public boolean onOptionsItemSelectedEx(MenuItem item)
	{
		return false;
	}

}
