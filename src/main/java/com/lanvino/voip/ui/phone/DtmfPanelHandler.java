/*
 * Turns clicks on a twelve-key DTMF keypad into tones sent on the active call, and echoes each key
 * into an entry label. The constructor finds each button in BUTTON_IDS, registers this object as
 * its listener and keeps it in buttons. It also snapshots the label text and chooses the call to
 * target, once only. Each click in onClick appends the key's symbol, sends it through the phone
 * controller and plays a beep. disableClickListeners and enableClickListeners detach and reattach
 * the same listeners.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;

public class DtmfPanelHandler implements View.OnClickListener {

	private final String LOG_TAG = "DtmfPanelHandler";
	
	/**
	 * The constructor and both listener toggles walk this array, so adding a key needs an entry
	 * here and a matching case in onClick.
	 */
	private final int[] BUTTON_IDS =
		{ R.id.dtmf1, R.id.dtmf2, R.id.dtmf3,
		R.id.dtmf4, R.id.dtmf5, R.id.dtmf6,
		R.id.dtmf7, R.id.dtmf8, R.id.dtmf9,
		R.id.dtmf0, R.id.dtmfAstx, R.id.dtmfHash };
	
	
	
	@SuppressLint("NewApi")
	public DtmfPanelHandler(MainActivity mainActivity, View panelLayout, TextView entryLabel) {
		this.mainActivity = mainActivity;
		this.entryView = entryLabel;
		
		this.settingsCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		this.phoneCtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		this.statusBarCtrl = mainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents();
		// Snapshot of the label's text at construction. onClick clears the label while it still
		// equals this, so the first key replaces the shown text instead of being appended to it:
		// "John" becomes "5", not "John5".
		this.oldEntryViewText = entryLabel.getText().toString();
		
		this.buttons = new SparseArray<View>();
		
		for (int bid: BUTTON_IDS) {
			// panelLayout must contain every id in BUTTON_IDS, because a null result here fails on
			// the next call.
			View button = panelLayout.findViewById(bid);
			button.setOnClickListener(this);
			this.buttons.put(bid, button);
		}
		
		// prevent usage of native keyboard on panel
		if (settingsCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad)) {
			// setTextIsSelectable exists only from API 11, which is why the constructor carries
			// the NewApi suppression.
			if (Build.VERSION.SDK_INT>=11) {
				entryLabel.setRawInputType(Configuration.KEYBOARD_NOKEYS);
				entryLabel.setTextIsSelectable(true);
			}
			else {
				entryLabel.setRawInputType(Configuration.KEYBOARD_UNDEFINED);
				entryLabel.setFocusable(true);
		    }
		}
		
		//disable edit menu on dialpad
		if (settingsCtrl.getBool(ESetting.DisableEditMenuOnDialpad)) {
			entryLabel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// Returning true consumes the long press, so the label's default edit or
					// selection menu never opens.
					return true;
				}
			});
		}
		
		// find the current call
		this.calls = phoneCtrl.getCallListCopy();
		// Only the first two calls are checked, and a confirmed, not remotely held second call
		// wins over the first. With [A confirmed, B confirmed], currentCall is B. If neither
		// qualifies, currentCall stays null and later presses only repeat the status message.
		if (this.calls.size()>0) {
			if (calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED  && !calls.get(0).getRemoteHold())
				this.currentCall = calls.get(0);
			if (calls.size()>1)
				if (calls.get(1).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && !calls.get(1).getRemoteHold())
					this.currentCall = calls.get(1);
			if (this.currentCall == null)
				this.statusBarCtrl.sendNewStatusMsg(mainActivity.getString(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			entryLabel.clearFocus();
		} else {
			// An empty list leaves currentCall null, so every later click takes the inactive-call
			// branch in onClick.
			Log.e(LOG_TAG,"Call list corrupt!");
		}
	}



	private SparseArray<View> buttons;
	private ArrayList<CallData> calls;
	private CallData currentCall;
	private IPhoneUIEvents phoneCtrl;
	private MainActivity mainActivity;
	private TextView entryView;
	private ISettingsUiCtrlActions settingsCtrl;
	private INotificationsUiController statusBarCtrl;
	private String oldEntryViewText;
	

	public void onClick(View v) {
		// currentCall is fixed in the constructor and never updated, so a handler built with no
		// usable call stays inactive.
		if (this.currentCall == null)
			this.statusBarCtrl.sendNewStatusMsg(mainActivity.getString(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		else {
			int id = v.getId();
			
			int callId = this.currentCall.getCallId();
			// Comparing against the construction-time text means a label the user typed back to
			// that exact text is cleared as well.
			if (entryView.getText().toString().equals(oldEntryViewText))
				entryView.setText("");
			switch (id) {
			
				case R.id.dtmf0:
					entryView.append("0");
					phoneCtrl.sendDtmf(callId, "0");
					break;
				case R.id.dtmf1:
					entryView.append("1");
					phoneCtrl.sendDtmf(callId, "1");
					break;
				case R.id.dtmf2:
					entryView.append("2");
					phoneCtrl.sendDtmf(callId, "2");
					break;
				case R.id.dtmf3:
					entryView.append("3");
					phoneCtrl.sendDtmf(callId, "3");
					break;
				case R.id.dtmf4:
					entryView.append("4");
					phoneCtrl.sendDtmf(callId, "4");
					break;
				case R.id.dtmf5:
					entryView.append("5");
					phoneCtrl.sendDtmf(callId, "5");
					break;
				case R.id.dtmf6:
					entryView.append("6");
					phoneCtrl.sendDtmf(callId, "6");
					break;
				case R.id.dtmf7:
					entryView.append("7");
					phoneCtrl.sendDtmf(callId, "7");
					break;
				case R.id.dtmf8:
					entryView.append("8");
					phoneCtrl.sendDtmf(callId, "8");
					break;
				case R.id.dtmf9:
					entryView.append("9");
					phoneCtrl.sendDtmf(callId, "9");
					break;
					
				case R.id.dtmfAstx:
					entryView.append("*");
					phoneCtrl.sendDtmf(callId, "*");
					break;
				case R.id.dtmfHash:
					entryView.append("#");
					phoneCtrl.sendDtmf(callId, "#");
					break;
					
			
				// An unknown view id restores the original label text, but the beep below still
				// plays.
				default:
					Log.d(LOG_TAG, "This is strange. Which button is "+id+"?");
					entryView.setText(oldEntryViewText);
					break;
			}
			entryView.setSelected(true);
			// The local beep is a fixed prop tone for every key; the digit itself goes only to
			// sendDtmf.
			this.mainActivity.getUIController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
		}
		
	}
	
	
	/**
	 * Listeners set to null here are restored by enableClickListeners, which uses the same ids and
	 * the same buttons map.
	 */
	public void disableClickListeners() {
		if (this.buttons==null)
			return;
		for (int bid: BUTTON_IDS) {
			buttons.get(bid).setOnClickListener(null);
		}
	}

	public void enableClickListeners() {
		if (this.buttons==null)
			return;
		for (int bid: BUTTON_IDS) {
			View button = buttons.get(bid);
			button.setOnClickListener(this);
		}
	}
	
	/**
	 * Text captured at construction, which lets a caller put the label back after the keypad
	 * changed it.
	 */
	public String getOldEntryViewText() {
		return this.oldEntryViewText;
	}
}
