/*
 * Fills itself in onCreate from the buddy the buddy UI controller holds for display. If that buddy
 * is not XMPP, only a log line is written and mXmppBuddy stays null, and Send IM, back and
 * presence updates then do nothing. The screen registers as a presence observer in onCreate and
 * unregisters in onDestroy, and in between presence changes for this buddy update its icon and
 * note.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.wrappers.BuddyVCardItemWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.solmetro.gd.R;

/**
 * The vCard of the XMPP buddy set for display (EScreen.eViewVCard): picture, name, presence, the
 * vCard's phone numbers (a tap calls the number on the primary account), the display name (saved
 * on back when changed) and Send IM, which opens the conversation with the buddy.
 */
public class BuddyVCardScreen extends BaseScreen implements View.OnClickListener, IPresenceUIObserver {

	/**
	 * The constructor uses mSendIM once the super constructor returns, so these views must be
	 * injected by then.
	 */
	@Inject(col = false, id = R.id.buddy_vcard_ivContactImage) private ImageView mContactImage;
	@Inject(col = false, id = R.id.buddy_vcard_tvContactName) private TextView mContactName;
	@Inject(col = false, id = R.id.buddy_vcard_ivPresenceImage) private ImageView mPresenceImage;
	@Inject(col = false, id = R.id.buddy_vcard_tvPresenceNote) private TextView mPresenceNote;
	@Inject(col = false, id = R.id.buddy_vcard_llPhoneContainer_parent) private ViewGroup mPhoneSection;
	@Inject(col = false, id = R.id.buddy_vcard_llPhoneContainer) private LinearLayout mPhoneList;
	@Inject(col = false, id = R.id.buddy_vcard_etDisplayName) private EditText mDisplayName;
	@Inject(col = false, id = R.id.buddy_vcard_ibSendIM) private Button mSendIM;

	/**
	 * Null until onCreate finds an XMPP buddy; each handler checks it first.
	 */
	private XmppBuddy mXmppBuddy;

	public BuddyVCardScreen(MainActivity mainActivity) {
		super(mainActivity);
		mSendIM.setOnClickListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.buddy_vcard;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eViewVCard;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		Buddy buddy = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents().getBuddyForDisplay();
		// Also catches null, because instanceof is false for null; no observer is attached in that
		// case.
		if (!(buddy instanceof XmppBuddy)) {
			Log.e(LOG_TAG, "specified buddy == " + buddy);
			return;
		}
		mXmppBuddy = (XmppBuddy) buddy;
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);

		VCard vCard = mXmppBuddy.getVCard();
		// The default avatar is set first, so it stays when the vCard has no picture.
		mContactImage.setImageResource(R.drawable.default_avatar);
		if (vCard != null && vCard.getAvatar() != null) {
			mContactImage.setImageBitmap(vCard.getAvatar());
		}
		mContactName.setText(vCard != null ? vCard.getFormattedName() : mXmppBuddy.getDisplayName());
		Presence presence = mXmppBuddy.getPresence();
		// With no status, the presence image and note keep their layout defaults.
		if (presence != null && presence.getStatus() != null) {
			mPresenceImage.setImageResource(presence.getStatus().getIconResourceId());
			mPresenceNote.setText(presence.getPresenceNote());
		}

		// Clears rows from any earlier fill before adding this vCard's numbers.
		mPhoneList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getMainActivity());
		if (vCard != null) {
			// Kept final so each row's listener calls its own number.
			for (final VCard.PhoneNumberType phone : vCard.getPhoneList()) {
				BuddyVCardItemWrapper row = new BuddyVCardItemWrapper(inflater.inflate(R.layout.buddy_vcard_item, mPhoneList, false));
				row.getType().setText(phone.type);
				row.getNumber().setText(phone.number);
				row.getRowButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callNumber(phone.number);
					}
				});
				// The view added is the row button's parent, not the inflated view.
				mPhoneList.addView((View) row.getRowButton().getParent());
			}
		}
		// The phone section is hidden when no rows were added, such as when there is no vCard or
		// its phone list is empty.
		mPhoneSection.setVisibility(mPhoneList.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		mDisplayName.setText(mXmppBuddy.getDisplayName());
		// Clears focus so the name field is not active as soon as the screen opens.
		mDisplayName.clearFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs even when onCreate attached no observer.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
	}

	/** Calls the number on the primary account. */
	private void callNumber(String number) {
		Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		// Without a primary account, a toast is shown and no call is placed.
		if (account == null) {
			CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();
			return;
		}
		// The call goes through the phone UI controller, with the primary account named by its
		// nickname.
		getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().call(number, account.getNickname());
	}

	/** Send IM: starts an IM session with the buddy and opens the conversation. */
	@Override
	public void onClick(View v) {
		if (mXmppBuddy == null)
			return;
		ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(
				mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), ImSession.ESessionType.eIM);
		// If no session starts, the screen stays where it is.
		if (session == null)
			return;
		Log.d(LOG_TAG, "onSendImClicked(" + session.getAccountId() + ", " + session.getRemoteAddress() + ")");
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}

	/** On back, a changed, non-empty display name is saved; back goes on as usual. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mXmppBuddy != null) {
			String displayName = mDisplayName.getText().toString().trim();
			// The text is trimmed first, so " Ann " is not saved over "Ann", and an empty field
			// never clears the name.
			if (!TextUtils.isEmpty(displayName) && !displayName.equals(mXmppBuddy.getDisplayName())) {
				Controllers.get().buddy.editBuddyName(mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), displayName);
			}
		}
		return false;
	}

	@Override
	public void onRemoteEndPresenceChanged(String accountId, String remoteAddress, Presence.EPresenceStatus status, String note) {
		// Only the remote address is compared; the account id is not checked.
		if (mXmppBuddy != null && remoteAddress.equals(mXmppBuddy.getImAddress())) {
			mPresenceImage.setImageResource(status.getIconResourceId());
			mPresenceNote.setText(note);
		}
	}

	@Override
	public void onPresenceUpdate(Presence presence) {
	}

	@Override
	public void onBuddyRequestNumberChanged(int newRequestsCount, int totalRequestsCount) {
	}
}
