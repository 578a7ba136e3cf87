/*
 * Holds one parsed provisioning answer: the login result, core values and codecs, accounts with
 * their dial plan rules and SIP headers, app data by name, GUI data, behaviours and views, and the
 * remove-non-provisioned flag. The parsers fill it through the getters, which return the live
 * collections, and ProvisioningCtrl then reads them. The inner classes are not static, so each
 * instance is created through an owning ProvisioningData.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one answer of the provisioning server holds, as ProvisioningXmlHandler and
 * ProvisioningDmsParser fill it. Keys are the provisioning map keys, e.g. "CoreData/x",
 * "Account/x", "AppData/x", "GuiData/x".
 */
public class ProvisioningData {

	/** One provisioned value. */
	public class Data {
		public final String name;
		/**
		 * May be null. ProvisioningCtrl skips such values.
		 */
		public final SimpleSettingValue value;

		public Data(String name, SimpleSettingValue value) {
			this.name = name;
			this.value = value;
		}
	}

	public class Codec {
		public final String name;
		public final boolean enabled;

		public Codec(String name, boolean enabled) {
			this.name = name;
			this.enabled = enabled;
		}
	}

	public class LoginResponse {
		/**
		 * Defaults to false, so an answer that never sets it counts as a failed login.
		 */
		public boolean success = false;
		public String errorText = "";
		public String licenseKey = "";
		public int maximumSubscribers = 0;
		/**
		 * Kept as text in seconds. An empty or non-numeric value means no refresh is scheduled.
		 */
		public String refreshTimeValue = "";
		public String refreshUrl = "";
		/**
		 * Used only when a refresh fails while logged in.
		 */
		public boolean logoutOnRefreshFailure = false;
		public String additionalFromParam = "";
	}

	public class CoreData {
		public final List<Data> data = new ArrayList<Data>();
		public final List<Codec> codecs = new ArrayList<Codec>();
	}

	public class AccountData {

		/** A dial plan rule of the account. */
		public class Rule {
			public final String name;
			public final String displayName;
			public final String match;
			public final String remove;
			public final String add;

			public Rule(String name, String displayName, String match, String remove, String add) {
				this.name = name;
				this.displayName = displayName;
				this.match = match;
				this.remove = remove;
				this.add = add;
			}
		}

		public class CustomSipHeader {
			public final String headers;
			public final String action;
			public final String methods;
			public final String name;
			public final String value;

			public CustomSipHeader(String headers, String action, String methods, String name, String value) {
				this.headers = headers;
				this.action = action;
				this.methods = methods;
				this.name = name;
				this.value = value;
			}
		}

		/**
		 * Name/value pairs that ProvisioningCtrl maps to account settings.
		 */
		public final List<Data> data = new ArrayList<Data>();
		/**
		 * Collected here, but ProvisioningCtrl only logs that these and the SIP headers are not
		 * applied.
		 */
		public final List<Rule> rules = new ArrayList<Rule>();
		public final List<CustomSipHeader> customSipHeaderList = new ArrayList<CustomSipHeader>();
	}

	public class GuiElement {
		public final String name;
		public final boolean hidden;
		/**
		 * Takes effect only when neither the element nor its view is hidden.
		 */
		public final boolean readonly;

		public GuiElement(String name, boolean hidden, boolean readonly) {
			this.name = name;
			this.hidden = hidden;
			this.readonly = readonly;
		}
	}

	public class GuiView {
		public final String name;
		/**
		 * A hidden view hides every element in it, whatever their own flags.
		 */
		public final boolean hidden;
		public final List<GuiElement> elements = new ArrayList<GuiElement>();

		public GuiView(String name, boolean hidden) {
			this.name = name;
			this.hidden = hidden;
		}
	}

	private final LoginResponse mLoginResponse = new LoginResponse();
	private final CoreData mCoreData = new CoreData();
	private final List<AccountData> mAccounts = new ArrayList<AccountData>();
	/**
	 * Keyed by name, so a repeated name keeps the last value, and iteration order is not kept.
	 */
	private final Map<String, Data> mAppData = new HashMap<String, Data>();
	private final List<Data> mGuiData = new ArrayList<Data>();
	private final List<Data> mGuiBehaviours = new ArrayList<Data>();
	private final List<GuiView> mGuiViews = new ArrayList<GuiView>();
	/**
	 * False unless the parser sets it, so by default existing accounts are kept.
	 */
	private boolean mRemoveNonProvisionedAccounts = false;

	public LoginResponse getLoginResponse() {
		return mLoginResponse;
	}

	public CoreData getCoreData() {
		return mCoreData;
	}

	public List<AccountData> getAccounts() {
		return mAccounts;
	}

	public Map<String, Data> getAppData() {
		return mAppData;
	}

	public List<Data> getGuiData() {
		return mGuiData;
	}

	public List<Data> getGuiBehaviours() {
		return mGuiBehaviours;
	}

	public List<GuiView> getGuiViews() {
		return mGuiViews;
	}

	public boolean isRemoveNonProvisionedAccounts() {
		return mRemoveNonProvisionedAccounts;
	}

	public void setRemoveNonProvisionedAccounts(boolean remove) {
		mRemoveNonProvisionedAccounts = remove;
	}
}
