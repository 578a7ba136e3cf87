/*
 * Drives the buddy list search from a text field. Each text change is trimmed and passed to
 * BuddyListAdapter as the search filter, and a clear button is shown while the trimmed text is
 * non-empty and hidden otherwise. Adapter and button are both optional and set through setters;
 * until they are set, typing changes nothing.
 */
package com.lanvino.voip.ui.im.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class DialogSearchWatcher implements TextWatcher
{
    private BuddyListAdapter dialogAdapter;
    private View clearButton;
    
    public DialogSearchWatcher()
    {
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Whitespace-only input counts as empty, so it resets the filter and hides the clear
        // button.
        String searchFilter = s == null ? "" : s.toString().trim();
        
        if (!searchFilter.isEmpty())
        {
            if (dialogAdapter != null)
            {
                dialogAdapter.setSearchFilter(searchFilter);
            }
            
            if (clearButton != null)
            {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dialogAdapter != null)
            {
                dialogAdapter.setSearchFilter("");
            }
            
            if (clearButton != null)
            {
                clearButton.setVisibility(View.GONE);
            }
        }
    }
    
    public void setClearButton(View aClearBtn)
    {
        clearButton = aClearBtn;
    }
    
    public void setAdapter(BuddyListAdapter aAdapter)
    {
        dialogAdapter = aAdapter;
    }
}
