package com.lanvino.voip.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.voip.R;

/**
 * Derived class for displaying search results.
 */
class SearchContactScreen extends MainContactScreen
{
    private static final String LOG_TAG = "SearchContactScreen";

    /**
     * Starts empty and keeps the last value passed to setSearchQuery.
     */
    private String   mSearchQuery;         // Saved string for refreshing results

    /**
     * Constructor
     */
    public SearchContactScreen( ContactListTab contactUI )
    {
        super( contactUI );

        mMainAct = contactUI.getMainAct();
        mContactTabUI = contactUI;
        mSearchQuery = "";
    }

    /**
     * Sets search query used 
     * 
     * @param query Search string
     */
    public void setSearchQuery( String query )
    {
        mSearchQuery = query;
    }

    /**
     * Refresh screen using saved query (for changes in background)
     */
    @Override
    public void refresh()
    {
        // The query is percent-encoded so it forms a single path segment of the filter URI; for
        // example "a b" becomes "a%20b". A "$" is left unencoded.
        String enc = Uri.encode( mSearchQuery, "$" );
        Uri uri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_FILTER_URI, enc );
        // Rows are sorted by display name. The activity manages the cursor, so the cursor follows
        // the activity's lifecycle. The list's adapter takes it in place of the previous cursor,
        // which changeCursor closes.
        Cursor c = mMainAct.getContentResolver().query( uri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME );
        mMainAct.startManagingCursor( c );
        mMainAct.stopManagingCursor( mCurAdapt.getCursor() );
        mCurAdapt.changeCursor( c );
    }

    /**
     * @see MainContactScreen#onPrepareOptionMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionMenu( Menu menu )
    {
        menu.add( 0, R.id.miClearSearch, 0, R.string.cl_menu_clear_search );
        return true;
    }

    /**
     * @see MainContactScreen#onOptionsItemSelectedEx(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelectedEx( MenuItem item )
    {
        if( item.getItemId() == R.id.miClearSearch )
        {
            // Clear search display
            mContactTabUI.switchToScreen( ContactListTab.EContactScreen.EMainScreen );
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @see MainContactScreen#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Only the first back press leaves search. Other keys and repeats return false so
            // default handling applies.
            if ( event.getRepeatCount() == 0 )
            {
                // Clear search
                mContactTabUI.switchToScreen( ContactListTab.EContactScreen.EMainScreen );
                return true;
            }
        }

        return false;
    }
}
