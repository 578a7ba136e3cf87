/*
 * Shows the ringing-call screen, where the user drags one of two slider panels to answer or
 * decline, with optional buttons to push the call to mobile or send it to voicemail. onCreate
 * takes a copy of the phone controller's call list and checks its first two entries. It then fills
 * in the caller name, the account label and the avatar, turns the screen on with a wake lock, and
 * points the volume keys at the ring stream. Later updates for the ringing call refresh the name
 * and picture, including a Facebook profile picture that is requested by friend ID and arrives
 * through onFacebookFriendPictureChanged. Opening the accept panel holds any active call first and
 * then accepts. onStop undoes the wake lock and the volume stream, and finishes MainActivity if it
 * was opened only for a call the user neither answered nor declined.
 */
package com.lanvino.voip.ui.phone;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.GuiUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.Panel;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.model.GraphUser;

import java.util.ArrayList;

/**
 * Registers itself as an observer of the phone and Facebook UI controllers in the constructor, and
 * detaches from both in onDestroy.
 */
public class IncomingCallPhoneScreen
	extends PhoneBaseScreen 
	implements 
	android.view.View.OnClickListener,
	IPhoneUIObserver,
	IFacebookUiCtrlObserver,
	Panel.OnPanelListener
{
	private static final String LOG_TAG = "IncomingCallPhoneScreen";

	/**
	 * Static, so every instance shares one lock. It is created lazily in onCreate, acquired each
	 * time a ringing call is shown, and released in onStop if it is still held.
	 */
	static PowerManager.WakeLock mWakelock = null;
	static KeyguardManager mKeyguardManager = null;
	
	/**
	 * The ringing call picked in onCreate, or null when neither of the first two calls is incoming
	 * or early.
	 */
	private CallData mCall;
	private CallData mCall1;
	private CallData mCall2;
	/**
	 * Assigned only in onCreate from a copy of the controller's list. refreshDisplayName and
	 * onPanelOpened read this snapshot.
	 */
	private ArrayList <CallData> mCalls;
	/**
	 * -1 means no ringing call was found. OnCallDataUpdated ignores every other call ID, and
	 * answer, decline and disposition actions send this ID to the phone controller.
	 */
	private int mIncomingCallId = -1;
	/**
	 * ID of a non-ringing call to put on hold when answering. -1 means there is nothing to hold.
	 */
	private int mActiveCallId = -1;
	private String mFacebookFriendId;

	/**
	 * The activity's volume stream from before this screen, restored in onStop. Null means there
	 * is nothing to restore.
	 */
	private Integer mVolumeCtlStream = null;
	/**
	 * The drag zone the slider is currently in, so onPanelMoved swaps drawables only when the zone
	 * changes.
	 */
	private PanelState mPanelState = PanelState.Closed;
	/**
	 * Taken over from the phone UI controller in onStart and cleared by either panel opening.
	 * onStop therefore finishes the activity only when the call was neither answered nor declined.
	 */
	private boolean mbDestroyMainActIfUserMissesCall = false;
	/**
	 * Set in onCreate when incoming VoIP is not available for the call's account. It keeps the
	 * accept panel hidden after slider moves and closes.
	 */
	private boolean mHideAnswerButton = false;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	private Panel mAcceptPanel; // Answer button
	private Panel mDeclinePanel; // Decline Button
	
	TextView mTvDisplayName;
	TextView mTvIncomingInfo;
	TextView mTvCallState;
	private ImageView mIvContactDetailsChevron;
	ImageView mIvContactImage;
	private ImageView mIvArrows;

	public IncomingCallPhoneScreen(MainActivity parent) 
	{
		super(parent);

		mSettingsUiCtrl = parent.getUIController().getSettingsUICBase().getUICtrlEvents();

		mAcceptPanel = (Panel) getScreenLayout().findViewById(R.id.acceptPanel);
		mDeclinePanel = (Panel) getScreenLayout().findViewById(R.id.declinePanel);
		mAcceptPanel.setOnPanelListener(this);
		mDeclinePanel.setOnPanelListener(this);
		mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);

		mTvDisplayName = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName_Incoming);
		mTvIncomingInfo = (TextView) getScreenLayout().findViewById(R.id.tvIncomingInfo);
		mTvCallState = (TextView) getScreenLayout().findViewById(R.id.tvCallState_Incoming);
		mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mIvContactDetailsChevron.setOnClickListener(this);
		mIvContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_Incoming);
		// Matching detachObserver calls are in onDestroy, so these observers last for the screen's
		// whole lifetime, not just while it is started.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
		
		mIvArrows = (ImageView) getScreenLayout().findViewById(R.id.incomingArrows);
		mIvArrows.setBackgroundResource(R.drawable.slider_arrows);		
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.phone_incoming_call_2;
	}
	
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		
		// background shades
		addColorViewMapping(R.id.incoming_topDimmedArea, null, ESetting.ColorCallBackground);
		
		addColorViewMapping(R.id.tvDisplayName_Incoming, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvIncomingInfo, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		
		addColorViewMapping(R.id.llSemiTransparentArea_Incoming, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvCodecInvisible_Incoming, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCallState_Incoming, ESetting.ColorCallText, null);
		
		addColorViewMapping(R.id.incoming_topDimmedArea, null, ESetting.ColorCallBackground);
		
		addColorViewMapping(R.id.btnPushToMobile, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.btnSendToVM, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.incoming_bottomDimmedArea, null, ESetting.ColorCallBackground);
	}


	@Override
	public EScreen getScreen() { return EScreen.IncomingCallPhoneScreen; }
	
	@Override
	public EScreenGroup getScreenGroup() { return EScreenGroup.Phone; }

	@Override
	protected void onCreate() 
	{
		super.onCreate();
		Log.i(LOG_TAG, "IncomingCallPhoneScreen.showScreen() called.");
		
		// The volume stream is switched after audio setup, so the hardware keys change the ringer
		// volume while this screen is up.
		setupAudioBeforeCall();
		
		mVolumeCtlStream = getMainActivity().getVolumeControlStream();
		getMainActivity().setVolumeControlStream(AudioManager.STREAM_RING);
		
		// Store the Accoutn name for call state label
		String strAccountNickname = "";
		
		Bitmap image = null;
		
		mCall = null;
		
		// Find the first incoming call
		mCalls = getPhoneUICtrl().getCallListCopy();
		IAccountsUiCtrlActions accountsCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		
		// Only the first two calls are examined. A call counts as ringing in STATE_INCOMING or
		// STATE_EARLY, and any other state counts as active. Example: list [id 3 connected, id 7
		// incoming] gives mActiveCallId 3, mIncomingCallId 7, and mCall as the second entry.
		if(mCalls.size() > 0)
		{
			mCall1 = mCalls.get(0);
			
			Log.d(LOG_TAG, "mCall1 state " + mCall1.getCallState().ordinal()); 
			
			if (mCall1.getCallState() != ICallStateObserver.ECallStates.STATE_INCOMING && mCall1.getCallState() != ICallStateObserver.ECallStates.STATE_EARLY)
			{
				mActiveCallId = mCall1.getCallId();
			}
			else
			{
				mIncomingCallId = mCall1.getCallId();
				mCall = mCalls.get(0);
				
				String strRemoteUser =  mCall1.getRemoteUser();
				String strContactMethod = mCall1.getContactMethod();
				String strDisplayName = mCall1.getRemoteDisplayName();
				// An unknown account nickname is only logged, leaving strAccountNickname empty for
				// the call-state label.
				if(accountsCtrl.getAccount(mCall1.getAccountNickname()) == null)
				{
					Log.e(LOG_TAG,"mCall1.getAccountNickname(): "+mCall1.getAccountNickname()+
							"is not in acc list" + mCall1.getCallInfo() + ", mCall1.getCallInfo():"+mCall1.getCallInfo());
					for(Account act : accountsCtrl.getAccounts())
					{
						Log.e(LOG_TAG,"available accounts: "+act.getNickname()+"act.getNickname()");
					}
				}
				else
				{
					strAccountNickname = accountsCtrl.getAccount(mCall1.getAccountNickname()).getAccountName();
				}
			}

			// When both calls are ringing, the second one wins for mIncomingCallId, mCall and the
			// account label.
			if(mCalls.size() > 1)
			{
				mCall2 = mCalls.get(1);

				if (mCall2.getCallState() != ICallStateObserver.ECallStates.STATE_INCOMING && mCall2.getCallState() != ICallStateObserver.ECallStates.STATE_EARLY)
				{
					mActiveCallId = mCall2.getCallId();
				}
				else 
				{
					mIncomingCallId = mCall2.getCallId();
					
					mCall = mCalls.get(1);
					
					String strRemoteUser =  mCall2.getRemoteUser();
					String strContactMethod = mCall2.getContactMethod();
					String strDisplayName = mCall2.getRemoteDisplayName();
					
					if(accountsCtrl.getAccount(mCall2.getAccountNickname()) == null)
					{
						Log.e(LOG_TAG,"mCall2.getAccountNickname(): "+mCall2.getAccountNickname()+
								"is not in acc list" + mCall2.getCallInfo() + ", mCall2.getCallInfo():"+mCall2.getCallInfo());
						for(Account act : accountsCtrl.getAccounts())
						{
							Log.e(LOG_TAG,"available accounts: "+act.getNickname()+"act.getNickname()");
						}
					}
					else
					{
						strAccountNickname = accountsCtrl.getAccount(mCall2.getAccountNickname()).getAccountName();
					}
				}
				Log.d(LOG_TAG, "mCall2 state " + mCall2.getCallState().ordinal());
			}
			else
			{
				mCall2 = null;
			}
			
			// With a single call, any active ID recorded above is dropped, so answering never
			// tries to hold.
			if(mCalls.size() == 1)
			{
				mActiveCallId = -1; // Cannot have an active call when there is only one	
			}
			
			// If no ringing call was found, only an error status message is sent. The views stay
			// unfilled and no wake lock is taken.
			if(mIncomingCallId == -1)
			{
				Log.e(LOG_TAG, "Incoming Call State Failure");
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
			else
			{
				// Retrive the image from the call
				if (mCall != null && mCall.getPhoto() != null)
				{
					image = mCall.getPhoto();
				}
				// The default avatar is set first. The branches below may replace it with the call
				// photo, a Genband remote photo, or the company avatar, depending on the
				// ContactImage setting and the call info.
				mIvContactImage.setImageResource(R.drawable.default_avatar);
				
				ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();	
				mIvContactDetailsChevron.setVisibility(View.GONE);
				
				if (settings.getBool(ESetting.ContactImage))
				{
					if(image != null)
					{
						mIvContactImage.setImageBitmap(image);
					}
					
					else if ((mCall != null) && (mCall.getCallInfo() != null) && !(mCall.getCallInfo().equals("")))
					{
						// With non-empty call info and Genband disabled, the default avatar stays.
						if(settings.genbandEnabled())
						{
							if(mCall.getRemotePhoto() == null)
							{
								// photo is not loaded yet, load on different thread
								GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall);
							}
							else
							{
							   // photo is already available
							   mIvContactImage.setImageBitmap(mCall.getRemotePhoto());
							}
						}
					}
					else
					{
						mIvContactImage.setImageResource(R.drawable.company_avatar);
					}
				
				}
				
				// Under Genband, the accept panel is shown only when incoming VoIP is available
				// for the account. Its listener is removed as well, so the hidden panel cannot
				// trigger an accept.
				if(settings.genbandEnabled())
				{
					if(getPhoneCtrl().isIncomingVoIPAvailable(mCall.getAccountNickname()))
					{
						mHideAnswerButton = false;
						mAcceptPanel.setVisibility(View.VISIBLE);
						mAcceptPanel.setOnPanelListener(this);
					}
					else
					{
						mHideAnswerButton = true;
						mAcceptPanel.setVisibility(View.GONE);
						mAcceptPanel.setOnPanelListener(null);
					}
					// The CCCD buttons are handled in onClick and act on mIncomingCallId.
					if(settings.getBool(ESetting.GenbandCCCDEnable))
					{
						// Enable the CCCD buttons
						View callDispossitionView = getScreenLayout().findViewById(R.id.llCallDisposition);			
						if (callDispossitionView != null)
						{
							callDispossitionView.setVisibility(View.VISIBLE);
							getScreenLayout().findViewById(R.id.btnPushToMobile).setOnClickListener(this);
							getScreenLayout().findViewById(R.id.btnSendToVM).setOnClickListener(this);
						}
						else
						{
							Log.e(LOG_TAG,"Can not find llCallDisposition view");		
						}
					}
				}
				
				// The flags turn the screen on at full brightness as the lock is acquired, not
				// just keep it on.
				if(mWakelock == null)
				{
					PowerManager pm = (PowerManager) getMainActivity().getSystemService(Context.POWER_SERVICE);
					mWakelock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "IncomingCallPhoneScreen2");
				}
				
				mWakelock.acquire();				
				
				// Formats the account name into the label. The name may be empty when the account
				// was not found above.
				String strCallState = LocalString.getStr(R.string.tIncomingCallFromWithAccountNickname, strAccountNickname);
				
				refreshDisplayName();						
					
				mTvIncomingInfo.setText(R.string.tIncomingCallFrom);
				mTvCallState.setText(strCallState);
				
				GuiUtils.sCollapseNotificationBar(getMainActivity());
				
				// Set all sliders to neutral positions.
				int [] buttonIds = { R.id.acceptPanel, R.id.declinePanel};
				
				for( int buttonId : buttonIds )
				{
					Panel panel = (Panel) getScreenLayout().findViewById( buttonId );
					panel.setOpen( false, false );
					panel.setContent(R.drawable.slider_content);
				}
				
				Utils.applyFontsToAllChildViews(getScreenLayout(), false);
			}
		}
		else
		{
			Log.e(LOG_TAG, "Call list is corrupt");
			getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
		
		
	}
	
	/**
	 * Reads the first two entries of the snapshot, with a ringing second entry overriding the
	 * first, and also updates mIncomingCallId from that second entry. Does nothing before onCreate
	 * has set mCalls.
	 */
	private void refreshDisplayName()
	{
		if(mCalls != null)
		{
			String strDisplayName = "";
			String strExtension = "";
			String strContactMethod = "";
			
			if(mCalls.size() > 0)
			{
				CallData call = mCalls.get(0);
				
				if(call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
				{
					strExtension =  call.getRemoteUser();
					
					strContactMethod = call.getContactMethod();
					
					strDisplayName = call.getRemoteDisplayName();
				}
			}
			if(mCalls.size() > 1)
			{
				CallData call = mCalls.get(1);
	
				if(call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
				{
					mIncomingCallId = call.getCallId();
	
					strExtension = call.getRemoteUser();
					
					strContactMethod = call.getContactMethod();
					
					strDisplayName = call.getRemoteDisplayName();
				}
			}
			
			// Update display name
			if(Utils.isMetaswitch())
			{
				String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(strExtension);
				if(strDisplayName.length() > 0)
				{
					strExtension = formattedMetaswitchExtension;
				} else
				{
					strDisplayName = formattedMetaswitchExtension;
				}
			}
			else
			{
				strExtension = PhoneScreen.formatPhoneNumber(strExtension, getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.PhoneNumberSeperator));
			}
			
			// The number of contacts sharing the caller's number, minus one. Example: 3 matching
			// contacts give "(+2 more)" appended to the name.
			int extraContacts = -1;
			if(mCall != null)
			{
				extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall.getRemoteUser()) - 1;
			}
			
			if(extraContacts > 0)
			{
				strDisplayName = strDisplayName + "(+"+ extraContacts + " more)";
			}
			
			String displayText = strDisplayName;
			// Fallback order is name, then extension with the contact method in brackets (for
			// example "5551234 (mobile)"), then the localized unknown string.
			if(TextUtils.isEmpty(displayText))
			{
				displayText = strExtension + (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")");
			}
			
			if(TextUtils.isEmpty(displayText))
			{
				displayText = getMainActivity().getString(R.string.tUnknown);
			}
	
			mTvDisplayName.setText(displayText);
			mTvDisplayName.setVisibility(View.VISIBLE);
			mTvDisplayName.invalidate();
		}
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		
		mbDestroyMainActIfUserMissesCall = getPhoneUICtrl().getDestroyMainActIfUserMissesCall();
		// reset the flag now that it has been taken over
		getPhoneUICtrl().setDestroyMainActIfUserMissesCall(false);
	}
    
    @Override
	protected void onStop()
    {
		Log.i(LOG_TAG, "IncomingCallPhoneScreen2.leaveScreen() called - " + mVolumeCtlStream);
		
		// Released once and only if held, because onCreate may have returned before acquiring.
		if(mWakelock != null)
		{
			if(mWakelock.isHeld())
			{
				mWakelock.release();
			}
		}
		
		if(mVolumeCtlStream != null)
			getMainActivity().setVolumeControlStream(mVolumeCtlStream);
		
		mVolumeCtlStream = null;
		
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		
		// The activity is finished after super.onStop so the base class cleanup runs first.
		// doNotCallMainActDestroyed is called before finish.
		super.onStop();
		
		// close MainActivity when it was only opened for this incoming call
		if (mbDestroyMainActIfUserMissesCall)
		{
			Log.d(LOG_TAG, "PhoneOverlayScreen::onStop() : destroying MainActivity");
			getMainActivity().doNotCallMainActDestroyed();
			getMainActivity().finish();
			
		}
    	
    }
    
    @Override
	protected void onDestroy()
    {
    	getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
    	getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
    	super.onDestroy();
    }

	/**
	 * Updates for any call other than the ringing one are ignored. The call photo and the cached
	 * Facebook picture are shown only when the ContactImage setting is on.
	 */
	@Override
	public void OnCallDataUpdated(CallData callData) 
	{
		if(callData != null && callData.getCallId() == mIncomingCallId)
		{
			super.OnCallDataUpdated(callData);
			
			if (callData.getPhoto() != null)
			{
				if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ContactImage)) 
				{
					mIvContactImage.setImageBitmap(callData.getPhoto());
				}
			}
	
			refreshDisplayName();
			mFacebookFriendId = callData.getRemoteUserFacebookUid();
			IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
			Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
			if(pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
				mIvContactImage.setImageBitmap(pic);
			
			// If the picture is not cached yet, this requests it. It is shown later in
			// onFacebookFriendPictureChanged.
			refreshFacebookData();
		}
	}

	/**
	 * Both branches clear the destroy flag so onStop keeps the activity open. Any Throwable from
	 * the controller is caught and logged so it does not escape into the Panel callback.
	 */
	@Override
	public void onPanelOpened(Panel panel) {
		try
		{
			if( panel.getId() == R.id.acceptPanel )	
			{
				mbDestroyMainActIfUserMissesCall = false;
				
				// With an active call and more than one call in the snapshot, the active call is
				// found by ID. It is flagged as forced on hold only if it was not already held,
				// then held before the ringing call is accepted.
				if(mActiveCallId >= 0 && mCalls.size()>1 )
				{
					CallData zCallData = null;
					for(int i=0; i<mCalls.size() ;i++)
					{
						CallData zCall = mCalls.get(i);
						if ( mActiveCallId == zCall.getCallId() )
						{
							zCallData = zCall;
							break;
						}
					}
					
					if (zCallData != null && !zCallData.getOnHold())
					{
						// Mark the currently active call as being put on hold by an incoming VoIP call
						zCallData.setForcedHoldByVOIPCall(true);
					}
					getPhoneCtrl().hold(mActiveCallId);
				}
				
				getPhoneCtrl().incomingVoipCallAccepted(mIncomingCallId);
			}
			else if( panel.getId() == R.id.declinePanel )
			{
				mbDestroyMainActIfUserMissesCall = false;
				getPhoneCtrl().incomingVoipCallDeclined(mIncomingCallId);
	
				if (mCall != null)
				{
					// Marks the declined call as cancelled on the shared CallData object as well
					// as telling the controller.
					mCall.setCallCancelled(true);
				}
			}
			else
			{
				Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
			}			
		}
		catch (Throwable e)
		{
			Log.e(LOG_TAG, "Unable to handle user action: " + e.getMessage());
		}
	}
	
	/**
	 * Accept drags give negative posX and decline drags give positive posX. Example with content
	 * width 300: for accept, posX above -100 is the three-quarters zone, -150 to -100 is the
	 * more-than-half zone, and -150 or below is the less-than-half zone. For decline, posX below
	 * 100, below 150 and 150 or above give the matching three zones.
	 */
	@Override
	public void onPanelMoved( Panel panel, float posX, float posY )
	{
		if( panel.getId() == R.id.acceptPanel )
		{
			if (posX > panel.getContentWidth() / -3)
			{					
				if (mPanelState != PanelState.AcceptMoreThanThreeQuarters)
				{
					mPanelState = PanelState.AcceptMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					// In the furthest zone the opposite panel is hidden so both cannot be dragged
					// together.
					mDeclinePanel.setVisibility(View.GONE);
				}
			}
			else if (posX > panel.getContentWidth() / -2)
			{					
				if (mPanelState != PanelState.AcceptMoreThanHalf)
				{
					mPanelState = PanelState.AcceptMoreThanHalf;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					mDeclinePanel.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// The arrows are set on every move in this zone, while content and handle change
				// only on entering it.
				mIvArrows.setBackgroundResource(R.drawable.slider_answer_arrows);
				
				if (mPanelState != PanelState.AcceptLessThanHalf)
				{
					mPanelState = PanelState.AcceptLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_answer_start);
					mDeclinePanel.setVisibility(View.VISIBLE);
					mDeclinePanel.setHandle(R.drawable.slider_decline_disabled);
				}
			}
		}
		else if( panel.getId() == R.id.declinePanel )
		{
			if (posX < panel.getContentWidth() / 3)
			{
				if (mPanelState != PanelState.DeclineMoreThanThreeQuarters)
				{
					mPanelState = PanelState.DeclineMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					mAcceptPanel.setVisibility(View.GONE);
				}
			}
			else if (posX < panel.getContentWidth() / 2)
			{
				if (mPanelState != PanelState.DeclineMoreThanHalf)
				{
					mPanelState = PanelState.DeclineMoreThanHalf;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					// Respects mHideAnswerButton so dragging decline never reveals an accept panel
					// that was hidden for lack of VoIP.
					if(!mHideAnswerButton)
					{
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
				}
			}
			else 
			{
				mIvArrows.setBackgroundResource(R.drawable.slider_decline_arrows);
				
				if (mPanelState != PanelState.DeclineLessThanHalf)
				{
					mPanelState = PanelState.DeclineLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_decline_start);
					if(!mHideAnswerButton)
					{
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
					mAcceptPanel.setHandle(R.drawable.slider_answer_disabled);
				}
			}
		}
		else
		{
			Log.e(LOG_TAG, "onPanelMoved(), error: unexpected button pressed !");
		}
	}	

	/**
	 * Resets both panels to their start handles and visibility, again keeping accept hidden when
	 * mHideAnswerButton is set, so the next drag begins from the Closed state.
	 */
	@Override
	public void onPanelClosed( Panel panel )
	{
		if(mHideAnswerButton)
		{
			mAcceptPanel.setVisibility(View.GONE);
		}
		else
		{
			mAcceptPanel.setVisibility(View.VISIBLE);
		}
		mDeclinePanel.setVisibility(View.VISIBLE);
		
		mAcceptPanel.setHandle(R.drawable.slider_answer_start);
		mDeclinePanel.setHandle(R.drawable.slider_decline_start);	
		
		mIvArrows.setBackgroundResource(R.drawable.slider_arrows);
		
		mPanelState = PanelState.Closed;
	}

	/**
	 * Nothing is saved or restored, because onCreate rebuilds the whole screen from the call list.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{	
	}
	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params)
	{
		super.onPhoneStatusChanged(uiState, params);
		Log.d(LOG_TAG, "onPhoneStatusChanged -- State: " + uiState);
	}
	
	@Override public void onPanelFling(Panel panel, float velocity)
	{
		// IGNORE
	}

	/**
	 * Requests the picture only when logged in and a friend ID is already known from a call
	 * update. The result arrives through onFacebookFriendPictureChanged.
	 */
	private void refreshFacebookData() {
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
    	if(facebook.isLoggedIn() && mFacebookFriendId != null)
    	{
    		facebook.requestFriendProfilePicture(mFacebookFriendId);
    	}
	}
	
	@Override
	public void onFacebookLoginStateChanged() {
		// A login that happens after the call update still triggers the picture request.
		refreshFacebookData();
	}

	@Override
	public void onFacebookFriendStatusChanged() {
		// not used
	}

	/**
	 * Shows the freshly loaded picture for the current friend ID, subject to the ContactImage
	 * setting.
	 */
	@Override
	public void onFacebookFriendPictureChanged() {
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		if(facebook.isLoggedIn() && mFacebookFriendId != null)
		{
			Bitmap picture = facebook.getFriendProfilePicture(mFacebookFriendId);
			if(picture != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
				mIvContactImage.setImageBitmap(picture);
		}
	}

	@Override
	public void onFacebookCurrentUserChanged(GraphUser me) {
		// Not used
	}
	
	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
		// Not used
	}
	
	/**
	 * Handles the two disposition buttons wired in onCreate. Any other clicked view only logs a
	 * warning.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.btnPushToMobile:
				{
					getPhoneCtrl().dispositionPushToMobile(mIncomingCallId);
					break;
				}
			case R.id.btnSendToVM:
				{
					getPhoneCtrl().dispositionSendToVoicemail(mIncomingCallId);
					break;
				}
			default:
				{
					Log.w(LOG_TAG, "Clickable component not handled!");
				}
		}		
	}

	
	/**
	 * Drag zones of the two sliders. Only onPanelMoved enters them, and onPanelClosed returns to
	 * Closed.
	 */
	private enum PanelState 
	{
		Closed,
		AcceptLessThanHalf,
		DeclineLessThanHalf,
		AcceptMoreThanHalf,
		DeclineMoreThanHalf,
		AcceptMoreThanThreeQuarters,
		DeclineMoreThanThreeQuarters		
	}
}
