/*
 * Defines the five premium features offered for in-app purchase, each pairing a label string
 * resource with an icon resource. getString looks the label up through LocalString on every call,
 * so the text follows the current localisation rather than being fixed when the enum is loaded.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

enum EInAppBillingPremiumFeaturesMoreScreenItemType {
    /**
     * The G.729 and AMR-WB rows share the codec icon, so only the label tells them apart.
     */
    eG729Codec(R.string.tG729codec, R.drawable.premium_features_codec),
    eAMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec),
    eIMPS(R.string.tIMPS, R.drawable.premium_features_imps),
    eBW(R.string.tBWFeature, R.drawable.more_premium_features),
    eVideo(R.string.tVideoFeature, R.drawable.btn_camera_comm_log_details);

    private int mStringResId;
    private int mImageResId;

    EInAppBillingPremiumFeaturesMoreScreenItemType(int stringResId, int imageResId) {
        mStringResId = stringResId;
        mImageResId = imageResId;
    }

    public String getString() {
        return LocalString.getStr(mStringResId);
    }

    public int getImageResId() {
        return mImageResId;
    }

}
