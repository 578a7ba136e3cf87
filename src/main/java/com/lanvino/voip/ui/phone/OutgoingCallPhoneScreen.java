/*
 * Builds and keeps current the screen shown while an outgoing VoIP call is being placed. On
 * creation it reads the phone controller's call list and takes the last of its first three calls
 * that is in a calling or early state. For that call it works out a display name, extension, photo
 * and a "(+N more)" suffix, then fills the text and image views. Ringing events, call-data updates
 * and Facebook picture callbacks later refresh the same views, and mFacebookFriendId carries the
 * call's Facebook friend across those callbacks. Observers are attached in the constructor and
 * detached in onDestroy; the cancel button hangs up the stored call id, and the chevron opens the
 * matching local contact.
 */
package com.lanvino.voip.ui.phone;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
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
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the cancel button and the contact chevron, and as a Facebook
 * observer. It also receives phone status and call-data events through the phone observable it
 * joins in the constructor.
 */
public class OutgoingCallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, IFacebookUiCtrlObserver  
{ 
	private static final String LOG_TAG = "OutgoingCallScrn2";

	/**
	 * Only the first three entries are ever examined; they are mirrored into mCall1, mCall2 and
	 * mCall3.
	 */
	private ArrayList<CallData> mCalls;
	/**
	 * Entries 0, 1 and 2 of mCalls. onCreate nulls mCall2 and mCall3 when the list is too short,
	 * so the last non-null one is the last call in the list.
	 */
	private CallData mCall1;
	private CallData mCall2;
	private CallData mCall3;
	
	private ISettingsUiCtrlActions mSettingsUiCtrl = null;
    private IAccountsUiCtrlActions mAccountsUiCtrl = null;
	/**
	 * Id passed to hangup by the cancel button; it stays -1 when onCreate finds no call in a
	 * calling or early state.
	 */
	private int mOutgoingCallId = -1;

	TextView mTvDisplayName;
	TextView mTvExtension;
	ImageView mIvContactImage;
	private ImageView mIvContactDetailsChevron;
	
	private String mFacebookFriendId; // what facebook friend the current call(s) are associated with (can be null)
    
    public OutgoingCallPhoneScreen(MainActivity aMainActivity) 
    { 
        super(aMainActivity); 
        
    	mSettingsUiCtrl = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = aMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();

		getScreenLayout().findViewById(R.id.ibCancel_Outgoing).setOnClickListener(this);		
		
		mTvDisplayName = (TextView)getScreenLayout().findViewById(R.id.tvDisplayName_Outgoing);
		mTvExtension = (TextView)getScreenLayout().findViewById(R.id.tvExtension_Outgoing);
		mIvContactImage = (ImageView)getScreenLayout().findViewById(R.id.ivContactImage_Outgoing);
		mIvContactDetailsChevron = (ImageView)getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mIvContactDetailsChevron.setOnClickListener(this);
		
		// These two registrations are undone in onDestroy; both lists must match, or the screen
		// keeps getting callbacks after it is destroyed.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
    }
    
    @Override
    protected int getLayoutResourceId() 
    {
        return R.layout.phone_outgoing_call_2;
    }
    
    @Override
    public EScreen getScreen() 
    {
        return EScreen.OutgoingCallPhoneScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Phone;
    }

    @Override
    protected void onCreate() 
    {
        super.onCreate();

        Log.i(LOG_TAG, "OutgoingCallPhoneScreen.showScreen() called.");

        setupAudioBeforeCall();
    	    	
    	String strExtension = "";
    	String strDisplayName = "";
		String strContactMethod = "";
		Bitmap image = null;
		// A start of -1 keeps the suffix empty unless a contact count lookup runs and finds more
		// than one match.
		int extraContacts = -1;
		String extras = "";
		
		mCalls = getPhoneUICtrl().getCallListCopy();
		
	
		if ( mCalls.size() > 0 )
		{
			mCall1 = mCalls.get(0);
			Log.d(LOG_TAG, "mCall1 state " + mCall1.getCallState().ordinal());
			// Only calls still being set up (calling or early) count as the outgoing call shown
			// here.
			if ( mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY )
	    	{
				mOutgoingCallId = mCall1.getCallId();
				strExtension = mCall1.getRemoteUser();
				strContactMethod = mCall1.getContactMethod();
				
				// Strips the domain for lookups: "1234@host" becomes "1234". Because positionOfAt
				// must be above 0, a value starting with "@" is left whole.
				String numberWithoutAt = strExtension;
				
				//remove extension (@xxx)
				if(strExtension.contains("@")){
					int positionOfAt = strExtension.indexOf("@");
					if(positionOfAt > 0){
						numberWithoutAt = strExtension.substring(0, positionOfAt);
					}
				}
				
				// For the call grabber number, a call pushed to VoIP shows the last call's name
				// and user. Otherwise it shows a localized label with a blank extension. Either
				// name is written back into mCall1.
				if (getMainActivity().isCallGrabber(strExtension))
				{
					if (getPhoneUICtrl().isPushedToVoip())
					{
						CallData pushedToCellCall = getPhoneUICtrl().getLastCall();
						strDisplayName = pushedToCellCall.getRemoteDisplayName();
						strExtension = pushedToCellCall.getRemoteUser();
					}
					else
					{
						strDisplayName = LocalString.getStr(R.string.tCallGrabberItem);
						strExtension = "";
					}
					mCall1.setContactDisplayName(strDisplayName);
				}
				else
				{
					String voiceMailNum = "";
					// The voicemail number stays empty when the call's account nickname matches no
					// account.
					Account account = mAccountsUiCtrl.getAccount(mCall1.getAccountNickname());
                    if (account != null)
                    {
                        voiceMailNum = account.getVoiceMailNumber();
                    }
					
	    			// A lookup runs only when the remote display name is just the number, bare,
	    			// with the extension, or with its domain. Any other name from the network is
	    			// shown as is. The lookup order is local contact by bare number, then
	    			// voicemail, then the Genband directory when enabled, and the bare number
	    			// otherwise.
	    			if((mCall1.getRemoteDisplayName().equals(numberWithoutAt)
									|| mCall1.getRemoteDisplayName().equals(strExtension)
									|| mCall1.getRemoteDisplayName().equals(mCall1.getRemoteUserWithDomain()))) {
						ContactData cd = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents()
								.getContactByNumber(numberWithoutAt);
						if (cd != null) {
							strDisplayName = cd.getDisplayName();
						}
						else {
							// The empty-name check keeps an empty display name from matching an
							// empty voicemail number.
							if (!TextUtils.isEmpty(mCall1.getRemoteDisplayName()) && mCall1.getRemoteDisplayName().equals(voiceMailNum))
							{
								Resources res = getMainActivity().getResources();
								String voiceMail = res.getString(R.string.tVoiceMail);
								// set Voice Mail as a caller name
								strDisplayName = voiceMail;
							}
							else if (mSettingsUiCtrl.genbandEnabled())
							{
								GenbandContactDataObject friend = null;
			                    IGenbandContactUICtrlEvents genbandUic = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
								String gbAccountNickname = mCall1.getAccountNickname();
								Account gbAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(gbAccountNickname);
								String accNumber = gbAccount == null ? numberWithoutAt : numberWithoutAt + "@" + gbAccount.getDomain();
								// Genband search tries the full extension first and falls back to
								// the bare number only when the first search finds nothing and the
								// extension has an "@". The first match wins. With no match the
								// name stays empty, and the fallback below shows the extension as
								// the name.
								List<GenbandContactDataObject> friends = genbandUic.getContactByNumber(strExtension, gbAccountNickname);
			                    if( (friends == null || friends.isEmpty()) && strExtension != null && strExtension.contains("@"))
			                        friends = genbandUic.getContactByNumber(numberWithoutAt, gbAccountNickname);
		                        if ( friends != null && !friends.isEmpty())
			                    {
			                        friend = friends.get(0);
			                    }
			                    if(friend != null) {
			                    	strDisplayName = friend.getDisplayName();
			                    }
							}
							else
							{
								strDisplayName = numberWithoutAt;
							}
						}
					} else {
						strDisplayName = mCall1.getRemoteDisplayName();
					}
				}
				// The call's photo is used only when the ContactImage setting is on.
				if (mCall1.getPhoto() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
				{
					image = mCall1.getPhoto();
				}
				if (mCall1 != null)
				{
					// One is subtracted so that only other contacts are counted: a number shared
					// by 3 contacts gives 2 and the suffix "(+2 more)". Zero or one match gives no
					// suffix.
					extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall1.getRemoteUser()) - 1;
				}
				if (extraContacts > 0)
				{
					extras = "(+" + extraContacts + " more)";
				}
	    	}
	    }
	
	
		// A second call in a calling or early state replaces the first call's values. It uses its
		// raw remote display name, with no contact or directory lookup.
		if ( mCalls.size() > 1 )
		{
			mCall2 = mCalls.get(1);			
	    	if ( mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY )
	    	{
	    		mOutgoingCallId = mCall2.getCallId();
				strExtension = mCall2.getRemoteUser();
				strDisplayName = mCall2.getRemoteDisplayName();
	    		strContactMethod = mCall2.getContactMethod();
				if (mCall2.getPhoto() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
				{
					image = mCall2.getPhoto();
				}
				if (mCall2 != null)
				{
					extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall2.getRemoteUser()) - 1;
				}
				if (extraContacts > 0)
				{
					extras = "(+" + extraContacts + " more)";
				}
	    	}
			Log.d(LOG_TAG, "mCall2 state " + mCall2.getCallState().ordinal());
	    }

		// A third call overrides in the same way, so the last matching call among the first three
		// decides what is shown.
		if ( mCalls.size() > 2 )
		{
			mCall3 = mCalls.get(2);
	    	if ( mCall3.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || mCall3.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY )
	    	{
	    		mOutgoingCallId = mCall3.getCallId();
				strExtension = mCall3.getRemoteUser();
				strDisplayName = mCall3.getRemoteDisplayName();
	    		strContactMethod = mCall3.getContactMethod();
				if (mCall3.getPhoto() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
				{
					image = mCall3.getPhoto();
				}
				if (mCall3 != null)
				{
					extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall3.getRemoteUser()) - 1;
				}
				if (extraContacts > 0)
				{
					extras = "(+" + extraContacts + " more)";
				}
	    	}
			Log.d(LOG_TAG, "mCall3 state " + mCall3.getCallState().ordinal());

		}
		else
		{
			// Stale references are cleared so the later "last non-null call" choice matches the
			// current list length.
			mCall3 = null;
			if ( mCalls.size() < 2 )
			{
				mCall2 = null;
			}
		}
    	
		// Error
		if(mOutgoingCallId == -1)
		{
			// In this case no view is touched, the proximity sensor is not engaged and no Facebook
			// data is requested.
			Log.e(LOG_TAG, "Outgoing Call State Failure");
		}
		else
			{
			// Format the outgoing number
			if (Utils.isMetaswitch())
					{
				// With Metaswitch, the display name is replaced by the formatted extension.
				// Non-Phytter builds instead reformat the extension using the phone number
				// separator setting. Phytter leaves it unchanged.
				String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(strExtension);
				strDisplayName = formattedMetaswitchExtension;
			} 
			else if (!Utils.isPhytter()) //no separators on display for Phytter
			{
				String strFormattedPhoneNumber = PhoneScreen.formatPhoneNumber(
						strExtension, getMainActivity().getUIController()
								.getSettingsUICBase().getUICtrlEvents()
								.getStr(ESetting.PhoneNumberSeperator));
				strExtension = strFormattedPhoneNumber;
			}
			
			// When no name was found, the extension is moved into the name line and cleared, so
			// the number is shown once.
			if(strDisplayName.length() <= 0 && strExtension != null && !strExtension.trim().equals(""))
				{
				strDisplayName = strExtension;
				strExtension = "";
				}

			if (image != null)
				{
				mIvContactImage.setImageBitmap(image);
				}
			else
				{
				// Fallback avatar when no call photo applies; a Facebook picture may still replace
				// it below.
				mIvContactImage.setImageResource(R.drawable.company_avatar);
				}

			// The suffix is added after the fallback above, so it also follows a number moved into
			// the name line.
			strDisplayName = strDisplayName + extras;
			
		
			// Update display and extension address
			Log.i(LOG_TAG, "mTvDisplayName=" + strDisplayName);
			Log.i(LOG_TAG, "mTvExtension=" + strExtension + (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")"));

			// eliminate double info: to display in one text view if the display	
			// name and URI are the same. Sometimes the display name is the same	
			// as the URI
			String strippedDisplayName = Validator.getSanitizedPhoneNumber(strDisplayName);
			// The URI compared is the extension plus the contact method in parentheses, such as
			// "1234 (Mobile)", matching what the extension line displays.
			String strippedURI = strExtension + (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")");
			strippedURI = Validator.getSanitizedPhoneNumber(strippedURI);

			if (strippedDisplayName != null
					&& strippedDisplayName.equals(strippedURI)) {
				mTvDisplayName.setText(strDisplayName);
			} else {
				mTvDisplayName.setText(strDisplayName);
				mTvExtension.setText(strExtension + (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")"));
			}
			// A blank name line falls back to the extension with its contact method.
			if (mTvDisplayName.getText().toString().trim().isEmpty()) {// if its blank put the extension
				String displayText = strExtension
						+ (TextUtils.isEmpty(strContactMethod) ? "" : " ("
								+ strContactMethod + ")");
				mTvDisplayName.setText(displayText);
			}
			
			// The lock flag keeps the sensor from being activated twice. onDestroy releases it.
			if(!getProximitySensorLock())
				{
				activateProximitySensor();
				setProximitySensorLock(true);
				}
						
			// Set facebook picture from the last call's facebook data
			CallData correctCall = mCall3 == null ? (mCall2 == null ? mCall1 : mCall2) : mCall3;
			mFacebookFriendId = correctCall.getRemoteUserFacebookUid();
		
			IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
			Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
			if (pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
			{
				mIvContactImage.setImageBitmap(pic);
			}
			refreshFacebookData();
			
			// show/hide the chevron if there is a contact
			final IContactsUICtrlEvents contactsUiCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			CallData correctData = mCall3 != null ? mCall3 : (mCall2 != null ? mCall2 : mCall1);
			// The chevron is shown only when a local contact id (not below 0) exists for the
			// call's remote user. onClick repeats this lookup on the same call.
			int cid = contactsUiCtrl.getContactIdByNumber(correctData.getRemoteUser());
			if (cid > -1)
			{
			    mIvContactDetailsChevron.setVisibility(View.VISIBLE);
			}
			else
			{
			    mIvContactDetailsChevron.setVisibility(View.GONE);
			}
		}
    }
	    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        ((NavigationScreen)getMainActivity().getScreenManager().
                getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

        Utils.applyFontsToAllChildViews(getScreenLayout(), false);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        ((NavigationScreen)getMainActivity().getScreenManager().
                getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }
    
    @Override
	protected void onDestroy() 
    {
        // The sensor is released and both observers are detached before the base class tears down.
        if(getProximitySensorLock())
        {
            deactivateProximitySensor();
            setProximitySensorLock(false);
        }
        getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);

        super.onDestroy();
    }
    
	/**
	 * Nothing is saved or restored; onCreate rebuilds the views from the phone controller's call
	 * list.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState) 
	{
	}
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState) 
	{
	}
	
    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();

        addColorViewMapping(R.id.outgoing_topDimmedArea, null, ESetting.ColorCallBackground);
        addColorViewMapping(R.id.tvDisplayName_Outgoing, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvExtension_Outgoing, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.llSemiTransparentArea_Outgoing, null, ESetting.ColorSelection);
        addColorViewMapping(R.id.tvCodecInvisible_Outgoing, ESetting.ColorCallText, null);
        addColorViewMapping(R.id.tvCallState_Outgoing, ESetting.ColorCallText, null);
    }
	
	@Override
	public void onClick(View view) 
	{
		// Cancel Button
		if (view.getId() == R.id.ibCancel_Outgoing) 
		{
    		// Hangs up the call chosen in onCreate. If none was found, -1 is passed.
    		getPhoneCtrl().hangup(mOutgoingCallId);
		} 
		else if (view.getId() == R.id.ivContactDetailsChevron)
		{
		    Log.d(LOG_TAG, "onClick(), chevron clicked");

		    final IContactsUICtrlEvents contactsUiCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
            ISettingsUiCtrlActions settingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		    
		    // get the ID of the local contact
            CallData call = mCall3 != null ? mCall3 : (mCall2 != null ? mCall2 : mCall1);
		    int cid = contactsUiCtrl.getContactIdByNumber(call.getRemoteUser());
		    if (cid > -1)
		    {
	            FacebookContactDataObject lFriend = null;
		        // Facebook data is looked up only when the Facebook feature setting is on. When
		        // found, it marks the contact as merged and adds the link and uid.
		        if (settingsUiCtrl.getBool(ESetting.FeatureFacebook))
		        {
					IContactsUICtrlEvents mContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
	                lFriend = mContacts.getFacebookDataByContactId(cid);
		        }

			    ContactFullInfo lContact = contactsUiCtrl.getFullContactData(cid);
			    if (lContact != null)
			    {
		            if (lFriend != null)
		            {
		            	lContact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
		            	lContact.setFacebookLink(lFriend.getLink());
		            	lContact.setFacebookUid(lFriend.getId());
		            }
		            // The contact is stored on the contacts controller before the ViewContacts
		            // details screen is shown.
		            contactsUiCtrl.setContactForScreens(lContact);
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			    }
		    }
		}
		else
		{
		    Log.d(LOG_TAG, "onClick(), unknown button?");
		}
	}

	@Override
	public void onPhoneStatusChanged( IPhoneUIEvents.EPhoneUIState uiState, Object[] oData ) 
	{		
		super.onPhoneStatusChanged( uiState, oData );

		// On ringing, the list is reread and only the first call's photo is reloaded, off the UI
		// thread. This happens only when contact images are enabled.
		if (uiState == IPhoneUIEvents.EPhoneUIState.eRinging)
		{
			if (mSettingsUiCtrl.getBool(ESetting.ContactImage))
			{
		    	mCalls = getPhoneUICtrl().getCallListCopy();
				
			
				if ( mCalls.size() > 0 )
				{
					mCall1 = mCalls.get(0);
			
					GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall1);
				}
			}
		}
		
	}
    
	@Override
	public void OnCallDataUpdated(CallData callData)
	{
	    super.OnCallDataUpdated(callData);

	    // contact thumbnail
	    if (callData.getPhoto() != null && getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ContactImage))
        {
            mIvContactImage.setImageBitmap(callData.getPhoto());
        }

	    // extra contact numbers
        int extraContacts = -1;
        String extras = "";

        if (callData != null)
        {
            // Same count-minus-one rule as onCreate: three matching contacts give "(+2 more)".
            extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(callData.getRemoteUser()) - 1;
        }
        if (extraContacts > 0)
        {
            extras = "(+" + extraContacts + " more)";
        }

        // Update display and extension address
        // eliminate double info: to display in one text view if the display
        // name and URI are the same. Sometimes the display name is the same
        // as the URI
        String strippedDisplayName = Validator.getSanitizedPhoneNumber(callData.getRemoteDisplayName());
        String strippedURI = callData.getRemoteUser() + (TextUtils.isEmpty(callData.getContactMethod()) ? "" : " (" + callData.getContactMethod() + ")");
        strippedURI = Validator.getSanitizedPhoneNumber(strippedURI);

        if (strippedDisplayName != null && strippedDisplayName.equals(strippedURI))
        {
            mTvDisplayName.setText(callData.getRemoteDisplayName() + extras);
        }
        else
        {
            mTvDisplayName.setText(callData.getRemoteDisplayName() + extras);
            mTvExtension.setText(callData.getRemoteUser() + (TextUtils.isEmpty(callData.getContactMethod()) ? "" : " (" + callData.getContactMethod() + ")"));
        }

        // Update facebook picture
        mFacebookFriendId = callData.getRemoteUserFacebookUid();
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
        if (pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
        {
            mIvContactImage.setImageBitmap(pic);
        }
        refreshFacebookData();
	}

	// IFacebookUiCtrlObserver section
	//-------------------------------------------------------------------------	
    private void refreshFacebookData()
    {
        // A request is made only when logged in and a friend id is known. The picture comes back
        // through onFacebookFriendPictureChanged.
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        if (facebook.isLoggedIn() && mFacebookFriendId != null)
        {
            facebook.requestFriendProfilePicture(mFacebookFriendId);
        }
    }
	
    @Override
    public void onFacebookLoginStateChanged()
    {
        // A login change may make a picture request possible, so it is retried.
        refreshFacebookData();
    }

    @Override
    public void onFacebookFriendPictureChanged()
    {
        // Uses the same checks as refreshFacebookData before reading the cached picture, and still
        // honours the ContactImage setting.
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        if (facebook.isLoggedIn() && mFacebookFriendId != null)
        {
            Bitmap picture = facebook.getFriendProfilePicture(mFacebookFriendId);
            if (picture != null && mSettingsUiCtrl.getBool(ESetting.ContactImage))
            {
                mIvContactImage.setImageBitmap(picture);
            }
        }
    }

    /**
     * Friend status, current user and publish events do not affect this screen.
     */
    @Override
    public void onFacebookFriendStatusChanged()
    {
    }

    @Override
    public void onFacebookCurrentUserChanged(GraphUser aMe)
    {
    }

    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aResult)
    {
    }
}
