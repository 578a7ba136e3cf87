/*
 * A text search goes through setDirectorySearchString, called directly or from the Filter's
 * publishResults. A non-empty text starts a search on a new thread. The result is posted back to
 * the main thread and kept only if the text is still the latest one; then mResults is replaced and
 * observers get onDirectoryContactListUpdated. The same object is its own data provider, and
 * getItemAt and getItemsCount read whichever list mResults holds. onStartCtrl must run before any
 * search, since the search uses the controller and settings it stores.
 */
package com.lanvino.common.controller.contact.ldap;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.LdapManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the LDAP directory set in the settings through LdapManager. A search runs on its own
 * thread; its results replace the data provider's list and the observers are told.
 */
public class LdapContactController extends RCtrlBase<ILdapContactCtrlObserver, LdapContactController>
		implements IFilterableSimpleDataProvider<LdapContactDataObject>, Filterable {

	private static final String LOG_TAG = "LdapContactController";

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * This class only ever replaces this list as a whole and never changes one in place, so a
	 * reader sees either the old list or the new one.
	 */
	private volatile List<LdapContactDataObject> mResults = new ArrayList<LdapContactDataObject>();
	/**
	 * The latest trimmed search text; a finished search compares its own text against it to decide
	 * whether its result is still wanted.
	 */
	private volatile String mSearchString = "";
	/**
	 * True from the start of a non-empty search until a matching result is applied; a stale result
	 * leaves it as it is.
	 */
	private volatile boolean mSearching;

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public LdapContactController getEvents() {
		return this;
	}

	public IFilterableSimpleDataProvider<LdapContactDataObject> getDataProvider() {
		return this;
	}

	public boolean isOngoingSearch() {
		return mSearching;
	}

	/** Starts a search for the text; an empty text clears the results. */
	public void setDirectorySearchString(final String searchString) {
		// A null text counts as empty, and trimming makes blank input empty too; for example, "
		// ann " becomes "ann".
		mSearchString = searchString == null ? "" : searchString.trim();
		if (TextUtils.isEmpty(mSearchString)) {
			mResults = new ArrayList<LdapContactDataObject>();
			mSearching = false;
			fireOnDirectoryContactListUpdated();
			return;
		}
		mSearching = true;
		// Captured here so the thread searches, and later checks against, the text as it was when
		// the search started.
		final String needle = mSearchString;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<LdapContactDataObject> result;
				try {
					// Uses the controller and settings stored by onStartCtrl.
					result = LdapManager.getInstance(mController, mSettingsCtrl).search(needle);
				} catch (LinkageError e) {
					// LdapManager searches through the native LDAP library; without it there is no result.
					Log.e(LOG_TAG, "LDAP library not available: " + e);
					result = new ArrayList<LdapContactDataObject>();
				}
				final List<LdapContactDataObject> found = result;
				// The list swap and the observer callback happen on the main thread.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// A result of an older search text is dropped.
						if (needle.equals(mSearchString)) {
							// For example, if "an" is typed and then "ann", a late "an" result
							// fails the check and only the "ann" result is kept; if the same text
							// is searched twice, both results pass and the one that finishes last
							// stays.
							mResults = found;
							mSearching = false;
							fireOnDirectoryContactListUpdated();
						}
					}
				});
			}
		}, "ldapSearch").start();
	}

	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
			@Override
			public void execute(ILdapContactCtrlObserver observer) {
				observer.onDirectoryContactListUpdated();
			}
		});
	}

	@Override
	public Filter getFilter() {
		// performFiltering returns empty results on the Filter's worker thread, and publishResults
		// then starts an LDAP search with the constraint, so the actual filtering is the directory
		// search.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				return new FilterResults();
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				setDirectorySearchString(constraint == null ? "" : constraint.toString());
			}
		};
	}

	@Override
	public void clean() {
		// Only the list is emptied: the search text and flag stay, no observer is told, and a
		// running search for the current text will still fill the list when it ends.
		mResults = new ArrayList<LdapContactDataObject>();
	}

	@Override
	public LdapContactDataObject getItemAt(int position) {
		// The position must be below getItemsCount of the same list, because mResults can be
		// replaced between the two calls.
		return mResults.get(position);
	}

	@Override
	public int getItemsCount() {
		return mResults.size();
	}
}
