package com.lanvino.voip.ui.phone;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.voip.ui.MainAct;

/**
 * Abstract class to represent a screen of PhoneTab UI.
 */
abstract class PhoneScreen
{
    protected PhoneTab mPhoneTab;

    PhoneScreen( PhoneTab phoneTab )
    {
        mPhoneTab = phoneTab;
    }

    /** Called when PhoneTab's UI is destroyed */
    public abstract void onDestroyUI();

    /** Called in PhoneTab.onPhoneUIShutdown() */
    public void onDestroyPhoneUiCtrl()
    {
    }

    /** Return enum type of this screen. Used to do screen changes in PhoneTab */
    public abstract EPhoneScreen getScreenType();

    /** Show correct screen from PhoneTab */
    protected abstract void showScreen();

    /** Call desired screen's show method from PhoneTab */
    public final void switchToScreen()
    {
        // Clears the frame before the new screen adds its layout.
        mPhoneTab.getFrameLayout().removeAllViews();
        showScreen();

        if( isPhoneTabPresented() )
            justPresentedToUserB();
    }

    /** True while MainAct runs and shows the phone tab */
    private boolean isPhoneTabPresented()
    {
        MainAct mainAct = mPhoneTab.getMainAct();
        return mainAct.getActState() == MainAct.EActState2.eRunning && mainAct.getCurrentTab() == mPhoneTab.getETab();
    }

    /** Called by PhoneTab when this screen is left */
    public final void leaveScreenB()
    {
        if( isPhoneTabPresented() )
            notMorePresentedToUserB();
        leaveScreen();
    }

    /** Correctly leave this screen */
    public void leaveScreen()
    {
    }

    public final void justPresentedToUserB()
    {
        mPhoneTab.getMainAct().updateTabsVisibility( getScreenType().areTabsVisible() );
        justPresentedToUser();
    }

    /** Called when the user sees this screen */
    protected void justPresentedToUser()
    {
    }

    public final void notMorePresentedToUserB()
    {
        notMorePresentedToUser();
    }

    /** Called when something occluded this screen */
    protected void notMorePresentedToUser()
    {
    }

    /** Provides back-button behavior */
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Only the first press acts; without a parent the key falls through.
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
        {
            EPhoneScreen parentScreenType = getScreenType().getParentScreenType();
            if( parentScreenType != null )
            {
                mPhoneTab.showScreen( parentScreenType );
                return true;
            }
        }
        return false;
    }

    public void backToPreviousScreen()
    {
        EPhoneScreen parentScreenType = getScreenType().getParentScreenType();
        if( parentScreenType != null )
            mPhoneTab.showScreen( parentScreenType );
    }

    /** Return java object for parameter of screen, set by PhoneTab on the enum constant */
    protected Object getParam()
    {
        return getScreenType().getParam();
    }

    public boolean onPrepareOptionsMenuEx( Menu menu )
    {
        return true;
    }

    public boolean onOptionsItemSelectedEx( MenuItem item )
    {
        return false;
    }

    /** Dialogs this screen showed through EPhoneScreen.showDialog() */
    Dialog onCreateDialogMine( int dlgId )
    {
        return null;
    }

    /** Called by PhoneTab for the in-call screens */
    public void setPoorNetworkQuality( boolean poor )
    {
    }

    /**
     * Groups the digits by length with the given separator: "5551234567" becomes
     * "555-123-4567", "5551234" becomes "555-1234", "15551234567" becomes "555-123-4567".
     * Any other length is returned unchanged.
     */
    public static String formatPhoneNumber( String inString, String separator )
    {
        if( inString == null )
            return inString;
        if( inString.length() == 11 && inString.startsWith( "1" ) )
            inString = inString.substring( 1 );
        else if( inString.length() == 11 )
            return inString;

        if( inString.length() == 10 )
            return inString.substring( 0, 3 ) + separator + inString.substring( 3, 6 ) + separator + inString.substring( 6 );
        if( inString.length() == 7 )
            return inString.substring( 0, 3 ) + separator + inString.substring( 3 );
        return inString;
    }
}
