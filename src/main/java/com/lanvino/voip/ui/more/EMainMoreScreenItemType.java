/*
 * Defines the rows of the main More screen, each pairing a label string resource with an icon
 * resource. getString resolves the label and then passes it through brand substitution, so branded
 * wording appears in the row text.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

enum EMainMoreScreenItemType {
    eAccounts2(R.string.tAccounts, R.drawable.more_accounts),
    ePreferences(R.string.tPreferences, R.drawable.more_preferences),
    eAdvancedSettings(R.string.tAdvancedSettings, R.drawable.more_settings),
    eHelp(R.string.tHelp, R.drawable.more_help),
    eAbout(R.string.tAboutApp, R.drawable.more_about),
    eBaseLicence(R.string.tEnterLicenceKey, R.drawable.more_base_license),
    eUpgradeToPremium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
    /**
     * This constant has the same label and icon as eUpgradeToPremium, so the two rows look
     * identical and only the constant distinguishes them.
     */
    eUpgradeToPremiumInApp(R.string.tPremiumFeatures, R.drawable.more_premium_features),
    eBroadWorks(R.string.tBroadWorks, R.drawable.globe);

    private int mStringResId;
    private int mImageResId;

    EMainMoreScreenItemType(int stringResId, int imageResId) {
        mStringResId = stringResId;
        mImageResId = imageResId;
    }

    public String getString() {
        // Unlike the premium feature labels, this text goes through getBrandedString after the
        // resource lookup.
        return LocalString.getBrandedString(LocalString.getStr(mStringResId));
    }

    public int getImageResId() {
        return mImageResId;
    }

}
