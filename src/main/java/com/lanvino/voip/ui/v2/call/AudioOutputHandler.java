/*
 * Builds the list of audio outputs from the phone controller and uses its length both to pick
 * which button the call panel shows and to fill a popup menu. A menu choice routes audio through
 * the sound manager, records it in the phone controller and then runs updateButtonState again.
 * Only one popup exists at a time, because showOutputChooser dismisses the previous one first.
 */
package com.lanvino.voip.ui.v2.call;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio routing buttons of the call page: the speaker toggle, and with a headset or Bluetooth
 * device a chooser of the audio output.
 */
public class AudioOutputHandler {
	private final CallScreenWrapper mScreen;
	private PopupMenu mChooser;

	public AudioOutputHandler(CallActivity activity) {
		this(activity.getCallScreen());
	}

	protected AudioOutputHandler(CallScreenWrapper screen) {
		mScreen = screen;
	}

	private static List<EPhoneAudioOutput> availableOutputs(IPhoneCtrlEvents phone) {
		List<EPhoneAudioOutput> outputs = new ArrayList<EPhoneAudioOutput>();
		// The list has two or three entries: earpiece or wired headset first (never both), speaker
		// second, and Bluetooth third when connected.
		outputs.add(phone.getWiredHeadsetIsPlugged() ? EPhoneAudioOutput.eWiredHeadset : EPhoneAudioOutput.eHandsetEarpiece);
		outputs.add(EPhoneAudioOutput.eSpeakerPhone);
		if (phone.isBluetoothConnected())
			outputs.add(EPhoneAudioOutput.eBluetooth);
		return outputs;
	}

	/**
	 * The output chooser replaces the speaker button while more than two outputs exist.
	 */
	public void updateButtonState() {
		IPhoneCtrlEvents phone = Controllers.get().phone;
		// Longer than two only when Bluetooth is in the list; for example, a plugged headset and
		// no Bluetooth give [eWiredHeadset, eSpeakerPhone], size 2, so the speaker toggle shows.
		boolean chooser = availableOutputs(phone).size() > 2;
		mScreen.callPanel.output.setVisibility(chooser ? View.VISIBLE : View.GONE);
		mScreen.callPanel.speaker.setVisibility(chooser ? View.GONE : View.VISIBLE);
		mScreen.callPanel.speaker.setChecked(phone.isSpeakerphoneOn());
	}

	public void showOutputChooser(ViewGroup layout) {
		dismissOutputChooser();
		final IPhoneCtrlEvents phone = Controllers.get().phone;
		final List<EPhoneAudioOutput> outputs = availableOutputs(phone);
		mChooser = new PopupMenu(layout.getContext(), mScreen.callPanel.output);
		for (int i = 0; i < outputs.size(); i++) {
			// The menu label comes from the enum name: drop the first character, then put a space
			// between each lower-upper pair, so eWiredHeadset becomes WiredHeadset and then Wired
			// Headset.
			String name = outputs.get(i).name().substring(1).replaceAll("([a-z])([A-Z])", "$1 $2");
			// The item id and order are the list index, which the listener maps back to the output
			// through the same list.
			mChooser.getMenu().add(Menu.NONE, i, i, name).setCheckable(true).setChecked(outputs.get(i) == phone.getPhoneAudioOutput());
		}
		mChooser.setOnMenuItemClickListener(item -> {
			EPhoneAudioOutput output = outputs.get(item.getItemId());
			SipStackManager.getInstance().getSoundManager().setAudioOutput(output);
			// Speakerphone is turned on only when the speaker was chosen.
			SipStackManager.getInstance().getSoundManager().changeSpkPhState(false, output == EPhoneAudioOutput.eSpeakerPhone);
			phone.setPhoneAudioOutputVariable(output);
			updateButtonState();
			return true;
		});
		mChooser.show();
	}

	public void dismissOutputChooser() {
		if (mChooser != null) {
			mChooser.dismiss();
			mChooser = null;
		}
	}
}
