package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipAccount;

/**
 * An intercom call: an outgoing call of an intercom call type, which the far end answers by
 * itself.
 */
public class OutgoingIntercomCallFeature extends OutgoingCallFeature {
	/**
	 * Scheme that marks a dialled number as an intercom destination, e.g. "intercom:200".
	 */
	private static final String INTERCOM_SCHEME = "intercom:";

	public OutgoingIntercomCallFeature(CallManager callManager, String accountUri, String number, EEncryptAudio encryptAudio, boolean video, CallData.ECallType intercomType) {
		super(callManager, accountUri, number.startsWith(INTERCOM_SCHEME) ? number.substring(INTERCOM_SCHEME.length()) : number, encryptAudio, video);
		mCallType = intercomType;
	}

	/**
	 * INTERCOM_1TO1 for an "intercom:" number when one-to-one intercom is enabled, else Generic.
	 */
	public static CallData.ECallType isIntercomNumber(ISettingsCtrlActions settings, String number) {
		if (number != null && number.startsWith(INTERCOM_SCHEME)
				&& settings.getBool(ESetting.FeatureIntercom) && settings.getBool(ESetting.OneToOneIntercomEnabled))
			return CallData.ECallType.INTERCOM_1TO1;
		return CallData.ECallType.Generic;
	}

	@Override
	public void setSipAccount(SipAccount sipAccount, CallData.ECallType callType) {
		CallData.ECallType intercomType = mCallType;
		super.setSipAccount(sipAccount, callType);
		mCallType = intercomType;
	}
}
