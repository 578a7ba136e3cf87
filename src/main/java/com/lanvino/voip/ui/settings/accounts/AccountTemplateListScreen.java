/*
 * Shows a settings screen whose list view is filled by an AccountTemplateListAdapter, with a
 * header icon and title above it. The constructor finds the list, lets the adapter fill its rows
 * and handle item taps, sets the header, then tints the header icon and divider with the brand
 * colour. Each start and each refresh resynchronise the adapter with its data. No screen state is
 * saved or restored.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;

/**
 * Lists account templates to create an account from, reusing the more main screen layout.
 */
public class AccountTemplateListScreen extends AbstractSettingsScreen {
	private static final String LOG_TAG = "AccSelectMoreScreen";
    private ListView mListView;
    private AccountTemplateListAdapter mMoreScreenListAdapter;

    public AccountTemplateListScreen(MainActivity activity) {
        super(activity);

        // The list and header view ids belong to the more_main_screen layout named by
        // getLayoutResourceId.
        mListView = (ListView) getScreenLayout().findViewById(R.id.lvMainMore);        
    	mMoreScreenListAdapter = new AccountTemplateListAdapter(activity);
    	// Fills the items before setAdapter so the first layout already has rows.
    	mMoreScreenListAdapter.synchronizeViewWithData();
    	
    	// The adapter is both the data source and the click handler, so taps on a row are handled
    	// where the rows are built.
    	mListView.setOnItemClickListener(mMoreScreenListAdapter);
        mListView.setAdapter(mMoreScreenListAdapter);

        ImageView iv = (ImageView) getScreenLayout().findViewById(R.id.ivHeader_MoreMainScreen);
        // This plain icon is replaced by a tinted copy in applyColors at the end of the
        // constructor.
        iv.setImageResource(R.drawable.accounts);
        TextView tvHeader = (TextView) getScreenLayout().findViewById(R.id.tvHeader_MoreMainScreen);
        tvHeader.setText(LocalString.getStr(R.string.tAccountTypes).toUpperCase());
        
        applyColors();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG,"AccountTemplateListScreen::onStart()");
        refresh();

        // refresh only resyncs the adapter; this call makes the list view redraw its rows from the
        // new data.
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.more_main_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AccountTemplateListScreen;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
    }
    
    @Override
    public void refresh() {
    	mMoreScreenListAdapter.synchronizeViewWithData();
    }
    
    private void applyColors() {
    	// The brand colour setting is stored as a string and decoded to a colour int, which both
    	// the divider and the icon tint use.
    	int primaryColor = Coloring.get().decodeColor(getSettingsUICtrl().getStr(ESetting.ColorBrandDefault));
    	getScreenLayout().findViewById(R.id.main_more_screen_divider).setBackgroundColor(primaryColor);
        ImageView iv = (ImageView) getScreenLayout().findViewById(R.id.ivHeader_MoreMainScreen);
        Drawable d = getMainActivity().getResources().getDrawable(R.drawable.accounts);
        // SRC_ATOP paints the colour over the drawable's opaque pixels only, so the icon keeps its
        // shape.
        d.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        iv.setImageDrawable(d);
    }
}
