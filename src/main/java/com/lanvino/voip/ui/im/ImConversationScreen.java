/*
 * Drives the chat screen for a single IM or SMS conversation: it shows the session's messages,
 * sends what the user types and shows whether the remote party is typing. It also shows presence
 * and enables input only when the session's account can send, and it lets the user add
 * participants to turn a one-to-one chat into a group chat. The screen registers itself in
 * onCreate as an observer of the IM UI controller and takes the last IM session from that
 * controller as the one it shows. Controller callbacks such as new messages, presence changes and
 * loaded history reload the list adapter from that session's read-only message list. When the
 * screen stops, the typed draft is stored on the session and restored in onStart, and a one-to-one
 * session that has no messages is deleted. When SMS sync is available, scrolling to the top
 * fetches older messages, and a loading header row shows until they arrive.
 */
package com.lanvino.voip.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ITypingNotificator;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.TypingNotificator;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.OnListDataChangedListener;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;

import java.util.ArrayList;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.conversation.ImMessageListAdapter;
import com.lanvino.voip.ui.im.misc.BuddyListAdapter;

public class ImConversationScreen 
	extends IMBaseScreen
    implements  IImUICtrlObserver,
    			View.OnKeyListener,
    			View.OnClickListener,
    			ITypingNotificator,
    			AbsListView.OnScrollListener,
    			ICannedIMChooseCallback,
                OnListDataChangedListener
{
	private final static String	LOG_TAG = "IMBaseScreen";

	/**
	 * Wraps the inflated layout and gives access to the message box, the buttons, the contact
	 * header and the typing indicator used throughout the screen.
	 */
	private ImConversationScreenWrapper 		mScreen;
	private ImMessageListAdapter				mAdapter;
	private ImCannedMessageListAdapter			mCannedAdapter;
	private LinearLayout						mCannedIMListView;
	private IDialogUiCtrlActions				mDialogUICtrl;
	private IPhoneUIEvents						mPhoneUICtrl;
	private ISmsSyncUICtrlEvents				mSmsSyncUICtrl;
	/**
	 * Header row at the top of the message list, whose text is shown while older messages are
	 * being fetched; it is created only when an SMS sync controller exists.
	 */
	private View								mLoadingView;
	/**
	 * Runs the delayed keyboard task; onStop removes every pending callback so that no task
	 * touches the screen after it stops.
	 */
	private Handler								mHandler = new Handler();
	/**
	 * Conversation shown by this screen; it is replaced when a new group chat is started from the
	 * buddy selector.
	 */
	private ImSession							mImSession;
    /**
     * Canned-message dialog, shared by displayCannedIM, the new-line click handler and
     * onCannedIMChosen, which each dismiss it.
     */
    private Dialog 								mDialog;
    private TypingNotificator 					mTypingNotificator;
    private AnimationDrawable					mAnimationDrawable;
    private ListView                            mListView;
    /**
     * Adapter count saved just before a fetch of older messages, so that updateMessageList can
     * keep the user's place once they arrive.
     */
    private int                                 mPreviousListPosition = 0;
    private Dialog                              mBuddySelectDialog;

    /**
     * Runs on every edit of the message box, including the setText calls in onStart and onStop, so
     * restoring or clearing the draft also updates typing state and the SMS counter.
     */
    TextWatcher mMessageTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence aText, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence aText, int start, int count, int after) {
		}

		public void afterTextChanged(Editable aText) {
			// Non-empty text lets the notificator decide when to send a typing event; an emptied
			// box at once sends not-typing and ends the last typing period.
			if (aText.toString().length() > 0) {
				mTypingNotificator.sendTypingNotification();
			} else {
				sendTypingNotification(false);
				mTypingNotificator.stopLastTyping();
			}
			// The length passed here is the full text length, which setSMSCounters turns into
			// characters left in the current 160-character segment.
			setSMSCounters(aText.toString().length());
		}
		};
	
	/**
	 * Wires the views and listeners once per screen instance; session-specific setup waits for
	 * onCreate, because the session is not known yet.
	 */
	public ImConversationScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		
		// init screen layout
        mListView = (ListView)getScreenLayout().findViewById(R.id.im_message_screen_lvMessages);
        // The message adapter also supplies the context menu for long presses on message rows.
        mAdapter = new ImMessageListAdapter(getMainActivity());
        mListView.setOnCreateContextMenuListener(mAdapter);

		mScreen = new ImConversationScreenWrapper(getScreenLayout());
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);		
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getAddMoreParticipantBtn().setOnClickListener(this);
		mScreen.getCannedMessagesButton().setOnClickListener(this);
		mScreen.getBackButton().setOnClickListener(this);
		
		mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		
		// The loading header and the fetching of older messages exist only when an SMS sync
		// controller is available; otherwise mSmsSyncUICtrl stays null and onScroll never fetches.
		if (getMainActivity().getUIController().getSmsSyncUICBase() != null){
			mSmsSyncUICtrl = getMainActivity().getUIController().getSmsSyncUICBase().getUICtrlEvents();
			mLoadingView = View.inflate(getMainActivity(), R.layout.im_message_screen_loading_list_item, null);
			// On older platform versions a ListView accepts header views only before setAdapter,
			// so the header is added first and then hidden until a fetch starts.
			mListView.addHeaderView(mLoadingView);
			mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		
		// The notificator calls back into onNotifyEvent with send, still, stop or clear typing
		// events.
		mTypingNotificator =  new TypingNotificator (this);
		// The typing indicator uses an animation-list background, which is cast to
		// AnimationDrawable so animateTyping can start and stop it; it is hidden until the remote
		// party types.
		mScreen.getTypingImage().setBackgroundResource(R.drawable.chat_typing);
		mAnimationDrawable = (AnimationDrawable)mScreen.getTypingImage().getBackground();
		mScreen.getTypingImage().setVisibility(View.GONE);
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), true); 		
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_message_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImConversationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {	
		return EScreenGroup.Im;
	}

	@Override
	protected void onCreate() {
		super.onCreate();		
		// The observer is attached before the session is read so that controller callbacks reach
		// this screen from the start; onDestroy detaches it.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		
		// init screen with last IM session
		mImSession = mImUICtrl.getLastIMSession();
		// With no last session the screen only logs and leaves the views in their layout defaults.
		if (mImSession == null) {
			Log.e(LOG_TAG, "mImSession is null, no last im session");
		} else {
			
			// If the session's kind of messaging (IM presence or SMS) is turned off in settings,
			// the details screen is removed instead of showing a conversation that cannot be used.
			if((mImSession.getSessionType() == ImSession.ESessionType.eIM && mSettingsUICtrl.getBool(ESetting.ImPresence) == false)
					|| (mImSession.getSessionType() == ImSession.ESessionType.eSMS && mSettingsUICtrl.getBool(ESetting.Sms) == false)){
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}else{
				Log.d(LOG_TAG, "using ImSession for account " + mImSession.getAccountId());
				
	            // The adapter gets the session's read-only list; later callbacks call assignData
	            // again instead of changing the list here.
	            mAdapter.assignData(mImSession.getReadOnlyList());
	            // Keeps the controller's current session type in step with the conversation shown,
	            // which later decides between the SMS and IM screens and the rules for adding
	            // participants.
	            mImUICtrl.setSessionType(mImSession.getSessionType());
	            
	            if (mImSession.getMUCRoom() == null)
	            	mScreen.getContactName().setText(mImSession.getNickname());
				else {
					mScreen.getContactName().setText(mImSession.getParticipantNames());
				}
				mScreen.getPresenceNote().setText("");
				mScreen.getPresenceNote().setVisibility(View.GONE);
				mScreen.getPresenceImage().setImageDrawable(null);
				mScreen.getPresenceImage().setVisibility(View.GONE);
	
				// The presence note and image were cleared just above, so setupPageScreen starts
				// from a blank header; passing true lets it show a toast when the account cannot
				// send.
				setupPageScreen(mImSession.getPresence(), true);
				
				// The remaining-characters counter is shown only for SMS sessions, matching
				// setSMSCounters, which updates it only for SMS.
				if(mImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()){
					mScreen.getCounter().setVisibility(View.VISIBLE);				
				}
				else{
					mScreen.getCounter().setVisibility(View.GONE);
				}
				
				// The 160-character cap is applied only when the branding setting asks for it, and
				// setMessageLimit narrows it further to SMS accounts that do not split messages.
				if(mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength)){
					setMessageLimit();
				}
				
				// Starts the counter at zero characters, which shows 160 left.
				setSMSCounters(0);		
				Log.d(LOG_TAG, "domain: " + mImSession.getDomain() + " server: " + ImpsUtils.getGroupChatServer(mImSession.getDomain()));
				// With no group chat server for the session's domain the add-participant button is
				// hidden; otherwise it shows for one-to-one chats and for group chats that are
				// still active.
				if(ImpsUtils.getGroupChatServer(mImSession.getDomain()) == null)
					mScreen.getAddMoreParticipantBtn().setVisibility(View.GONE);
				else if(mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive())
					mScreen.getAddMoreParticipantBtn().setVisibility(View.VISIBLE);
				else
					mScreen.getAddMoreParticipantBtn().setVisibility(View.GONE);
				
				// Clears focus so that the keyboard does not open on its own; onStart opens it
				// only for an empty conversation.
				getScreenLayout().clearFocus();
			}	
			
			// The keyboard's Send action sends the typed text just as the send button does;
			// returning false leaves the default editor handling in place.
			mScreen.getMessageText().setOnEditorActionListener(new TextView.OnEditorActionListener()
		   	{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId ==EditorInfo.IME_ACTION_SEND)
		        	{
		            	sendMessage(null);
		            }
					return false;
				}
		   	});
			
			// for the MUC conversation, set it based on whether the MUC
			// is still active or not
			EditText eBox = mScreen.getMessageText();
			// For group chats the message box reflects the room state: a closed room shows a
			// disabled box with the closed notice, and an active room gets back the last draft
			// unless that draft is the closed notice itself.
			if(eBox != null && mImSession.getMUCRoom() != null){
				if(!mImSession.getMUCRoomActive()){
					eBox.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
					eBox.setEnabled(false);
				}
				else {
					if(mImSession.getLastUnsentMessage() != null &&
							! mImSession.getLastUnsentMessage().startsWith("(" +
									LocalString.getStr(R.string.tGroupChatClosed) + ")")){
						eBox.setText(mImSession.getLastUnsentMessage());
					}
					else {
						// A null draft or a leftover closed notice is reset to empty, so that the
						// notice is never sent as a message after the room reopens.
						mImSession.setLastUnsentMessage("");
						eBox.setText("");
					}
					eBox.setEnabled(true);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() - ImConversationScreen" );
		mAdapter = null;
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Opening the conversation marks its messages as read, which updates unread counts through
		// the controller.
		if (mImUICtrl != null && mImSession != null){
			mImUICtrl.markImSessionAsRead(mImSession);
		}
		
		// Restores the draft saved by onStop and puts the cursor at the end of it; the text
		// watcher fires on this setText, so a restored draft counts as typing.
		if (mImSession != null && mImSession.getLastUnsentMessage() != null){
			EditText lEt = mScreen.getMessageText();
			lEt.setText(mImSession.getLastUnsentMessage());
			lEt.setSelection(lEt.getText().length());
		}

		// The conversation allows any orientation the user chooses, and onStop returns the
		// activity to portrait.
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    
        // An empty conversation focuses the message box and opens the keyboard at once, since the
        // user is expected to start typing.
        if (mImSession != null && mImSession.getNumberOfTotalMessages() == 0){
        	mScreen.getMessageText().requestFocus();
			showSoftKeyboard();
        }	    
	}
	
	@Override
	protected void onStop() {
		
		// Tells the remote side that typing has ended before the draft is saved and the box is
		// cleared.
		sendTypingNotification(false);
		
		if (mImSession != null){
			// Saves the draft before the box is cleared, so onStart can restore it; clearing the
			// box also fires the text watcher, which ends the local typing period.
			mImSession.setLastUnsentMessage(mScreen.getMessageText().getText().toString());
		}
		
		mScreen.getMessageText().setText("");

		// hide keyboard
		final InputMethodManager loInputMethodManager =(InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
		
        // Gives back the portrait lock and the navigation bar that onStart released and hid.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

	    super.onStop();
	    
	    // A one-to-one session with no messages is deleted when the user leaves, so that empty
	    // conversations do not remain in the session list; group chats are kept.
	    if(mImSession != null && mImSession.getMUCRoom() == null && mImSession.getNumberOfTotalMessages() < 1){
	    	mImUICtrl.deleteImSession(mImSession);
	    }	

	    // Drops any pending keyboard task so it does not run after the screen has stopped.
	    mHandler.removeCallbacksAndMessages(null);
	    
	    getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	    
	    // Both dialogs are dismissed through the dialog controller, the same one that showed them.
	    if(mDialog != null && mDialog.isShowing()){
	    	mDialogUICtrl.dismiss(mDialog);
	    }
	    if(mBuddySelectDialog != null && mBuddySelectDialog.isShowing()){
	    	mDialogUICtrl.dismiss(mBuddySelectDialog);
	    }
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {	
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {	
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back sets the controller's session type to this conversation's type before going to the
		// session list, so that list opens on the matching IM or SMS view; onClick also calls this
		// with a null event for the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{			
			if (mImSession != null) {
				mImUICtrl.setSessionType(mImSession.getSessionType());
			}
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			
			handled = true;
		} else {
			// All not handled events will be forwarded back to system
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;	
	}	
	
    @Override
    protected void mapColoringViews() {
    	super.mapColoringViews();
    	
    	addColorViewMapping(R.id.im_message_screen_topElementLayout, null, ESetting.ColorNavBar);
    	addColorViewMapping(R.id.im_message_screen_tvContactName, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_message_screen_tvPresenceNote, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_message_screen_ibAddMore, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	    	
    	addColorViewMapping(R.id.im_message_screen_btnCannedMessage, null, ESetting.ColorBrandDefault);
    	addColorViewMapping(R.id.im_message_screen_ibSendMessage, null, ESetting.ColorBrandDefault);
    	addColorViewMapping(R.id.im_message_screen_ibBack, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    }

    @Override
    public void onListDataChanged() {
        // Any change to the list data puts the list into always-scroll transcript mode and jumps
        // to the last row, so new messages are in view.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setSelection(mListView.getCount()-1);
    }
	
	public void onPresenceUpdate(Presence aPresence) {
	}

	public void onRemotePartyPresenceUpdate(Presence aPresence) {
		if (mImSession != null) {
			Presence lImPresence = mImSession.getPresence();
			// Presence updates are applied only when their account and address match the session's
			// presence, so updates for other contacts do not change this header; passing false
			// avoids a toast on every update.
			if (lImPresence!= null && lImPresence.isPresenceEqual(aPresence.getAccountId(), aPresence.getAddress())) {
				mImSession.setPresence(aPresence);
				setupPageScreen(aPresence, false);
			}
		}
	}

	public void onMessageQueued(InstantMessage aMessage, String aResult) {
		// Both queued and failed messages reload the adapter from the session, so the status of
		// each message row is redrawn.
		mAdapter.assignData(mImSession.getReadOnlyList());
	}

	public void onMessageDeliveryFailed(InstantMessage aMessage) {
		mAdapter.assignData(mImSession.getReadOnlyList());
	}

	@Override
	public void onUserTyping(ImSession aImSession) {		
		// The indicator shows only when the session reports remote typing and the session's
		// account has IM presence enabled.
		boolean lbIsTyping = (aImSession.isUserTyping() == true &&
				 mAccountsUICtrl.getAccount(mImSession.getAccountId()).getIsIMPresence() == true);
		
		animateTyping(lbIsTyping);

		Log.d(LOG_TAG, "onUserTyping(" + lbIsTyping + ")");
		
		// Remote typing restarts the notificator's timer for the client stopping typing; when
		// typing ends the timer is stopped, and the notificator can later send ClearTyping to hide
		// the indicator.
		if (lbIsTyping) {
			mTypingNotificator.resetClientStopedTyping();
		} else {
			mTypingNotificator.stopClientStopedTyping();
		}
	}

	public void onMessageReceived(InstantMessage aMessage) {
		mAdapter.assignData(mImSession.getReadOnlyList());
		// A received message means the sender has finished typing, so the indicator is hidden at
		// once.
		animateTyping(false);
		
		if(mImSession.getMUCRoom() != null) {
			mScreen.getContactName().setText(mImSession.getParticipantNames());
			
			// when a group chat has ended, disable the message field and clear unsent message and replace with 
            // "Group chat closed" message
            EditText eBox = mScreen.getMessageText();
            if(eBox != null){
            	// The same closed-room and draft rules as in onCreate are applied again, because a
            	// received message can be the one that closes or reopens the group chat.
            	if(!mImSession.getMUCRoomActive()){
            		eBox.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
            		eBox.setEnabled(false);
            	}
            	else {
            		if(mImSession.getLastUnsentMessage() != null &&
            				! mImSession.getLastUnsentMessage().startsWith("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")")){
            			eBox.setText(mImSession.getLastUnsentMessage());
            		}
            		else {
            			mImSession.setLastUnsentMessage("");
            			eBox.setText("");
            		}
            		eBox.setEnabled(true);
            	}
            }
			// The group icon is swapped between the available and disabled images to match whether
			// the room is still active.
			mScreen.getContactImage().setImageBitmap(((BitmapDrawable)getMainActivity().getResources().getDrawable(mImSession.getMUCRoomActive()?R.drawable.icon_group_available50x50:R.drawable.icon_group_disabled50x50)).getBitmap());
		}
	}

	@Override
	public void onImSessionListChanged() {	
		updateMessageList();
	}

	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages) {
		NavigationScreen tabScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		tabScreen.updateNotificationInIMTab(aNumberOfUnreadMessages);
	}

	public void onMessagesAddedToSession() {
		updateMessageList();
		mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
	}

	private void updateMessageList(){
		mAdapter.assignData(mImSession.getReadOnlyList());
		// The selection tries to keep the user's place after older messages are added; for
		// example, 20 messages before a fetch and 50 after gives 50 - 20 + 1 = 31, the row of the
		// first old message when 30 new rows and the loading header come before it.
		final int position = mAdapter.getCount() - mPreviousListPosition + 1;
		mListView.post(new Runnable(){
			public void run(){
				// Posting delays the selection until the list has laid out the new data; a
				// position of zero or less is skipped.
				if(position > 0){
					mListView.setSelection(position);
				}
			}
		});
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded() {
		// After account changes the message box is enabled or disabled again without a toast,
		// since the user did not ask to send anything.
		boolean lbEnabled = checkSendingMessage(false);
    	mScreen.getMessageText().setEnabled(lbEnabled);
		if (lbEnabled) {
			mScreen.getMessageText().clearFocus();
		}
	}

	@Override
	public void onMUCRoomActivated(ImSession session) { }

	@Override
	public void onImSyncLoadingComplete() { }

	@Override
	public void onImUIShutdown () {
	}

	public void onError(IImManager.EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject) {
	    boolean isGenband = mSettingsUICtrl.genbandEnabled();
	    // Errors show a dialog only when Genband mode is on; in other cases this callback leaves
	    // the screen as it is.
	    if (isGenband) {
	        StatusMessage statMsg = new StatusMessage(aBriaError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY );
            new AlertDialog.Builder(getMainActivity())
            .setTitle(getMainActivity().getResources().getString(R.string.tMessageErrorHeader))
            .setMessage(statMsg.Message)
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // The OK button has nothing more to do; the dialog closes itself when it is clicked.
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }
            }).setIcon(R.drawable.icon_alert_dialog).show();
	    }
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "ImConversation.onKey - keyCode: " + keyCode + " event: " + event);
		// A back key press in the message box hides the typing indicator; returning false lets the
		// key go on to onKeyDown, which leaves the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			animateTyping(false);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mScreen.getSendBtn().getId()) { 
			sendMessage(null);
		}
		else if (v.getId() == R.id.im_message_screen_ibBack) {
			// The back button takes the same path as the hardware back key; onKeyDown does not
			// read the event for back, so null is passed.
			this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else if (v.getId() == R.id.im_message_screen_ibAddMore) {
			Log.d(LOG_TAG, "Add extra participant");
			boolean lbShowSelector = false;
			ArrayList<Buddy> lListOfBuddies = null;
            int liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;

            // Adding a participant first decides whether a selector can be shown and which toast
            // explains why not; IM chats need an IM-capable account and at least one buddy, and
            // SMS chats need SMS enabled and an SMS-capable SIP account.
            if(mImUICtrl.getSessionType() == ImSession.ESessionType.eIM){
				// count the active accounts that support IM
				
				int liIMAccountsNumber = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp).size();
				
				// Every active XMPP account counts as IM-capable, but SIP accounts count only when
				// IM presence is turned on for them.
				for(Account tAccount:  mAccountsUICtrl.getActiveAccounts(EAccountType.Sip)){
					if(tAccount.getIsIMPresence() == true){
						liIMAccountsNumber++;
					}
				}
				
				if(liIMAccountsNumber > 0){    			
	    			boolean isGenband = mSettingsUICtrl.genbandEnabled();
	    			if (isGenband) {
	    			    try {
	    	                // In Genband mode the buddy list comes from the Genband controller, so
	    	                // lListOfBuddies stays null and only the list size decides; a Genband
	    	                // exception shows its message and stops the action.
	    	                if (mGenbandUiCtrl.getListSize(true)==0){
	    	                    lbShowSelector=false;
	    	                    liToastMessageId = R.string.tNoBuddiesToast;
	    	                }else{
	    	                    lbShowSelector = true;
	    	                }
                        } catch (GenbandException e) {
                            CustomToast.makeCustText(Utils.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            Log.e(LOG_TAG,"",e);
                            return;
                        }
	    			} else {
	    				// The list is filtered from the end so that a removal never shifts an
	    				// entry that is still to be checked.
	    				lListOfBuddies = mBuddyUICtrl.getListOfBuddies();
		    			//filter out domains that are not the same as the current address if the current address of groupchat has a domain associated with it (sip address)
		    			// the ie FOO@domain BAR@domain2 and FOO@domain1 where domain2 should be excluded
		    			for(int i = lListOfBuddies.size()-1; i>-1; --i) {
		    				// The current remote party is removed, since it is already in the
		    				// chat.
		    				IBuddy aBuddy = lListOfBuddies.get(i);
		    				if(aBuddy.getImAddress().equals(mImSession.getRemoteAddress())) { // exclude selected address
		    					lListOfBuddies.remove(i);
		    				}
		    				else {
		    					int idx1 = mImSession.getRemoteAddress().indexOf('@');
		    					int idx2 = aBuddy.getImAddress().indexOf('@');
		    					if(idx1 > -1 && idx2 > -1) { // both of the addresses have domains in them
		    						String domain1 = mImSession.getRemoteAddress().substring(idx1);
		    						String domain2 = aBuddy.getImAddress().substring(idx2);
		    						if(!domain1.equals(domain2)) {  // exclude if domains don't match
		    							Log.d(LOG_TAG, "NOT SAME DOMAIN. Ignore.");
		    							lListOfBuddies.remove(i);
		    						}
		    					}
		    				}
		    			}
		    			
		    			// If filtering left no buddies, the toast says there is no one to add.
		    			if(lListOfBuddies.size() == 0){
		    				lbShowSelector = false;
		    				liToastMessageId = R.string.tNoBuddiesToast;    		
		    			}
		    			else{
		    				lbShowSelector = true;
		    			}
	    			}
	    		}
	    		else{
	    			liToastMessageId = R.string.tNoBuddiesToastAccountsIM;
	    		}
    		}
    		else{
    			boolean lbUseSMS = mSettingsUICtrl.getBool(ESetting.Sms);
    			boolean lbAccountSMSExists = false;
    			
    			// The flag becomes true when any active SIP account supports SMS.
    			for(Account tAccount: mAccountsUICtrl.getActiveAccounts(EAccountType.Sip)){
    				lbAccountSMSExists |= tAccount.getIsSms();
    			}
    			
    			// For SMS both the app-wide SMS setting and an SMS-capable account are needed; an
    			// analytics event is sent for the compose action.
    			if(lbUseSMS && lbAccountSMSExists){
    				lbShowSelector = true;
    				//analytics track - SMS
    	    		sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
    			}
    			else{
    				liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
    			}
    		}
    		
    		//check if either there is at least one account enabled for IM (either XMPP or IM) or if SMS is active
    		if(lbShowSelector){
				// show up the friend (buddy) list in a dialog
				activateBuddySelectorForGroupChat(lListOfBuddies);
    		}
    		else{
    			// tell the user there are no buddies to a group chat
    			CustomToast.makeCustText(getMainActivity(), liToastMessageId, Toast.LENGTH_LONG).show();
    		}
		}
		else if (v.getId() == mScreen.getCannedMessagesButton().getId()) {
			displayCannedIM();
		}
		else if (v.getId() == R.id.canned_im_actions_llCannedIM_newLine) {
			// The new-line row stores the text it inserts in the tag of its text view, which is
			// appended to the draft before the dialog closes.
			String cannedMessage = ((TextView) mDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine)).getTag().toString();
			mScreen.getMessageText().append(cannedMessage);
			mDialogUICtrl.dismiss(mDialog);
			showSoftKeyboard();
		}
	}
	
	private void displayCannedIM() {
        // Devices at API level 10 or lower get a dialog style made for them; newer ones use the
        // default theme.
        if (Utils.getApiLevel() <= 10){
        	mDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
        }else{
        	mDialog = new Dialog(getMainActivity());
        }
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.canned_im_actions);

		// Clicks on the new-line row come back to this screen's onClick; clicks on canned messages
		// go through the adapter to onCannedIMChosen.
		mDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
		
		mCannedIMListView = (LinearLayout) mDialog.findViewById(R.id.canned_im_actions_lvMessages);
		mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, this);
		
		fillCannedIM();
		
	    // The new-line row is colored with the brand selection color at runtime, since the dialog
	    // is not part of the screen's own color mapping.
	    ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);
	    ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
	    mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		
	    ColoringHelper.colorViews(layout, mapping);
		
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
	}
	
	private void fillCannedIM() {
		ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
		
		String  resourceID = "tCannedIM";
		// Reads the resource strings tCannedIM1 to tCannedIM10 by name and keeps those that are
		// not empty, so at most ten canned messages are offered.
		for (int i = 1; i < 11; i++) {
			CannedIM msg = new CannedIM();
			String message = Utils.getResourceString(resourceID + i);
			if (!TextUtils.isEmpty(message)) {
				msg.setMessage(message);
				cannedMessages.add(msg);
			}
		}
		
		mCannedAdapter.assignData(cannedMessages);
	}

	@Override
	public void onCannedIMChosen(String aChoosenCannedIM) {
		// The chosen canned text goes on a new line after the current draft instead of replacing
		// it.
		mScreen.getMessageText().append("\n");
		mScreen.getMessageText().append(aChoosenCannedIM);
		mDialogUICtrl.dismiss(mDialog);
		showSoftKeyboard();
	}
	
	private void showSoftKeyboard() {
        // After a 200 ms delay, a synthetic touch down and up on the message box makes it take
        // focus and open the keyboard.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The selection is saved first, because the synthetic touch at (0,0) can move the
				// cursor, and it is put back afterwards.
				int start = mScreen.getMessageText().getSelectionStart(); 
				int end = mScreen.getMessageText().getSelectionEnd();
				mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 
					MotionEvent.ACTION_DOWN, 0, 0, 0));
				mScreen.getMessageText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 
					MotionEvent.ACTION_UP, 0, 0, 0));
				mScreen.getMessageText().setSelection(start,end);
		}}, 200);
	}
	
	@Override
	public void onNotifyEvent(ITypingNotificator.ETypingNotification aNotification) {
		Log.d(LOG_TAG, "onNotifyEvent(" + aNotification.name() + ")");
		
		// SendTyping and StillTyping both send a typing event, StopTyping sends not-typing, and
		// ClearTyping only hides the remote typing indicator.
		switch (aNotification) {
			case SendTyping:
				sendTypingNotification(true);
				break;
			case StopTyping:
				sendTypingNotification(false);
				break;
			case StillTyping:
				sendTypingNotification(true);
				break;
			case ClearTyping:
				animateTyping(false);
				break;
			default: break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A fetch of older messages starts only when the top row is visible, the session says more
		// exist and no fetch is already running.
		if (mImSession != null && firstVisibleItem == 0 && mImSession.isOlderMessagesAvailable() && !mImSession.isQueryingOlderMessages()) {
			if (mSmsSyncUICtrl != null && mSmsSyncUICtrl.canRequestMoreMessages()){
				Controllers.get().remoteSync.fetchRangeRevision(mImSession);
				// Marking the session as querying stops each further scroll event from starting
				// another fetch until the results arrive.
				mImSession.setQueryingOlderMessages(true);
				// The count saved here lets updateMessageList work out where the old top message
				// lands once the older messages are added.
				mPreviousListPosition = mAdapter.getCount();
				mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.VISIBLE); // Display loading message
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void sendTypingNotification(boolean aTyping) {
		Log.d(LOG_TAG, "sendTypingNotification(" + aTyping + ")");
		mImUICtrl.sendTypingNotification(aTyping);
	}

	/**
	 * The animation is started only if it is not already running, so repeated typing events do not
	 * restart it; hiding always stops it.
	 */
	private void animateTyping(boolean aAnimationShow) {
		final int liVisibility; 
		if (aAnimationShow) {
			liVisibility = View.VISIBLE;
			if (!mAnimationDrawable.isRunning()) {
				mAnimationDrawable.start();
			}
		} else {
			liVisibility = View.GONE;
			mAnimationDrawable.stop();
		}
		
		mScreen.getTypingImage().setVisibility(liVisibility);
	}

	/**
	 * Refreshes the conversation header from a presence and decides whether input is enabled; a
	 * null presence leaves the screen unchanged.
	 */
	private void setupPageScreen(Presence aPresence, boolean aShowNotice) {
		if (aPresence != null) {
			// One-to-one chats show the contact photo or the default avatar, and group chats show
			// the group icon for the active or inactive room.
			if (mImSession.getMUCRoom() == null) {
				Bitmap lContactBitmap = mImSession.getContactPhoto();
				if (lContactBitmap == null) {
					lContactBitmap = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
				}
				mScreen.getContactImage().setImageBitmap(lContactBitmap);
			} else {
				mScreen.getContactImage().setImageBitmap(((BitmapDrawable)getMainActivity().getResources().getDrawable(mImSession.getMUCRoomActive()?R.drawable.icon_group_available50x50:R.drawable.icon_group_disabled50x50)).getBitmap());
			}

			// SMS sessions use the SMS icon when a resource flag allows it; IM sessions use the
			// presence status icon and show the presence note when it is not empty.
			Drawable lPresenceDrawable = null;
			if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
				lPresenceDrawable = getMainActivity().getResources().getDrawable(R.drawable.im_sms_icon);
				if (!getMainActivity().getResources().getBoolean(R.bool.showPresenceDrawableOnSmsConversationScreen))
					lPresenceDrawable = null;
			} else {
			    if (GenbandUIUtil.showPresenceStatus(aPresence)) {
			        lPresenceDrawable = getMainActivity().getResources().getDrawable(aPresence.getStatus().getIconResourceId());
			    }
			    if (!TextUtils.isEmpty(aPresence.getPresenceNote())) {
			        mScreen.getPresenceNote().setText(aPresence.getPresenceNote());
			        mScreen.getPresenceNote().setVisibility(View.VISIBLE);
			    }
			}
			
			// The presence icon is shown only for one-to-one chats that have an icon; in all other
			// cases both the icon and the note are hidden.
			if (lPresenceDrawable != null && mImSession.getMUCRoom() == null) { 
				mScreen.getPresenceImage().setVisibility(View.VISIBLE);				
			} else {
				mScreen.getPresenceImage().setVisibility(View.GONE);
				mScreen.getPresenceNote().setVisibility(View.GONE);
			}
			
			mScreen.getPresenceImage().setImageDrawable(lPresenceDrawable);

			if (mImSession.getMUCRoom() == null){
			}
			
			if (mImSession.getMUCRoom() == null)
				mScreen.getContactName().setText(mImSession.getNickname());
			else {
				mScreen.getContactName().setText(mImSession.getParticipantNames());
			}

	    	// The message box is enabled only if the account can send; once enabled, a remaining
	    	// draft sends a typing event, so the remote side sees typing again after presence
	    	// returns.
	    	boolean lbEnabled = checkSendingMessage(aShowNotice);
	    	mScreen.getMessageText().setEnabled(lbEnabled);
			if (lbEnabled) {
				mScreen.getMessageText().clearFocus();
				String lsText = mScreen.getMessageText().getText().toString();
				if (lsText.length() > 0) {
					sendTypingNotification(true);
				}
			}
		}
	}
	
	private void setMessageLimit(){
		// Clearing the filters first means that a session which needs no cap drops any limit set
		// earlier.
		mScreen.getMessageText().setFilters(new InputFilter[] {});  // Clear previous limit
		if(mImSession != null){
			if(mImSession.getSessionType() == ImSession.ESessionType.eSMS){	
				Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
				if(lAccount != null){
					// Only SMS sessions whose account does not split long messages are capped at
					// 160 characters, one SMS.
					if(lAccount.getSplitSMS() == false){
						InputFilter[] loFilters = new InputFilter[1];
						loFilters[0] = new InputFilter.LengthFilter(160);
						mScreen.getMessageText().setFilters(loFilters);
					}
				}
			}
		}
	}

	/**
	 * Returns whether the session's account may send in this session and, when aShowNotice is
	 * true, shows a toast that explains why it may not; a null session or a missing or disabled
	 * account gives false.
	 */
	private boolean checkSendingMessage(boolean aShowNotice) {
		boolean lbReturnValue = false;
		if (mImSession != null) {
	    	Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
	    	if (lAccount != null && lAccount.isEnabled()) {
		    	
		    	//if of type IM then check for registration and IM enabled;
		    	//if of type SMS then check for registration, SMS on the account and app settings for SMS enabled
		    	boolean activeAccountIsAvailable = false;
		    	int liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
		    	
		    	if (mImSession.getSessionType() == ImSession.ESessionType.eIM) {
		    		liToastMessageId = R.string.tNoBuddiesToastAccountsIM;		    		
		    		
		    		// IM needs a registered account with IM presence; SMS needs a registered
		    		// account with SMS enabled plus the app-wide SMS setting.
		    		if(lAccount.isRegistered() && lAccount.getIsIMPresence()){ // if it's not registered, or not IM - show toast
			    		activeAccountIsAvailable = true;
		    		}
		    	} else {
		    		boolean lbUseSMS = mSettingsUICtrl.getBool(ESetting.Sms);
		    		if(lAccount.isRegistered() && lAccount.getIsSms() && lbUseSMS){ // if it's not registered, or not SMS - show toast
			    		activeAccountIsAvailable = true;
		    		}
		    	}
		    	
		    	// The early return happens only when a toast is wanted; without it the result
		    	// comes from the account-type check below alone.
		    	if(activeAccountIsAvailable == false){
		    		if (aShowNotice == true) {
		    			CustomToast.makeCustText(getMainActivity(), liToastMessageId, Toast.LENGTH_SHORT).show();
		    			return false;
		    		}
		    	}
		    	

		    	// check for if the current account type is SIP and the corresponding PANELS are disabled which effectively disables IM or SMS support (depending on whether this is an IM Session or SMS Session)
		    	if (lAccount.getType() == EAccountType.Sip) {
		    	    
		    	    // A SIP account may send only if it supports the session's type, SMS or IM, or
		    	    // if Genband mode is on; accounts of any other type are always allowed.
		    	    boolean lbIsGenband = mSettingsUICtrl.genbandEnabled();
		    	    //If account type is SMS and session type is SMS
		    	    //If account type is im enabled and session type is IM
		    	    //If GENBAND
		    	    if ((lAccount.getIsSms() && mImSession.getSessionType() == ImSession.ESessionType.eSMS) ||
		    	        (lAccount.getIsIMPresence() && mImSession.getSessionType() == ImSession.ESessionType.eIM) ||
		    	         lbIsGenband) { 
		    	        lbReturnValue = true;
		    	    } else {
		    	        lbReturnValue = false;
		    	    }
		    	    
		    	} 
		    	else {
		    		lbReturnValue = true;
		    	}
		    	
		    	// This second toast covers a SIP account whose IM or SMS support is turned off.
		    	if (lbReturnValue == false && aShowNotice == true ){
		    		CustomToast.makeCustText(getMainActivity(), R.string.tSMSandIMDisabled, Toast.LENGTH_LONG).show();	
		    	}
	    	} else {
	    		if (aShowNotice == true) {
	    			CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
	    		}
	    	}
		}
		return lbReturnValue;
	}

	private boolean sendInvite(String invitee) {
	    return mImUICtrl.sendGcInvite(mImSession, invitee);
	}
	
	private boolean createMUCRoom (String invitee1, String invitee2) {
        mImSession.addInviteesBeforeCreation(invitee1);
        mImSession.addInviteesBeforeCreation(invitee2);
        return mImUICtrl.createMUCRoom(mImSession);
	}
	
	/**
	 * With a given text, a Local-type message such as a participant-added notice is sent without
	 * any account checks; with null, the trimmed text in the message box is checked and sent as
	 * Outgoing.
	 */
	private boolean sendMessage(String localMsg) {
	    boolean sent = false;
		if (localMsg != null) {
        	InstantMessage lInstantMessage = new InstantMessage (mImSession, 
        										InstantMessage.EInstantMessageType.Local, 
        										localMsg);
        	mImUICtrl.sendMessage(lInstantMessage);
        	sent = true;
        } else {
        	boolean lbCheckSend = checkSendingMessage(true);
        	if (lbCheckSend == true) {
        		String lMessage = mScreen.getMessageText().getText().toString().trim();
            	if (!TextUtils.isEmpty(lMessage)) {
                	InstantMessage lInstantMessage = new InstantMessage (mImSession, 
					                										InstantMessage.EInstantMessageType.Outgoing, 
					                										lMessage);
                	// The box is cleared only when the controller accepts the message, so a failed
                	// send keeps the text; the method still returns true once a message was passed
                	// to the controller.
                	if (mImUICtrl.sendMessage(lInstantMessage)) {
                		mScreen.getMessageText().setText("");
                	}
                	sent = true;
                }
        	}
        }
		return sent;
	}

	/**
	 * Shows characters left in the current 160-character SMS segment, and the segment count once
	 * there is more than one; a negative count means the box's current length is read.
	 */
	private void setSMSCounters(int charCounter){
		//check if sending a SMS:
		if(mImSession != null && mImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()){
			if(charCounter < 0)
				charCounter = mScreen.getMessageText().getText().length();
			// The integer division gives 1 segment for 0 to 160 characters and 2 for 161 to 320;
			// for 0 characters, (0 - 1) / 160 is 0 in Java, so the segment count is 1.
			int messageCounter = ((charCounter-1) / 160) + 1;
			int newCharCounter = charCounter - (messageCounter -1)*160;
			newCharCounter =160 - newCharCounter;
			String info = "" + newCharCounter;
			// For example, 0 characters shows "160", 160 shows "0" and 161 shows "159 / 2".
			if(messageCounter > 1){
				info = info +" / " + messageCounter;
			}
			mScreen.getCounter().setText(info);
		}
	}
	
	
    // ============================================= for Group Chat ======================================================================
	
    private void activateBuddySelectorForGroupChat(ArrayList<Buddy> aItems)
    {
        // The adapter gets the buddy list, which is null in Genband mode, and the SMS setting;
        // each row is read back as a Presence when clicked.
        final BuddyListAdapter lAdapter = new BuddyListAdapter(getMainActivity(), aItems, mSettingsUICtrl.getBool(ESetting.Sms));
        final int liDialogTitleId = R.string.tChooseBuddyToAdd;

        boolean lbShowBuddyDialog = true;
        

        if (lbShowBuddyDialog)
        {
            // show buddy selector
            if (Utils.getApiLevel() > 10){
            	mBuddySelectDialog = new Dialog(getMainActivity());
            }else{
            	mBuddySelectDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
            }
            mBuddySelectDialog.setContentView(R.layout.im_buddy_list);

            // set Title
            mBuddySelectDialog.setTitle(liDialogTitleId);

            // fill listview
            // got buddies -> show them
            ListView lListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
            // Old devices get a white list background to go with their dialog style.
            if (Utils.getApiLevel() <= 10){
            	lListView.setBackgroundColor(getMainActivity().getResources().getColor(R.color.white));
            }
            lListView.setAdapter(lAdapter);
            
            final IDialogUiCtrlActions dialogUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
            // The dialog is shown before the click listener is set; both happen before any user
            // input can reach the list.
            dialogUiCtrl.show(mBuddySelectDialog);

            // handle clicks
            lListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView < ? > aAdapterView, View aView, int aPosition, long aId)
                {
                    // The account of the selected presence is used, or the primary account if that
                    // presence's account is not known.
                    Presence lPresence = (Presence) lAdapter.getItem(aPosition);
                    Account lAccount = mAccountsUICtrl.getAccount(lPresence.getAccountId()); // may be null, fall back to the primary account
                    if (lAccount == null)
                    {
                        lAccount = mAccountsUICtrl.getPrimaryAccount();
                    }

                    // A one-to-one chat is turned into a new group session with the current remote
                    // party and the selected buddy; an existing group chat only invites the
                    // selected buddy.
                    if(mImSession.getMUCRoom() == null){
                    	Log.d(LOG_TAG, "Initiate a group chat for: " + mImSession.getRemoteAddress() + "; " + lPresence.getAddress());
                    	ImSession loImSession = addNewSessionForGroupChat(lAccount.getNickname(), mImSession.getRemoteAddress(), lPresence.getAddress());
                    	loImSession.setPresence(lPresence);
                    	// The local user and the selected buddy are added as participants, and the
                    	// room is marked active before it is created.
                    	loImSession.addRemoveParticipant(loImSession.getUser(), true, false, false);
                    	loImSession.addRemoveParticipant(lPresence.getNickname(), true, false, false);
                    	loImSession.setMUCRoomActive(true);
                    	
            			// For SIP buddies the contact id is copied to the new session so that it
            			// links back to the address book contact.
            			if(lPresence.getAccountType() == EAccountType.Sip){
            				SipBuddy loBuddy = (SipBuddy)mBuddyUICtrl.getBuddy(lPresence.getAddress(), lPresence.getAccountId());
            				if(loBuddy != null){
            					loImSession.setContactId(loBuddy.getContactId());
            				}
            			}
                    	
                    	// The new session becomes the controller's last session, which the
                    	// conversation screen reads in onCreate when it is shown again.
                    	mImUICtrl.setLastIMSession(loImSession);

                    	if(mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS){
                    		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                    	}
                    	else {
                    		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    	}
                    	
                    	// The original one-to-one session is deleted if it has no messages, so
                    	// only the group chat is left in the list.
                    	if(mImSession.getNumberOfTotalMessages() < 1){
                    		Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");
                    		mImUICtrl.deleteImSession(mImSession); 
                    	}
                    	
                    	// mImSession is replaced before createMUCRoom and sendMessage, because
                    	// both use it; the added-participant notice is sent only if the room was
                    	// created.
                    	mImSession = loImSession;
			            // Both the former remote party and the selected buddy are queued as
			            // invitees before the room is created.
			            if(createMUCRoom(mImSession.getRemoteAddress(), lPresence.getAddress())){
                    		sendMessage("(" + LocalString.getStr(R.string.tAddedParticipant, loImSession.getNickname()) + ")");
                    	}
                    }
                    else {
                    	Log.d(LOG_TAG, "Already a group chat. MUCRoom is " + mImSession.getMUCRoom());
                    	Log.d(LOG_TAG, "Add a new participant: " + lPresence.getAddress());
                    	
                    	// The buddy is added to the participant list locally, then the screen is
                    	// shown again to redraw it.
                    	mImSession.addRemoveParticipant(lPresence.getNickname(), true, false, false);
                    	mImUICtrl.setLastIMSession(mImSession);
                    	
                    	if(mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS){
                    		Log.d(LOG_TAG, "Show SMS screen");
                    		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                    	}
                    	else {
                    		Log.d(LOG_TAG, "Show IM screen");
                    		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    	}
                    	
	                   	// The added-participant notice is sent as a local message only if the
	                   	// invite succeeded.
	                   	if(sendInvite(lPresence.getAddress())){
                    		sendMessage("(" + LocalString.getStr(R.string.tAddedParticipant, lPresence.getNickname()) + ")");
                    	}
                    }
                    
                    // The field is cleared after dismissing so that onStop does not try to dismiss
                    // the same dialog again.
                    dialogUiCtrl.dismiss(mBuddySelectDialog);
                    mBuddySelectDialog = null;
                }
            });
        }
    }
    
    // Starts a new group chat session
    private ImSession addNewSessionForGroupChat(String aAccountId, String aRemoteAddress1, String aRemoteAddress2) {
    	Log.d(LOG_TAG, "addNewSessionForGroupChat " + "a:" + aAccountId + " address1:" + aRemoteAddress1 + " address2:" + aRemoteAddress2);
        // The new session keeps the controller's current session type, so the group chat stays IM
        // or SMS like the conversation it came from.
        return mImUICtrl.startGroupChatSession(aAccountId, aRemoteAddress1, aRemoteAddress2, mImUICtrl.getSessionType());
    }
	
}
