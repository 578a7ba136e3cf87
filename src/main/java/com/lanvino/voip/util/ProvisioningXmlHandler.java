/*
 * Builds a ProvisioningData tree from a SAX stream of provisioning XML and keeps it in static
 * fields that every handler instance shares. startElement dispatches on the element's local name.
 * A cpc_mobile element creates a fresh ProvisioningData, and an account element opens a
 * ProvAccountData that later data and rule elements fill. endElement appends that account to the
 * list when it closes. Two flags record whether codec elements currently sit inside the wifi or
 * cell codec list. Because account, data, status, codec and rule elements all write into
 * provisioningData, cpc_mobile must open before any of them.
 */
package com.lanvino.voip.util;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisioningXmlHandler extends DefaultHandler {

	private static final String LOG_TAG = "ProvXmlHand";

	/**
	 * Holds the parse result that getSitesList returns; each new cpc_mobile element replaces it.
	 */
	public static ProvisioningData provisioningData = null;
	/**
	 * The account being filled; endElement does not clear it, so it keeps pointing at the last
	 * closed account.
	 */
	public static ProvisioningData.ProvAccountData currentAccount = null;

	/**
	 * These are true between the start and end of codec_list_wifi and codec_list_cell, and a codec
	 * element goes into each list whose flag is set.
	 */
	private Boolean parsingWifiCodecs = false;
	private Boolean parsingCellCodecs = false;

	String currentValue = null;

	public static ProvisioningData getSitesList() {
		return provisioningData;
	}

	public static void setSitesList(ProvisioningData proivsioningData) {
		ProvisioningXmlHandler.provisioningData = proivsioningData;
	}

	/**
	 * This will be called everytime a new element in the XML document is found
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase("codec_list_wifi")) {

			parsingWifiCodecs = true;
		}
		if (localName.equalsIgnoreCase("codec_list_cell")) {

			parsingCellCodecs = true;
		}
		if (localName.equalsIgnoreCase("account")) {
			// The inner-class instance is bound to the current provisioningData, so a cpc_mobile
			// element must already have been seen.
			currentAccount = provisioningData.new ProvAccountData();
		}
		// Only this test heads the else-if chain below; the three checks above are separate ifs,
		// so codec_list and account elements also run through the chain without matching.
		if (localName.equalsIgnoreCase("cpc_mobile")) {

			provisioningData = new ProvisioningData();
		}

		else if (localName.equals("data")) {
			// The name attribute picks the target field and is compared directly, so every data
			// element must carry it.
			String name = attributes.getValue("name");
			String value = attributes.getValue("value");
			String enabled = attributes.getValue("enabled");

			/* Common data items */
			if (name.equalsIgnoreCase("licensekey")) {
				provisioningData.getLoginResponse().licenseKey = processString(value);
			} else if (name.equalsIgnoreCase("maximumSubscribers")) {
				provisioningData.getLoginResponse().maximumSubscribers = processInteger(value);
			} else if (name.equalsIgnoreCase("refreshTimeValue")) {
				provisioningData.getLoginResponse().refreshTimeValue = processString(value);
			} else if (name.equalsIgnoreCase("refreshURL")) {
				provisioningData.getLoginResponse().refreshUrl = processString(value);
				
			} else if (name.equalsIgnoreCase("useICE")) {
				provisioningData.getCoreData().useIce = processBoolean(value);
			} else if (name.equalsIgnoreCase("useICE3G")) {
				provisioningData.getCoreData().useIce3G = processBoolean(value);
			} else if (name.equalsIgnoreCase("useStun")) {
				provisioningData.getCoreData().useStun = processBoolean(value);
			} else if (name.equalsIgnoreCase("useStun3G")) {
				provisioningData.getCoreData().useStun3G = processBoolean(value);
			} else if (name.equalsIgnoreCase("useDns")) {
				provisioningData.getCoreData().useDns = processBoolean(value);
			} else if (name.equalsIgnoreCase("useVAD")) {
				provisioningData.getCoreData().useVad = processBoolean(value);
			} else if (name.equalsIgnoreCase("useNrIn")) {
				provisioningData.getCoreData().useNrIn = processBoolean(value);
			} else if (name.equalsIgnoreCase("useQoS")) {
				provisioningData.getCoreData().useQos = processBoolean(value);
				
			/* Account related parameters */
			} else if (name.equalsIgnoreCase("accountName")) {
				// Account keys write into currentAccount, so these data elements belong inside an
				// account element.
				currentAccount.accountName = processString(value);
			} else if (name.equalsIgnoreCase("display")) {
				currentAccount.display = processString(value);
			} else if (name.equalsIgnoreCase("username")) {
				currentAccount.username = processString(value);
			} else if (name.equalsIgnoreCase("password")) {
				currentAccount.password = processString(value);
			} else if (name.equalsIgnoreCase("domain")) {
				currentAccount.domain = processString(value);
			} else if (name.equalsIgnoreCase("enabled")) {
				currentAccount.enabled = processBoolean(value);
			} else if (name.equalsIgnoreCase("incomingCalls")) {
				currentAccount.incomingCalls = processBoolean(value);
			} else if (name.equalsIgnoreCase("outboundProxy")) {
				currentAccount.outboundProxy = processString(value);
			} else if (name.equalsIgnoreCase("authName")) {
				currentAccount.authName = processString(value);
			} else if (name.equalsIgnoreCase("vmNumber")) {
				currentAccount.vmNumber = processString(value);
			} else if (name.equalsIgnoreCase("regRefresh")) {
				currentAccount.regRefresh = processInteger(value);
			} else if (name.equalsIgnoreCase("keepAliveWifiInterval")) {
				currentAccount.keepAliveWifiInterval = processInteger(value);
			} else if (name.equalsIgnoreCase("keepAliveCellInterval")) {
				currentAccount.keepAliveCellInterval = processInteger(value);
			} else if (name.equalsIgnoreCase("globalIp")) {
				currentAccount.globalIp = processBoolean(value);
			} else if (name.equalsIgnoreCase("globalIp3G")) {
				currentAccount.globalIp3G = processBoolean(value);
			} else if (name.equalsIgnoreCase("singleRegister")) {
				currentAccount.singleRegister = processBoolean(value);
			} else if (name.equalsIgnoreCase("requiredSrtp")) {
				currentAccount.requiredSrtp = processInteger(value);
			} else if (name.equalsIgnoreCase("SipTransport")) {
				currentAccount.sipTransport = processInteger(value);
			} else if (name.equalsIgnoreCase("DtmfMethod")) {
				currentAccount.dtmfMethod = processInteger(value);
			}

		} else if (localName.equalsIgnoreCase("codec")) {
			String name = attributes.getValue("name");
            String enabled = attributes.getValue("enabled");
            
			// A codec with enabled="1" goes to enabledCodecs, while "0" or any unrecognized text
			// sends it to disabledCodecs; if both flags were set, the codec would be added to both
			// lists.
			if (parsingWifiCodecs) {

				if (processBoolean(enabled)) {
					provisioningData.getWifiCodecs().enabledCodecs.add(name);
				}
				else {
					provisioningData.getWifiCodecs().disabledCodecs.add(name);
				}
			}

			if (parsingCellCodecs) {

				if (processBoolean(enabled)) {
					provisioningData.getCellCodecs().enabledCodecs.add(name);
				}
				else {
					provisioningData.getCellCodecs().disabledCodecs.add(name);
				}
			}
		}


		else if (localName.equalsIgnoreCase("status")) {

			String success = attributes.getValue("success");
			Log.d(LOG_TAG,"success " + success);
			// The success attribute must be present because processBoolean trims it; error_text is
			// optional and stored only when given.
			provisioningData.getLoginResponse().success = processBoolean(success);

			
			String error_text = attributes.getValue("error_text");
			Log.d(LOG_TAG,"error_text " + error_text);
			
			if (error_text != null)
				provisioningData.getLoginResponse().errorText = processString(error_text);
			
		}
		
		else if (localName.equalsIgnoreCase("rule")) {

			String name = attributes.getValue("name");
			String match = attributes.getValue("match");
			String remove = attributes.getValue("remove");
			String add = attributes.getValue("add");

			// Rule attributes are stored untrimmed and stay null when absent, and the rule is
			// attached to the currently open account.
			ProvisioningData.ProvAccountData.RuleList newRule = currentAccount.new RuleList();

			newRule.name = name;
			newRule.match = match;
			newRule.remove = remove;
			newRule.add = add;
			currentAccount.rules.add(newRule);

		}
	}

	/**
	 * This will be called everytime a tag of the XML document is ending Right
	 * from the closing / character, as soon as this tag is closed
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (localName.equalsIgnoreCase("codec_list_wifi")) {
			parsingWifiCodecs = false;
		}
		if (localName.equalsIgnoreCase("codec_list_cell")) {
			parsingCellCodecs = false;
		}
		
		if (localName.equalsIgnoreCase("account")) {
			// The account joins the list only when its element closes, after all of its data and
			// rule children have been applied.
			provisioningData.getAccounts().add(currentAccount);
		}
	}

	/**
	 * This will be called to fill the elements with the values
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Each call overwrites currentValue with the latest chunk of text; the fields above are
		// filled from attributes, not from this text.
		currentValue = new String(ch, start, length);

	}

	/* Helper functions */
	private Boolean processBoolean(String value) {
		// Accepts true/false, 1/0 and yes/no, ignoring case and surrounding spaces, and anything
		// else (for example "on") yields false; value must be non-null because it is trimmed.
		String val = value.trim();

		/* Try to interpret some boolean type strings */
		if (val.equalsIgnoreCase("true")) return true;
		else if (val.equalsIgnoreCase("false")) return false;
		else if (val.equals("1")) return true;
		else if (val.equals("0")) return false;
		else if (val.equalsIgnoreCase("yes")) return true;
		else if (val.equalsIgnoreCase("no")) return false;
		else return false;
	}

	private String processString(String value) {
		return value.trim();
	}

	private Integer processInteger(String value) {
		// Returns -1 for text that does not parse: " 30 " gives 30, but "30s" gives -1, so a
		// literal -1 and a bad value look the same.
		Integer retval = -1;
		String val = value.trim();
		try {
			retval = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			retval = -1;
		}

		return retval;
	}

}
