/*
 * Base for the screens shown inside the contact tab's frame, giving them a shared lifecycle, a
 * search box and back-key handling. switchToScreen clears the frame and calls the subclass's
 * showScreen. The justPresentedToUser and notMorePresentedToUser hooks run only while the activity
 * is running and this tab is current, and leaveScreenB is the matching exit path. controlSearchBox
 * toggles a search box laid over the activity, whose text changes go to MainAct.searchContacts;
 * both clearSearchStuff and onKeyDown close that box and reset the search.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;

import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainAct;

public abstract class BuddyBaseScreen {
	
	private final static String LOG_TAG = "BuddyScreen";
	
	protected static final int MENU_OPTIONS_BASE = 0;
	/**
	 * Static, so search mode is shared by every screen instance instead of being tracked per
	 * screen.
	 */
	public static boolean mSearchMode = false;
	protected ContactBuddyTab mBuddyListTab;
	
	// search
	protected EditText mSearchEdit = null;
	protected ViewGroup mSearchView = null;
	/**
	 * True once a non-empty search was sent, so closing or emptying the box sends one empty search
	 * to restore the full list.
	 */
	protected boolean mEverSearched = false;
	protected String mFilterText;
	
	public BuddyBaseScreen(final ContactBuddyTab aBuddyListTab) {
		mBuddyListTab = aBuddyListTab;	
	}
	
	public void refreshList() {  }
	
	public final void switchToScreen() {
		mBuddyListTab.getFrameLayout().removeAllViews();
		showScreen();

		// Hooks and tab visibility are skipped when the activity is not running or another tab is
		// showing, so they fire only for a screen the user can see.
		if(mBuddyListTab.getMainAct().getActState() == MainAct.EActState2.eRunning && mBuddyListTab.getMainAct().getCurrentTab() == mBuddyListTab.getETab()){
			justPresentedToUserB();
		}
	}
	
	protected abstract void showScreen();

	private void _updateTabsVisibility()
	{
		mBuddyListTab.getMainAct().updateTabsVisibility(getScreenType().areTabsVisible());
	}	

	public final boolean clearSearchBoxB() {
		return clearSearchStuff();
	}
	
	/**
	 * Returns true only when a visible search box was hidden, letting callers know the event was
	 * consumed.
	 */
	protected boolean clearSearchStuff() {
		boolean ret = false;
		Log.i(LOG_TAG, "BuddyBaseScreen.clearSearchStuff() - "+mEverSearched);
		if(mSearchView!=null && mSearchView.getVisibility()==View.VISIBLE) {
			mSearchView.setVisibility(View.GONE);
			mSearchMode = false;
			mBuddyListTab.getMainAct().forceHideKeyboard();

	    	if(mEverSearched) {
	    		mEverSearched = false;
	    		mBuddyListTab.getMainAct().searchContacts("");
	    	}
	    	ret = true;
		}
		return ret;
	}
	
	public abstract void onDestroyUI();	

	protected void controlSearchBox() {
		if(mSearchMode) {
			clearSearchStuff();
		} else {
			// Any earlier search view is detached before a fresh one is inflated, so repeated
			// toggling never stacks boxes.
			if(mSearchView!=null && mSearchView.getParent()!=null)
				((ViewGroup)mSearchView.getParent()).removeView(mSearchView);
			mSearchView = (ViewGroup)View.inflate(mBuddyListTab.getMainAct(),R.layout.search_box,null);
			mSearchEdit = (EditText)mSearchView.findViewById(R.id.search_edit);
			if(this instanceof BuddyListScreen)
				mSearchEdit.setHint(R.string.tSearchBuddiesHint);
			else
				mSearchEdit.setHint(R.string.tSearchHint);
			mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

			mSearchEdit.addTextChangedListener(new TextWatcher() {
	             public void afterTextChanged(Editable s){}
	             public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	             public void onTextChanged(CharSequence s, int start, int before, int count) {
	            	String sText =""+s;
	             	sText = sText.trim();
	             	// Example: typing "a" sends "a" and sets mEverSearched; deleting it sends ""
	             	// once and clears the flag; further empty changes send nothing.
	             	if(sText.length()>0 || mEverSearched) {
	             		mBuddyListTab.getMainAct().searchContacts(sText);	
	             		mEverSearched = true;
	             		mSearchEdit.requestFocus();
	             	}
	             	if(sText.length()==0)
	             		mEverSearched = false;
	             }
        	});
			// The box is added as extra content over the activity, not inside the tab frame, so
			// switchToScreen's removeAllViews does not remove it.
			mBuddyListTab.getMainAct().addContentView(mSearchView, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
			mSearchMode = true;
			mSearchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager)mBuddyListTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	public abstract EBuddyScreen getScreenType();
	
	final void showDialog(final int id)	{
		getScreenType().showDialog(id);
	}
	
	/**
	 * Returns null by default, so no dialog is created for the id.
	 */
	Dialog onCreateDialogMine(final int id) {
		return null;
	}

	final void removeDialog(final int id)	{
		getScreenType().removeDialog(id);
	}

	/**
	 * Common for every screen
	 * 
	 * @param aClearSearchBox clear search box from UI or not
	 */
	public final void leaveScreenB(final boolean aClearSearchBox) {
		// Uses the same running-and-current-tab check as switchToScreen, so the exit hook runs
		// under the same condition as the enter hook.
		if(mBuddyListTab.getMainAct().getActState() == MainAct.EActState2.eRunning && mBuddyListTab.getMainAct().getCurrentTab() == mBuddyListTab.getETab()){
			notMorePresentedToUserB();
		}
		if (aClearSearchBox) {
			clearSearchStuff();
		}
		leaveScreen();
	}
	
	/** Common for every screen */
	public void leaveScreen() {
		Log.i(LOG_TAG, "leaveScreen()");
	}
	
	public final void justPresentedToUserB() {
		_updateTabsVisibility();
		this.justPresentedToUser();
	}
	
	protected void justPresentedToUser() { }
	
	public final void notMorePresentedToUserB() {
		notMorePresentedToUser();
	}
	
	protected void notMorePresentedToUser() { }
	
	/** Handles back button. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(LOG_TAG, "onKeyDown() KEYCODE_BACK pressed.");
	    	// A first back press closes a visible search box and restores the unfiltered list,
	    	// without hiding the keyboard as clearSearchStuff does.
	    	if(mSearchView!=null && mSearchView.getVisibility()==View.VISIBLE) {
	    		mSearchView.setVisibility(View.GONE);
	    		mSearchMode = false;
	    		if(mEverSearched) {
	    			mEverSearched = false;
	    			mBuddyListTab.getMainAct().searchContacts("");
	    		}
	    		return true;
	    	}
		}

    	// Repeated events from a held back key are ignored. A screen with a parent type goes back;
    	// otherwise a non-empty mFilterText is cleared by an empty search, and a false return
    	// leaves the key to the caller.
    	if (keyCode == KeyEvent.KEYCODE_BACK
    			&& event.getRepeatCount() == 0) {
			EBuddyScreen lParentScreenType = getScreenType().getParentScreenType(); 
			if (lParentScreenType != null) {
				mBuddyListTab.backToPreviousScreen();
				return true;
			}
			if(mFilterText!=null && !mFilterText.equals("")) {
				mBuddyListTab.getMainAct().searchContacts("");
				return true;
			}
        }
    	return false;
	}
	
	public boolean onCreateOptionsMenu(Menu aMenu) {	
		return false;
	}

	public boolean onPrepareOptionMenu(Menu aMenu){
		return false;
	}

	public boolean onOptionsItemSelectedEx(MenuItem aMenuItem){
		return false;
	}

	/** Common for every screen */
	public void refresh() { 
		Log.i(LOG_TAG, "refresh()");
	}
	
	public void searchContacts(CharSequence s) {
		Log.i(LOG_TAG, "searchContacts for "+s);
	}

}
