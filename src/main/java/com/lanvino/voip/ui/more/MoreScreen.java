/*
 * Base class for the screens shown in the more tab's frame layout. switchToScreen() empties the
 * frame and lets the subclass build its view in showScreen(); only when the activity is running
 * and the more tab is the current tab does it then update tab visibility and call the
 * justPresentedToUser() hook. leaveScreenB() calls the notMorePresentedToUser() hook under the
 * same check before leaveScreen(). Back-key handling and backToPreviousScreen() move to the parent
 * screen type given by EMoreScreen, and dialogs are delegated to that screen type as well.
 */
package com.lanvino.voip.ui.more;

import android.app.Dialog;
import android.view.KeyEvent;

import com.lanvino.voip.ui.MainAct;

/*
 * 'Abstract' class of more tab screen
 */
abstract class MoreScreen
{
	private static final String LOG_TAG = "MoreScreen";

	/**
	 * Owning tab, used for the frame layout, the activity and screen switching.
	 */
	protected MoreTab mMoreTab;

	MoreScreen(MoreTab aMyMoreTab)
	{
		mMoreTab = aMyMoreTab;
	}

	/**
	 * When tab is switched to this screen, it call showScreen();
	 */
	public final void switchToScreen()
	{

		// Views of the previously shown screen are removed first, so showScreen() adds into an
		// empty frame.
		mMoreTab.getFrameLayout().removeAllViews();
		showScreen();

        // The presented hook fires only if the user can see the screen now: the activity is
        // running and the more tab is the selected tab.
        if ( mMoreTab.getMainAct().getActState() == MainAct.EActState2.eRunning  &&  mMoreTab.getMainAct().getCurrentTab() == mMoreTab.getETab() ){
        	justPresentedToUserB();
        }

	}
	
	//Base call for updating tab visibility based on screen parameters 
    private void _updateTabsVisibility(){
    	// Each screen type decides through areTabsVisible() whether the tab bar is shown while it
    	// is displayed.
    	mMoreTab.getMainAct().updateTabsVisibility( getScreenType().areTabsVisible() );
    }

	
	//Called when this screen is left
	//
	public final void leaveScreenB(){
		
        // The hidden hook runs before leaveScreen(), and only under the same visibility condition
        // as in switchToScreen().
        if ( mMoreTab.getMainAct().getActState() == MainAct.EActState2.eRunning  &&  mMoreTab.getMainAct().getCurrentTab() == mMoreTab.getETab() )
            notMorePresentedToUserB();
        
        leaveScreen();
	}

	//Called from leaveScreenB()
	//
	public void leaveScreen(){	
		
	}

	
	/**
	 * Tab visibility is updated before the subclass hook runs.
	 */
	public final void justPresentedToUserB(){
        _updateTabsVisibility();		
		justPresentedToUser();
	}


	//Called when User sees the tab content.
    protected void justPresentedToUser(){
    	
    }

    
	public final void notMorePresentedToUserB(){
    			
		notMorePresentedToUser();
	}

    
    //Called when something occluded this tab view.
    protected void notMorePresentedToUser(){
    	
    }

    public abstract void refresh();
	
	protected abstract void showScreen();
	
	public abstract EMoreScreen getScreenType();

	public abstract void onDestroyUI();
	
	/**
	 * Returns true only when the key was consumed; a first back press with no parent screen type
	 * returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			EMoreScreen parent = getScreenType().getParentScreenType();
			if (parent != null)
			{
				mMoreTab.showMoreScreen(parent);
				handled = true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			// Left/right pad keys are consumed only when the frame layout holds focus and the
			// screen is one of the seven listed types; other screens let the event through.
			handled = mMoreTab.getFrameLayout().hasFocus() 
			&& (getScreenType() == EMoreScreen.eMain || getScreenType() == EMoreScreen.eAccounts2
			 || getScreenType() == EMoreScreen.eAccountTemplateSelect || getScreenType() == EMoreScreen.eBaseLicence
			 || getScreenType() == EMoreScreen.eG729LicenceKey || getScreenType() == EMoreScreen.eUpgradeToPremium || getScreenType() == EMoreScreen.eUpgradeToPremiumInApp);
		}
		
		return handled;
	}

	public void backToPreviousScreen()
	{
		// Does nothing when the screen type has no parent.
		EMoreScreen parent = getScreenType().getParentScreenType();
		if(parent!=null)
			mMoreTab.showMoreScreen(parent);
	}
	
	final void showDialog(int aDlgId)
	{
		getScreenType().showDialog(aDlgId);
	}
	
	/**
	 * Default creates no dialog; screens that show dialogs override this.
	 */
	Dialog onCreateDialogMine(int aDlgId)
	{
		return(null);
	}	
	
	final void removeDialog(int aDlgId)
	{
		getScreenType().removeDialog(aDlgId);
	}
}
