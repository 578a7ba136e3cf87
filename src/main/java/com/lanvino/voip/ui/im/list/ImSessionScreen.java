/*
 * Lists the IM tab's conversations of the kind held by the IM controller's session type, and
 * opens, deletes or starts them. mSessions is a filtered copy of the controller's sessions that
 * the adapter reads. refreshSessions rebuilds it after each filter switch, each deletion and each
 * controller callback. The screen observes the controller only between onStart and onStop. Opening
 * a session stores it as the controller's last session and then shows the matching details screen.
 */
package com.lanvino.voip.ui.im.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM tab's list of conversations, IM or SMS as the filter buttons choose. Tapping one opens it,
 * long-pressing offers to delete it, and the new-session button starts a conversation with a buddy
 * (IM) or opens the SMS composer (SMS).
 */
public class ImSessionScreen extends IMBaseScreen implements View.OnClickListener, IImUICtrlObserver,
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

	/**
	 * The rows in list order. Positions from the list view, the context menu and the adapter all
	 * index into it, and it changes only in refreshSessions, which then notifies the adapter.
	 */
	private final List<ImSession> mSessions = new ArrayList<ImSession>();
	private final SessionAdapter mAdapter = new SessionAdapter();
	private final ListView mListView;
	private final Button mSwitchToSMS;
	private final Button mSwitchToIM;
	/**
	 * The session long-pressed last. It is kept from onCreateContextMenu to onMenuItemClick
	 * because the menu item callback gets no position.
	 */
	private ImSession mContextSession;

	public ImSessionScreen(MainActivity activity) {
		super(activity);
		mListView = (ListView) getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		mSwitchToSMS = (Button) getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_sms);
		mSwitchToIM = (Button) getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_im);
		mSwitchToSMS.setOnClickListener(this);
		mSwitchToIM.setOnClickListener(this);
		getScreenLayout().findViewById(R.id.im_session_screen_ibNewSession).setOnClickListener(this);

		// With only one of IM and SMS on, the list shows that kind and the filter is hidden.
		boolean im = mSettingsUICtrl.getBool(ESetting.ImPresence);
		boolean sms = mSettingsUICtrl.getBool(ESetting.Sms);
		// When both kinds or neither are on, the filter stays visible and the controller's current
		// type is kept; for example, SMS on and IM off forces eSMS.
		if (im != sms) {
			mImUICtrl.setSessionType(sms ? ESessionType.eSMS : ESessionType.eIM);
			getScreenLayout().findViewById(R.id.im_session_screen_llSessionFilter).setVisibility(View.GONE);
		}

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_session_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSessionScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Attached here and detached in onStop, so list callbacks arrive only while the screen is
		// started.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		// Both run on every start because the type or the sessions may have changed while the
		// observer was detached.
		updateSwitchButtons();
		refreshSessions();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
	}

	/**
	 * Nothing is saved, because onStart rebuilds the list from the controller.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	/** Re-reads the sessions of the chosen kind, the latest first as the controller orders them. */
	private void refreshSessions() {
		mSessions.clear();
		ESessionType type = mImUICtrl.getSessionType();
		for (ImSession session : mImUICtrl.getAllSessions()) {
			// Sessions marked deleted are skipped even when the controller still returns them.
			if (session.getSessionType() == type && !session.isSessionDeleted()) {
				mSessions.add(session);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void updateSwitchButtons() {
		// Exactly one filter button is selected; any type other than eSMS selects the IM button.
		boolean sms = mImUICtrl.getSessionType() == ESessionType.eSMS;
		mSwitchToSMS.setSelected(sms);
		mSwitchToIM.setSelected(!sms);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.im_session_screen_b_switch_to_sms) {
			mImUICtrl.setSessionType(ESessionType.eSMS);
			updateSwitchButtons();
			refreshSessions();
		} else if (v.getId() == R.id.im_session_screen_b_switch_to_im) {
			mImUICtrl.setSessionType(ESessionType.eIM);
			updateSwitchButtons();
			refreshSessions();
		} else if (v.getId() == R.id.im_session_screen_ibNewSession) {
			startNewSession();
		}
	}

	private void startNewSession() {
		if (mImUICtrl.getSessionType() == ESessionType.eSMS) {
			// The composer starts on a session without a recipient yet, on the primary account.
			Account account = mAccountsUICtrl.getPrimaryAccount();
			// Without a primary account, or with one that has SMS off, only a toast shows and
			// nothing opens.
			if (account == null || !account.getBool(EAccSetting.IsSMS)) {
				CustomToast.makeText(getMainActivity(), com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
				return;
			}
			openSession(mImUICtrl.startImSession(account.getStr(EAccSetting.Nickname), "#SMS_SESSION#", ESessionType.eSMS));
			return;
		}
		// Final so the dialog's click listener indexes the same list the names were built from.
		final List<Buddy> buddies = mBuddyUICtrl.getListOfBuddies();
		if (buddies.isEmpty()) {
			CustomToast.makeText(getMainActivity(), com.google.android.gms.R.string.tNoBuddiesToast, Toast.LENGTH_SHORT).show();
			return;
		}
		CharSequence[] names = new CharSequence[buddies.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = buddies.get(i).getDisplayName();
		}
		new AlertDialog.Builder(getMainActivity()).setTitle(LocalString.getStr(com.google.android.gms.R.string.tChooseBuddyRecipient))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Buddy buddy = buddies.get(which);
						// Started on the buddy's own account and IM address; a null result opens
						// nothing.
						ImSession session = mImUICtrl.startImSession(buddy.getAccount(), buddy.getImAddress(), ESessionType.eIM);
						if (session != null) {
							openSession(session);
						}
					}
				}).show();
	}

	private void openSession(ImSession session) {
		// The session is stored in the controller first, because showScreen receives only the
		// EScreen and no session.
		mImUICtrl.setLastIMSession(session);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				session.getSessionType() == ESessionType.eSMS ? EScreen.ImSmsScreen : EScreen.ImConversationScreen);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openSession(mSessions.get(position));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// menuInfo comes from the ListView this listener is set on, so it is an
		// AdapterContextMenuInfo whose position indexes mSessions.
		mContextSession = mSessions.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.add(0, 0, 0, LocalString.getStr(com.google.android.gms.R.string.tDeleteImSession)).setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Deletes the session captured when the menu was built, then rebuilds the list at once
		// instead of waiting for a controller callback.
		mImUICtrl.deleteImSession(mContextSession);
		refreshSessions();
		return true;
	}

	@Override
	public void onImSessionListChanged() {
		refreshSessions();
	}

	@Override
	public void onUnreadMessageNumberUpdated(int unreadMessages) {
		// getView reads each count live from its session, so redrawing is enough and the list is
		// not rebuilt.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUserTyping(ImSession session) {
	}

	@Override
	public void onMUCRoomActivated(ImSession session) {
	}

	@Override
	public void onImSyncLoadingComplete() {
		refreshSessions();
	}

	@Override
	public void onImUIShutdown() {
	}

	@Override
	public void onAccountChangedDeletedOrAdded() {
		refreshSessions();
	}

	/** Rows: the other party, the last message with its date, the unread count. */
	private class SessionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSessions.size();
		}

		@Override
		public Object getItem(int position) {
			return mSessions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The session's own id rather than its row position.
			return mSessions.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : View.inflate(getMainActivity(), R.layout.im_session_item, null);
			// A new row gets a fresh wrapper stored as its tag; a reused row takes back the
			// wrapper from its tag.
			ImSessionItemWrapper row = convertView != null ? (ImSessionItemWrapper) view.getTag() : new ImSessionItemWrapper(view);
			view.setTag(row);
			ImSession session = mSessions.get(position);
			// Falls back to the remote address when the nickname is null or empty. The last-name
			// field is cleared because a reused row may still hold old text.
			String name = !TextUtils.isEmpty(session.getNickname()) ? session.getNickname() : session.getRemoteAddress();
			row.getContactFirstName().setText(name);
			row.getContactLastName().setText(null);
			InstantMessage last = session.getLastMessage();
			// A session with no last message blanks both the text and the date.
			row.getLastMessageText().setText(last == null ? null : last.getMessage());
			row.getLastMessageDate().setText(last == null ? null : last.getDeliveredDateString());
			int unread = session.getNumberOfUnreadMessages();
			row.getUnreadMessages().setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			row.getUnreadMessages().setText(String.valueOf(unread));
			// The icon is hidden when the session has no presence, and its image is set only when
			// it has one.
			row.getContactPresence().setVisibility(session.getPresence() == null ? View.GONE : View.VISIBLE);
			if (session.getPresence() != null) {
				row.getContactPresence().setImageResource(session.getPresence().getStatus().getIconResourceId());
			}
			row.getJoynIcon().setVisibility(View.GONE);
			return view;
		}
	}
}
