/*
 * Keeps an enterprise contact list loaded from a BroadWorks server and offers it to the UI,
 * filtered by name. onStartCtrl always registers for settings changes, and registers for account
 * and provisioning events only while BroadWorks is enabled, creating the data provider at the same
 * time. A provisioning login copies credentials into the BroadWorks account and calls
 * reloadContactData. That method loads on a background thread, replaces allData on the main thread
 * and then notifies observers. There are two filter paths: setSearchString fills filteredData for
 * getListSize and getContactItem, while BroadworksDataProvider, an Android Filter, publishes its
 * own result list.
 */
package com.lanvino.common.controller.contact.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own events interface, since getEvents returns this. It also observes the accounts,
 * provisioning and settings controllers.
 */
public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> 
implements IBWContactCtrlEvents, IAccountsCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver {

	private IController 						mController; 
	private Context 							context = null;
	/**
	 * Writes to this list happen on the main thread inside synchronized(allData). Both filter
	 * loops iterate under the same lock, so they never see a half-replaced list.
	 */
	private List<BWContactDataObject> 			allData = Collections.synchronizedList(new ArrayList<BWContactDataObject>());
	/**
	 * setSearchString assigns a new list here on each call instead of clearing the old one.
	 */
	private List<BWContactDataObject> 			filteredData = new ArrayList<BWContactDataObject>();
	private IFilterableSimpleDataProvider<BWContactDataObject> mDataProvider;
	
	private String searchString = null;									// status of the search filter
	/**
	 * Non-null while a load is running, and reloadContactData starts nothing while it is set. It
	 * is cleared on the main thread after the load ends.
	 */
	private Thread runningLoadingCommLogDataThread = null;
	
	private ISettingsCtrlActions				 mSettingsUiCtrl;

	
	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		// mDataProvider is non-null only while BroadWorks is enabled, and that is when the account
		// and provisioning observers were attached.
		if (mDataProvider != null) {
			mController.getAccountsCtrl().getObservable().detachObserver(this);
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
		}
	}
	
	@Override
	public void onStartCtrl(IController ctrl, Context cntxt) {
		// Must run before the other methods, because mController and mSettingsUiCtrl are only
		// assigned here.
		context = cntxt;
		mController = ctrl;
		mSettingsUiCtrl = mController.getSettingsCtrl().getEvents();
		
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		
		if (mSettingsUiCtrl.isBroadworksEnabled()) {
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
			mDataProvider = new BroadworksDataProvider();
		}
	}

	private Account getBroadWorksAccount() throws BroadWorksException  {
		return mSettingsUiCtrl.getBroadWorksAccount();
	}

	private List<BWContactDataObject> getData() {
		// A null or empty search selects the full list. For example, setSearchString("  ") trims
		// to "", so allData is shown.
		return (searchString == null || searchString.equals("")) ? allData : filteredData;
	}
		
	/**
	 * Needs a non-null string. It splits on single spaces, drops the empty pieces and lowercases
	 * the rest, so "Ann  Lee" gives ["ann", "lee"].
	 */
	private ArrayList<String> getSearchTokens (String aSearchString) {
		ArrayList<String> searchTokens = new ArrayList<String>();
			
		if (aSearchString.contains(" ")) {
			String [] tokens = TextUtils.split(aSearchString, " ");
			for (String token : tokens) {
				if (!TextUtils.isEmpty(token)) 
					searchTokens.add(token.toLowerCase());		
			}
		} else {					
			if (!TextUtils.isEmpty(aSearchString)) 
				searchTokens.add(aSearchString.toLowerCase());
		}
		return searchTokens;
	}
	
	/**
	 * Passes the notification to every attached observer through the base class.
	 */
	void fireOnContactListUpdated() {

		notifyObserver(new INotificationAction<IBWContactCtrlObserver>() {
			@Override
			public void execute(IBWContactCtrlObserver observer) {
				observer.onContactListUpdated();
			}
		});
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
		
		// Reacts only when the BroadWorksEnabled flag is in the changed set, and then mirrors what
		// onStartCtrl does for the current value.
		if (settings.contains(ESetting.BroadWorksEnabled) ) {
			if (mController.getSettingsCtrl().getEvents().isBroadworksEnabled()) {
				mController.getAccountsCtrl().getObservable().attachObserver(this);
				mController.getProvisioningCtrl().getObservable().attachObserver(this);
				mDataProvider = new BroadworksDataProvider(); 
			} else {
				mController.getAccountsCtrl().getObservable().detachObserver(this);
				mController.getProvisioningCtrl().getObservable().detachObserver(this);
				mDataProvider = null;
			}
			
		}
	}

	@Override
	public void reloadContactData() {
		if (runningLoadingCommLogDataThread == null) {
				
			try {
				// Read on the calling thread. If it throws, no thread is started and only a
				// warning is logged.
				final Account broadWorksAccount = getBroadWorksAccount();
				
				final Runnable loadRunnable = new Runnable() {
					
					@Override
					public void run() {
						try {
							List<BWContactDataObject> newData = BroadWorksObjectConversion.toDataObjects(
									BroadWorksConnectionManager.loadEnterprise(
											broadWorksAccount.getStr(EAccSetting.BwUserName),
											broadWorksAccount.getStr(EAccSetting.Domain),
											broadWorksAccount.getStr(EAccSetting.BwPassword),
											mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer)));
							// Copied into a new ArrayList before sorting by the natural order of
							// BWContactDataObject.
							final List<BWContactDataObject> loadedData = new ArrayList<BWContactDataObject>(newData);
							Collections.sort(loadedData);
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									// Clearing and refilling under the lock makes the swap atomic
									// for the filter loops.
									synchronized (allData) {
										allData.clear();
										allData.addAll(loadedData);
									}
								}
							});
														
						} catch (final BroadWorksException e) {
						
							// The message is captured here so the main-thread Runnable can show it
							// in a long toast.
							final String exceptionMessage = e.getMessage();
							Threading.executeOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(context, Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_LONG).show();
								}
							});
						}
						
						// Reached after either a successful load or a BroadWorksException. In both
						// cases observers are notified and the running-thread guard is cleared,
						// which allows the next reload.
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								fireOnContactListUpdated();
								runningLoadingCommLogDataThread = null;
							}
						});
					}
				};
				
				runningLoadingCommLogDataThread = new Thread(loadRunnable);
				runningLoadingCommLogDataThread.start();
			} catch (BroadWorksException e) {
				Log.w("BWContactController", e.getMessage());
			}
			
		}
	}

	@Override
	public void setSearchString(String aSearchString) {
		
		filteredData = new ArrayList<BWContactDataObject> ();
		// save search string
		searchString = aSearchString.trim();
		boolean filterEntry = true;
		List<String> searchTokens = getSearchTokens(searchString);
		
		if (searchTokens.size() >= 0) {
			synchronized (allData) {
			for (BWContactDataObject data: allData) {
				filterEntry = true;
				// An entry is kept only if every token is a substring of the lowercased first or
				// last name. For example, tokens ["an", "le"] keep first name "Anna" with last
				// name "Lee", but drop "Anna Smith".
				for(String tag : searchTokens) {
					if (   data.getFirstName().toLowerCase().contains(tag) 
						|| data.getLastName().toLowerCase().contains(tag)) {
						continue;
					} else {
						filterEntry = false;
						break;
					}
				}
			

				if (filterEntry) {
					filteredData.add(data);
				}
			}
			}
		}
	}
	
	@Override
	public int getListSize() {
		return getData() == null ? 0 : getData().size();
	}

	@Override
	public BWContactDataObject getContactItem(int position) {
		// The position indexes whichever list getData selects. An out-of-range position throws
		// IndexOutOfBoundsException from the list.
		return getData().get(position);
	}

	@Override
	public IBWContactCtrlEvents getEvents() {
		return this;
	}
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo changedAccs) {
		// no handling
	}
	
	@Override
	public void onAccountStatusChanged(Account account) {
		// no handling
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail newAccVM) {
		// no handling
	}
	
	@Override
	public void onPrimaryAccountChanged(Account primaryAcc) {
		// no handling
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		// no handling
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState newState) {
		if (newState == EProvisioningLoginState.LoggedIn) {
			String broadWorksUsername = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String broadWorksPassord = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiPassword);
			
			// If either XSI value is empty, both values are taken from the provisioning
			// credentials instead.
			if ( TextUtils.isEmpty(broadWorksUsername) || TextUtils.isEmpty(broadWorksPassord) ) {
				broadWorksUsername  = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
				broadWorksPassord  = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
			}
		
			if( broadWorksUsername != null && broadWorksPassord != null ) {
				try {
					Account BroadWorksAccount = mSettingsUiCtrl.getBroadWorksAccount();
					BroadWorksAccount.set(EAccSetting.BwUserName, broadWorksUsername);
					BroadWorksAccount.set(EAccSetting.BwPassword, broadWorksPassord);

					// The updated account is submitted to the accounts controller, with true as
					// the second argument, before the reload starts.
					mController.getAccountsCtrl().getEvents().changeAccount(BroadWorksAccount, true);

					reloadContactData();

				} catch (BroadWorksException e) {
					// A failure to get the account is only logged, and no reload happens.
					Log.i("BWContactController", e.getMessage());
				}
			}
		} else if (newState == EProvisioningLoginState.LoggedOut) {
			// Observers are notified after the lists are emptied.
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					synchronized (allData) {
						allData.clear();
					}
					filteredData = new ArrayList<BWContactDataObject>();
					// Points the provider back at the emptied allData, so an earlier filter result
					// cannot stay visible after logout.
					if (mDataProvider != null) {
						((BroadworksDataProvider) mDataProvider).mBroadworksContactList = allData;
					}
					fireOnContactListUpdated();
				}
			});
		}
	}


	@SuppressWarnings("rawtypes")
	public class BroadworksDataProvider extends Filter implements Filterable, IFilterableSimpleDataProvider<BWContactDataObject> {

		/**
		 * Starts out sharing allData, so new loads appear directly until a non-empty filter swaps
		 * in a separate list.
		 */
		private List<BWContactDataObject> 			mBroadworksContactList = allData;

        @Override
        protected FilterResults performFiltering(CharSequence aCcharSequence) {
	        // Android runs performFiltering on a worker thread, which is why filterList locks
	        // allData. Empty input returns null, and publishResults handles that case without
	        // reading the results.
	        if (aCcharSequence.length() == 0) {  // an empty string has been entered
	        	return null;					 // original list will be used when publishing results
	        }
	        else {        	
	        	List<BWContactDataObject> tempList = new ArrayList<BWContactDataObject>();
	        	// Lowercased and trimmed before tokenizing, so a lone space gives an empty token
	        	// list and every entry matches.
	        	String  tSearchString = aCcharSequence.toString().toLowerCase().trim();
	        	List<String> allSearchTokens = getSearchTokens(tSearchString);
	        	
	        	filterList(tempList, allSearchTokens);
	        	FilterResults filterResults = new FilterResults();
		        filterResults.values = tempList;
		        filterResults.count = tempList.size();
		        return filterResults;
	        }
        }

        /**
         * filterList filters the complete BW List and fills the 
         * given list with the matching entries
         * 
         * @param tempList : list to be filled with filtered data objects.
         * @param allSearchTokens: List of Strings: to be filtered for.
         */
        private void filterList(List<BWContactDataObject> tempList, List<String> allSearchTokens) {
        	boolean  filterEntry = true;
        	
			if (allSearchTokens.size() >= 0) {
				synchronized (allData) {
				// Applies the same every-token rule as setSearchString, but writes into the
				// caller's list instead of filteredData.
				for (BWContactDataObject data: allData) {
					filterEntry = true;
					for(String tag : allSearchTokens) {
						if (   data.getFirstName().toLowerCase().contains(tag) 
							|| data.getLastName().toLowerCase().contains(tag)) {
							continue;
						} else {
							filterEntry = false;
							break;
						}
					}
				
					if (filterEntry) {
						tempList.add(data);
					}
				}
				}
			}
        }
        
        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	// The branch is chosen from the constraint and not from results, because results is
        	// null for an empty constraint.
        	if (constraint.length() == 0) {  // an empty string has been entered. Return original Broadworks List!
	        	mBroadworksContactList = allData;
        	} else {
	        	// This list is a snapshot. Later loads into allData do not change it until
	        	// filtering runs again.
	        	mBroadworksContactList = (List<BWContactDataObject>) results.values;
	        }
        	fireOnContactListUpdated();
        }

        @Override
        public Filter getFilter () {
            return this;
        }
        
		@Override
		public void clean() {
			// nothing to do here
		}
		
		@Override
		public int getItemsCount() {
			return mBroadworksContactList.size();
		}

		@Override
		public BWContactDataObject getItemAt(int aIndex) {
			return mBroadworksContactList.get(aIndex);
		}
	}

	@Override
	public IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider() {
		// Null while BroadWorks is disabled, so callers must check before using it.
		return mDataProvider;
	}
}
