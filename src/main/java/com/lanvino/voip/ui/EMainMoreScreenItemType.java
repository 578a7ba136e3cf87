/*
 * Lists the entries of the More menu, each pairing a string resource for its label with a drawable
 * for its icon.
 */
package com.lanvino.voip.ui;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

enum EMainMoreScreenItemType {
	eSettings		  		(R.string.tSettings,		R.drawable.more_settings),
	eAccounts2        		(R.string.tAccounts,		R.drawable.more_send_log),
	eHelp	              	(R.string.tHelp,			R.drawable.more_help),
	eAbout            		(R.string.tAbout,			R.drawable.more_about),
	eBaseLicence      		(R.string.tEnterLicenceKey, R.drawable.more_base_license),
	eUpgradeToPremium      	(R.string.tPremiumFeatures, R.drawable.more_premium_features),
	;
	private int mStringResId;
	private int mImageResId;
	
	EMainMoreScreenItemType(int stringResId, int imageResId) {
		mStringResId = stringResId;
		mImageResId = imageResId;
	}
	
	/**
	 * Looks the label up at call time. Only the About item differs: it reads as its label, a
	 * space, then Utils.getApplicationName().
	 */
	public String getString() {
		if (this ==eAbout){
			return LocalString.getStr(mStringResId)+" "+Utils.getApplicationName();
		}else{
			return LocalString.getStr(mStringResId);
		}
	}

	public int getImageResId() {
		return mImageResId;
	}

}
