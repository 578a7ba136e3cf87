package com.lanvino.voip.ui.contacts.unified;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solmetro.gd.R;

/**
 * The search bar laid over the top of the unified contacts screen: opened from the search menu
 * item, closed with its back button or the Back key. While the keyboard is locked (the list is
 * being scrolled) opening the bar does not bring the keyboard up.
 */
public class ElevatedSearchHandler implements View.OnClickListener
{
    private final UnifiedContactsScreen mScreen;
    private final View mLayout;
    private final EditText mSearchBox;
    private final View mBack;
    private final View mClear;
    private boolean mKeyboardLocked;

    public ElevatedSearchHandler(UnifiedContactsScreen aScreen)
    {
        mScreen = aScreen;
        View root = aScreen.getScreenLayout();
        mLayout = root.findViewById(R.id.search_elevated_layout);
        mSearchBox = (EditText) root.findViewById(R.id.search_elevated_box);
        mBack = root.findViewById(R.id.search_elevated_back);
        mClear = root.findViewById(R.id.search_elevated_clear);
        mBack.setOnClickListener(this);
        mClear.setOnClickListener(this);
        updateClearButtonVisibility(mSearchBox.getText());
    }

    public boolean isOpen()
    {
        return mLayout.getVisibility() == View.VISIBLE;
    }

    /** Shows the bar with the text; the keyboard comes up when asked for and not locked. */
    public void open(String text, boolean showKeyboard)
    {
        mLayout.setVisibility(View.VISIBLE);
        mSearchBox.setText(text == null ? "" : text);
        mSearchBox.setSelection(mSearchBox.getText().length());
        mSearchBox.requestFocus();
        if (showKeyboard && !mKeyboardLocked)
            getInputMethodManager().showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Clears the search, hides the bar and the keyboard. */
    public void close()
    {
        mSearchBox.setText("");
        mLayout.setVisibility(View.GONE);
        getInputMethodManager().hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    public void addTextChangedListener(TextWatcher watcher)
    {
        mSearchBox.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher)
    {
        mSearchBox.removeTextChangedListener(watcher);
    }

    public void lockKeyboard()
    {
        mKeyboardLocked = true;
    }

    public void unlockKeyboard()
    {
        mKeyboardLocked = false;
    }

    public void updateClearButtonVisibility(CharSequence text)
    {
        mClear.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        if (v == mBack)
            close();
        else if (v == mClear)
            mSearchBox.setText("");
    }

    private InputMethodManager getInputMethodManager()
    {
        return (InputMethodManager) mScreen.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
