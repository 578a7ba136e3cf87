/*
 * Base for each screen shown inside the phone tab's frame layout. PhoneTab calls switchToScreen to
 * enter a screen, which clears the frame and then runs the subclass's showScreen, and calls
 * leaveScreen when moving away. The back key and backToPreviousScreen go to the parent screen that
 * this screen's EPhoneScreen type reports, through PhoneTab.showScreen. The class also supplies a
 * dash formatter for 7-, 10- and 11-digit numbers and a helper that brings the main activity and
 * the phone tab to the front.
 */
package com.lanvino.voip.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.voip.uicontroller.IUIController;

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

    /** Call desired screen's show method from PhoneTab */
    public final void switchToScreen()
    {
        // Clearing first keeps the previous screen's views from staying in the frame next to the
        // layout that showScreen adds. Because the method is final, every subclass keeps this
        // order.
        mPhoneTab.getFrameLayout().removeAllViewsInLayout();
        showScreen();
    }

    /** Show correct screen from PhoneTab */
    protected abstract void showScreen();

    /** Correctly leave this screen */
    public void leaveScreen()
    {
    }

    /** Provides back-button behavior */
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if( keyCode == KeyEvent.KEYCODE_BACK )
        // Suppress any other keys other than 'back'
        {
            // Only the first back event counts; auto-repeat events from a held key fall through
            // and return false.
            if( event.getRepeatCount() == 0 )
            {
                EPhoneScreen parentScreenType = getScreenType().getParentScreenType();
                // A screen with no parent does not consume the back key, so it reaches default
                // handling through the false return.
                if( parentScreenType != null )
                {
                    mPhoneTab.showScreen( parentScreenType );
                    return true;
                }
            }
        }
        return false;
    }

    public void backToPreviousScreen()
    {
        EPhoneScreen parentScreenType = getScreenType().getParentScreenType();
        if( parentScreenType != null )
        {
            mPhoneTab.showScreen( parentScreenType );
        }
    }

    /** Return enum type of this screen. Used to do screen changes in PhoneTab */
    public abstract EPhoneScreen getScreenType();

    /** Return java object for parameter of screen */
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

    public String formatPhoneNumber( String inString )
    {
        String new_digits = new String();
        new_digits = "";
        // Examples: "6045551234" gives "604-555-1234" and "5551234" gives "555-1234".
        // "16045551234" drops the leading 1 and gives "604-555-1234". Any other length, or 11
        // digits not starting with 1, comes back unchanged.
        if( inString.length() == 10 )
        {
            new_digits = inString.substring( 0, 3 );
            new_digits += "-";
            new_digits += inString.substring( 3, 6 );
            new_digits += "-";
            new_digits += inString.substring( 6, 10 );
        }
        else if( inString.length() == 7 )
        {
            new_digits = inString.substring( 0, 3 );
            new_digits += "-";
            new_digits += inString.substring( 3, 7 );
        }
        else if( ( inString.length() == 11 ) && ( inString.startsWith( "1" ) ) )
        {
            new_digits = inString.substring( 1, 4 );
            new_digits += "-";
            new_digits += inString.substring( 4, 7 );
            new_digits += "-";
            new_digits += inString.substring( 7, 11 );
        }
        else
        {
            new_digits = inString;
        }
        return new_digits;
    }

    protected void moveMainActAndPhoneTabToForeground()
    {
        IUIController uic = mPhoneTab.getMainAct().getUIController();
        // While a native call is in progress, the main activity is not pulled to the front and the
        // tab is not changed.
        boolean forcedHold = uic.getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress();
        if( !forcedHold )
        {
            ComponentName comp = new ComponentName( uic.getContext(), mPhoneTab.getMainAct().getClass().getName() );
            Intent myInt = new Intent().setComponent( comp );

            // NEW_TASK is needed to start an activity from a context that is not an activity.
            // REORDER_TO_FRONT brings an existing instance of the main activity forward instead of
            // stacking a new one.
            myInt.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            myInt.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            uic.getContext().startActivity( myInt );

            mPhoneTab.getMainAct().setActiveTab( EBriaTab.ePhoneTab );
        }
    }

}
