/*
 * Runs one instant-message or SMS conversation screen. onCreate takes the last session from the IM
 * controller, loads its messages through ImMessageDataProvider into a RecyclerView, and fills the
 * title, presence icon and group-chat participant panels. Callbacks from the IM, presence,
 * network, account and settings controllers refresh the list, the typing animation and the
 * action-bar buttons while the screen is alive, and onDestroy detaches those observers again.
 * sendMessage does one of three things: it sends text, creates a pending group-chat room, or
 * re-invites the members of a closed room, and checkSendingMessage decides whether sending is
 * allowed. onStart restores the draft and starts a remote-sync fetch, and onStop saves the draft
 * and dismisses the open dialogs.
 */
package com.lanvino.voip.ui.im.conversation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.VCard.PhoneNumberType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.RoundedBackgroundSpan;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.misc.BuddyListAdapter;
import com.lanvino.voip.ui.im.misc.DialogSearchWatcher;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImConversationScreen extends IMBaseScreen implements View.OnClickListener, View.OnKeyListener,
		AbsListView.OnScrollListener, INetworkCtrlObserver, ICannedIMChooseCallback, IImUICtrlObserver,
		IPresenceUIObserver, ISettingsUiObserver
{

	private static final String			LOG_TAG						= ImConversationScreen.class.getSimpleName();
	/**
	 * Upper bound on group-chat size that addParticipant checks. A session with this many
	 * participants or more gets a toast instead of the buddy selector. The field is public and
	 * non-final, so other code can change it at run time.
	 */
	public static int					MAX_GROUP_CHAT_PARTICIPANTS	= 10;
	private ImConversationScreenWrapper	mScreen;
	private ImSession					mImSession;

	/**
	 * Public flag that stays true. onCreate always wires the RecyclerView adapter and hides the
	 * legacy ListView.
	 */
	public static final boolean			USE_NEW_ADAPTER				= true;
	private ScrollLinearLayoutManager	mLayoutManager;
	/**
	 * Created in the constructor. It is rebuilt from the session each time updateMessages runs,
	 * and the RecyclerView adapter reads from it.
	 */
	private ImMessageDataProvider		mDataProvider;
	private ParticipantMatcher			mMatcher;
	@Inject(R.id.im_message_screen_recycler_view)
	private RecyclerView				mRecyclerList;
	private com.lanvino.common.uireusable.adapters.ImMessageListAdapter	mNewAdapter;

	@Inject(R.id.im_message_screen_swipe_refresh_layout)
	private SwipeRefreshLayout			mSwipeRefresh;
	/**
	 * Set true while a remote-sync fetch is running. onListReachedTop checks it so that a second
	 * fetch does not start before fetchSyncedMsgsEnd clears it.
	 */
	private boolean						mImSyncLoading;

	/**
	 * updateImListData sets this true. A delayed runnable sets it back to false 500 ms after each
	 * list update.
	 */
	private boolean						mIgnoreScroll;

	/**
	 * Legacy ListView adapter. onScrollStateChanged returns early while it is null or empty.
	 */
	private ImMessageListAdapter		mAdapter;
	private static final boolean		USE_PARTICIPANT_PANELS		= true;

	@Inject(col = false, id = R.id.im_message_screen_lvMessages)
	private ListView					mListView;

	@Inject(id = R.id.im_conversation_screen_overflow, back = ESetting.ColorNavBar, fade = true, inv = true)
	private ImageView					mOverflowButton;

	@Inject(id = R.id.im_conversation_screen_call, back = ESetting.ColorNavBar, fade = true, inv = true)
	private ImageView					mCallButton;

	@Inject(id = R.id.im_message_screen_ibAddMore, back = ESetting.ColorNavBar, fade = true, inv = true)
	private ImageView					mAddParticipantButton;

	@Inject(id = R.id.im_message_screen_ibBack, back = ESetting.ColorNavBar, fade = true, inv = true)
	private ImageView					mBackButton;

	@Inject(col = false, id = R.id.im_message_screen_ivPresenceImage)
	private ImageView					mPresenceIcon;

	@Inject(id = R.id.im_message_screen_tvContactName, back = ESetting.ColorNavBar, tag = 5, inv = true)
	private TextView					mTitleView;

	@Inject(id = R.id.im_message_screen_tvPresenceNote, back = ESetting.ColorNavBar, tag = 5, inv = true)
	private TextView					mSubtitleView;

	@Inject(id = R.id.im_message_screen_ibSendMessage, back = ESetting.ColorBrandDefault, fade = true)
	private ImageView					mSendButton;

	/**
	 * Main-thread handler that carries the delayed runnables for list updates and the sync
	 * timeout. onStop and onDestroy clear all of its pending messages.
	 */
	private Handler						mHandler					= new Handler();
	private MainActivity				mMainActivity				= null;
	/**
	 * These flags are recomputed by updateFakeActionBarIcons. mShowAddMoreButtonInOverflow is read
	 * by onPrepareOptionsMenu to decide whether "add participant" moves into the overflow menu.
	 */
	private boolean						mShowAddMoreButton;
	private boolean						mShowAddMoreButtonInOverflow;
	private boolean						mShowCallButton;
	private PopupMenu					mPopupOptionsMenu;
	/**
	 * Tracks whether the expanded participant panel is showing. toggleParticipantDetailsPanel
	 * flips it and repositions the shadow to match.
	 */
	private boolean						mParticipantExpandedViewDisplayed;

	@Inject(R.id.im_message_screen_participants_panels_shadow)
	private View						mParticipantsPanelsShadow;

	@Inject(R.id.im_message_screen_participants_panel_container)
	private ViewGroup					mParticipantsPanelContainer;

	@Inject(R.id.im_message_screen_participants_panel_text_view)
	private TextView					mParticipantsPanelShortList;

	@Inject(id = R.id.im_message_screen_participant_panel_details_button, fore = ESetting.ColorBrandTint, tag = 8)
	private TextView					mParticipantsPanelDetailsButton;

	@Inject(R.id.im_message_screen_expanded_participants_panel_container)
	private ViewGroup					mParticipantsExpandedPanelContainer;

	@Inject(R.id.im_message_screen_expanded_participants_panel_text_view)
	private TextView					mParticipantsExpandedPanelText;

	@Inject(id = R.id.im_message_screen_expanded_participant_panel_hide_button, fore = ESetting.ColorBrandTint, tag = 8)
	private TextView					mParticipantsExpandedPanelHideButton;

	/**
	 * Switches the legacy ListView to always-scroll transcript mode. updateImListData removes any
	 * pending post of this runnable before it refreshes.
	 */
	private Runnable					mRunnableSetImLstAlwaysScroll	= new Runnable() {
																			public void run()
																			{
																				mListView
																						.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
																			}
																		};

	/**
	 * Posted by fetchSyncedMsgsStart with a 5 second delay, so the refresh spinner stops even if
	 * no sync-complete callback arrives.
	 */
	private Runnable					mRunnableImSyncLoadComplete		= new Runnable() {
																			public void run()
																			{
																				fetchSyncedMsgsEnd();
																			}
																		};

	/**
	 * Watches the message field. Non-empty text sends a "typing" notification and empty text sends
	 * "not typing". Every change also updates the SMS character counter. Code that writes
	 * placeholder text removes this watcher first, so that programmatic text does not trigger
	 * these side effects.
	 */
	TextWatcher							mMessageTextWatcher				= new TextWatcher() {
																			public void onTextChanged(
																					CharSequence s,
																					int start,
																					int before, int count)
																			{
																			}

																			public void beforeTextChanged(
																					CharSequence s,
																					int start, int count,
																					int after)
																			{
																			}

																			public void afterTextChanged(
																					Editable s)
																			{
																				String text = s.toString();
																				if (s.length() > 0)
																				{
																					mImUICtrl
																							.sendTypingNotification(true);
																				}
																				else
																				{
																					mImUICtrl
																							.sendTypingNotification(false);
																				}
																				setSMSCounters(text
																						.length());
																			}
																		};

	/**
	 * A single watcher shared by every buddy-selector dialog. activateBuddySelectorForGroupChat
	 * points it at the new adapter and clear button each time a dialog is built.
	 */
	private DialogSearchWatcher			mBuddySearchTextWatcher			= new DialogSearchWatcher();

	private Dialog						mXmppNumberChooser;

	private ImCannedMessageListAdapter	mCannedAdapter;
	private Dialog						mBuddySelectDialog;
	private Dialog						mCannedMsgsDialog;
	private Dialog						mMoreOptionsDialog;
	/**
	 * Item count saved by the RecyclerView scroll listener when older messages can be loaded.
	 * onMessagesAddedToSession uses it to keep the user at the same message after the older items
	 * are prepended.
	 */
	private int							mPreviousListPosition			= 0;
	private AnimationDrawable			mAnimationDrawable;
	private IPhoneUIEvents				mPhoneUICtrl;
	private IContactsUICtrlEvents		mContactsUICtrl;
	private ISmsSyncUICtrlEvents		mSmsSyncUICtrl;
	private View						mLoadingView;
	/**
	 * Read once in the constructor from ESetting.FeatureRemoteSync. remoteSyncEnabled needs it
	 * together with per-session and per-account conditions.
	 */
	private boolean						mHasRemoteSync;

	/**
	 * Pull-to-refresh handler. onCreate installs it only when remote sync applies, and it starts a
	 * fetch only if the session still allows remote sync when the user pulls.
	 */
	class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
	{

		@Override
		public void onRefresh()
		{
			if (RemoteSyncUtil.remoteSyncEnabled(mImSession))
			{
				fetchSyncedMsgsStart();
			}
		}

	}

	/**
	 * Adapts the session's messages into ImListItemData rows for the RecyclerView adapter.
	 * updateMessages rebuilds the whole list from the session, notifies the adapter and scrolls to
	 * the last row.
	 */
	class ImMessageDataProvider implements ISimpleDataProvider<ImListItemData>
	{

		/**
		 * Guarded by lock during clear/addAll, so that a rebuild does not interleave with clean.
		 */
		private List<ImListItemData>	mMessages	= new ArrayList<ImListItemData>();
		private final Object			lock		= new Object();

		private List<ImListItemData> convertMessagesToSimpleItems()
		{
			final List<ImListItemData> list = new ArrayList<ImListItemData>();
			if (mImSession != null)
			{
				// Asks the controller to load the session's messages before its read-only list is
				// iterated.
				mImUICtrl.getMessages4Session(mImSession);
				for (final InstantMessage message : mImSession.getReadOnlyList())
				{
					// File-transfer entries are left out of the text list, so the row count can be
					// lower than the session's message count.
					if (message.getMessageType() == InstantMessage.EInstantMessageType.IncomingFileTransfer
							|| message.getMessageType() == InstantMessage.EInstantMessageType.OutgoingFileTransfer)
					{
						continue;
					}
					list.add(convertImToSimpleItem(message));
				}
			}
			return list;
		}

		/**
		 * Picks the sender shown on a row. Outgoing and other non-incoming messages get null.
		 * Incoming messages in a group chat get the address carried by each message. Incoming
		 * one-to-one messages all get the session's remote address.
		 */
		private ImListItemData convertImToSimpleItem(final InstantMessage message)
		{
			if (message.getMessageType() != InstantMessage.EInstantMessageType.Incoming)
			{
				return new ImListItemData(message.getMessageType(), message.getMessage(), null,
						message.getDeliveredDateString());

			}
			else if (mImSession.isGroupChat())
			{
				return new ImListItemData(message.getMessageType(), message.getMessage(), message.getRemoteAddress(),
						message.getDeliveredDateString());
			}
			else
			{
				return new ImListItemData(message.getMessageType(), message.getMessage(),
						mImSession.getRemoteAddress(), message.getDeliveredDateString());
			}
		}

		@Override
		public int getItemsCount()
		{
			return mMessages.size();
		}

		@Override
		public ImListItemData getItemAt(final int index)
		{
			return mMessages.get(index);
		}

		/**
		 * Replaces the full row list, then refreshes the adapter and jumps to the last row. The
		 * last row is count − 1, so with 12 rows it scrolls to index 11.
		 */
		public void updateMessages()
		{
			synchronized (lock)
			{
				mMessages.clear();
				mMessages.addAll(convertMessagesToSimpleItems());
			}
			// mNewAdapter is null until onCreate builds it and again after onDestroy, so the view
			// refresh is skipped in those windows.
			if (mNewAdapter != null)
			{
				mNewAdapter.notifyDataSetChanged();
				mLayoutManager.scrollToPosition(mNewAdapter.getItemCount() - 1);
			}
		}

		@Override
		public void clean()
		{
			synchronized (lock)
			{
				mMessages.clear();
			}
		}
	}

	/**
	 * Wires click listeners on the injected toolbar and panel views, and builds the wrapper that
	 * gives access to the message field, counter, voice button and typing image. It also looks up
	 * the phone, contacts and optional SMS-sync controllers. The session itself is not known until
	 * onCreate.
	 */
	public ImConversationScreen(final MainActivity uiController)
	{
		super(uiController);
		mMainActivity = uiController;

		mDataProvider = new ImMessageDataProvider();
		mOverflowButton.setOnClickListener(this);
		mCallButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mAddParticipantButton.setOnClickListener(this);
		mParticipantsPanelDetailsButton.setOnClickListener(this);
		mParticipantsExpandedPanelHideButton.setOnClickListener(this);

		mScreen = new ImConversationScreenWrapper(getScreenLayout());
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);

		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactsUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		// The SMS-sync controller can be absent. mSmsSyncUICtrl then stays null, and the scroll
		// listener checks for that before asking for more messages.
		if (getMainActivity().getUIController().getSmsSyncUICBase() != null)
		{
			mSmsSyncUICtrl = getMainActivity().getUIController().getSmsSyncUICBase().getUICtrlEvents();
		}
		mHasRemoteSync = mSettingsUICtrl.getBool(ESetting.FeatureRemoteSync);

		// When the first row is fully visible and the session reports more older messages that can
		// be requested, the listener saves the current item count. onMessagesAddedToSession later
		// uses it to restore the position.
		mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				if (mImSession != null)
				{
					if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)
					{

						if (mImSession.isOlderMessagesAvailable() && !mImSession.isQueryingOlderMessages()
								&& mSmsSyncUICtrl != null && mSmsSyncUICtrl.canRequestMoreMessages())
						{
							mPreviousListPosition = mNewAdapter.getItemCount();
						}
					}
				}
			}
		});
		// The typing indicator is an AnimationDrawable set as the image background. animateTyping
		// starts or stops it and toggles its visibility, and the indicator starts hidden.
		mScreen.getTypingImage().setBackgroundResource(R.drawable.chat_typing);
		mAnimationDrawable = (AnimationDrawable) mScreen.getTypingImage().getBackground();
		mScreen.getTypingImage().setVisibility(View.GONE);
	}

	/**
	 * Falls back to the activity passed to the constructor while the base class has none.
	 */
	@Override
	public MainActivity getMainActivity()
	{
		if (super.getMainActivity() != null)
		{
			return super.getMainActivity();
		}
		else
		{
			return mMainActivity;
		}
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.im_conversation_screen;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.ImConversationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Im;
	}

	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		addColorViewMapping(R.id.im_message_screen_topElementLayout, null, ESetting.ColorNavBar);
	}

	/**
	 * Attaches the observers that onDestroy detaches, then takes the controller's last session.
	 * The order is: configure pull-to-refresh, leave at once if IM or SMS is disabled in settings,
	 * otherwise build the adapter and layout manager, load messages, and set up the title,
	 * presence, counter and toolbar.
	 */
	@Override
	protected void onCreate()
	{
		super.onCreate();

		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);

		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
		Observables.get().network.attachObserver(this);
		// The settings observer is attached only in Good Dynamics builds, and onDestroy detaches
		// it under the same check.
		if (Utils.isGoodDynamicsBuild())
		{
			mSettingsUICtrl.attachObserver(this, new ESettingGroup[] { ESettingGroup.AppFeatures });
		}
		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		mImSession = mImUICtrl.getLastIMSession();

		// With no last session the method returns before the adapter, layout manager or editor
		// listener are set up.
		if (mImSession == null)
		{
			Log.e(LOG_TAG, "mImSession is null, no last im session");
			return;
		}
		if (remoteSyncEnabled())
		{
			mSwipeRefresh.setOnRefreshListener(new RefreshListener());
			mSwipeRefresh.setRefreshing(false);
		}
		else
		{
			mSwipeRefresh.setEnabled(false);
		}
		// An IM session with IM/presence turned off, or an SMS session with SMS turned off, is
		// left at once through the same back-key path that returns to the session list.
		if (
				(mImSession.getSessionType() == ESessionType.eIM && !mSettingsUICtrl.getBool(ESetting.ImPresence)) ||
				(mImSession.getSessionType() == ESessionType.eSMS && !mSettingsUICtrl.getBool(ESetting.Sms))
		)
		{
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else
		{
			Log.d(LOG_TAG, "using ImSession for account " + mImSession.getAccountId());

			// Suppresses scroll handling during the first load. No timer here clears it; the next
			// updateImListData sets it false after its 500 ms delay.
			mIgnoreScroll = true;

			// ParticipantMatcher is built with 50 and the activity. onDestroy calls finish on it.
			mMatcher = new ParticipantMatcher(50, getMainActivity());
			mNewAdapter = new com.lanvino.common.uireusable.adapters.ImMessageListAdapter(mRecyclerList, mMatcher, mDataProvider);
			mRecyclerList.setAdapter(mNewAdapter);
			mLayoutManager = new ScrollLinearLayoutManager(getMainActivity(), LinearLayoutManager.VERTICAL, false);
			// Stacking from the end anchors the list at the newest message when there are fewer
			// rows than fit on screen.
			mLayoutManager.setStackFromEnd(true);
			mRecyclerList.setLayoutManager(mLayoutManager);

			mImUICtrl.getMessages4Session(mImSession);
			mDataProvider.updateMessages();
			mRecyclerList.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);

			mImUICtrl.setSessionType(mImSession.getSessionType());
			// One-to-one sessions show the nickname as the title. For a session without a contact
			// id (below 0), the nickname is passed through the phone controller's number formatter
			// first.
			if (mImSession.getMUCRoom() == null)
			{
				String subtitle = mImSession.getNickname();
				if (mImSession.getContactId() < 0)
				{
					subtitle = mPhoneUICtrl.getFormattedNumber(subtitle, false);
				}

				mTitleView.setText(subtitle);
				mParticipantsPanelContainer.setVisibility(View.GONE);
			}
			else
			{
				displayGroupChatView();
			}

			mSubtitleView.setText("");
			mSubtitleView.setVisibility(View.GONE);

			mPresenceIcon.setImageDrawable(null);
			mPresenceIcon.setVisibility(View.GONE);

			// Passing true lets checkSendingMessage show a toast if sending is not allowed when
			// the screen opens.
			setupPageScreen(mImSession.getPresence(), true);

			if (mImSession.getSessionType() == ESessionType.eSMS)
			{
				mScreen.getCounter().setVisibility(View.VISIBLE);
			}
			else
			{
				mScreen.getCounter().setVisibility(View.GONE);
			}
			// The 160-character input limit is only considered when the composition-length feature
			// is on. setMessageLimit then applies it to SMS sessions whose account does not split
			// messages.
			if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
			{
				setMessageLimit();
			}

			showHideRcsFeatures();

			updateFakeActionBarIcons();
			getScreenLayout().clearFocus();
		}
		// The keyboard's Send action sends the field's text. It returns false so the editor still
		// handles the action by default.
		mScreen.getMessageText().setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					sendMessage(null);
				}
				return false;
			}
		});
	}

	/**
	 * Re-evaluates sending permission without a toast whenever accounts change, and disables the
	 * field when sending is blocked.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded()
	{
		final boolean sendingAllowed = checkSendingMessage(false);
		mScreen.getMessageText().setEnabled(sendingAllowed);
		if (!sendingAllowed)
			mScreen.getMessageText().clearFocus();
	}

	@Override
	public void onAccountStatusChanged(final Account account)
	{
		if (mFeatureRcs)
		{
			showHideRcsFeatures();
		}
		updateFakeActionBarIcons();
	}

	@Override
	public void onDataConnected(final INetworkCtrlObserver.EConnType type)
	{
		updateFakeActionBarIcons();
	}

	@Override
	public void onDataDisconnected()
	{
		updateFakeActionBarIcons();
	}

	/**
	 * Drops the adapter reference, stops the matcher, clears pending handler work, and detaches
	 * each observer attached in onCreate, before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy() - ImConversationScreen");
		mNewAdapter = null;
		if (mMatcher != null)
		{
			mMatcher.finish();
		}
		mHandler.removeCallbacksAndMessages(null);
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		Observables.get().network.detachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		if (Utils.isGoodDynamicsBuild())
		{
			mSettingsUICtrl.detachObserver(this);
		}

		super.onDestroy();
	}

	private void showHideRcsFeatures()
	{
	}

	/**
	 * Recomputes the SMS counter from whatever text is in the field. If reading it throws, the
	 * counter is based on 0 characters.
	 */
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		processVoiceInput();
		int signsCounter = 0;
		try
		{
			signsCounter = mScreen.getMessageText().getText().toString().length();
		}
		catch (final Exception e)
		{
			Log.w(LOG_TAG, "Failed to load initial text length");
		}
		setSMSCounters(signsCounter);
	}

	@Override
	protected void onRestoreScreenState(final ScreenStateStorage.ScreenState state)
	{
	}

	@Override
	protected void onSaveScreenState(final ScreenStateStorage.ScreenState state)
	{
	}

	/**
	 * Sets up the voice input button, then restores the field. A closed group chat shows the
	 * localized "closed" placeholder in a disabled field. Otherwise the saved unsent draft is
	 * restored with the cursor at its end, or the draft is reset to empty. It then unlocks
	 * orientation, hides the navigation screen, marks the session read and starts a remote-sync
	 * fetch when it applies.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), false);

		if (mImUICtrl != null && mImSession != null && mImSession.getNumberOfUnreadMessages() > 0)
		{

		}

		if (mImSession != null)
		{
			EditText messageText = mScreen.getMessageText();
			if (messageText != null)
			{

				if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive())
				{
					// The text watcher is removed while the placeholder is written and added back
					// afterwards, so the placeholder does not send a typing notification or change
					// the counter.
					messageText.removeTextChangedListener(mMessageTextWatcher);
					// On Group Chat Close, replace clear the text field and write
					// (Group Chat has been closed).
					messageText.setText("(" + LocalString.getStr(com.google.android.gms.R.string.tGroupChatClosed) + ")");
					messageText.setEnabled(false);
					messageText.addTextChangedListener(mMessageTextWatcher);
				}
				else
				{
					if (mImSession.getLastUnsentMessage() != null)
					{
						messageText.setText(mImSession.getLastUnsentMessage());
						messageText.setSelection(mScreen.getMessageText().getText().length());
					}
					else
					{
						mImSession.setLastUnsentMessage("");
						messageText.setText("");
					}

				}
			}
		}

		// onStop reverses these two steps: it locks portrait orientation and shows the navigation
		// screen again.
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(
				EScreenContainer.NavigationScreen);
		navScreen.hideNavigationScreen();

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (mImSession != null)
		{
			mImUICtrl.markImSessionAsRead(mImSession);
		}

		if (remoteSyncEnabled())
		{
			// Resets the sync offset to 0 before fetching, so each return to the screen starts the
			// remote range from the beginning.
			mImSession.setOffset(0);
			fetchSyncedMsgsStart();
		}
		
		 // Under an MDM copy/paste restriction, copy and paste is blocked on the message field
		 // each time the screen starts.
		 if (MdmUtils.isCopyPasteRestricted()) {
			 MdmUtils.blockCopyPasteOnEditText(mScreen.getMessageText());
		 }

	}

	/**
	 * Sends "not typing", saves the draft, dismisses the popup menu and all four dialogs, clears
	 * the field and hides the keyboard. It also restores portrait orientation and the navigation
	 * screen, and cancels pending handler work.
	 */
	@Override
	protected void onStop()
	{
		mImUICtrl.sendTypingNotification(false);
		if (mImSession != null)
		{
			// The draft is only saved while the field is enabled. A disabled field holds the
			// closed-group placeholder, not user text.
			if (mScreen.getMessageText().isEnabled())
			{
				mImSession.setLastUnsentMessage(mScreen.getMessageText().getText().toString());
			}
		}
		if (mPopupOptionsMenu != null)
		{
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}
		// The text watcher is still attached here, so clearing the field also sends "not typing"
		// and resets the counter.
		mScreen.getMessageText().setText("");
		hideSoftKeyboard();
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(
				EScreenContainer.NavigationScreen);
		navScreen.showNavigationScreen();
		super.onStop();
		mHandler.removeCallbacksAndMessages(null);
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		dismissDialog(mCannedMsgsDialog);
		dismissDialog(mBuddySelectDialog);
		dismissDialog(mMoreOptionsDialog);
		dismissDialog(mXmppNumberChooser);
	}

	/**
	 * Refreshes the list without keeping the scroll offset and stops the typing animation. For
	 * group chats it also refreshes the panel and syncs the field with the room state: closed
	 * shows the disabled placeholder; open saves non-empty text as the draft, or restores a saved
	 * draft unless it starts with the placeholder.
	 */
	public void onMessageReceived(final InstantMessage im)
	{
		updateImListData(false);
		animateTyping(false);
		if (mImSession.getMUCRoom() != null)
		{
			displayGroupChatView();
			// In case the chat is disabled, set the text to (groupchat disabled), and set
			// it disabled.
			EditText messageText = mScreen.getMessageText();
			if (messageText != null)
			{
				if (!mImSession.getMUCRoomActive())
				{
					messageText.removeTextChangedListener(mMessageTextWatcher);
					messageText.setText("(" + LocalString.getStr(com.google.android.gms.R.string.tGroupChatClosed) + ")");
					messageText.setEnabled(false);
					messageText.addTextChangedListener(mMessageTextWatcher);
				}
				else
				{
					if (!messageText.getText().toString().equals(""))
					{
						mImSession.setLastUnsentMessage(messageText.getText().toString());
					}
					else
					{
						// The startsWith check keeps a stored "(…closed…)" placeholder from coming
						// back as a draft after the room reopens; in that case the draft is reset
						// to empty.
						if (mImSession.getLastUnsentMessage() != null
								&& !mImSession.getLastUnsentMessage().startsWith(
										"(" + LocalString.getStr(com.google.android.gms.R.string.tGroupChatClosed) + ")"))
						{
							messageText.setText(mImSession.getLastUnsentMessage());
						}
						else
						{
							mImSession.setLastUnsentMessage("");
							messageText.setText("");
						}
					}
					messageText.setEnabled(true);
				}
			}
		}
	}

	/**
	 * The callback can arrive off the UI thread, so the field and panel are updated on the main
	 * thread. The field is cleared and enabled when the room is active, or shows the disabled
	 * placeholder when it is not.
	 */
	@Override
	public void onMUCRoomActivated(final ImSession session)
	{
		if (mImSession.getMUCRoom() != null)
		{
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					EditText messageText = mScreen.getMessageText();
					// The group chat has been opened.
					if (mImSession.getMUCRoomActive())
					{
						messageText.setText("");
						messageText.setEnabled(true);
					}
					else
					{
						// The group chat has been closed.
						messageText.setText("(" + LocalString.getStr(com.google.android.gms.R.string.tGroupChatClosed) + ")");
						messageText.setEnabled(false);
					}
					displayGroupChatView();
				}
			});
		}
	}

	/**
	 * With zero participants the short panel is hidden. Otherwise it refreshes the expanded panel
	 * if it is open, sets the title and group icon depending on whether the room exists on the
	 * server, sizes the icon to 20 dp, and shows the short participant list.
	 */
	private void displayGroupChatView()
	{
		if (mImSession.getNumParticipants() == 0)
		{
			mParticipantsPanelContainer.setVisibility(View.GONE);
		}
		else
		{
			if (mParticipantsExpandedPanelContainer.getVisibility() == View.VISIBLE)
			{
				refreshExpandedGroupChatView();
			}

			Drawable icon = null;
			if (mImSession.getMUCRoomCreatedOnServer())
			{
				mTitleView.setText(com.google.android.gms.R.string.tGroupChat);
				icon = getMainActivity().getResources().getDrawable(R.drawable.icon_group_available);
			}
			else
			{
				mTitleView.setText(com.google.android.gms.R.string.tNewGroupChat);
				icon = getMainActivity().getResources().getDrawable(R.drawable.icon_group_disabled);
			}
			if (icon != null)
			{
				// set bounds and size
				int size = (int) Utils.convertDpsToPixels(20);
				icon.setBounds(0, 0, size, size);

				// set the icon
				mPresenceIcon.setImageDrawable(icon);
				mPresenceIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				mPresenceIcon.setVisibility(View.GONE);
			}

			mParticipantsPanelShortList.setText(mImSession.getContractedParticipantNamesString());
			mParticipantsPanelContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPresenceUpdate(final Presence presence)
	{
	}

	@Override
	public void onUnreadMessageNumberUpdated(final int unreadMessages)
	{
	}

	@Override
	public void onImUIShutdown()
	{
	}

	@Override
	public void onBuddyRequestNumberChanged(final int newRequests, final int allRequests)
	{
	}

	public void onMessageQueued(final InstantMessage im)
	{
		updateImListData(false);
	}

	public void onMessageDeliveryFailed(final InstantMessage im)
	{
		updateImListData(false);
	}

	@Override
	public void onConnectionLost(final String name)
	{

	}

	@Override
	public void onImSessionListChanged()
	{
		if (mImSession != null && mImSession.isSessionDeleted())
		{
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else
		{
			updateImListData(true);
		}
	}

	/**
	 * Called after older messages are prepended. Example: with 20 rows saved in
	 * mPreviousListPosition and 50 rows now, it scrolls to 50 − 20 + 1 = 31. It then hides the
	 * loading label if a loading view exists.
	 */
	public void onMessagesAddedToSession()
	{
		updateImListData(true);
		int scrollBackPosition = mNewAdapter.getItemCount() - mPreviousListPosition + 1;
		if (scrollBackPosition > 0)
		{
			mLayoutManager.scrollToPosition(scrollBackPosition);
		}
		if (mLoadingView != null)
		{
			mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the file picker after a 300 ms delay. This uses its own Handler, so the callbacks
	 * cleared in onStop and onDestroy do not cancel it.
	 */
	public void shareFile()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				getAnyFileForTransfer();
			}
		}, 300);
	}

	/**
	 * Rebuilds the rows and, when scrollToEnd is set and the last row is not fully visible, keeps
	 * the same distance from the end. Example: 30 rows with row 20 first fully visible gives a
	 * distance of 10, and after growing to 35 rows it scrolls to 25. Scroll handling is suppressed
	 * for 500 ms around the update.
	 */
	private void updateImListData(final boolean scrollToEnd)
	{
		mIgnoreScroll = true;
		mHandler.removeCallbacks(mRunnableSetImLstAlwaysScroll);
		final int rowsFromSelection = mNewAdapter.getItemCount()
				- mLayoutManager.findFirstCompletelyVisibleItemPosition();
		boolean keepOffset = false;
		if (scrollToEnd && mNewAdapter.getItemCount() > mLayoutManager.findLastCompletelyVisibleItemPosition())
		{
			keepOffset = true;
		}
		mDataProvider.updateMessages();
		if (keepOffset)
		{
			mLayoutManager.scrollToPosition(mNewAdapter.getItemCount() - rowsFromSelection);
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run()
			{
				mIgnoreScroll = false;
			}
		}, 500);
	}

	/**
	 * For an XMPP buddy the call target comes from its vCard. No numbers shows a toast, one number
	 * is dialled at once, and several open a chooser. A missing or non-XMPP buddy posts a "no
	 * active account" status error.
	 */
	private void onCallXmppBuddyClicked()
	{
		final Buddy buddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
		if (buddy != null && buddy instanceof XmppBuddy)
		{
			final VCard vCard = ((XmppBuddy) buddy).getVCard();
			final List<PhoneNumberType> numbers = vCard != null ? vCard.getPhoneList() : null;
			if (numbers == null || numbers.isEmpty())
			{
				CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tVCardEmptyMessage, Toast.LENGTH_LONG).show();
				return;
			}
			if (numbers.size() == 1)
			{
				callXmppNumber(numbers.get(0), buddy);
			}
			else
			{
				showXmppNumberChooser(numbers, buddy);
			}
		}
		else
		{
			final BriaError aError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
					40, getMainActivity()
							.getString(com.google.android.gms.R.string.tNoActiveAccount));
			mAlertsUiCtrl.sendNewMsg(new StatusMessage(aError,
					StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * Places the call with the primary account's nickname as the account argument. The contact
	 * label comes from the buddy or, failing that, from the title when the session has a contact
	 * id. A failed call posts the controller's last error as a status message.
	 */
	private void callXmppNumber(final PhoneNumberType choice, final Buddy buddy)
	{
		String contact = "";
		final String number = choice.number;
		if (buddy != null)
		{
			contact = buddy.getDisplayName();
		}
		else if (mImSession.getContactId() > -1 && !TextUtils.isEmpty(mTitleView.getText()))
		{
			contact = mTitleView.getText().toString();
		}
		String accountId = mAccountsUICtrl.getPrimaryAccount().getStr(EAccSetting.Nickname);
		if (!mPhoneUICtrl.call(number, accountId, contact))
		{
			final BriaError aError = mPhoneUICtrl.getLastError();
			mAlertsUiCtrl.sendNewMsg(new StatusMessage(aError,
					StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * Dials the session's remote address (empty if null) on the session's account. The name is
	 * taken from the buddy first, then from the title for sessions with a contact id, then from
	 * the first Genband contact matching the address.
	 */
	private void callSipNumber()
	{
		String number = "";
		if (mImSession.getRemoteAddress() != null)
		{
			number = mImSession.getRemoteAddress();
		}
		String contactName = null;
		final Buddy buddy = mBuddyUICtrl.getBuddy(number, mImSession.getAccountId());
		if (buddy != null)
		{
			contactName = buddy.getDisplayName();
		}
		else if (mImSession.getContactId() > -1 && !TextUtils.isEmpty(mTitleView.getText()))
		{
			contactName = mTitleView.getText().toString();
		}
		else if (mSettingsUICtrl.genbandEnabled())
		{
			final List<GenbandContactDataObject> friends = mGenbandUiCtrl.getContactByAddress(number,
					mImSession.getAccountId());
			if (!friends.isEmpty())
			{
				contactName = friends.get(0).getDisplayName();
			}
			else
			{
				Log.w("There is no Genband friend with address '" + number + "'");
			}
		}
		if (!mPhoneUICtrl.call(number, mImSession.getAccountId(), contactName))
		{
			final BriaError aError = mPhoneUICtrl.getLastError();
			mAlertsUiCtrl.sendNewMsg(new StatusMessage(aError,
					StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * Central click handler for the toolbar buttons, the participant panel buttons and the rows of
	 * the options and canned-message dialogs, which register this screen as their listener.
	 */
	@Override
	public void onClick(final View v)
	{
		final int id = v.getId();
		if (id == R.id.im_message_screen_ibSendMessage)
		{
			sendMessage(null);
		}
		else if (id == R.id.im_message_screen_ibBack)
		{
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else if (id == R.id.im_message_screen_ibAddMore)
		{
			addParticipant();
		}
		else if (id == R.id.im_msgscr_opt_layoutFileShare)
		{
			getAnyFileForTransfer();
		}

		else if (id == R.id.canned_im_actions_llCannedIM_newLine)
		{
			// The newline row's text view carries its string in the view tag. That string is
			// appended to the field before the dialog closes and the keyboard returns.
			final String str = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine).getTag()
					.toString();
			mScreen.getMessageText().append(str);
			dismissDialog(mCannedMsgsDialog);
			showSoftKeyboard(mScreen.getMessageText());
		}
		else if (id == R.id.im_conversation_screen_overflow)
		{
			// The popup's items come from the activity's onPrepareOptionsMenu, and clicks go back
			// to the activity. onStop dismisses the popup and drops it.
			mPopupOptionsMenu = new PopupMenu(getMainActivity(), v);
			getMainActivity().onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
			mPopupOptionsMenu.show();
			mPopupOptionsMenu.setOnMenuItemClickListener(getMainActivity());

		}

		else if (id == R.id.im_msgscr_opt_layoutCannedMsg)
		{
			displayCannedIM();
			dismissDialog(mMoreOptionsDialog);
		}
		else if (id == R.id.im_conversation_screen_call)
		{
			if (getMainActivity() != null && getMainActivity().getUIController() != null)
			{
				// The call is refused, with only a log line, when provisioning is on and not
				// logged in, or when the primary account is neither Registered nor
				// RegisteredOutboundOnly.
				final IProvisioningUiCtrlActions ctrl = getMainActivity().getUIController().getProvisioningUICBase()
						.getUICtrlEvents();
				if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
						&& ctrl.getLoginState() != EProvisioningLoginState.LoggedIn)
				{
					Log.w(LOG_TAG, "Trying to call when logged out");
					return;
				}
				if (mAccountsUICtrl != null && mAccountsUICtrl.getPrimaryAccount() != null)
				{
					final EAccountStatus status = mAccountsUICtrl.getPrimaryAccount().getAccountStatus();
					if (status != EAccountStatus.Registered && status != EAccountStatus.RegisteredOutboundOnly)
					{
						Log.w(LOG_TAG, "Trying to call with no registered accounts");
						return;
					}
				}
			}
			// SIP sessions dial the remote address directly. Any other account type goes through
			// the XMPP vCard numbers.
			if (mImSession.getAccountType() == EAccountType.Sip)
			{
				callSipNumber();
			}
			else
			{
				onCallXmppBuddyClicked();
			}
		}
		else if (id == R.id.im_msgscr_opt_layoutContactInfo)
		{
			dismissDialog(mMoreOptionsDialog);
			viewContact();
		}
		else if (id == R.id.im_message_screen_participant_panel_details_button)
		{
			toggleParticipantDetailsPanel();
		}
		else if (id == R.id.im_message_screen_expanded_participant_panel_hide_button)
		{
			toggleParticipantDetailsPanel();
		}

	}

	/**
	 * Decides whether a buddy selector or a toast is shown. The string resourceId holds the toast
	 * to show, and smsOrImPossible records whether adding is possible. In IM mode the candidates
	 * are filtered buddies, or Genband friends when Genband is on. In the other mode the checks
	 * are SMS settings and accounts. A session already at the participant limit always ends in the
	 * toast.
	 */
	private void addParticipant()
	{
		// Is a group chat. So add extra Participant.

		ArrayList<Buddy> buddies = null;
		int resourceId = com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS;
		final boolean gcValid = true;
		final boolean imValid = false;
		Log.d(LOG_TAG, "Add extra participant");
		final ESessionType type = mImUICtrl.getSessionType();
		boolean smsOrImPossible = false;
		if (type == ESessionType.eIM)
		{
			// Are there any accounts that still allow IM?
			int accounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp).size();
			final List<Account> numberBasedAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
			for (final Account account : numberBasedAccounts)
			{
				accounts = account.getBool(EAccSetting.IsIMPresence) ? accounts + 1 : accounts;
			}
			if (accounts > 0)
			{
				// If the IM session is not a group chat, then it can add from Buddy list
				// and SMS contact list.
				// Get a list of Buddies to add/ invite to the chat. Making sure you
				// can't add the user from the other end, the current number, or any
				// other already a participant.
				if (mSettingsUICtrl.genbandEnabled())
				{
					// In the Genband branch buddies stays null, so the later selector check falls
					// through to the toast with the resource chosen here.
					if (mGenbandUiCtrl.getFriendsIgnoreSearchList().size() == 0)
					{
						resourceId = com.google.android.gms.R.string.tNoBuddiesToast;
						smsOrImPossible = imValid;
					}
					else
					{
						resourceId = com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS;
						smsOrImPossible = gcValid;
					}
				}
				else
				{
					buddies = mBuddyUICtrl.getListOfBuddies();
					// Walks the list backwards so that removing an item does not shift the indices
					// still to visit. A buddy is dropped if it is the remote party, is the user's
					// own address, has no '@', has a domain that differs from the session's once
					// ports are removed, or is already a participant.
					for (int i = buddies.size() - 1; i > -1; i--)
					{
						final Buddy buddy = buddies.get(i);
						if (buddy.getImAddress().equals(mImSession.getRemoteAddress())
								|| buddy.getImAddress().equals(ImpsUtils.getAddressWithDomain(mImSession.getAccount())))
						{
							buddies.remove(i);
						}
						else
						{

							final int index = buddy.getImAddress().indexOf('@');
							if (index > -1)
							{
								if (!ImpsUtils.removePortFromDomain(mImSession.getDomain()).equals(
										ImpsUtils.removePortFromDomain(buddy.getImAddress().substring(index + 1))))
								{
									Log.d(LOG_TAG, "NOT SAME DOMAIN. Ignore.");
									buddies.remove(i);
								}
								else if (mImSession.isInParticipants(buddy.getImAddress()))
								{
									Log.d(LOG_TAG, "Already in participants. Ignore.");
									buddies.remove(i);
								}
							}
							else
							{
								buddies.remove(i);
							}

						}
					}
					if (buddies.size() == 0)
					{
						resourceId = com.google.android.gms.R.string.tNoBuddiesToast;
						smsOrImPossible = imValid;
					}
					else
					{
						resourceId = com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS;
						smsOrImPossible = gcValid;
					}
				}
			}
			else
			{
				resourceId = com.google.android.gms.R.string.tNoBuddiesToastAccountsIM;
				smsOrImPossible = imValid;
			}

		}
		else
		{
			boolean smsIsEnabledInSettings = mSettingsUICtrl.getBool(ESetting.Sms);
			boolean activeSmsAccounts = false;
			final List<Account> numberBasedAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
			for (final Account account : numberBasedAccounts)
			{
				// SMS is possible only if the SMS setting is on and at least one active SIP
				// account has SMS enabled.
				activeSmsAccounts |= account.getBool(EAccSetting.IsSMS);
			}
			smsIsEnabledInSettings = smsIsEnabledInSettings && activeSmsAccounts;

			if (smsIsEnabledInSettings)
			{
				smsOrImPossible = true;
			}
			else
			{
				resourceId = com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS;
				smsOrImPossible = imValid;
			}
			if (smsOrImPossible)
			{
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
			}
		}

		// With MAX_GROUP_CHAT_PARTICIPANTS at 10, any session with 10 or more participants clears
		// the candidates and shows the limit-reached toast.
		if (mImSession != null && mImSession.getNumParticipants() > MAX_GROUP_CHAT_PARTICIPANTS - 1)
		{
			buddies = null;
			resourceId = com.google.android.gms.R.string.tMaxGCParticipantsReached;
		}
		if (smsOrImPossible && buddies != null && buddies.size() > 0)
		{
			// Since there a list of Buddies to add, lets activate the Buddy Selector.
			activateBuddySelectorForGroupChat(buddies);
		}
		else
		{
			// There were either no buddies, accounts, or the user cannot add any other
			// participants as the max amount of participants has been met.
			CustomToast.makeCustText(getMainActivity(), resourceId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * From API 19 the picker uses ACTION_OPEN_DOCUMENT, and older versions use ACTION_GET_CONTENT
	 * in a chooser. Both branches use the same request code. The session is then stored as the
	 * controller's last IM session, which onCreate reads back.
	 */
	@SuppressLint("InlinedApi")
	private void getFile(final String mimeTypeFilter)
	{
		final Intent intent = new Intent();
		intent.setType(mimeTypeFilter);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (Utils.isCompatible(19))
		{
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			getMainActivity().startActivityForResult(intent, 221);
		}
		else
		{
			intent.setAction(Intent.ACTION_GET_CONTENT);
			getMainActivity()
					.startActivityForResult(
							Intent.createChooser(
									intent,
									getMainActivity().getResources().getString(com.google.android.gms.R.string.tCompleteActionUsing)),
							221);
		}
		mImUICtrl.setLastIMSession(mImSession);
	}

	private void getAnyFileForTransfer()
	{
		getFile("*/*");
	}

	/**
	 * With text given, the text is sent as a Local message. With null, the field is used. A closed
	 * room first re-invites its members and is marked not created, which sends control into the
	 * creation path. An uncreated room is created and takes the text as its pending message.
	 * Otherwise the trimmed check, the account check and optional emoticon injection come before
	 * the send.
	 */
	private boolean sendMessage(String text)
	{
		if (text != null)
		{
			final InstantMessage newIM = new InstantMessage(mImSession,
					InstantMessage.EInstantMessageType.Local, text);
			// Text passed in directly is sent as a Local message, used for notes such as the
			// added-participant line. The controller gives it its external id when storing it.
			mImUICtrl.sendMessage(newIM);
			return true;
		}
		else
		{
			// A closed group chat gets its former participants invited again before it is recreated.
			if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive())
			{
				// Fails with no sending when the closed room has no participants to invite again.
				// Empty participant strings are skipped.
				final Set<String> participants = mImSession.getFullyQualifiedParticipants();
				if (participants == null || participants.size() < 1)
				{
					return false;
				}
				for (final String participant : participants)
				{
					if (!TextUtils.isEmpty(participant))
					{
						mImSession.addInviteesBeforeCreation(participant);
					}
				}
				mImSession.setMUCRoomCreatedOnServer(false);
			}
			// if the Group Chat is new and hasn't been initiated.
			if (!mImSession.getMUCRoomCreatedOnServer())
			{
				// The groupChat has not been created. Attempt to create it.
				if (TextUtils.isEmpty(mScreen.getMessageText().getText().toString().trim()))
				{
					return false;
				}
				// The pending message is cleared before room creation and set to the field text
				// afterwards. The created flag is set before createMUCRoom, so a second send goes
				// to the normal path instead of creating again.
				mImSession.setPendingMUCMsg(null);
				// Let the IM screen know that the user has already created the MUC
				// Room.
				mImSession.setMUCRoomCreatedOnServer(true);
				// Attempt to Create Room.
				createMUCRoom(mImSession);
				// Set the pending muc message with the current text, and then clear the
				// text.
				mImSession.setPendingMUCMsg(mScreen.getMessageText().getText().toString());
				mScreen.getMessageText().setText("");
				mImSession.setLastUnsentMessage("");
				return true;
			}
			else
			{
				if (checkSendingMessage(true))
				{
					text = String.valueOf(mScreen.getMessageText().getText());
					if (text.length() > 0)
					{

						if (Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons))
						{
							text = EmoticonUtils.injectEmoticons(text);
						}
						final InstantMessage message = new InstantMessage(mImSession,
								InstantMessage.EInstantMessageType.Outgoing, text);
						// The field and draft are cleared only when the controller accepts the
						// message. The method still returns true for any non-empty text passed to
						// the controller.
						if (mImUICtrl.sendMessage(message))
						{
							mScreen.getMessageText().setText("");
							mImSession.setLastUnsentMessage("");
						}
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * Returns false without a toast when there is no session. A missing or disabled account gives
	 * "no account active". An unregistered account gives the IM or the SMS-and-IM message, chosen
	 * by session type. An IM session with IM presence off, or an SMS session with SMS off, gives
	 * "SMS and IM disabled". The toast is shown only if showToast is set.
	 */
	private boolean checkSendingMessage(final boolean showToast)
	{
		boolean sendingAllowed = true;
		int toast = 0;
		if (mImSession == null)
		{
			return false;
		}
		final Account account = mAccountsUICtrl.getAccount(mImSession.getAccountId());
		final boolean imAllowed = mImSession.getSessionType() == ESessionType.eIM;
		if (account != null && account.isEnabled())
		{
			if (!account.isRegistered())
			{
				toast = imAllowed ? com.google.android.gms.R.string.tNoBuddiesToastAccountsIM : com.google.android.gms.R.string.tSMSandIMDisabled;
				sendingAllowed = false;
			}
			else if (imAllowed && !account.getBool(EAccSetting.IsIMPresence) || !imAllowed
					&& !account.getBool(EAccSetting.IsSMS))
			{
				toast = com.google.android.gms.R.string.tSMSandIMDisabled;
				sendingAllowed = false;
			}
		}
		else
		{
			toast = com.google.android.gms.R.string.tNoAccountActive;
			sendingAllowed = false;
		}
		if (showToast && toast != 0)
		{
			CustomToast.makeCustText(getMainActivity(), toast, Toast.LENGTH_SHORT).show();
		}
		return sendingAllowed;
	}

	private boolean createMUCRoom(final ImSession session)
	{
		return mImUICtrl.createMUCRoom(session);
	}

	/**
	 * Does nothing for a null presence. SMS sessions use the SMS icon unless a resource flag hides
	 * it. IM sessions use the status icon when GenbandUIUtil allows it, plus the presence note as
	 * subtitle. Group chats hide the icon and refresh the panel. Finally it re-checks sending,
	 * with a toast only if useErrorClause is set.
	 */
	private void setupPageScreen(Presence presence, boolean useErrorClause)
	{

		if (presence != null)
		{
			Drawable icon = null;
			if (mImSession.getSessionType() == ESessionType.eSMS)
			{
				icon = getMainActivity().getResources().getDrawable(R.drawable.im_sms_icon);
				if (!getMainActivity().getResources().getBoolean(R.bool.showPresenceDrawableOnSmsConversationScreen))
				{
					icon = null;
				}
			}
			else
			{
				if (GenbandUIUtil.showPresenceStatus(presence))
				{
					icon = getMainActivity().getResources().getDrawable(presence.getStatus().getIconResourceId());
				}
				if (!TextUtils.isEmpty(presence.getPresenceNote()))
				{
					mSubtitleView.setText(presence.getPresenceNote());
					mSubtitleView.setVisibility(View.VISIBLE);
				}
			}

			// A null icon or a group chat hides both the icon and the subtitle, which also hides a
			// presence note set just above.
			if (icon != null && mImSession.getMUCRoom() == null)
			{
				mPresenceIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				mPresenceIcon.setVisibility(View.GONE);
				mSubtitleView.setVisibility(View.GONE);
			}
			mPresenceIcon.setImageDrawable(icon);
			if (mImSession.getMUCRoom() == null)
			{
				String subtitle = mImSession.getNickname();
				if (mImSession.getContactId() < 0)
				{
					subtitle = mPhoneUICtrl.getFormattedNumber(subtitle, false);
				}

				mTitleView.setText(subtitle);
			}
			else
			{
				displayGroupChatView();
			}
			final boolean sendingAllowed = checkSendingMessage(useErrorClause);
			mScreen.getMessageText().setEnabled(sendingAllowed);
			if (!sendingAllowed)
				mScreen.getMessageText().clearFocus();
		}
	}

	/**
	 * Builds a searchable buddy list dialog. Picking an entry in a one-to-one chat creates a new
	 * group session that includes the current party and the chosen buddy. Picking one in an
	 * existing group adds the participant and invites them. Either way a local "(added
	 * participant)" note is sent.
	 */
	private void activateBuddySelectorForGroupChat(final ArrayList<Buddy> buddies)
	{
		final BuddyListAdapter lAdapter = new BuddyListAdapter(getMainActivity(), buddies, mSettingsUICtrl
				.getBool(ESetting.Sms));

		mBuddySelectDialog = new Dialog(getMainActivity());
		mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
		mBuddySelectDialog.setTitle(com.google.android.gms.R.string.tChooseBuddyToAdd);

		// add clear search button functionality
		final EditText searchView = (EditText) mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_edit);
		final View cancel = mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_cancel);
		// The clear button empties the search field. The shared text watcher is removed before it
		// is added, so repeated dialogs do not register it twice on the field.
		cancel.setOnClickListener(null);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v)
			{
				if (searchView != null)
				{
					searchView.setText("");
				}
			}
		});

		// set up search
		mBuddySearchTextWatcher.setClearButton(cancel);
		mBuddySearchTextWatcher.setAdapter(lAdapter);
		searchView.removeTextChangedListener(mBuddySearchTextWatcher);
		searchView.addTextChangedListener(mBuddySearchTextWatcher);

		final ListView lv = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
		lv.setAdapter(lAdapter);

		mDialogUICtrl.show(mBuddySelectDialog, "ImConversationScreen.mBuddySelectDialog");

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// The adapter's items are Presence objects. The account is looked up from the
				// presence, with the primary account as fallback.
				final Presence presence = (Presence) lAdapter.getItem(position);
				Account account = mAccountsUICtrl.getAccount(presence.getAccountId());
				if (account == null)
				{
					account = mAccountsUICtrl.getPrimaryAccount();
				}
				if (mImSession.getMUCRoom() == null)
				{
					Log.d(LOG_TAG, "Initiate a group chat for: " + mImSession.getRemoteAddress() + "; "
							+ presence.getAddress());
					if (account == null)
					{
						if (getMainActivity() != null)
						{
							CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tNoAccountActive, Toast.LENGTH_LONG)
									.show();
						}
						return;
					}
					// A one-to-one session with no messages is deleted before the group session
					// replaces it.
					if (mImSession.getNumberOfTotalMessages() < 1)
					{
						Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");
						mImUICtrl.deleteImSession(mImSession);
					}

					final ImSession newMucParent = addNewSessionForGroupChat(account.getStr(EAccSetting.Nickname),
							mImSession.getRemoteAddress(), presence.getAddress());
					// The new group starts uncreated and active with both parties as participants.
					// For SIP entries it takes the buddy's contact id.
					newMucParent.setMUCRoomCreatedOnServer(false);
					newMucParent.setPresence(presence);
					newMucParent.addRemoveParticipant(mImSession.getRemoteAddress(), true, false, false);
					newMucParent.addRemoveParticipant(presence.getAddress(), true, false, false);
					newMucParent.setMUCRoomActive(true);
					if (presence.getAccountType() == EAccountType.Sip)
					{
						final SipBuddy b = (SipBuddy) mBuddyUICtrl.getBuddy(presence.getAddress(),
								presence.getAccountId());
						if (b != null)
						{
							newMucParent.setContactId(b.getContactId());
						}
					}
					mImUICtrl.setLastIMSession(newMucParent);

					final String addr1 = mImSession.getRemoteAddress();

					// From here mImSession points at the new group session, so sendMessage below
					// and later callbacks work on the group. The original address is kept in addr1
					// first so it can still be invited.
					mImSession = newMucParent;

					if (getMainActivity() != null)
					{
						if (mImUICtrl.getSessionType() == ESessionType.eSMS)
						{
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImSmsScreen, false);
						}
						else
						{
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImConversationScreen, false);
						}
					}

					// Both parties are queued as invitees for when the room is created.
					// sendMessage with text posts the note as a Local message.
					newMucParent.addInviteesBeforeCreation(addr1);
					newMucParent.addInviteesBeforeCreation(presence.getAddress());
					sendMessage("("
							+ LocalString.getStr(com.google.android.gms.R.string.tAddedParticipant, newMucParent.getNickname()) + ")");

				}
				else
				{
					Log.d(LOG_TAG, "Already a group chat. MUCRoom is " + mImSession.getMUCRoom());
					// Already a group chat. Add the participant.
					Log.d(LOG_TAG, "Add a new participant: " + presence.getAddress());
					mImSession.addRemoveParticipant(presence.getAddress(), true, false, false);
					mImUICtrl.setLastIMSession(mImSession);

					if (getMainActivity() != null)
					{
						if (mImUICtrl.getSessionType() == ESessionType.eSMS)
						{
							Log.d(LOG_TAG, "Show SMS screen");
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImSmsScreen, false);
						}
						else
						{
							Log.d(LOG_TAG, "Show IM screen");
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImConversationScreen, false);
						}
					}
					// The note is posted only when the invite succeeds. Before the room exists,
					// sendInvite only queues the address and reports success.
					if (sendInvite(presence.getAddress()))
					{
						sendMessage("("
								+ LocalString.getStr(com.google.android.gms.R.string.tAddedParticipant, presence.getNickname()) + ")");
					}
				}

				dismissDialog(mBuddySelectDialog);
				mBuddySelectDialog = null;
			}
		});
	}

	/**
	 * The first argument is the account nickname. The session type is the controller's current
	 * type, which onCreate set from the opened session.
	 */
	private ImSession addNewSessionForGroupChat(final String account, final String addr1, final String addr2)
	{
		Log.d(LOG_TAG, "addNewSessionForGroupChat a:" + account + " address1:" + addr1 + " address2:" + addr2);
		return mImUICtrl.startGroupChatSession(account, addr1, addr2, mImUICtrl.getSessionType());
	}

	private boolean sendInvite(final String address)
	{
		if (!mImSession.getMUCRoomCreatedOnServer())
		{
			mImSession.addInviteesBeforeCreation(address);
			return true;
		}
		else
		{
			return mImUICtrl.sendGcInvite(mImSession, address);
		}
	}

	/**
	 * Clears any previous filters first. SMS sessions on an account with SplitSMS off are capped
	 * at 160 characters; every other case is left unlimited.
	 */
	private void setMessageLimit()
	{
		mScreen.getMessageText().setFilters(new InputFilter[] {});
		if (mImSession != null && mImSession.getSessionType() == ESessionType.eSMS)
		{
			final Account acct = mAccountsUICtrl.getAccount(mImSession.getAccountId());

			if (acct != null && !acct.getBool(EAccSetting.SplitSMS))
			{
				final InputFilter[] fa = { new InputFilter.LengthFilter(160) };
				mScreen.getMessageText().setFilters(fa);
			}
		}
	}

	/**
	 * SMS only. A negative count is replaced by the field's current length. The counter shows
	 * characters left in the current 160-character part and, from the second part on, the part
	 * count. Examples: 0 gives "160", 160 gives "0", and 161 gives parts (160/160)+1 = 2 and 160 −
	 * (161 − 160) = 159, so "159 / 2".
	 */
	private void setSMSCounters(int signsCounter)
	{
		if (mImSession.getSessionType() == ESessionType.eSMS)
		{
			if (signsCounter < 0)
				signsCounter = mScreen.getMessageText().getText().length();

			int pagesCounter = ((signsCounter - 1) / 160) + 1;
			String counterText = "";

			int signsLeft = 160 - (signsCounter - ((pagesCounter - 1) * 160));

			counterText += signsLeft;

			if (pagesCounter > 1)
			{
				counterText += " / " + pagesCounter;
			}

			mScreen.getCounter().setText(counterText);
		}
	}

	/**
	 * The canned-message dialog is offered unless the session is a closed group chat. API level 10
	 * and below uses a separate dialog style. The newline row is tinted with the selection color.
	 */
	private void displayCannedIM()
	{
		if (mImSession == null || mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive())
		{
			if (Utils.getApiLevel() <= 10)
			{
				mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
			}
			else
			{
				mCannedMsgsDialog = new Dialog(getMainActivity());
			}
			mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);
			mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
			final LinearLayout cannedMsgsLayout = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
			mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), cannedMsgsLayout, this);
			fillCannedIM();

			final ViewGroup viewGroup = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
			final List<ColoringData> coloringData = new ArrayList<ColoringData>();
			coloringData.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection,
					ColoringHelper.EColoringMode.Simple, true));
			ColoringHelper.colorViews(viewGroup, coloringData);

			mDialogUICtrl.show(mCannedMsgsDialog);
		}
	}

	/**
	 * Reads resource strings tCannedIM1 to tCannedIM10 in order and skips any that are empty, so
	 * the dialog lists at most ten entries. A Unicode ellipsis is replaced with three dots.
	 */
	private void fillCannedIM()
	{
		final ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
		for (int i = 1; i < 11; i++)
		{
			final CannedIM message = new CannedIM();
			String key = "tCannedIM" + i;
			key = Utils.getResourceString(key);
			if (!TextUtils.isEmpty(key))
			{
				// Replace the Unicode ellipsis with three dots.
				if (key.contains("\u2026"))
				{
					key = key.replace("\u2026", "...");
				}
				message.setMessage(key);
				cannedMessages.add(message);
			}
		}
		mCannedAdapter.assignData(cannedMessages);
	}

	/**
	 * Puts a newline between the chosen message and any non-blank existing text, then closes the
	 * dialog and brings the keyboard back.
	 */
	public void onCannedIMChosen(final String message)
	{
		if (mScreen.getMessageText().getText().toString().trim().length() > 0)
		{
			mScreen.getMessageText().append("\n");
		}
		mScreen.getMessageText().append(message);
		dismissDialog(mCannedMsgsDialog);
		showSoftKeyboard(mScreen.getMessageText());
	}

	/**
	 * Legacy ListView handling. Once scrolling stops, being unable to scroll up means the top was
	 * reached, which can start a remote-sync fetch. Being unable to scroll down calls the bottom
	 * handler.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState)
	{
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			if (mAdapter == null || mAdapter.getCount() == 0)
			{
				return;
			}
			if (!ViewCompat.canScrollVertically(mListView, -1))
			{
				onListReachedTop();
			}
			else if (!ViewCompat.canScrollVertically(mListView, 1))
			{
				onListReachedBottom();
			}
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount)
	{
		if (mImSession == null)
		{
			return;
		}
	}

	/**
	 * The shadow is re-anchored below whichever panel is visible: the short panel when collapsing,
	 * the expanded panel when expanding. The expanded text is rebuilt before it is shown.
	 */
	private void toggleParticipantDetailsPanel()
	{
		if (mParticipantExpandedViewDisplayed)
		{
			mParticipantsExpandedPanelContainer.setVisibility(View.GONE);
			final RelativeLayout.LayoutParams shadowLayoutParams = (RelativeLayout.LayoutParams) mParticipantsPanelsShadow
					.getLayoutParams();

			shadowLayoutParams.addRule(RelativeLayout.BELOW, R.id.im_message_screen_participants_panel_container);
			mParticipantExpandedViewDisplayed = false;
		}
		else
		{
			refreshExpandedGroupChatView();
			mParticipantsExpandedPanelContainer.setVisibility(View.VISIBLE);
			final RelativeLayout.LayoutParams shadowLayoutParams = (RelativeLayout.LayoutParams) mParticipantsPanelsShadow
					.getLayoutParams();

			shadowLayoutParams.addRule(RelativeLayout.BELOW,
					R.id.im_message_screen_expanded_participants_panel_container);
			mParticipantExpandedViewDisplayed = true;
		}
	}

	/**
	 * Builds "To" followed by each participant as a padded rounded chip, separated by two spaces.
	 * A participant is drawn in black only when flagged active and the room exists on the server;
	 * otherwise it uses the inactive color.
	 */
	private void refreshExpandedGroupChatView()
	{
		final List<Pair<String, Boolean>> participants = mImSession.getParticipantList();
		final SpannableStringBuilder ssb = new SpannableStringBuilder();
		final String to = getMainActivity().getString(com.google.android.gms.R.string.tTo);
		ssb.append(to);

		for (final Pair<String, Boolean> participant : participants)
		{
			final SpannableString addressWithSpacePadding = new SpannableString(" " + participant.first + " ");

			final int textColorResId = participant.second && mImSession.getMUCRoomCreatedOnServer() ? R.color.black
					: R.color.participant_inactive_text_color;
			final Object span = new RoundedBackgroundSpan(getMainActivity(), R.color.participant_background_color,
					textColorResId);

			addressWithSpacePadding.setSpan(span, 0, addressWithSpacePadding.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append("  ");
			ssb.append(addressWithSpacePadding);
		}
		mParticipantsExpandedPanelText.setText(ssb);
	}

	/**
	 * Works out whether to show "add participant" and "call". Add is hidden when the domain has no
	 * group-chat server, the room is closed, or the remote address is the user's own. Call needs
	 * an active SIP account, and for XMPP also a buddy whose vCard has at least one number. When
	 * both apply, add moves to the overflow menu and call takes the toolbar slot.
	 */
	private void updateFakeActionBarIcons()
	{
		mShowAddMoreButtonInOverflow = false;
		boolean showAddMore = true;
		Buddy buddy;
		boolean callViaButton = mImSession.getAccountType() != EAccountType.Xmpp ? true : false;

		if (mImSession.getDomain() == null || ImpsUtils.getGroupChatServer(mImSession.getDomain()) == null)
		{
			showAddMore = false;
		}
		else if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive())
		{
			showAddMore = false;
		}
		else if (mImSession.getRemoteAddress().equals(ImpsUtils.getAddressWithDomain(mImSession.getAccount())))
		{
			showAddMore = false;
		}

		if (!callViaButton && (buddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId())) != null && buddy instanceof XmppBuddy)
		{
			final VCard vCard = ((XmppBuddy) buddy).getVCard();
			if (vCard != null)
			{
				final List<PhoneNumberType> numbers = vCard.getPhoneList();
				final int count = numbers == null ? 0 : vCard.getPhoneList().size();
				callViaButton = count > 0;
			}
		}

		// check whether any sip account is registered at the moment
		final List<Account> accounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
		boolean sipAccountActive = accounts != null && !accounts.isEmpty();

		final boolean showCallButton = sipAccountActive && callViaButton;

		mShowAddMoreButton = showAddMore;
		mShowCallButton = showCallButton;

		if (showAddMore && showCallButton)
		{
			mShowAddMoreButtonInOverflow = true;
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.VISIBLE);
		}
		else if (showAddMore)
		{
			mAddParticipantButton.setVisibility(View.VISIBLE);
			mCallButton.setVisibility(View.GONE);
		}
		else if (showCallButton)
		{
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == R.id.miImMoreOptions)
		{
			showMoreOptionsDialog();
		}
		else if (item.getItemId() == R.id.miImAddParticipant)
		{
			addParticipant();
		}
		else if (item.getItemId() == R.id.miViewContactInfo)
		{
			viewContact();
		}
		else if (item.getItemId() == R.id.miCannedMessages)
		{
			displayCannedIM();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The contact rules match those in showMoreOptionsDialog. Group chats that are not active
	 * rooms have no contact. XMPP one-to-one chats need a buddy. Genband needs a contact id or a
	 * friend by address. Otherwise, SIP IM needs a buddy with a contact id above 0, and SMS needs
	 * a session contact id of 0 or more.
	 */
	private boolean areContactDetailsAvailable()
	{
		if (mImSession == null || (mImSession.isGroupChat() && (mImSession.getMUCRoom() == null || !mImSession.getMUCRoomActive())))
		{
			return false;
		}

		if (mImSession.getAccountType() == EAccountType.Xmpp)
		{
			if (mImSession.getMUCRoom() == null)
			{
				final Buddy buddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
				if (buddy != null)
				{
					return true;
				}
			}
		}
		else
		{
			if (mSettingsUICtrl.genbandEnabled() && mGenbandUiCtrl != null)
			{
				final List<GenbandContactDataObject> contacts = mGenbandUiCtrl.getContactByAddress(
						mImSession.getRemoteAddress(), mImSession.getAccountId());
				final GenbandContactDataObject friend = contacts != null && !contacts.isEmpty() ? contacts.get(0)
						: null;
				if (mImSession.getContactId() > -1 || friend != null)
				{
					return true;
				}
			}
			else
			{
				if (mImSession.getSessionType() == ESessionType.eIM)
				{
					final SipBuddy b = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(),
							mImSession.getAccountId());
					if (b != null && b.getContactId() > 0)
					{
						return true;
					}
				}
				else if (mImSession.getSessionType() == ESessionType.eSMS && mImSession.getContactId() > -1)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds "add participant" only when updateFakeActionBarIcons moved it to the overflow. "Canned
	 * messages" is added when sending is allowed and "show contact" when a contact can be
	 * resolved.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		if (mShowAddMoreButtonInOverflow)
		{
			menu.add(0, R.id.miImAddParticipant, 0, com.google.android.gms.R.string.tAddParticipant).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (checkSendingMessage(false))
		{
			menu.add(0, R.id.miCannedMessages, 0, com.google.android.gms.R.string.tCannedIMTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (areContactDetailsAvailable())
		{
			menu.add(0, R.id.miViewContactInfo, 0, com.google.android.gms.R.string.tShowContact).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	public void onUserTyping(final ImSession session)
	{
		if (session.isUserTyping())
		{
			animateTyping(true);
		}
		else
		{
			animateTyping(false);
		}
	}

	/**
	 * Starts the animation only if it is not already running, so repeated "typing" events do not
	 * restart it. Stopping always hides the indicator.
	 */
	private void animateTyping(final boolean flag)
	{
		if (flag)
		{
			if (!mAnimationDrawable.isRunning())
			{
				mAnimationDrawable.start();
			}
		}
		else
		{
			mAnimationDrawable.stop();
		}
		mScreen.getTypingImage().setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	private void onListReachedTop()
	{
		if (!mImSyncLoading && remoteSyncEnabled())
		{
			fetchSyncedMsgsStart();
		}
	}

	private void onListReachedBottom()
	{
	}

	/**
	 * Ends a sync fetch, whether run by the timeout or by onImSyncLoadingComplete. Removing the
	 * timeout runnable keeps it from firing again after an early completion.
	 */
	private void fetchSyncedMsgsEnd()
	{
		mHandler.removeCallbacks(mRunnableImSyncLoadComplete);
		mSwipeRefresh.setRefreshing(false);
		mImSyncLoading = false;
	}

	/**
	 * Marks loading, shows the spinner through a post to the view's queue, schedules a 5 second
	 * fallback end, and asks the remote-sync controller for the session's range.
	 */
	private void fetchSyncedMsgsStart()
	{
		mImSyncLoading = true;

		mSwipeRefresh.post(new Runnable() {
			@Override
			public void run()
			{
				mSwipeRefresh.setRefreshing(true);
			}
		});
		
		mHandler.postDelayed(mRunnableImSyncLoadComplete, 5 * 1000); // 5s max load
																		// time
		Controllers.get().remoteSync.fetchRangeRevision(mImSession);
	}

	/**
	 * Remote sync applies only to one-to-one IM sessions with the feature on and the session
	 * account's RemoteSyncEnabled set. A null session returns false before any other check.
	 */
	private boolean remoteSyncEnabled()
	{
		return mImSession != null && mHasRemoteSync && mImSession.getSessionType() == ESessionType.eIM
				&& !mImSession.isGroupChat() && mImSession.getAccount().getBool(EAccSetting.RemoteSyncEnabled);
	}

	/**
	 * One clickable row per number, each followed by a divider of the divider_height dimension.
	 * Each row captures its own index, calls that number and closes the chooser.
	 */
	private void showXmppNumberChooser(final List<PhoneNumberType> numbers, final Buddy buddy)
	{
		mXmppNumberChooser = new Dialog(getMainActivity());
		mXmppNumberChooser.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final ViewGroup root = (ViewGroup) View.inflate(getMainActivity(), R.layout.im_xmpp_number_chooser, null);
		for (int i = 0; i < numbers.size(); i++)
		{
			final TextView tv = (TextView) View.inflate(getMainActivity(), R.layout.dialog_list_item, null);
			tv.setText(numbers.get(i).number);
			final View divider = new View(getMainActivity());
			final int height = getMainActivity().getResources().getDimensionPixelSize(R.dimen.divider_height);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			divider.setBackgroundColor(getMainActivity().getResources().getColor(R.color.primaryLightColor));

			final int finalI = i;
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v)
				{
					callXmppNumber(numbers.get(finalI), buddy);
					dismissDialog(mXmppNumberChooser);
				}
			});
			root.addView(tv);
			root.addView(divider, params);
		}
		mXmppNumberChooser.setContentView(root);
		mDialogUICtrl.show(mXmppNumberChooser);
	}

	/**
	 * XMPP sessions open the vCard screen for the buddy. Other sessions resolve a contact. With
	 * Genband on, this is by session contact id, then by the user's number, then by the first
	 * Genband contact matching the address. Without Genband, SIP IM uses the buddy's contact id
	 * and SMS uses the session contact id. Nothing opens when no contact is found.
	 */
	private void viewContact()
	{
		if (mImSession.getAccountType() == EAccountType.Xmpp)
		{
			final XmppBuddy buddy = (XmppBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(),
					mImSession.getAccountId());
			if (buddy != null)
			{
				mBuddyUICtrl.setBuddyForDisplay(buddy);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
						EScreen.ImVCardScreen);
			}
		}
		else
		{
			ContactFullInfo contact = null;
			boolean isGenband = mSettingsUICtrl.genbandEnabled();
			if (isGenband)
			{
				int contactId = mImSession.getContactId();
				if (contactId < 0)
				{
					contactId = mContactsUICtrl.getContactIdByNumber(mImSession.getUser());
				}

				if (contactId > -1)
				{
					contact = mContactsUICtrl.getFullContactData(contactId);
				}
				else
				{
					List<GenbandContactDataObject> contacts = mGenbandUiCtrl.getContactByAddress(
							mImSession.getRemoteAddress(), mImSession.getAccountId());

					if (contacts != null && !contacts.isEmpty())
					{
						contact = GenbandContactDataConversion
								.getFriendsContactFullInfo(contacts.get(0));
					}
					else
					{
						contact = null;
					}
				}
			}
			else
			{
				if (mImSession.getSessionType() == ESessionType.eIM)
				{
					final SipBuddy b = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(),
							mImSession.getAccountId());
					if (b.getContactId() > 0)
					{
						contact = mContactsUICtrl.getFullContactData(b.getContactId());
					}
				}
				else if (mImSession.getSessionType() == ESessionType.eSMS)
				{
					contact = mContactsUICtrl.getFullContactData(mImSession.getContactId());
				}
			}
			if (contact != null)
			{
				mContactsUICtrl.setContactForScreens(contact);
				// The details screen key carries the screen type, Genband or Regular, chosen by
				// the same Genband setting used for the lookup.
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
						isGenband ? ContactDetailsScreen.ContactViewScreenType.Genband
								: ContactDetailsScreen.ContactViewScreenType.Regular);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
			}
			else
			{
				Log.e(LOG_TAG, "Contact is NULL!!");
			}
		}
	}

	/**
	 * Canned messages are always listed. The contact row follows the same rules as
	 * areContactDetailsAvailable, and file sharing is shown only for SIP IM buddies with the
	 * file-transfer RCS capability. Each divider copies its row's visibility so hidden rows leave
	 * no stray lines.
	 */
	private void showMoreOptionsDialog()
	{
		mMoreOptionsDialog = new Dialog(getMainActivity());
		mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);
		ImMessageScreenOptionsWrapper wrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);
		wrapper.getCannedMsgLayout().setOnClickListener(this);
		wrapper.getContactInfoLayout().setOnClickListener(this);
		wrapper.getFileShareLayout().setOnClickListener(this);
		wrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
		wrapper.getContactInfoLayout().setVisibility(View.GONE);
		wrapper.getFileShareLayout().setVisibility(View.GONE);


		if (mImSession.getAccountType() == EAccountType.Xmpp)
		{
			if (mImSession.getMUCRoom() == null)
			{
				final Buddy buddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
				if (buddy != null)
				{
					wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			if (mSettingsUICtrl.genbandEnabled() && mGenbandUiCtrl != null)
			{
				final List<GenbandContactDataObject> contacts = mGenbandUiCtrl.getContactByAddress(
						mImSession.getRemoteAddress(), mImSession.getAccountId());
				final GenbandContactDataObject friend = contacts != null && !contacts.isEmpty() ? contacts.get(0)
						: null;
				if (mImSession.getContactId() > -1 || friend != null)
				{
					wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (mImSession.getSessionType() == ESessionType.eIM)
				{
					final SipBuddy b = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(),
							mImSession.getAccountId());
					if (b != null && b.getContactId() > 0)
					{
						wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
					}

					if (mBuddyUICtrl.checkBuddyRcsCapability(b, ERcsCapability.FileTransfer))
					{
						wrapper.getFileShareLayout().setVisibility(View.VISIBLE);
					}

				}
				else if (mImSession.getSessionType() == ESessionType.eSMS)
				{
					if (mImSession.getContactId() > -1)
					{
						wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
					}
				}
			}
		}
		wrapper.getTitleText().setText(mTitleView.getText());
		final List<ColoringData> coloringData = new ArrayList<ColoringData>();
		coloringData.add(new ColoringData(wrapper.getTitleLayout().getId(), null, ESetting.ColorNavBar,
				ColoringHelper.EColoringMode.Simple, false));
		coloringData.add(new ColoringData(wrapper.getTitleText().getId(), null, ESetting.ColorNavBar,
				ColoringHelper.EColoringMode.Inverse, false));
		coloringData.add(new ColoringData(wrapper.getCannedMsgImage().getId(), ESetting.ColorBrandTint, null,
				ColoringHelper.EColoringMode.Simple, false));
		coloringData.add(new ColoringData(wrapper.getContactInfoIcon().getId(), ESetting.ColorBrandTint, null,
				ColoringHelper.EColoringMode.Simple, false));
		ColoringHelper.colorViews((ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content),
				coloringData);
		wrapper.getCallDivider().setVisibility(wrapper.getCannedMsgLayout().getVisibility());
		wrapper.getContactInfoDivider().setVisibility(wrapper.getContactInfoLayout().getVisibility());
		wrapper.getFileShareDivider().setVisibility(wrapper.getFileShareLayout().getVisibility());
		mDialogUICtrl.show(mMoreOptionsDialog);
	}
	
	
	/**
	 * Stops the typing animation on a back key press in the message field. It returns false so the
	 * key still goes on to the normal back handling.
	 */
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event)
	{
		Log.d(LOG_TAG, "ImConversation.onKey - keyCode: " + keyCode + " event: " + event);
		if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			animateTyping(false);
		}
		return false;
	}

	/**
	 * Back hides the keyboard, stores the session type on the controller and shows the session
	 * list. onCreate, session deletion and the toolbar back button use this same path. Other keys
	 * go to the base class.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean event_processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// hide soft keyboard
			getMainActivity().forceHideKeyboard();
			if (mImSession != null)
			{
				mImUICtrl.setSessionType(mImSession.getSessionType());
			}
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			event_processed = true;
		}
		else
		{
			event_processed = super.onKeyDown(keyCode, event);
		}
		return event_processed;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		if (Utils.isGoodDynamicsBuild())
		{
			if (changedSettings.contains(ESetting.FeatureSocialMediaShare))
			{
			}
		}
	}

	/**
	 * Errors are shown as a modal dialog only when Genband is on. The status message text comes
	 * from the BriaError.
	 */
	public void onError(ImpsUtils.EImErrorType type, BriaError error, Object obj)
	{
		if (mSettingsUICtrl.genbandEnabled())
		{
			final StatusMessage msg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			new AlertDialog.Builder(getMainActivity())
					.setTitle(
							getMainActivity().getResources().getString(com.google.android.gms.R.string.tMessageErrorHeader))
					.setMessage(msg.Message).setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					}).setIcon(R.drawable.icon).show();
		}
	}

	/**
	 * Refreshes the list while keeping the scroll offset, then ends the spinner and cancels the 5
	 * second timeout.
	 */
	@Override
	public void onImSyncLoadingComplete()
	{
		if (remoteSyncEnabled())
		{
			updateImListData(true);
			fetchSyncedMsgsEnd();
		}
	}

	/**
	 * Applies a presence change only to an IM session whose stored presence matches the account
	 * and URI. The remote party must be a known buddy or, with Genband on, a Genband contact. The
	 * status and note are copied into the session's presence and the header is redrawn without a
	 * toast.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String accountName, String remoteUri, Presence.EPresenceStatus status, String note)
	{
		if (mImSession != null)
		{
			if (mImSession.getSessionType() == ESessionType.eIM)
			{
				if (mImSession.getPresence() != null)
				{
					Presence presence = mImSession.getPresence();

					boolean contactSavedOnDevice = false;

					if (!presence.isPresenceEqual(accountName, remoteUri))
					{
						return;
					}

					final Buddy genbandBuddy = mBuddyUICtrl.getBuddy(remoteUri, accountName);

					if (genbandBuddy != null)
					{
						contactSavedOnDevice = true;
					}
					if (mSettingsUICtrl.genbandEnabled())
					{

						final List<GenbandContactDataObject> friends = Controllers.get().genbandContact
								.getContactByAddress(remoteUri, accountName);

						if (!friends.isEmpty())
						{
							contactSavedOnDevice = true;
						}
						
					}

					if (contactSavedOnDevice)
					{
						presence.setStatus(status);
						presence.setPresenceNote(note);
						setupPageScreen(presence, false);
					}
				}
			}
		}
	}
}
