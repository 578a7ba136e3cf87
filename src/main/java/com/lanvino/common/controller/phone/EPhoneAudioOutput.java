package com.lanvino.common.controller.phone;

/**
 * Where call audio is played.
 */
public enum EPhoneAudioOutput {
	eDefault,
	eHandsetEarpiece,
	eSpeakerPhone,
	eWiredHeadset,
	eRingtone,
	eBluetooth
}
