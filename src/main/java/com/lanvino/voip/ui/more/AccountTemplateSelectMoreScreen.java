package com.lanvino.voip.ui.more;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;

/**
 * Lists account templates to create an account from, reusing the more main screen layout.
 */
class AccountTemplateSelectMoreScreen extends MoreScreen {
	private static final String LOG_TAG = "AccSelectMoreScreen";
	private ViewGroup mInflatedView;
    private ListView mListView;
    private AccountTemplateSelectMoreScreenListAdapter mMoreScreenListAdapter;

    AccountTemplateSelectMoreScreen(MoreTab moreTab) {
        super(moreTab);

        mInflatedView = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_main_screen, null);

        mListView = (ListView) mInflatedView.findViewById(R.id.lvMainMore);        
    	mMoreScreenListAdapter = new AccountTemplateSelectMoreScreenListAdapter(mMoreTab, this);
    	// Fills the items before setAdapter so the first layout already has rows.
    	mMoreScreenListAdapter.synchronizeViewWithData();
    	
    	mListView.setOnItemClickListener(mMoreScreenListAdapter);
        mListView.setAdapter(mMoreScreenListAdapter);

        ImageView iv = (ImageView) mInflatedView.findViewById(R.id.ivHeader_MoreMainScreen);
        iv.setImageResource(R.drawable.accounts);
        TextView tvHeader = (TextView) mInflatedView.findViewById(R.id.tvHeader_MoreMainScreen);
        tvHeader.setText(LocalString.getStr(R.string.tAccountTypes).toUpperCase());
        
        applyColors();
    }

    @Override
    protected void showScreen() {
        Log.d(LOG_TAG,"AccountTemplateSelectMoreScreen::showScreen()");
        refresh();

        // put the layout in the frame
        mMoreTab.getFrameLayout().addView(mInflatedView);

        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public EMoreScreen getScreenType() {
        return EMoreScreen.eAccountTemplateSelect;
    }
    
    @Override
    public void refresh() {
    	mMoreScreenListAdapter.synchronizeViewWithData();
    }
    
    @Override
    public void onDestroyUI() {
    	// Detaches the settings observer the adapter registered in its constructor.
    	mMoreScreenListAdapter.onDestroyUI();
    }
    
    private void applyColors() {
    	mInflatedView.findViewById(R.id.main_more_screen_divider).setBackgroundColor(ColorHelper.getPrimaryColor());
    	mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
        ImageView iv = (ImageView) mInflatedView.findViewById(R.id.ivHeader_MoreMainScreen);
        iv.setImageDrawable(ColorHelper.getDrawable(R.drawable.accounts));
    }

	protected void clearScreen() {
	        // remove the layout from the frame
        mMoreTab.getFrameLayout().removeView(mInflatedView);
	}
}
