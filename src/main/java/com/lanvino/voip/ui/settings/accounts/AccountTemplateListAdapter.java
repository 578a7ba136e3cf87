/*
 * Builds the list of account templates that a new account can be started from, and turns a tap on
 * a row into the account details screen. synchronizeViewWithData fills mItems from the settings
 * controller: it filters by feature flags, sorts the non-generic templates by template type, and
 * puts the generic ones first or last. getView builds a fresh row for each position. onItemClick
 * checks licence, purchase and presence settings for XMPP templates, then hands the template to
 * the accounts controller through EAccountAction.eCreateNew. The adapter lock guards only the
 * rebuild, not the reads of mItems.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AccountTemplateListAdapter extends BaseAdapter 
														implements AdapterView.OnItemClickListener {
	private static String LOG_TAG = AccountTemplateListAdapter.class.getSimpleName();
	
    /**
     * Rows in display order. synchronizeViewWithData clears and rebuilds this list, and every
     * position argument indexes it.
     */
    private ArrayList<AccTemplate> mItems = new ArrayList<AccTemplate>();
    private MainActivity mMainActivity;
    private ISettingsUiCtrlActions mSettingsCtrl;
    private IAccountsUiCtrlActions mAccountsCtrl;
    private Context mContext;
    /**
     * Sentinel row compared by identity: a spinner row that clicks ignore. This version lists the
     * templates the settings hold, so the row is never added.
     */
    private AccTemplate
            loadingProgressItem;

    public AccountTemplateListAdapter(MainActivity activity){
        mMainActivity = activity;
        mSettingsCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mAccountsCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mContext = activity;
    }
    
    /**
     * An XMPP template, generic or not, is kept only while FeatureImps is on and
     * FeatureHideXmppAcc is off. Other templates always pass the filter. Generic templates are
     * collected apart so they can be placed as a block after sorting.
     */
    public void synchronizeViewWithData(){
        synchronized (this )
	    {
	    	mItems.clear();
	    	
	    	List<AccTemplate> lAccTemplates = mSettingsCtrl.getAccountTemplates();
        	List<AccTemplate> lGenericTemplates = new ArrayList<AccTemplate>();

        	for(int i=0; i<lAccTemplates.size(); i++){
	        	AccTemplate lAccTemplate = lAccTemplates.get(i);
	        	boolean isFeatureImps = mSettingsCtrl.getBool(ESetting.FeatureImps);
	        	boolean isFeatureHideXmpp = mSettingsCtrl.getBool(ESetting.FeatureHideXmppAcc);
	        	if (lAccTemplate.getTemplateType() != EAccTemplateType.Generic) {
                    if (lAccTemplate.getAccountType() == EAccountType.Xmpp) {
                        if (isFeatureImps && !isFeatureHideXmpp) {
                            mItems.add(lAccTemplate);
                        }
                    } else {
                        mItems.add(lAccTemplate);
                    }	        		
	        	}
	        	else {
                    if (lAccTemplate.getAccountType() == EAccountType.Xmpp) {
                        if (isFeatureImps && !isFeatureHideXmpp) {
                            lGenericTemplates.add(lAccTemplate);
                        }
                    } else  {
                        lGenericTemplates.add(lAccTemplate);
                    }
	        	}
	        }

	  		// Only the non-generic templates are sorted at this point. Collections.sort is stable,
	  		// so templates of equal type keep the order the settings returned.
	  		Collections.sort(mItems, new AccTemplateOrderComparator());
	        
	        // With FeatureHideGenericAcc set, generic templates are dropped entirely. Otherwise
	        // FeatureShowGenericAccLast chooses whether they go after or before the sorted block.
	        if(!mSettingsCtrl.getBool(ESetting.FeatureHideGenericAcc)){
	        	if (mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)) {
		        	for(int i=0; i<lGenericTemplates.size(); i++){
		        		mItems.add(lGenericTemplates.get(i)); 
		        	}
	        	}
	        	else {
		        	// Inserting at index 0 from last to first keeps the generic block in its
		        	// original order. With generics [G1,G2] and sorted [A,B], G2 gives [G2,A,B],
		        	// and then G1 gives [G1,G2,A,B].
		        	for(int i=lGenericTemplates.size()-1; i>=0; i--){
		        		mItems.add(0, lGenericTemplates.get(i)); 
		        	}	        		
	        	}
	        }
    	}
    }
    
    public int getCount(){
        return mItems.size();
    }
    
    public Object getItem(int position){
        return mItems.get(position);
    }
    
    public long getItemId(int position){
        // The id is just the position, so it changes whenever a resync reorders the rows.
        return position;
    }
    
    /**
     * convertView is not reused, so a new row is built on every call. Sizes follow the parent
     * width: for a width of 600, the icon takes 200, the text takes 400, and the text padding is
     * 25.
     */
    public View getView(int position, View convertView, ViewGroup parent){

        int height = mContext.getResources()
                .getDimensionPixelSize(R.dimen.moreMainScreenListItem_itemHeight);
        int width = parent.getWidth();
        int imageWidth = width/3;
        int textWidth = width - imageWidth;
        AccTemplate acc = mItems.get(position);

        LinearLayout layout = new LinearLayout(mContext);
        if (acc == loadingProgressItem) {
        	ProgressBar pb = new ProgressBar(mContext);
        	pb.setIndeterminate(true);
        	pb.setPadding(5, 5, 5, 5);
            layout.addView(pb, height, height);
        }
        else {
	        ImageView iv = new ImageView(mContext);
        	layout.addView(iv, imageWidth, height);
        	BitmapDrawable bitmap = acc.getIcon();
        	if(bitmap != null){
               iv.setImageDrawable(acc.getIcon());
        	}
	    }
        TextView tv = new TextView(mContext);
        tv.setPadding(width/24,0,0,0);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        String accTitle = acc.getName();
        // The names "Generic" and "Generic XMPP" are replaced by localized titles. Every other
        // template name is shown exactly as stored.
        if (accTitle.equals("Generic")) {
        	accTitle = LocalString.getStr(R.string.tAccTitleGeneric);
        }
        else if (accTitle.equals("Generic XMPP")) {
        	accTitle = LocalString.getStr(R.string.tAccTitleGenericXMPP);
        }
        tv.setText(accTitle);
        tv.setTextColor(mContext.getResources().getColor(R.color.neutralTextColor));

        if (acc == loadingProgressItem) {
	        tv.setTextSize(20);
	        // The spinner is a square with sides equal to the row height, so the text gets the
	        // rest of the width.
	        layout.addView(tv, width - height, height);
        }
        else {
	        tv.setTextSize(22);
	        layout.addView(tv, textWidth, height);
        }

        return layout;
    }

	public boolean isEnabled(int position){
        return true;
    }

	/**
	 * Resolves the tapped row and either shows a toast explaining why the account cannot be
	 * created, or opens account creation for that template.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		AccTemplate selectedAccountTemplate = mItems.get(position);
		if (selectedAccountTemplate == loadingProgressItem)
			return;

		if(selectedAccountTemplate == null){
			Log.e(LOG_TAG, "not expected: selectedAccountTemplate==null");
		}
		
		IBillingUiCtrlActions inAppBillinigUICtrl =
				mMainActivity.getUIController().getBillingUICBase().getUICtrlEvents();
		
		// For XMPP outside a trial, three conditions apply in order: FeatureImps must be on, then
		// FeatureAutoBuyImps or a purchased IMPSFeature, then ImPresence. A trial licence skips
		// the purchase check. If FeatureImps is off, the tap does nothing and shows no message.
		if (selectedAccountTemplate.getAccountType() == EAccountType.Xmpp) {
			EBaseLicenseType appBaseLicenseType = LicenseUtil.getAppBaseLicenseType();	
	        if (appBaseLicenseType != EBaseLicenseType.eTrial) {
	        	if(mSettingsCtrl.getBool(ESetting.FeatureImps)) {
		        	if(!mSettingsCtrl.getBool(ESetting.FeatureAutoBuyImps) && 
		        			!inAppBillinigUICtrl.isPurchased(EBillingItem.IMPSFeature)) {
			        	String lText = LocalString.getStr(R.string.tXmppPremiumFeatureAlert);
			            CustomToast.makeText(mContext,lText,Toast.LENGTH_LONG).show();
		        	}
		        	else if(!mSettingsCtrl.getBool(ESetting.ImPresence)) {
		        		String lText = LocalString.getStr(R.string.tXmppEnableIMPSAlert);
			            CustomToast.makeText(mContext,lText,Toast.LENGTH_LONG).show();
		        	} else {
		        		createNewAccount(selectedAccountTemplate);
		        	}
	        	}
	        } else if  (appBaseLicenseType == EBaseLicenseType.eTrial) {
	        	if(mSettingsCtrl.getBool(ESetting.FeatureImps)) {
	        		if(!mSettingsCtrl.getBool(ESetting.ImPresence)) {
	        			String lText = LocalString.getStr(R.string.tXmppEnableIMPSAlert);
	        			CustomToast.makeText(mContext,lText,Toast.LENGTH_LONG).show();
	        		} else {
	        			createNewAccount(selectedAccountTemplate);
	        		}
	        	}
	        }
		}
		else {
				createNewAccount(selectedAccountTemplate);
		}
	}

	private void createNewAccount(AccTemplate selectedAccountTemplate) {
		// The template is stored on the shared eCreateNew constant itself. It therefore has to be
		// set before that constant is passed to the accounts controller and the details screen is
		// shown.
		EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
		mAccountsCtrl.setAccountAction(EAccountAction.eCreateNew);
		_launchAccountDetailsActivity();
	}

	private void _launchAccountDetailsActivity() {
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountDetailsScreen);
	}
	
	/**
	 * Enum compareTo follows declaration order, so templates are ordered by where their type is
	 * declared in EAccTemplateType.
	 */
	public class AccTemplateOrderComparator implements Comparator<AccTemplate> {
		public int compare(AccTemplate at1, AccTemplate at2) {
			return at1.getTemplateType().compareTo(at2.getTemplateType());
		}
	}
}
