package com.lanvino.common.controller.presence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

/**
 * Presence of a remote party (address and account) or, with no address, of the user. Statuses are
 * saved in settings by ordinal, so new ones go at the end.
 */
public class Presence {

	/** EAccSetting.GenbandPresenceMode values in which the note is replaced by TELEFONICA_DND_TEXT. */
	public static final int GENBAND_PRESENCE_MODE_TELEFONICA = 1;
	public static final int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 2;
	public static final String TELEFONICA_DND_TEXT = "DND";

	public enum EPresenceStatus {
		eUnknown("Unknown", R.drawable.im_account_status_disabled),
		eAvailable("Available", R.drawable.im_account_status_registred),
		eAway("Away", R.drawable.im_account_status_trying_to_register),
		eBusy("Busy", R.drawable.im_account_status_registration_failed),
		eOnThePhone("On the phone", R.drawable.im_account_status_registration_failed),
		eDoNotDisturb("Do not disturb", R.drawable.im_account_status_registration_failed),
		eAppearOffline("Appear offline", R.drawable.im_account_status_disabled),
		eOffline("Offline", R.drawable.im_account_status_disabled),
		eConnected("Connected", R.drawable.im_account_status_registred),
		eBeRightBack("Be right back", R.drawable.im_account_status_trying_to_register),
		eOutToLunch("Out to lunch", R.drawable.im_account_status_trying_to_register),
		eOnVacation("On vacation", R.drawable.im_account_status_trying_to_register),
		eOnHoliday("On holiday", R.drawable.im_account_status_trying_to_register),
		ePendingAuthorization("Pending authorization", R.drawable.im_account_status_disabled),
		eOther("Other", R.drawable.im_account_status_trying_to_register);

		private final String mText;
		private final int mIconResId;

		EPresenceStatus(String text, int iconResId) {
			mText = text;
			mIconResId = iconResId;
		}

		/** The status name as shown to the user. */
		public String getString() {
			return mText;
		}

		public int getIconResourceId() {
			return mIconResId;
		}

		public Drawable getIcon() {
			return Utils.getContext().getResources().getDrawable(mIconResId);
		}
	}

	private String mAddress;
	private String mAccountId;
	private EAccountType mAccountType;
	private EPresenceStatus mStatus = EPresenceStatus.eUnknown;
	private String mPresenceNote;
	private String mNickname;
	private Bitmap mImage;
	private boolean mSubscribed;

	/**
	 * @param address remote address, null for the user's own presence
	 * @param account account the presence comes through, may be null
	 */
	public Presence(String address, Account account) {
		mAddress = address;
		if (account != null) {
			mAccountId = account.getStr(EAccSetting.Nickname);
			mAccountType = account.getType();
		}
	}

	public static boolean isOfflineOrUnknown(EPresenceStatus status) {
		return status == null || status == EPresenceStatus.eOffline || status == EPresenceStatus.eUnknown;
	}

	public String getAddress() {
		return mAddress;
	}

	/** Nickname of the account. */
	public String getAccountId() {
		return mAccountId;
	}

	public EAccountType getAccountType() {
		return mAccountType;
	}

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	public void setStatus(EPresenceStatus status) {
		mStatus = status;
	}

	public boolean isStatusOffline() {
		return mStatus == EPresenceStatus.eOffline || mStatus == EPresenceStatus.eAppearOffline;
	}

	/** The note to show: empty while offline. */
	public String getPresenceNote() {
		return isStatusOffline() || mPresenceNote == null ? "" : mPresenceNote;
	}

	/** The note as it was set, whatever the status. */
	public String getRealPresenceNote() {
		return mPresenceNote;
	}

	public void setPresenceNote(String note) {
		mPresenceNote = note;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setImage(Bitmap image) {
		mImage = image;
	}

	public boolean isSubscribed() {
		return mSubscribed;
	}

	public void setSubscription(boolean subscribed) {
		mSubscribed = subscribed;
	}

	/**
	 * @return true when this is the presence of that address on that account; "sip:" prefixes and
	 * letter case are ignored in the address.
	 */
	public boolean isPresenceEqual(String accountId, String address) {
		return TextUtils.equals(mAccountId, accountId) && mAddress != null && address != null
				&& ImpsUtils.unSipAddress(mAddress).equalsIgnoreCase(ImpsUtils.unSipAddress(address));
	}
}
