/*
 * Keeps the buddy list in memory and rebuilds it in reloadBuddies: SIP buddies come from the
 * extension rows of ContactsDB, XMPP buddies from BuddyDB, and the new list is swapped in on the
 * main thread. Adds and removes never change the list in place; they copy it, change the copy and
 * swap it in, so a caller iterating an older list is not disturbed. Presence callbacks update the
 * buddies' Presence objects, and every list change goes through fireOnBuddyListUpdated, which
 * rebuilds the nested data provider's sorted and filtered view before observers are told.
 * onStartCtrl must run before onReadyCtrl and before any other call, because it creates the
 * database, the provider and the presence link they all use.
 */
package com.lanvino.common.controller.contact.buddy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.data.BuddyDB;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The buddy list: SIP buddies are the device contacts that have an extension in ContactsDB, XMPP
 * buddies are kept in BuddyDB. Presence changes reported by the presence controller are put on
 * the buddies, and subscriptions go through it.
 */
public class BuddyController extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>
		implements IBuddyCtrlEvents, IPresenceCtrlObserver {

	private static final String LOG_TAG = "BuddyController";

	private IController mController;
	private Context mContext;
	private IPresenceCtrlEvents mPresenceCtrl;
	private BuddyDB mBuddyDb;
	/**
	 * Always replaced as a whole and never mutated; volatile so a list swapped in by one thread is
	 * seen by the others.
	 */
	private volatile List<Buddy> mBuddies = new ArrayList<Buddy>();
	/**
	 * With REQUESTS neither branch of getListForProvider matches, so the provider's list is empty
	 * under that filter.
	 */
	private EBuddyFilterType mFilterType = EBuddyFilterType.ALL;
	/**
	 * True from the start of reloadBuddies until the new list is published on the main thread.
	 */
	private volatile boolean mLoading;
	/**
	 * Created in onStartCtrl; fireOnBuddyListUpdated and setBuddyFilterType update it before
	 * observers are notified.
	 */
	private BuddyDataProvider mDataProvider;

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mContext = context;
		// The subscribe and unsubscribe calls on add, rename, remove and request answers go
		// through this interface.
		mPresenceCtrl = mController.getPresenceCtrl().getEvents();
		// Registers for the presence callbacks handled below; onDestroyCtrl detaches it again.
		mController.getPresenceCtrl().getObservable().attachObserver(this);
		mBuddyDb = new BuddyDB(context);
		mDataProvider = new BuddyDataProvider();
	}

	@Override
	public void onReadyCtrl() {
		reloadBuddies();
	}

	@Override
	public void onDestroyCtrl() {
		mController.getPresenceCtrl().getObservable().detachObserver(this);
		mBuddyDb.close();
	}

	@Override
	public IBuddyCtrlEvents getEvents() {
		return this;
	}

	/** Reads both stores on a worker thread and publishes the list on the main thread. */
	public void reloadBuddies() {
		// Set before the thread starts, so isBuddyLoadingInProgress reports true at once.
		mLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Buddy> list = new ArrayList<Buddy>();
				// Any exception stops the reading, but the rows read before it are still
				// published, so a failure midway leaves a partial list rather than the old one.
				try {
					for (String[] row : ContactsDB.get().getAllRows()) {
						// row[0] is the contact id; a value that is not a number throws and ends
						// the loop through the catch below.
						int contactId = Integer.parseInt(row[0]);
						// row[1] is the user and row[2] the domain: "201" with "host" gives
						// "201@host", and an empty domain gives just "201"; row[3] becomes the
						// account.
						String address = TextUtils.isEmpty(row[2]) ? row[1] : row[1] + "@" + row[2];
						// readContactName queries the contacts provider once per row, which is why
						// this runs off the main thread.
						list.add(new SipBuddy(row[3], address, contactId, readContactName(contactId)));
					}
					list.addAll(mBuddyDb.getAllXmppBuddies());
				} catch (Exception e) {
					Log.e(LOG_TAG, "reloadBuddies failed: " + e);
				}
				// The swap and the observer calls happen on the main thread, so observers are
				// notified there.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Presences already known are kept for buddies that stay in the list.
						for (Buddy b : list) {
							// find compares addresses ignoring case, and a null account on the new
							// buddy matches a buddy on any account.
							Buddy old = find(mBuddies, b.getImAddress(), b.getAccount());
							if (old != null)
								b.setPresence(old.getPresence());
						}
						mBuddies = list;
						mLoading = false;
						fireOnBuddyListUpdated();
					}
				});
			}
		}, "reloadBuddies").start();
	}

	/**
	 * Returns null for an unknown contact, an empty cursor or any query exception; the cursor is
	 * closed in every case.
	 */
	private String readContactName(int contactId) {
		Cursor c = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
			c = mContext.getContentResolver().query(uri, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Linear scan returning the first match; a null address finds nothing, and a null account
	 * matches the address on any account.
	 */
	private static Buddy find(List<Buddy> list, String address, String account) {
		if (address == null)
			return null;
		for (Buddy b : list) {
			if (address.equalsIgnoreCase(b.getImAddress()) && (account == null || account.equals(b.getAccount())))
				return b;
		}
		return null;
	}

	@Override
	public List<Buddy> getListOfBuddies() {
		// A copy of the list, so callers cannot change the controller's list; the Buddy objects
		// themselves are shared.
		return new ArrayList<Buddy>(mBuddies);
	}

	@Override
	public Buddy getBuddy(String address, String account) {
		return find(mBuddies, address, account);
	}

	@Override
	public boolean addNewBuddyWithName(String account, String address, int contactId, String firstName, String lastName, String group, EAccountType type) {
		// Missing parts become empty before trimming: "Ann" and null give "Ann", and two nulls
		// give "".
		String name = String.format("%s %s", firstName == null ? "" : firstName, lastName == null ? "" : lastName).trim();
		return addNewBuddyWithName(account, address, contactId, name, group, type);
	}

	@Override
	public boolean addNewBuddyWithName(String account, String address, int contactId, String displayName, String group, EAccountType type) {
		// Fails for an empty account or address, or when the account already has a buddy with that
		// address, compared ignoring case.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(address) || getBuddy(address, account) != null)
			return false;
		Buddy buddy;
		// Only the Xmpp type is written to BuddyDB; every other type gives a SipBuddy that this
		// method stores nowhere, so after the next reload it exists only if ContactsDB has a row
		// for it.
		if (type == EAccountType.Xmpp) {
			XmppBuddy xb = new XmppBuddy();
			xb.setUsername(address);
			xb.setAccount(account);
			xb.setDisplayName(displayName);
			// A createBuddy result of -1 counts as failure: nothing is subscribed and the list is
			// left unchanged.
			if (mBuddyDb.createBuddy(xb) == -1)
				return false;
			mPresenceCtrl.xmppSubscribe(account, address, displayName == null ? "" : displayName, "");
			buddy = xb;
		} else {
			buddy = new SipBuddy(account, address, contactId, displayName);
			mPresenceCtrl.sipSubscribe(account, address);
		}
		// Copy, add, swap, so readers of the previous list are not affected.
		List<Buddy> list = new ArrayList<Buddy>(mBuddies);
		list.add(buddy);
		mBuddies = list;
		fireOnBuddyListUpdated();
		return true;
	}

	/** Renames the buddy; an XMPP buddy's roster entry gets the new name too. */
	public void editBuddyName(String account, String address, String displayName) {
		// Changes the buddy in memory; for XMPP the new name reaches the roster through
		// xmppSubscribe, with null sent as "".
		Buddy buddy = getBuddy(address, account);
		if (buddy == null)
			return;
		buddy.setDisplayName(displayName);
		if (buddy instanceof XmppBuddy)
			mPresenceCtrl.xmppSubscribe(account, address, displayName == null ? "" : displayName, "");
		fireOnBuddyListUpdated();
	}

	@Override
	public void removeBuddy(String account, String address) {
		removeBuddy(account, address, true);
	}

	@Override
	public void removeBuddy(String account, String address, boolean unsubscribe) {
		// The same lookup as getBuddy, so a null account removes the first buddy with that address
		// on any account.
		Buddy buddy = getBuddy(address, account);
		if (buddy == null)
			return;
		if (buddy instanceof XmppBuddy) {
			// The XMPP row is deleted by the stored username and account, not by the address
			// passed in, so it still matches when the buddy's IM address differs from its
			// username.
			mBuddyDb.deleteXmppDatabase(null, BuddyDB.DB_XMPP_BUDDY_USERNAME + "=? AND " + BuddyDB.DB_BUDDY_ACCOUNT_ID + "=?",
					new String[] { ((XmppBuddy) buddy).getUsername(), buddy.getAccount() });
			if (unsubscribe)
				mPresenceCtrl.xmppUnsubscribe(buddy.getAccount(), address);
		} else {
			// Unsubscribes first; in the extension check below, String.valueOf turns a missing
			// extension into "null", which does not match a real address.
			if (unsubscribe)
				mPresenceCtrl.sipUnsubscribe(buddy.getAccount(), address);
			// The contact's extension row goes with its buddy, unless it already names another one.
			if (buddy.getContactId() > 0 && address.equalsIgnoreCase(String.valueOf(ContactsDB.get().getExtensionWithDomainForUser(buddy.getContactId()))))
				ContactsDB.get().deleteExtension(buddy.getContactId());
		}
		// Buddy does not override equals, so this removes exactly the object found above.
		List<Buddy> list = new ArrayList<Buddy>(mBuddies);
		list.remove(buddy);
		mBuddies = list;
		fireOnBuddyListUpdated();
	}

	@Override
	public EBuddyFilterType getBuddyFilterType() {
		return mFilterType;
	}

	@Override
	public void setBuddyFilterType(EBuddyFilterType filterType) {
		// The previous filter is kept for observers' onBuddyFilterChanged.
		final EBuddyFilterType old = mFilterType;
		mFilterType = filterType;
		// The provider is rebuilt before observers are told, so they read the list of the new
		// filter.
		mDataProvider.updateList();
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyFilterChanged(old);
			}
		});
	}

	@Override
	public IFilterableSimpleDataProvider<Buddy> getDataProvider() {
		return mDataProvider;
	}

	@Override
	public boolean isBuddyLoadingInProgress() {
		return mLoading;
	}

	/** Accepting adds the requester as a buddy, which subscribes back; blocking cancels its subscription. */
	@Override
	public void acknowledgeSubscriptionRequest(BuddyRequest request, IBuddyRequest.EXmppResponseType response) {
		String account = request.getAccountNickname();
		// Any response other than Accept, null included, takes the unsubscribe branch.
		if (response == IBuddyRequest.EXmppResponseType.Accept) {
			// The requester is always added as an XMPP buddy, whatever the request type; if it is
			// already a buddy, only the subscription is sent again, with empty name and group.
			if (getBuddy(request.getUri(), account) == null)
				addNewBuddyWithName(account, request.getUri(), -1, request.getDisplayName(), "", EAccountType.Xmpp);
			else
				mPresenceCtrl.xmppSubscribe(account, request.getUri(), "", "");
		} else {
			mPresenceCtrl.xmppUnsubscribe(account, request.getUri());
		}
	}

	private void fireOnBuddyListUpdated() {
		// With a search text active, updateList calls Filter.filter, which runs asynchronously:
		// mList changes later, and publishResults sends a second onBuddyListUpdated.
		mDataProvider.updateList();
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyListUpdated();
			}
		});
	}

	/*-----------PRESENCE OBSERVER-----------*/

	@Override
	public void onRemoteEndPresenceChanged(String accountName, String address, Presence.EPresenceStatus status, String note) {
		boolean changed = false;
		for (Buddy b : mBuddies) {
			// Every matching buddy is updated; TextUtils.equals needs the account to match
			// exactly, so unlike find a null accountName matches only buddies with a null account.
			if (address != null && address.equalsIgnoreCase(b.getImAddress()) && TextUtils.equals(accountName, b.getAccount())) {
				Presence p = b.getPresence();
				// The first presence for a buddy is created keyed by the address and named after
				// the buddy's display name.
				if (p == null) {
					p = new Presence(address, null);
					p.setNickname(b.getDisplayName());
					b.setPresence(p);
				}
				// The Presence object is shared with the buddy, so the change is visible through
				// getPresence at once.
				p.setStatus(status);
				p.setPresenceNote(note);
				changed = true;
				final Presence fp = p;
				// One onBuddyPresenceChanged is sent for each matching buddy.
				notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
					@Override
					public void execute(IBuddyCtrlObserver observer) {
						observer.onBuddyPresenceChanged(fp);
					}
				});
			}
		}
		// The list is sorted by name, so only the ONLINE filter can change with presence; under
		// ALL no rebuild is needed.
		if (changed && mFilterType == EBuddyFilterType.ONLINE)
			fireOnBuddyListUpdated();
	}

	@Override
	public void onBuddyRequestNumberChanged(final int newRequests, final int allRequests) {
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyRequestNumberChanged(newRequests, allRequests);
			}
		});
	}

	/**
	 * Ignored; buddy presence arrives through onRemoteEndPresenceChanged.
	 */
	@Override
	public void onPresenceUpdate(Presence presence) {
	}

	@Override
	public void onSubscriptionRequest() {
	}

	/**
	 * The buddies of the current filter, sorted by name; ONLINE keeps only those not offline.
	 * A search text keeps the buddies whose name or address contains every word of it.
	 */
	public class BuddyDataProvider extends Filter implements Filterable, IFilterableSimpleDataProvider<Buddy> {

		/**
		 * The current view read by getItemAt and getItemsCount; it is replaced as a whole, never
		 * changed in place.
		 */
		private List<Buddy> mList = new ArrayList<Buddy>();
		/**
		 * An empty value means no search; performFiltering stores each constraint so updateList
		 * can apply it again.
		 */
		private CharSequence mLastFilter = "";

		private List<Buddy> getListForProvider() {
			List<Buddy> list = new ArrayList<Buddy>();
			for (Buddy b : mBuddies) {
				if (mFilterType == EBuddyFilterType.ALL || mFilterType == EBuddyFilterType.ONLINE && b.isOnline())
					list.add(b);
			}
			Collections.sort(list, new Comparator<Buddy>() {
				@Override
				public int compare(Buddy a, Buddy b) {
					// name never returns null: a buddy with neither name nor address sorts as the
					// text "null".
					return name(a).compareToIgnoreCase(name(b));
				}
			});
			return list;
		}

		private String name(Buddy b) {
			return b.getDisplayName() != null && b.getDisplayName().trim().length() > 0 ? b.getDisplayName().trim()
					: String.valueOf(b.getImAddress());
		}

		public void updateList() {
			if (TextUtils.isEmpty(mLastFilter))
				mList = getListForProvider();
			else
				filter(mLastFilter);
		}

		@Override
		public Filter getFilter() {
			return this;
		}

		@Override
		public void clean() {
		}

		@Override
		public Buddy getItemAt(int position) {
			// position must be below getItemsCount, otherwise get throws.
			return mList.get(position);
		}

		@Override
		public int getItemsCount() {
			return mList.size();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			mLastFilter = constraint;
			List<Buddy> filtered = new ArrayList<Buddy>();
			// " ann  201 " gives the words "ann" and "201"; a blank text like "   " trims to "",
			// splits to one empty word that every text contains, and so keeps all buddies.
			String[] words = constraint.toString().toLowerCase(Locale.getDefault()).trim().split("\\s+");
			for (Buddy b : getListForProvider()) {
				// The address is matched too, so "201" finds a buddy by extension even when the
				// name differs.
				String text = (name(b) + " " + b.getImAddress()).toLowerCase(Locale.getDefault());
				boolean all = true;
				for (String w : words)
					all &= text.contains(w);
				if (all)
					filtered.add(b);
			}
			FilterResults results = new FilterResults();
			results.values = filtered;
			results.count = filtered.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Without results the unfiltered, sorted list is used.
			mList = results != null && results.values != null ? (List<Buddy>) results.values : getListForProvider();
			notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
				@Override
				public void execute(IBuddyCtrlObserver observer) {
					observer.onBuddyListUpdated();
				}
			});
		}
	}
}
