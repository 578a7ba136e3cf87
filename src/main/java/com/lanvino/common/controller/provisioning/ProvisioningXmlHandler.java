/*
 * Parses a provisioning XML document with SAX and fills a shared ProvisioningData object with
 * login results, core data, codecs, accounts, app data and GUI settings. startElement raises a
 * section flag when a list element opens and builds records from attributes, and endElement lowers
 * the flag and commits the account or GUI view under construction. Each data name is prefixed with
 * its section, such as "CoreData/" or "AppData/", and looked up in the ProvisioningMap. Names with
 * no mapping are dropped, and mapped values are deserialized into a fresh SimpleSettingValue made
 * from the setting's type. The locator the parser hands in supplies line and column numbers for
 * error logs.
 */
package com.lanvino.common.controller.provisioning;

import android.util.Log;

import com.lanvino.common.controller.provisioning.ProvisioningData.Data;
import com.lanvino.common.controller.provisioning.ProvisioningData.GuiElement;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.Variant.EVariantType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance keeps parse state across callbacks, and its section flags, current account and
 * current view are reset only by their matching end tags.
 */
public class ProvisioningXmlHandler extends DefaultHandler {
	/**
	 * PUBLIC
	 */
	public static int START_CODEC_PRIORITY = 300;

	private final static String LOG_TAG = "ProvXmlHand";
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Maps section-prefixed names to ESetting or EAccSetting constants; account lookups use get
	 * because either kind may come back.
	 */
	public ProvisioningMap mProvMap;
	/**
	 * Target of the parse; it may be null at construction, in which case the root element creates
	 * it.
	 */
	public ProvisioningData mProvisioningData = null;
	/**
	 * Account being filled between the account start and end tags; it joins the accounts list only
	 * when the end tag arrives.
	 */
	public ProvisioningData.AccountData mCurrentAccount = null;
	public ProvisioningData.GuiView mCurrentGuiView = null;

	/**
	 * Numbers the rules of the current rule_list; it is reset to 0 when each list opens and
	 * closes, so the first rule becomes "Account/Rule1".
	 */
	public int mCurrentRule = 0;

	/**
	 * Section flags are set when a list element opens and cleared when it closes; the data branch
	 * tests them to decide which section a value belongs to.
	 */
	private boolean mParsingLoginResponse = false;
	private boolean mParsingCoreData = false;
	private boolean mParsingWifiCodecs = false;
	private boolean mParsingCellCodecs = false;
	private boolean mParsingAccount = false;
	private boolean mParsingRules = false;
	private boolean mParsingExtList = false;
	private boolean mParsingExt = false;
	private boolean mParsingAppData = false;
	private boolean mParsingGuiBehaviours = false;
	private boolean mParsingGuiData = false;
	private boolean mParsingGuiView = false;

	// For Ext list
	private String parentNameContainer = "";

	// For error handling
	private Locator mLocator;

	/**
	 * A null provisioningData is allowed and is replaced by a new object when the root element is
	 * seen.
	 */
	public ProvisioningXmlHandler(ProvisioningMap provMap, ProvisioningData provisioningData,
			ISettingsCtrlActions settings) {
		mProvMap = provMap;
		mProvisioningData = provisioningData;
		mSettingsCtrl = settings;
	}

	public ProvisioningData getProvisioningData() {
		return mProvisioningData;
	};

	public void setProvisioningData(ProvisioningData proivsioningData) {
		this.mProvisioningData = proivsioningData;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// Saved so that logError can report where in the document a bad value sits.
		mLocator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A new data object is made only when none was supplied, so a passed-in object keeps
		// collecting into the same instance.
		if (localName.equalsIgnoreCase("cpc_mobile")) {
			if (mProvisioningData == null) {
				mProvisioningData = new ProvisioningData();
			}

		} else if (localName.equalsIgnoreCase("login_response")) {
			mParsingLoginResponse = true;

		} else if (localName.equalsIgnoreCase("core_data_list")) {
			mParsingCoreData = true;

		} else if (localName.equalsIgnoreCase("codec_list_wifi")) {
			mParsingWifiCodecs = true;

		} else if (localName.equalsIgnoreCase("codec_list_cell")) {
			mParsingCellCodecs = true;

		} else if (localName.equalsIgnoreCase("account_list")) {
			// A missing attribute means false; otherwise the text is read as a boolean Variant.
			String removeNonProvisioned = attributes.getValue("remove_non_provisioned");
			mProvisioningData.setRemoveNonProvisionedAccounts(removeNonProvisioned == null ? false : new Variant(
					EVariantType.eBoolean, removeNonProvisioned).getBoolean());

		} else if (localName.equalsIgnoreCase("account")) {
			mParsingAccount = true;
			mCurrentAccount = mProvisioningData.new AccountData();

			// The protocol defaults to Sip when the attribute is absent and is matched without
			// regard to case when present.
			EAccountType accType = EAccountType.Sip;
			String accTypeStr = attributes.getValue("protocol");
			if (accTypeStr != null) {
				accType = EAccountType.valueOfIgnoreCase(accTypeStr);
			}

			// The account type entry is added before any data entries, so it always comes first in
			// the account's data list.
			SimpleSettingValue settingVal = (SimpleSettingValue) EAccSetting.Type.getType().getInstance();
			settingVal.assign(accType);
			mCurrentAccount.data.add(mProvisioningData.new Data("Account/type", settingVal));

		} else if (localName.equalsIgnoreCase("rule_list")) {
			mParsingRules = true;
			mCurrentRule = 0;

		} else if (localName.equalsIgnoreCase("ext_list")) {
			mParsingExtList = true;

		} else if (localName.equalsIgnoreCase("ext")) {
			mParsingExt = true;
			// Kept so nested data forms the key "AppData/<ext>_<data>"; for example, ext "foo"
			// with data "bar" gives "AppData/foo_bar".
			parentNameContainer = attributes.getValue("name");

		} else if (localName.equalsIgnoreCase("app_data_list")) {
			mParsingAppData = true;

		} else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
			mParsingGuiBehaviours = true;

		} else if (localName.equalsIgnoreCase("gui_data_list")) {
			mParsingGuiData = true;

		} else if (localName.equalsIgnoreCase("gui_view")) {
			mParsingGuiView = true;

			String name = attributes.getValue("name");
			String hidden = attributes.getValue("hidden");
			// The hidden attribute defaults to false when absent.
			mCurrentGuiView = mProvisioningData.new GuiView(name, hidden == null ? false : new Variant(
					EVariantType.eBoolean, hidden).getBoolean());

		} else if (localName.equalsIgnoreCase("status")) {
			String success = attributes.getValue("success");
			Log.d(LOG_TAG, "success " + success);
			mProvisioningData.getLoginResponse().success = new Variant(EVariantType.eBoolean, success).getBoolean();
			String error_text = attributes.getValue("error_text");
			Log.d(LOG_TAG, "error_text " + error_text);
			// errorText is only written when the attribute exists, so without it any earlier value
			// stays.
			if (error_text != null) {
				mProvisioningData.getLoginResponse().errorText = new Variant(EVariantType.eString, error_text)
						.getString();
			}

		} else if (localName.equals("data")) {
			String name = attributes.getValue("name");
			String value = attributes.getValue("value");

			// The first matching flag wins: login response comes first, core data is ignored
			// inside an account, and account data is skipped inside ext_list so those entries
			// reach the last branch.
			if (mParsingLoginResponse) {
				if (name.equalsIgnoreCase("licensekey")) {
					mProvisioningData.getLoginResponse().licenseKey = new Variant(EVariantType.eString, value)
							.getString();
				} else if (name.equalsIgnoreCase("maximumSubscribers")) {
					mProvisioningData.getLoginResponse().maximumSubscribers = new Variant(EVariantType.eInt, value)
							.getInt();
				} else if (name.equalsIgnoreCase("refreshTimeValue")) {
					mProvisioningData.getLoginResponse().refreshTimeValue = new Variant(EVariantType.eString, value)
							.getString();
				} else if (name.equalsIgnoreCase("refreshURL")) {
					mProvisioningData.getLoginResponse().refreshUrl = new Variant(EVariantType.eString, value)
							.getString();
				} else if (name.equalsIgnoreCase("logoutOnRefreshFailure")) {
					mProvisioningData.getLoginResponse().logoutOnRefreshFailure = new Variant(EVariantType.eBoolean,
							value).getBoolean();
				} else if (name.equalsIgnoreCase("additionalFromParam")) {
					mProvisioningData.getLoginResponse().additionalFromParam = new Variant(EVariantType.eString, value)
							.getString();
				}
			} else if (mParsingCoreData && !mParsingAccount) {
				// An unmapped name is skipped without any log entry.
				ESetting setting = mProvMap.getSetting("CoreData/" + name);
				if (setting != null) {
					SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType().getInstance();
					settingVal.deserializeSimple(value);
					mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/" + name, settingVal));
				}

			} else if (mParsingAccount && !mParsingExtList) {
				Object setting = mProvMap.get("Account/" + name);
				if (setting != null) {
					SimpleSettingValue settingVal = null;
					try {
						if (setting instanceof ESetting) {
							settingVal = (SimpleSettingValue) ((ESetting) setting).getType().getInstance();
							// The value is rewritten before deserializing, for example turning a
							// numeric index into an enum constant name.
							value = preProcessSettingValue((ESetting) setting, value);
						} else if (setting instanceof EAccSetting) {
							settingVal = (SimpleSettingValue) ((EAccSetting) setting).getType().getInstance();
							value = preProcessSettingValue((EAccSetting) setting, value);
						}
						settingVal.deserializeSimple(value);

						mCurrentAccount.data.add(mProvisioningData.new Data("Account/" + name, settingVal));
					} catch (Exception e) {
						if (setting instanceof ESetting) {
							logError("Invalid value \"" + value + "\" for setting \"" +
									((ESetting) setting).getName() + "\".");
						} else if (setting instanceof EAccSetting) {
							logError("Invalid value \"" + value + "\" for account setting \"" +
									((EAccSetting) setting).getName() + "\".");
						}
					}

				}

			} else if (mParsingAppData) {
				String provMapKey = "AppData/" + name;
				ESetting setting = mProvMap.getSetting(provMapKey);
				if (setting != null) {
					// App data is a map keyed by provMapKey, so an existing value is reused; this
					// lets several data elements build one setting, and a later entry with the
					// same key replaces an earlier one.
					Data data = mProvisioningData.getAppData().get(provMapKey);
					SimpleSettingValue settingVal = null;
					if (data != null) {
						settingVal = data.value;
					}
					if (settingVal == null) {
						settingVal = (SimpleSettingValue) setting.getType().getInstance();
					}

					if (setting == ESetting.TravStrategyUser) {
						Map<ETravStrategyElem, Boolean> map = (Map<ETravStrategyElem, Boolean>) settingVal.convert(null,
								Map.class, ETravStrategyElem.class, Boolean.class);

						// When the stored value has no entries yet, the current map comes from the
						// settings controller, so flags not named in the document keep their
						// present state.
						if (map == null || map.size() == 0) {
							map = mSettingsCtrl.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class,
									Boolean.class);
						}

						// For example, customUseStun="true" puts Stun to true; any other name
						// leaves the map as it is, but the map is still assigned back.
						Boolean boolVal = new Variant(EVariantType.eBoolean, value).getBoolean();
						if (name.equalsIgnoreCase("customUseStun")) {
							map.put(ETravStrategyElem.Stun, boolVal);
						} else if (name.equalsIgnoreCase("customUseICE")) {
							map.put(ETravStrategyElem.Ice, boolVal);
						} else if (name.equalsIgnoreCase("customUseDns")) {
							map.put(ETravStrategyElem.Dns, boolVal);
						} else if (name.equalsIgnoreCase("customUseICE3G")) {
							map.put(ETravStrategyElem.Ice3G, boolVal);
						} else if (name.equalsIgnoreCase("customUseStun3G")) {
							map.put(ETravStrategyElem.Stun3G, boolVal);
						}
						settingVal.assign(map);

					} else if (setting == ESetting.TravStrategy) {
						// The value must be a decimal integer; a NumberFormatException is not
						// caught here and leaves startElement.
						settingVal.assign(Integer.parseInt(value));	
					} else {
						settingVal.deserializeSimple(value);
					}
					mProvisioningData.getAppData().put(provMapKey,
							mProvisioningData.new Data(provMapKey, settingVal));
				}
			} else if (mParsingGuiData) {
				ESetting setting = mProvMap.getSetting("GuiData/" + name);
				if (setting != null) {
					SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType().getInstance();
					settingVal.deserializeSimple(value);

					mProvisioningData.getGuiData().add(mProvisioningData.new Data("GuiData/" + name, settingVal));
				}

			} else if (mParsingExtList && mParsingExt) {
				String provMapKey = "AppData/" + parentNameContainer + "_" + name;
				ESetting setting = mProvMap.getSetting(provMapKey);
				if (setting != null) {
					SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType().getInstance();
					settingVal.deserializeSimple(value);

					// Stored under the ext-qualified key in the same app data map, so it may
					// replace an entry with that key.
					mProvisioningData.getAppData().put(provMapKey,
							mProvisioningData.new Data(provMapKey, settingVal));
					Log.d(LOG_TAG, "Parsing EXT: " + name + " = " + value);
				}

			}

		} else if (localName.equalsIgnoreCase("codec")) {
			String name = attributes.getValue("name");
			String enabled = attributes.getValue("enabled");

			// A missing or unreadable enabled attribute leaves the codec disabled and logs the
			// problem.
			boolean enabledBool = false;
			try {
				enabledBool = new Variant(EVariantType.eBoolean, enabled).getBoolean();
			} catch (Exception e) {
				logError("Invalid enabled attribute value for codec: " + name);
			}

			// A codec outside both codec lists is ignored.
			if (mParsingWifiCodecs) {
				mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name,
						enabledBool));

			} else if (mParsingCellCodecs) {
				mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name,
						enabledBool));
			}

		} else if (localName.equalsIgnoreCase("rule")) {
			// Incremented before use, so numbering starts at 1 within each list.
			mCurrentRule++;
			String name = "Account/Rule" + mCurrentRule;
			String dispName = attributes.getValue("name");
			String match = attributes.getValue("match");
			// Missing match, remove and add become empty strings, while the display name may stay
			// null.
			if (match == null) {
				match = "";
			}
			String remove = attributes.getValue("remove");
			if (remove == null) {
				remove = "";
			}
			String add = attributes.getValue("add");
			if (add == null) {
				add = "";
			}

			// Built on mCurrentAccount, so a rule needs an enclosing account element.
			ProvisioningData.AccountData.Rule newRule = mCurrentAccount.new Rule(name, dispName, match, remove, add);
			mCurrentAccount.rules.add(newRule);

		} else if (localName.equalsIgnoreCase("sip_header")) {
			String headers = attributes.getValue("headers");
			String action = attributes.getValue("action");
			String methods = attributes.getValue("methods");
			String name = attributes.getValue("name");
			String value = attributes.getValue("value");

			// Attribute values are passed as they are, and any that are absent arrive as null.
			ProvisioningData.AccountData.CustomSipHeader customSipHeader = mCurrentAccount.new CustomSipHeader(headers,
					action, methods, name, value);
			mCurrentAccount.customSipHeaderList.add(customSipHeader);

		} else if (localName.equalsIgnoreCase("gui_behaviour")) {
			// A gui_behaviour element is only taken inside gui_behaviour_list.
			if (mParsingGuiBehaviours) {
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				ESetting setting = mProvMap.getSetting("GuiBehaviour/" + name);
				if (setting != null) {
					SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType().getInstance();
					settingVal.deserializeSimple(value);
					mProvisioningData.getGuiBehaviours().add(
							mProvisioningData.new Data("GuiBehaviour/" + name, settingVal));
				}
			}

		} else if (localName.equalsIgnoreCase("elem")) {
			if (mParsingGuiView) {
				String name = attributes.getValue("name");
				// Elements use "hide" and "ro", while the view itself uses "hidden".
				String hidden = attributes.getValue("hide");
				String readonly = attributes.getValue("ro");

				// account views are mapped by their base view name
				String mapName;
				// "GuiViewAccountAdvanced" and "GuiViewAccountFeatures" must be tested before
				// "GuiViewAccount" because the latter is their prefix. For example, a view named
				// "GuiViewAccountAdvanced2" with elem "x" maps to "GuiViewAccountAdvanced/x".
				if (mCurrentGuiView.name.startsWith("GuiViewAccountAdvanced")) {
					mapName = "GuiViewAccountAdvanced";
				} else if (mCurrentGuiView.name.startsWith("GuiViewAccountFeatures")) {
					mapName = "GuiViewAccountFeatures";
				} else if (mCurrentGuiView.name.startsWith("GuiViewAccount")) {
					mapName = "GuiViewAccount";
				} else {
					mapName = mCurrentGuiView.name;
				}				
				// A view not named like an account view keeps its own name, so view "Main" with
				// elem "btn" maps to "Main/btn".
				mapName += "/" + name;

				if (mCurrentGuiView != null) {
					GuiElement element;
					mCurrentGuiView.elements.add(element = mProvisioningData.new GuiElement(mapName,
							hidden == null ? false : new Variant(EVariantType.eBoolean, hidden).getBoolean(),
							readonly == null ? false : new Variant(EVariantType.eBoolean, readonly).getBoolean()));
				}
			}

		} else if (localName.equalsIgnoreCase("ext")) {

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Each closing list tag clears its flag, so later data falls to another branch; account
		// and gui_view also commit their current object.
		if (localName.equalsIgnoreCase("login_response")) {
			mParsingLoginResponse = false;

		} else if (localName.equalsIgnoreCase("core_data_list")) {
			mParsingCoreData = false;

		} else if (localName.equalsIgnoreCase("codec_list_wifi")) {
			mParsingWifiCodecs = false;

		} else if (localName.equalsIgnoreCase("codec_list_cell")) {
			mParsingCellCodecs = false;

		} else if (localName.equalsIgnoreCase("account")) {
			mParsingAccount = false;
			// The account is appended only here, so an account with no end tag never reaches the
			// list.
			mProvisioningData.getAccounts().add(mCurrentAccount);

		} else if (localName.equalsIgnoreCase("rule_list")) {
			mParsingRules = false;
			mCurrentRule = 0;

		} else if (localName.equalsIgnoreCase("ext_list")) {
			mParsingExtList = false;

		} else if (localName.equalsIgnoreCase("ext")) {
			mParsingExt = false;
			// Cleared so data after the ext element does not pick up its name.
			parentNameContainer = "";

		} else if (localName.equalsIgnoreCase("app_data_list")) {
			mParsingAppData = false;

		} else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
			mParsingGuiBehaviours = false;

		} else if (localName.equalsIgnoreCase("gui_data_list")) {
			mParsingGuiData = false;

		} else if (localName.equalsIgnoreCase("gui_view")) {
			mParsingGuiView = false;
			// The view is committed with all elements gathered since its start tag.
			mProvisioningData.getGuiViews().add(mCurrentGuiView);
		}
	}

	/*-
	 *
	 * Pre process some value so that they match their enum type
	 *
	 */
	private String preProcessSettingValue(ESetting setting, String value) {

		return value;
	}

	/**
	 * DtmfType, SipTransport and EncryptAudio arrive as numeric indexes and are turned into enum
	 * constant names; for example, "1" becomes the name at values()[1]. A non-numeric or
	 * out-of-range value throws, and the caller catches it and logs it. Password is passed through
	 * SettingsStringEncoder.encrypt, and other settings come back unchanged.
	 */
	private String preProcessSettingValue(EAccSetting setting, String value) {

		if (setting == EAccSetting.DtmfType) {
			value = EDtmfType.values()[Integer.parseInt(value)].name();
		} else if (setting == EAccSetting.Password) {

			value = SettingsStringEncoder.encrypt(value);
		} else if (setting == EAccSetting.SipTransport) {
			value = ESipTransportType.values()[Integer.parseInt(value)].name();
		} else if (setting == EAccSetting.EncryptAudio) {
			value = EEncryptAudio.values()[Integer.parseInt(value)].name();
		}

		return value;
	}

	private void logError(String errMsg) {
		// Relies on setDocumentLocator having been called, and appends the parser's current line
		// and column to the message.
		Log.e(LOG_TAG, errMsg + " < XML location " + "- line:" + mLocator.getLineNumber() + " - column:"
				+ mLocator.getColumnNumber() + " >");
	}

}
