/*
 * Searches an LDAP directory for contacts through a native client library, with every input taken
 * from settings. search reads the server, SSL flag and credentials, initialises and connects the
 * native session, and builds a prefix-match filter from the escaped search text. It then runs the
 * search and walks the result entries and their attributes with the native cursor calls. Each
 * attribute name is matched against the names configured in settings to fill a contact object. The
 * native session holds the state between calls, so connect must come before search, and the entry
 * and attribute cursors read the latest search result, so that order must hold.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LdapManager {
	
	private final static String LOG_TAG = "LdapManager";
	private final static int LDAP_SCOPE_BASE = 0;
	private final static int LDAP_SCOPE_ONELEVEL = 1;
	private final static int LDAP_SCOPE_SUBTREE = 2;
	
	private IController mController;
	private IAccountsCtrlActions mAccountsCtrl;
    /**
     * Source of every server, credential, filter and attribute-mapping value; search reads these
     * afresh on each call, so a settings change takes effect on the next search without rebuilding
     * the manager.
     */
    private ISettingsCtrlActions mSettingsCtrl;
    
    /**
     * Shared instance handed out by getInstance; once set, it stays for the life of the process.
     */
    private static LdapManager mInstance = null;
    
    static {
        // Loads the native libraries when the class is first used, before the constructor's
        // LdapInit or any other native method can run.
        Utils.loadCPLibraries();        
    }
    
    
    public LdapManager(IController aController, ISettingsCtrlActions aSettingsCtrl)
    {
    	Log.d(LOG_TAG, "LdapManager constructor");
    	mController = aController;
    	mSettingsCtrl = aSettingsCtrl;
    	LdapInit();
    }
    
    public static LdapManager getInstance(IController aController, ISettingsCtrlActions aSettingsCtrl)
    {
        Log.i(LOG_TAG, "getInstance");
        // The arguments are used only when the instance is first created; later calls return the
        // existing instance whatever controllers they pass.
        if(mInstance == null)
        	mInstance = new LdapManager(aController, aSettingsCtrl);
        return mInstance;
    }

    public List<LdapContactDataObject> search(String needle) {
    	
    	List<LdapContactDataObject> newDirectorySearchData = new ArrayList<LdapContactDataObject>();
    	
    	// Get the LDAP server host name from the global setting environment
    	String server = mSettingsCtrl.getStr(ESetting.LdapServer);
    	Boolean useSSL = mSettingsCtrl.getBool(ESetting.LdapUseSSL);
    	// A missing or empty host returns the empty list before any native call, so no session is
    	// opened.
    	if (server == null || server.length() ==0) {
        	Log.e(LOG_TAG, "Bad ldap server setting");
        	return newDirectorySearchData;
        }
    	String url;
    	if (useSSL)
    		url = "ldaps://" + server;
    	else
    		url = "ldap://" + server;
    	
    	// Get the user name and password from the global setting environment
    	String username = mSettingsCtrl.getStr(ESetting.LdapUserName);
    	String password = mSettingsCtrl.getStr(ESetting.LdapPassword);
    	
    	// Re-initialises the native session before every connect, on top of the call made in the
    	// constructor.
    	LdapInit();
    	
    	// Make the connection
    	int status = LdapConnect(url, username, password);
    	// A negative status is a failed login; the caller receives an empty list rather than an
    	// error.
    	if (status < 0 ) {
    		Log.e("Login Failure");
			return newDirectorySearchData;
    	}
    	
    	// Get the search parameters from the global setting environment
    	String rootDn = mSettingsCtrl.getStr(ESetting.LdapRootDN);
    	String baseDn = mSettingsCtrl.getStr(ESetting.LdapSearchBaseDN);
    	// The scope is handed to the native search as a raw integer from settings, with no check
    	// that it is in range.
    	int scopeSetting = mSettingsCtrl.getInt(ESetting.LdapSearchScope);
    	
    	Log.d(LOG_TAG, "scopeSetting " + scopeSetting);
    	
    	// Escape filter metacharacters so the search text cannot alter the filter
    	needle = escapeFilterValue(needle);
    	
    	// Create the search filter
    	String filter = new String("");
    	// Each enabled setting appends one clause; for example, with display name and mail enabled
    	// and search text "Ann", filter becomes "(cn=Ann*)(mail=Ann*)". With no filter setting
    	// enabled, an empty filter is passed to LdapSearch.
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterDisplayName))
    		filter += "(cn=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterFirstName))
    		filter += "(givenName=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterLastName))
    		filter += "(sn=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterSoftphone))
    		filter += "(ipPhone=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterJobTitle))
    		filter += "(jobTitle=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterDepartment))
    		filter += "(department=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterCity))
    		filter += "(l=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterWorkPhone))
    		filter += "(telephoneNumber=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterHomePhone))
    		filter += "(homeNumber=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterMobilePhone))
    		filter += "(mobile=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterEmail))
    		filter += "(mail=" + needle + "*)";
    	if (mSettingsCtrl.getBool(ESetting.LdapFilterJabber))
    		filter += "(sAMAccountName=" + needle + "*)";
    	
    	// Run the search
    	int status1 = LdapSearch(filter,rootDn,baseDn, scopeSetting);
    	// On a failed search the session is disconnected before returning, so the next search
    	// starts from a fresh connect.
    	if (status1 < 0) {
    		Log.d(LOG_TAG, "search failure " + status1);
    		LdapDisconnect();
    		return newDirectorySearchData;
    	}
    	
    	// Get the result
    	//
    	// The results are held by the native layer; step through the returned entries
    	// and their attributes, picking up the ones mapped in the settings.
    	int numberCount = LdapSearchCount();
    	Log.d(LOG_TAG, "Matched " + numberCount);
    	
    	// For each selected entry:
    	if (numberCount > 0) {
        	// The first/next entry calls move a cursor held by the native layer; a negative status
        	// means no further entry and ends the loop.
        	for (int v_entryStatus = LdapSearchFirstEntry(); 
        			v_entryStatus >= 0; 
        			v_entryStatus =  LdapSearchNextEntry())
        	{
        		String attributeName = LdapSearchFirstAttribute();
    			String displayName = "";
    			String firstName = "";
    			String lastName = "";
    			String mobilePhone = "";
    			String workPhone = "";
    			String homePhone = "";
    			String email = "";
    			String softphone = "";
    			String department = "";
    			String jabber = "";
    			// The native attribute cursor signals its end with an empty name, so this loop
    			// relies on LdapSearchNextAttribute returning an empty string rather than null.
    			while (attributeName.length() != 0) {
    				
    				// Names are compared exactly, case-sensitively, against the trimmed mapping
    				// setting. The branches are tried in this order and only the first match takes
    				// the value, so if two settings name the same attribute, only the earlier
    				// field is filled. A repeated attribute overwrites the earlier value.
    				if (attributeName.equals(mSettingsCtrl.getStr(ESetting.DisplayName).trim()))
    					{
    						displayName = LdapSearchAttributeValues();
    						Log.d(LOG_TAG, "Display Name " + displayName);
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.FirstName).trim()))
    					{
    						firstName = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.LastName).trim()))
    					{
    						lastName = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.MobilePhone).trim()))
    					{
    						mobilePhone = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.Email).trim()))
    					{
    						email = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.OfficePhone).trim()))
    					{
    						workPhone = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.HomePhone).trim()))
    					{
    						homePhone = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.Softphone).trim()))
    					{
    						softphone = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.Department).trim()))
    					{
    						department = LdapSearchAttributeValues();
    					}
    				else if(attributeName.equals(mSettingsCtrl.getStr(ESetting.Jabber).trim()))
    					{
    						jabber = LdapSearchAttributeValues();
    					}
    				// Advances to the entry's next attribute; values are only read for attributes
    				// that matched a mapping.
    				attributeName  = LdapSearchNextAttribute();
    			}
    			
    			// Display name, first and last name and mobile phone always go through the
    			// constructor, even when empty; the other fields below are set only when their
    			// attribute supplied non-empty text.
    			LdapContactDataObject nameAndNumber = new LdapContactDataObject(displayName, -1, firstName, lastName, mobilePhone);
    			if (email.length() != 0) {
    				nameAndNumber.setEmailAddress(email);
    			}
    			if (workPhone.length() != 0) {
    				nameAndNumber.setBusinessPhoneNumber(workPhone);
    			}
    			if (homePhone.length() != 0) {
    				nameAndNumber.setHomePhoneNumber(homePhone);
    			}
    			if (softphone.length() != 0) {
    				nameAndNumber.setSoftphone(softphone);
    			}
    			if (department.length() != 0) {
    				nameAndNumber.setDepartment(department);
    			}
    			if (jabber.length() != 0) {
    				nameAndNumber.setJabber(jabber);
    			}
    			// One contact is added per entry, even when none of its attributes matched a
    			// mapping.
    			newDirectorySearchData.add(nameAndNumber);
    		} 
    	}
    	// Closes the native session after all entries have been read; the result list is kept
    	// entirely on the Java side by then.
    	LdapDisconnect();
    	
    	return newDirectorySearchData;
    }
    
    // Escapes the characters that are special in an LDAP search filter value
    private static String escapeFilterValue(String value) {
    	// A null input is passed through as null rather than escaped.
    	if (value == null)
    		return null;
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		// Each special character becomes a backslash and two hex digits, so "Smith (HR)*"
    		// becomes "Smith \28HR\29\2a". The trailing "*" that search appends therefore remains
    		// the only wildcard.
    		switch (c) {
    		case '\\':
    			sb.append("\\5c");
    			break;
    		case '*':
    			sb.append("\\2a");
    			break;
    		case '(':
    			sb.append("\\28");
    			break;
    		case ')':
    			sb.append("\\29");
    			break;
    		case '\0':
    			sb.append("\\00");
    			break;
    		default:
    			sb.append(c);
    			break;
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Only writes a log line; the shared instance and native session are left as they are.
     */
    public void destroy() {
    	Log.d(LOG_TAG, "destroy()");
    }
    
    
    /**
     * Native bindings backed by the loaded libraries; they share one session and cursor state,
     * used in the order init, connect, search, count, entry and attribute steps, then disconnect.
     */
    private native int LdapInit();

	private native int LdapConnect(String aURL, String aUserName, String aPassword);

	private native int LdapDisconnect();

	private native int LdapSearch(String aSearchString, String aClientDN, String aServerDN, int aScope);

	private native int LdapSearchCount();

	private native int LdapSearchFirstEntry();
	
	private native int LdapSearchNextEntry();
	
	private native String LdapSearchFirstAttribute();

	private native String LdapSearchNextAttribute();
	
	private native String LdapSearchAttributeValues();

	private native int LdapSearchCleanup();
}
