/*
 * Shows one IM or SMS conversation: a message list, a contact header with presence, a typing
 * animation and a message field. The constructor inflates the layout, attaches itself as observer
 * of IM events and color settings, and wires the field's key listener and text watcher;
 * onDestroyUI detaches both observers. showScreen takes the ImSession stored as the session
 * screen's parameter, binds its messages to the adapter and fills the header. Typing runs both
 * ways: local edits drive TypingNotificator, whose events call sendTypingNotification, while
 * remote typing updates toggle the animation. Every send first checks the account against the
 * session type.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ITypingNotificator;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.TypingNotificator;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.util.GenbandUIUtil;

import java.util.Set;

class ImConversationScreen extends BaseImScreen implements IImUICtrlObserver, View.OnKeyListener, IKeyPressed, ITypingNotificator, ISettingsUiObserver {
	private ImSession mImSession;
	private ImMessageListAdapter mAdapter;
	private ViewGroup mInflatedView;
	private ImConversationScreenWrapper mScreen;
	private ListView mListView;
	private TypingNotificator mTypingNotificator;
	private AnimationDrawable mAnimationDrawable;
	private LinearLayout mTopRightLayout;
	private EditText mSmsEt;
	
	private IGuiKey mCustomColorGuiKey;
	private EGuiVisibility mGuiVis;

	/**
	 * Non-blank text restarts the local typing timer and blank text sends a stop notice. A newline
	 * in the new text is undone by restoring the text from before the change, and the message is
	 * then sent.
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() {
		private String mNewText;
		private String mOldText;
		
		public void onTextChanged(CharSequence aText, int start, int before, int count) {
			mNewText= aText.toString();
		}
		
		public void beforeTextChanged(CharSequence aText, int start, int count, int after) {
			mOldText= aText.toString();
		}
		
		public void afterTextChanged(Editable aText) {
			// Whitespace-only text counts as blank, e.g. "  " sends a stop.
			if(aText.toString().trim().length() > 0) {
				mTypingNotificator.sendTypingNotification();
			} else {
				sendTypingNotification(false);
				mTypingNotificator.stopLastTyping();
			}

			if(mNewText.contains("\n")) {
				Log.d("ImScreen", "Text went to second line!");
				// Restoring the text re-enters this watcher with mNewText set to the old text, so
				// the send is not repeated unless the old text held a newline.
				mScreen.getMessageText().setText(mOldText);
				mKeyListener.onKeyEnterPressed();
			}
		}
	};
	/**
	 * Self reference for the watcher, since inside the anonymous class "this" is the watcher.
	 */
	private IKeyPressed mKeyListener= this;
	
	public ImConversationScreen(ImTab aImTab) {
		super(aImTab);	
		// onDestroyUI undoes both observer attachments made in this constructor.
		mUIController.getImUICBase().getObservable().attachObserver(this);
		mAdapter = new ImMessageListAdapter(mImTab);
		mInflatedView = (ViewGroup) View.inflate(mImTab.getMainAct(), R.layout.im_message_screen, null);
		mListView = (ListView) mInflatedView.findViewById(R.id.im_message_screen_lvMessages);
		mScreen = new ImConversationScreenWrapper(mInflatedView);
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
		mListView.setAdapter(mAdapter);
		mTypingNotificator = new TypingNotificator(this);
		// The background is cast to AnimationDrawable below, so this resource has to be an
		// animation drawable; the image starts hidden.
		mScreen.getTypingImage().setBackgroundResource(R.drawable.chat_typing);
		mAnimationDrawable = (AnimationDrawable) mScreen.getTypingImage().getBackground();
		mScreen.getTypingImage().setVisibility(View.GONE);
		
		mTopRightLayout = (LinearLayout) mInflatedView.findViewById(R.id.im_message_screen_top_right_layout);
		mSmsEt = (EditText) mInflatedView.findViewById(R.id.im_message_screen_etMessageText);
		
		mSettingsUICont.attachObserver(this, new ESettingGroup[]{ESettingGroup.ColorSettings});
        mCustomColorGuiKey = mSettingsUICont.getGuiKeyMap().getGuiKeyByName("CustomColor");
        mGuiVis = mSettingsUICont.getGuiVisibility(mCustomColorGuiKey);
        // Initial coloring needs the CustomColor key to be Enabled; a null visibility skips it.
        if (mGuiVis != null && mGuiVis == EGuiVisibility.Enabled){
        	applyColors();
        }
		
	}

	public void onPresenceUpdate(Presence aPresence) {
	}

	public void onRemotePartyPresenceUpdate(Presence aPresence){
		if (mImSession != null) {
			Presence lImPresence = mImSession.getPresence();
			// Updates only when the incoming presence matches the session's account and address;
			// the header is refreshed without a toast.
			if (lImPresence != null && lImPresence.isPresenceEqual(aPresence.getAccountId(), aPresence.getAddress())) {
				mImSession.setPresence(aPresence);
				setupPageScreen(aPresence, false);
			}
		}
	}

	
	public void onMessageQueued(InstantMessage aMessage, String aResult) {
		mAdapter.notifyDataSetChanged();
	}

	public void onMessageDeliveryFailed(InstantMessage aMessage) {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onUserTyping(ImSession aImSession) {
		// Shows or hides the animation from the session's flag and resets or stops the
		// notificator's timer for the remote party's typing.
		boolean lbIsTyping = aImSession.isUserTyping();
		animateTyping(lbIsTyping);
		Log.d("ImScreen", "onUserTyping("+lbIsTyping+")");
		
		if (lbIsTyping)
			mTypingNotificator.resetClientStopedTyping();
		else
			mTypingNotificator.stopClientStopedTyping();
	}
	

	public void onMessageReceived(InstantMessage aMessage) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onImSessionListChanged() {
	}

	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages) {
		mImTab.updateNotificationInTabOverlay(aNumberOfUnreadMessages);
	}
	
	public void onAccountChangedDeletedOrAdded() {
		// Re-evaluated without a toast; the field is disabled whenever sending isn't allowed for
		// the session's account.
		boolean lbEnabled = checkSendingMessage(false);
		mScreen.getMessageText().setEnabled(lbEnabled);
		if (lbEnabled) {
			mScreen.getMessageText().clearFocus();
		}
	}

	// the error is shown only when Genband is enabled
	public void onError(IImManager.EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject)
	{
		// When genbandEnabled() is false the error is dropped; the dialog's OK button only
		// dismisses it.
		final boolean lbIsGenbend = mSettingsUICont.genbandEnabled();

		if(lbIsGenbend)
		{
			new AlertDialog.Builder(mImTab.getMainAct())
			.setTitle(mImTab.getMainAct().getResources().getString(R.string.tMessageErrorHeader))
			.setMessage(aBriaError.getDescription())
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setIcon(R.drawable.icon_alert_dialog)
			.show();
		}
	}

	@Override
	public void onMUCRoomActivated(ImSession aImSession) {
	}

	@Override
	public void onImSyncLoadingComplete() {
	}

	@Override
	public void onImUIShutdown() {
	}

	
	@Override
	protected void showScreen() {
		// A value that isn't an ImSession is only logged, and the view is not added.
		Object lObject = EImScreen.eImSessionScreen.getParam();
		if (!(lObject instanceof ImSession)) {
			Log.e("ImScreen", "specified imSession == "+ lObject);
		} else {
			mImSession = (ImSession) lObject;
			Log.d("ImScreen", "using ImSession for account "+ mImSession.getAccountId());
			mAdapter.assignData(mImSession.getMessages());
			mImTab.getFrameLayout().addView(mInflatedView);
			mAdapter.notifyDataSetChanged();
			mScreen.getContactName().setText(mImSession.getUser());
			// Header is blanked first, because setupPageScreen leaves it untouched when presence
			// is null.
			mScreen.getContactStatus().setText("");
			mScreen.getPresenceImage().setImageDrawable(null);
			mScreen.getPresenceImage().setVisibility(View.GONE);

			// true lets checkSendingMessage show a toast if sending is blocked.
			setupPageScreen(mImSession.getPresence(),true);
			mInflatedView.clearFocus();
		}
	}

	@Override
	protected void justPresentedToUser() {
		if(mImUICont != null && mImSession != null)
		mImUICont.markImSessionAsRead(mImSession);
	}
	
	@Override
	protected void notMorePresentedToUser() {
		// Clearing the field here also fires the watcher's blank branch, which stops typing again;
		// the keyboard is then hidden.
		sendTypingNotification(false);
		mScreen.getMessageText().setText("");
		InputMethodManager loInputMethodManager = ((InputMethodManager) mImTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE));
		loInputMethodManager.hideSoftInputFromWindow(mInflatedView.getWindowToken(), 0);
	}

	@Override
	protected EImScreen getScreenType() {
		return EImScreen.eImConversationScreen;
	}

	@Override
	public void onDestroyUI() {
		Log.d("ImScreen", "onDestroyUI() - ImConversationScreen");
		// The adapter reference is dropped along with both observer detachments.
		mAdapter = null;
		mUIController.getImUICBase().getObservable().detachObserver(this);
		mSettingsUICont.detachObserver(this);
	}

	
	@Override
	public void onNotifyEvent(ITypingNotificator.ETypingNotification aNotification) {
		Log.d("ImScreen", "onNotifyEvent("+aNotification.name()+")");
		// SendTyping and StillTyping send a typing notice, StopTyping sends a stop, and
		// ClearTyping only hides the remote typing animation.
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
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter is consumed only when sendMessage accepted non-blank text; otherwise, and for
		// Back, the event goes on to the field.
		boolean lbReturnValue= false;
		
		Log.d("ImScreen", "ImConversation.onKey - keyCode: "+ keyCode + " event: " + event);

		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(keyCode == KeyEvent.KEYCODE_ENTER) {
				lbReturnValue= sendMessage();				
			} else if(keyCode == KeyEvent.KEYCODE_BACK) {
				animateTyping(false);
			}
		}

		return lbReturnValue;
	}

	@Override
	public void onKeyEnterPressed() {
		sendMessage();
	}

	private void sendTypingNotification(boolean aTyping) {
		Log.d("ImScreen", "sendTypingNotification("+aTyping+")");
		mImUICont.sendTypingNotification(aTyping);
	}
	
	private void animateTyping(boolean aAnimationShow) {
		// Shown means visible with the animation running; hidden means stopped and GONE.
		int liVisibility= View.VISIBLE;
		if (aAnimationShow) {
			if(!mAnimationDrawable.isRunning())
				mAnimationDrawable.start();
		} else {
			mAnimationDrawable.stop();
			liVisibility = View.GONE;
		}
		mScreen.getTypingImage().setVisibility(liVisibility);
	}
	
	private void setupPageScreen(Presence aPresence, boolean aShowNotice) {
		// With null presence the header and field state stay as they were, but the input filters
		// below are still reset.
		if (aPresence != null) {
			Drawable lPresenceDrawable;
			String lsPresenceStatus = "";
			
			// SMS sessions always show the SMS icon with an empty status; other sessions show
			// status icon and note only when GenbandUIUtil.showPresenceStatus allows it.
			if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
				lPresenceDrawable = mImTab.getMainAct().getResources().getDrawable(R.drawable.im_sms_icon);
			} else if (GenbandUIUtil.showPresenceStatus(aPresence)) {
				int liResourceId = aPresence.getStatus().getIconResourceId();
				lPresenceDrawable = mImTab.getMainAct().getResources().getDrawable(liResourceId);
				lsPresenceStatus = aPresence.getRealPresenceNote();
			} else {
				lPresenceDrawable = null;
				lsPresenceStatus = "";
			}
 
			if (lPresenceDrawable == null) {
				mScreen.getPresenceImage().setVisibility(View.GONE);
			} else {
				mScreen.getPresenceImage().setVisibility(View.VISIBLE);
			}
			mScreen.getPresenceImage().setImageDrawable(lPresenceDrawable);
			mScreen.getContactStatus().setText(lsPresenceStatus+" ");
			mScreen.getContactName().setText(aPresence.getNickname());

			boolean lbEnabled = checkSendingMessage(aShowNotice);
			
			mScreen.getMessageText().setEnabled(lbEnabled);
			// When enabled with a draft in the field, typing is announced again, e.g. after a
			// presence change while text is left unsent.
			if (lbEnabled) {
				mScreen.getMessageText().clearFocus();
				String lsText = mScreen.getMessageText().getText().toString();
				if (lsText.length() > 0)
				sendTypingNotification(true);
			}
		}
		
		// Reset first so an IM session does not keep the SMS length limit set for an earlier
		// session.
		mScreen.getMessageText().setFilters(new InputFilter[]{});
		if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
			// SMS text is limited to 160 characters
			InputFilter[] loFilters = { new InputFilter.LengthFilter(160) };
			mScreen.getMessageText().setFilters(loFilters);			
		}
	}


	/**
	 * Allowed when the session's account exists and is enabled and, for SIP accounts, its SMS or
	 * IM/presence flag matches the session type or genbandEnabled() is true; enabled non-SIP
	 * accounts always pass. With no session it returns false without a toast. E.g. a SIP account
	 * with only SMS on, in an eIM session with genbandEnabled() false, gives false and, when
	 * aShowNotice is set, the disabled toast.
	 */
	private boolean checkSendingMessage(boolean aShowNotice) {
		boolean lbReturnValue = false;
		if (mImSession != null) {
			Account lAccount = mAccountsCtrl.getAccount(mImSession.getAccountId());
			if (lAccount != null && lAccount.isEnabled()) {
				
				if (lAccount.getType() == EAccountType.Sip) {
					boolean lbIsGenband = mSettingsUICont.genbandEnabled();
					if ((lAccount.getIsSms() && mImSession.getSessionType() == ImSession.ESessionType.eSMS)
							|| (lAccount.getIsIMPresence()
							&& mImSession.getSessionType() == ImSession.ESessionType.eIM)
							|| lbIsGenband) {
						lbReturnValue = true;
					} else
						lbReturnValue = false;
				} else
					// non-SIP account
					lbReturnValue = true;
				
				if (lbReturnValue == false && aShowNotice)
					CustomToast.makeText(mImTab.getMainAct(), R.string.tSMSandIMDisabled , Toast.LENGTH_LONG).show();
 
			} else 
				if (aShowNotice)
					CustomToast.makeText(mImTab.getMainAct(), R.string.tNoAccountActive , Toast.LENGTH_LONG).show();
			
		}
		return lbReturnValue;		
	}
	
	private boolean sendMessage() {
		boolean lbReturnValue = false;
		boolean lbCheckSend = checkSendingMessage(true);
		if (lbCheckSend) {
			// Leading and trailing whitespace is removed, so text of only spaces sends nothing.
			String lMessage = mScreen.getMessageText().getText().toString().trim();
			
			if(!TextUtils.isEmpty(lMessage)) {
				InstantMessage lInstantMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, lMessage);
				// The field is cleared only when the controller reports success, so a failed
				// message stays in the field; true is returned either way.
				if (mImUICont.sendMessage(lInstantMessage))
					mScreen.getMessageText().setText("");
				lbReturnValue = true;
			}
		}
		return lbReturnValue;
	}


    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        applyColors();
    }

    private void applyColors()
    {
        // The foreground color tints the field's background and fills the top-right header layout.
        int color = ColorPickerPreference.convertToColorInt(mSettingsUICont.getStr(ESetting.PhoneForegroundColor));

        mSmsEt.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mTopRightLayout.setBackgroundColor(color);

    }
}
