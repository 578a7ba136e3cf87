/*
 * Collects the outcome of an accounts update: a result code, a flag for a primary-account change,
 * and lists of added, removed and updated accounts. The fields are package-private, so code in
 * this package fills them, and the getters report them.
 */
package com.lanvino.common.controller.accounts;

import java.util.ArrayList;
import java.util.List;

public class AccountsChangeInfo {
	/**
	 * Defaults to Success until it is overwritten.
	 */
	EAccountResult result = EAccountResult.Success;
	boolean primaryAccountChanged = false;
	List<Account> addedAccounts = new ArrayList<Account>();
	List<Account> removedAccounts = new ArrayList<Account>();
	List<Account> updatedAccounts = new ArrayList<Account>();

	public List<Account> getAddedAccounts() {
		return addedAccounts;
	}

	public List<Account> getChangedAccounts() {
		// Returns the updatedAccounts list itself.
		return updatedAccounts;
	}

	public List<Account> getRemovedAccounts() {
		return removedAccounts;
	}

	public EAccountResult getResult() {
		return result;
	}

	public boolean hasAddedAccounts() {
		return addedAccounts.size() > 0;
	}

	public boolean hasChanges() {
		// True if any of the three lists is non-empty or the primary flag is set.
		return hasAddedAccounts() || hasRemovedAccounts() || hasUpdatedAccounts() || isPrimaryAccountChanged();
	}

	public boolean hasRemovedAccounts() {
		return removedAccounts.size() > 0;
	}

	public boolean hasUpdatedAccounts() {
		return updatedAccounts.size() > 0;
	}

	public boolean isPrimaryAccountChanged() {
		return primaryAccountChanged;
	}
}
