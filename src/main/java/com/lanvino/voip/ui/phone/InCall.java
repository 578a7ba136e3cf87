/*
 * Builds the single-call in-call screen after the base screen has started, reading call data from
 * the inherited mCall1 and mCalls. onStart stops when there are no calls. Otherwise
 * showIncallScreen routes every control's clicks to this screen, looks up all views and fills
 * them. It shows name and extension according to the deployment variant, then codec, encryption,
 * photo, toggle states, call state text and the contact-details chevron. mapColoringViews pairs
 * view ids with color settings. onNativeCallTerminated re-enables the add-call button that
 * showIncallScreen disables during a native call.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class InCall extends IncallPhoneScreen{

	public InCall(MainActivity mainActivity) {
		super(mainActivity);
	}
	
	@Override
	protected int getLayoutResourceId() {
		// Every id looked up in showIncallScreen and mapColoringViews must exist in this layout.
		return R.layout.phone_incall_2;
	}
	
	public EScreen getScreen() {
		return EScreen.InCall; 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// With no calls, onStart returns before any view is looked up, so the view fields stay
		// unset; onNativeCallTerminated checks for that.
		if (mCalls.size() == 0) {
			Log.e("IncallPhoneScreen", "InCall - number of calls is zero");
			return;
		}

		showIncallScreen();		
	}

	private void showIncallScreen() {
		// Initialize click listeners for all controls.
		int[] incallBtnIds = {
				R.id.ibAddCall_Incall,			
				R.id.ibHangupCall_Incall,			
				R.id.ibBackToCall_Incall,
				R.id.tibHoldCall_Incall,	
				R.id.ibVideo_Incall,
				R.id.tibMute_Incall,
				R.id.ibDtmfKeypad_Incall,	
				R.id.tibSpeakerphone_Incall,
				R.id.ibIncallDeviceOutput
		};	
		// Each control, toggles included, sends its click to this screen rather than to its own
		// listener.
		for (int id : incallBtnIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
				
		
		
		// INVISIBLE rather than GONE keeps the hidden button's space, so the remaining buttons
		// keep their positions.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton)) {
			(getScreenLayout().findViewById(R.id.tibHoldCall_Incall)).setVisibility(View.INVISIBLE);
		}
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton)) {
			(getScreenLayout().findViewById(R.id.ibAddCall_Incall)).setVisibility(View.INVISIBLE);
		}
		
		
		// Find all controls.
		mTvDisplayName_Incall = (TextView)getScreenLayout().findViewById(R.id.tvDisplayName_Incall);
		mTvExtension_Incall = (TextView)getScreenLayout().findViewById(R.id.tvExtension_Incall);
		mTvCallState_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCallState_Incall);
		mTvTime_Incall = (TextView)getScreenLayout().findViewById(R.id.tvTime_Incall);
		mTvCodec_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCodec_Incall);
		mTvPktLoss_Incall = (TextView)getScreenLayout().findViewById(R.id.tvPktLoss_Incall);
		mIvContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_Incall);
		mIvRecordingIndicator_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivRecordingState_Incall);
		mIvMicVuMeter_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivMicVuMeter_Incall);
		mIvSpeakVuMeter_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivSpeakVuMeter_Incall);
		mTvCallMediaEncrypted_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCallMediaEncrypted_Incall);
		mTibSpeakerphone_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibSpeakerphone_Incall);
		mDeviceOutput = (ImageView)getScreenLayout().findViewById(R.id.ibIncallDeviceOutput);
		
		mTibMute_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibMute_Incall);
		mTibHoldCall_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibHoldCall_Incall);
		mIbAddCall_Incall = (ImageView)getScreenLayout().findViewById(R.id.ibAddCall_Incall);
		mIbVideo_Incall = (ImageView)getScreenLayout().findViewById(R.id.ibVideo_Incall);
		mLlActionBar_Incall = (LinearLayout)getScreenLayout().findViewById(R.id.llActionBar_Incall);
		mIbBackToCall_InCall = (ImageButton)getScreenLayout().findViewById(R.id.ibBackToCall_Incall);
		
		mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mPoorNetworkQualityInidicator_Incall = (LinearLayout) getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_Incall);
		
		
		
		// Special handling
		mTvCallState_Incall.setSelected(true);
		
		// Prepare for unified layout
		mCall2 = null;
		// The mCurr fields point at this layout's indicator and meter views, so code that works
		// through them updates the single-call views.
		mCurrentIncallLayout = EIncallLayout.eIncall;
		mCurrIvRecordingIndicator = mIvRecordingIndicator_Incall;
		mCurrIvMicVuMeter = mIvMicVuMeter_Incall;
		mCurrIvSpeakVuMeter = mIvSpeakVuMeter_Incall;
		

		// fullExtenison keeps the raw remote user even after strExtension1 is blanked below, and
		// every variant compares the display name against it.
		String strExtension1 = mCall1.getRemoteUser();
		String strDisplayName1 = mCall1.getRemoteDisplayName();
		String strDisplayName = "";
		String emptyExtension = "";
		String fullExtenison = strExtension1;
		String strContactMethod = mCall1.getContactMethod();
		
		// With no display name, the user becomes the name and the extension goes blank. Display ""
		// with user "1001" gives name "1001" and extension "", which then matches fullExtenison
		// and takes the hide-extension branches.
		if (TextUtils.isEmpty(strDisplayName1)) {
			strDisplayName1 = strExtension1;
			strExtension1 = emptyExtension;
		}

		if (Utils.isMetaswitch()) {
			// When the name is just the number, the formatted number becomes the name; otherwise
			// the name is kept and the formatted number is shown as the extension.
			String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(fullExtenison);
			if (strDisplayName1.equals(fullExtenison)) {
				// hide extension
				strDisplayName = formattedMetaswitchExtension;
				mTvExtension_Incall.setText(emptyExtension);				
			}
			else {
				strDisplayName = strDisplayName1;
				mTvExtension_Incall.setText(formattedMetaswitchExtension);
			}			
		}
		else if (Utils.isPhytter()) {
			// Both branches keep the name unchanged; the extension shows only when the name
			// differs from the raw user.
			if (strDisplayName1.equals(fullExtenison)) {
				// hide extension
				strDisplayName = strDisplayName1;
				mTvExtension_Incall.setText(emptyExtension);				
			}
			else {
				// show extension
				strDisplayName = strDisplayName1;
				mTvExtension_Incall.setText(strExtension1);
			}		
		} else if (Utils.isGenbandAny()) {
			boolean modified = false;
			// A call-grabber number shows the last call's name and user when the call was pushed
			// to VoIP. Otherwise it shows a fixed label. A push with no last call leaves modified
			// false and falls through to the plain name and extension.
			if (getMainActivity().isCallGrabber(fullExtenison)) {
				if (getPhoneUICtrl().isPushedToVoip()) {
					// Pushed from cell phone
					CallData pushedToCellCall = getPhoneUICtrl().getLastCall();
					if (pushedToCellCall != null) {
						// Get text from call
						strDisplayName = pushedToCellCall.getRemoteDisplayName();
						mTvExtension_Incall.setText(pushedToCellCall.getRemoteUser());
						modified = true;
					}
				}
				else {
					// Call grabber call
					strDisplayName = "Call Grabber";
					mTvExtension_Incall.setText(LocalString.getStr(R.string.tCallGrabberItem));
					modified = true;
				}
					
			}
			
			if (!modified) {
				strDisplayName = strDisplayName1;
				mTvExtension_Incall.setText(strExtension1);				
			}
		} else {
			if (strDisplayName1.equals(fullExtenison)) {
				// hide extension and try to format number
				strDisplayName = PhoneScreen.formatPhoneNumber(strDisplayName1, mDefaultNumberSeparator);
				mTvExtension_Incall.setText(emptyExtension);				
			}
			else {
				// show display name as is and the formatted extension
				strDisplayName = strDisplayName1;
				// The name is kept and the extension is formatted, with the contact method
				// appended. Name "Alice", user "5551234" and method "mobile" show "Alice" over the
				// formatted number followed by " (mobile)".
				mTvExtension_Incall.setText(PhoneScreen.formatPhoneNumber(strExtension1, mDefaultNumberSeparator)+(TextUtils.isEmpty(strContactMethod)?"":" ("+strContactMethod+")"));
			}	
		}
		
		int extraContacts = -1;
		if (mCall1 != null) {
			// Number of contacts sharing this number, minus one. Three matches append "(+2 more)",
			// while one match gives 0 and appends nothing.
			extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall1.getRemoteUser())-1;
		}
		if (extraContacts>0)
			strDisplayName += "(+"+extraContacts+" more)";
		
		mTvDisplayName_Incall.setText(strDisplayName);

		// Set codec info.
		String strMediaCodec = mCall1.getMediaCodec();
		Boolean isEncrypted = mCall1.getIsAudioEncrypted();
		
		mTvCodec_Incall.setText(LocalString.getStr(R.string.tCodec, strMediaCodec));
		mTvCallMediaEncrypted_Incall.setVisibility(isEncrypted ? View.VISIBLE : View.GONE);
		
		// The codec text is set first and hidden afterward, so it is filled in even when this
		// setting hides it.
		if (mSettingsUiCtrl.getBool(ESetting.HideAudioCodec)) {
			mTvCodec_Incall.setVisibility(View.GONE);
		}
		
		// try to load contact if not provided in CallData
		Bitmap image = null;
		if (mCall1 != null && mCall1.getPhoto() != null) {
			image = mCall1.getPhoto();
		}
		
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		if (settings.getBool(ESetting.ContactImage)) {
			if (mCall1.getRemotePhoto() != null) {
				if (mCall1.getRemotePhoto() == null) {
					if (image != null) {
						// found contact photo, setting it
						mIvContactImage.setImageBitmap(image);
					}
				}
				else {
					// setting photo from CallData
					mIvContactImage.setImageBitmap(mCall1.getRemotePhoto());
				}
			}
			else{	
				// in case we don't have any photo associated in the call
				// then check if was loaded through local contact search
				if (image != null) {
					mIvContactImage.setImageBitmap(image);
				} else { 
					// The default avatar is set before any Genband load, so it shows while that
					// load runs on another thread. It also stays if no photo is obtained.
					mIvContactImage.setImageResource(R.drawable.company_avatar);
					if (mCall1 != null && mCall1.getCallInfo()!=null && !mCall1.getCallInfo().equals("")) {
						if (settings.genbandEnabled()) {
							// chances are that user's photo can be obtained (tricky Genband method), 
							// otherwise let's show default image
							GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall1);
						}
					}
					else {
						mIvContactImage.setImageResource(R.drawable.company_avatar);
					}
				}
			}
		}
		
		// Check speakerphone for Huge screen size			
		verifySpeakerPhoneOnAtHugeScreen();
			
		// Set speaker on/off.
		boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		// The speakerphone state is read after verifySpeakerPhoneOnAtHugeScreen, so the toggle
		// reflects the state after that check.
		mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
			
		// Set microphone mute on/off.
		boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();

		mTibMute_Incall.setChecked(bMicrMuteOn);

		// Set hold on/off
		mTibHoldCall_Incall.setChecked(mCall1.getOnHold());
		
		// Add-call stays disabled while a native call runs; onNativeCallTerminated switches it
		// back to the enabled image.
		if (getPhoneUICtrl().isNativeCallInProgress()) {
			mIbAddCall_Incall.setEnabled(false);
			mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call_disabled);
		} else {
			mIbAddCall_Incall.setEnabled(true);
			mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call);
		}

		// Both the feature flag and the user setting must be on for either meter to show.
		boolean audioMetersVisible = settings.getBool(ESetting.FeatureAudioMeters) 
				&& settings.getBool(ESetting.ShowAudioMeters);
		
		mIvSpeakVuMeter_Incall.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
		mIvMicVuMeter_Incall.setVisibility(audioMetersVisible ? View.VISIBLE : View.GONE);
		
		// Show/hide call recording indicator.
		_updateRecordingIndicator(mIvRecordingIndicator_Incall,
				getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused());

		// Set call state.
		String strCallState;
		// The user's own hold is checked first, so a call held on both sides reads as on hold, not
		// as held by the other party.
		if (mCall1.getOnHold()) {
			strCallState = LocalString.getStr(R.string.tOnHold);
		} else if (mCall1.getRemoteHold()) {
			strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
		} else {
			strCallState = LocalString.getStr(R.string.tInCall);
		}

		mTvCallState_Incall.setText(strCallState);
			
		// Enable/Disable video button depending on the hold state
		mIbVideo_Incall.setEnabled((!mCall1.getOnHold()) && (!mCall1.getRemoteHold()));
		// Video is enabled only when neither side holds the call.
		updateVideoBtnVisibilityInCall();
	
		// Update profile image with the one coming from Facebook, if applicable
		{
			// This runs after the other photo sources, so a Facebook picture, when present and
			// ContactImage is on, replaces any image set above.
			IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
			Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriend1Id);
			if (pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				mIvContactImage.setImageBitmap(pic);
			}
		}
		
		// Show/Hide contact details access
		mIvContactDetailsChevron.setOnClickListener(this);
		CallData correctData;
		if (mCall2!=null) {
			correctData = mCall2;
		}
		else {
			correctData = mCall1;
		}
		IContactsUICtrlEvents contactsUiCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		int cid = contactsUiCtrl.getContactIdByNumber(correctData.getRemoteUser());
		// The chevron is shown only when the remote number resolves to a contact id above -1; its
		// clicks also go to this screen.
		if (cid> -1) {
			mIvContactDetailsChevron.setVisibility(View.VISIBLE);
		}
		else {
			mIvContactDetailsChevron.setVisibility(View.GONE);
		}
		
		// All child views get fonts first, then the name and call state views are passed again
		// with true, so the second call decides their font.
		Utils.applyFontsToAllChildViews(getScreenLayout(), false);
		Utils.applyFontToTextView(mTvDisplayName_Incall, true);
		Utils.applyFontToTextView(mTvCallState_Incall, true);
		
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		// background
		addColorViewMapping(R.id.incall_topDimmedArea, null, ESetting.ColorCallBackground);		

		// foreground text
		addColorViewMapping(R.id.tvDisplayName_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvTime_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.tvCallMediaEncrypted_Incall, ESetting.ColorCallText, ESetting.ColorSelection);
		
		// recording indicator
		addColorViewMapping(R.id.llColoredSemiTransparentArea_Incall, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvRecordingState_Incall, ESetting.ColorCallText, null);
		
		// poor network indicator and call state
		addColorViewMapping(R.id.llPoorNetworkIndicator_Incall, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvCallState_Incall, ESetting.ColorCallText, null);

		// network quality warning		
		addColorViewMapping(R.id.tvNetworkIssue_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvPktLoss_Incall, null, ESetting.ColorSelection);
		
		// call control background
		addColorViewMapping(R.id.incall_callControlLayout, null, ESetting.ColorCallBackground);	
		
		// codec info
		addColorViewMapping(R.id.tvCodec_Incall, ESetting.ColorCallText, null);
		
		// buttons
		addColorViewMapping(R.id.tibMute_Incall, null, ESetting.ColorBrandDefault);	
		addColorViewMapping(R.id.ibDtmfKeypad_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);		
		addColorViewMapping(R.id.tibSpeakerphone_Incall, null, ESetting.ColorBrandDefault);		
		addColorViewMapping(R.id.tibHoldCall_Incall, null, ESetting.ColorBrandDefault);		
		addColorViewMapping(R.id.ibIncallDeviceOutput, ESetting.ColorCallText, ESetting.ColorBrandDefault);		
		addColorViewMapping(R.id.ibAddCall_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);		
		addColorViewMapping(R.id.ibVideo_Incall,  ESetting.ColorCallText, ESetting.ColorBrandDefault);
	}

	@Override
	public void onNativeCallTerminated() {
		// The add-call view is set only in showIncallScreen, which onStart skips when there are no
		// calls, hence the null check.
		if (mIbAddCall_Incall != null) {
			mIbAddCall_Incall.setEnabled(true);
			mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call);
		}
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
	}
	
}
