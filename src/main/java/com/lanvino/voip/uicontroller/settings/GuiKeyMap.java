/*
 * Builds every GUI key of the app once, in the constructor. readPreferences walks the global and
 * account preference XML files and turns each keyed element into a GuiKey through addPreference,
 * which strips the "_PrefKey" suffix, asks findTag for the matching ESetting or EAccSetting, and
 * links the key under its nearest keyed ancestor or into a root list. R.string fields named with
 * "_GuiKey" and the ELEMENTS names then become tagless GuiElement keys, unless a preference
 * already took the name. Two maps share the keys, one by short name and one by full preference
 * key; lookups only read them. The preference files must be read before the elements, because
 * addElement never replaces an existing name.
 */
package com.lanvino.voip.uicontroller.settings;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GUI keys of this app: one per preference of the preference screens (read from their XML,
 * which gives the tree of groups), named by the preference key without "_PrefKey", plus the
 * other GUI elements, named by a "_GuiKey" string or listed below. A preference's tag is the
 * setting of the same name, or the one the table below names.
 */
public class GuiKeyMap implements IGuiKeyMap
{
	private static final String TAG = "GuiKeyMap";
	/**
	 * Removed from preference keys and string texts to form short names; for example,
	 * "Foo_PrefKey" becomes "Foo".
	 */
	private static final String PREF_SUFFIX = "_PrefKey";
	private static final String GUI_SUFFIX = "_GuiKey";
	/**
	 * Namespace of the android:key attribute that readPreferences reads from each preference tag.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/** GUI elements that the code looks up by name. */
	private static final String[] ELEMENTS = {"AboutAppendAppName", "AboutCopyRightsLicensors",
			"AboutCounterPathCopyRights", "AboutThirdPartyCredits", "CallControlTransfer", "CallLogDetailsAccountInfo",
			"CallStatisticsSystemMenu", "CoBrandingLogo", "ContactSipAddress", "DeleteMessageMenuItem", "ForgotPassword",
			"ForgotUsername", "ProvRegisterAcct", "ProvRememberMe", "ProvServerUrl", "ProvSkipButton",
			"RootAccountPrefScreen", "VP8"};

	/** Preferences whose setting has another name than the preference. */
	private static final Object[][] TAGS = {
			{"Allow3gCalls", ESetting.Allow3gCall}, {"BatterySaverMode", ESetting.BatterySaver},
			{"GlobalIMPres", ESetting.ImPresence}, {"GlobalSMS", ESetting.Sms}, {"AutoLogin", ESetting.ProvisioningAutoLogin},
			{"VideoSendLandscape", ESetting.SendLandscape}, {"AutoRecordOnOff", ESetting.CallRecordingEnabled},
			{"RcsProvisionHttpServer", ESetting.RcsProvisionHttp}, {"RcsProvisionHttpsServer", ESetting.RcsProvisionHttps},
			{"RcsProvisionUser", ESetting.RcsProvisionUsername}, {"RcsProvisionPass", ESetting.RcsProvisionPassword},
			{"G711", ESetting.G711uCell}, {"G711_Wifi", ESetting.G711uWifi},
			{"Allow3gCallsAcc", EAccSetting.Allow3gCallAcc}, {"MobileDN", EAccSetting.GenbandMobileDn},
			{"MobileDataCallingMode", EAccSetting.GenbandMobileDataCallingMode}, {"AccountIMPres", EAccSetting.IsIMPresence},
			{"PresAgent", EAccSetting.IsPresenceAgent}, {"AccountSMS", EAccSetting.IsSMS},
			{"AccVideoEnabled", EAccSetting.VideoEnabled}, {"MeetMeConf", EAccSetting.GenbandAccMeetMeConferenceSipUri},
			{"ChairmanPin", EAccSetting.GenbandAccMeetMeAccessCode}, {"UdpKeepalive3G", EAccSetting.KeepAlive3G},
			{"UdpKeepaliveWifi", EAccSetting.KeepAliveWifi}, {"CallDisposition", EAccSetting.GenbandAccEnableCMPromptMe},
			{"Nickname", EAccSetting.AccountName}};

	private final Context mContext;
	/**
	 * Maps short name to key in insertion order: preferences in file order, then elements, and
	 * getGuiKeysByType and getGuiKeys list keys in this order. A later preference with the same
	 * short name replaces the earlier one here but not in mByPrefName.
	 */
	private final Map<String, GuiKey> mByName = new LinkedHashMap<String, GuiKey>();
	/**
	 * Maps the full preference key, suffix kept, to its key, so a preference that appears in more
	 * than one XML file gets a single GuiKey.
	 */
	private final Map<String, GuiKey> mByPrefName = new HashMap<String, GuiKey>();
	/**
	 * Top-level keys of the three global files, meaning keys with no keyed ancestor; the contains
	 * check in readPreferences keeps each key in the list once.
	 */
	private final List<IGuiKey> mGlobalRoots = new ArrayList<IGuiKey>();
	private final List<IGuiKey> mAccountRoots = new ArrayList<IGuiKey>();

	public GuiKeyMap(Context context)
	{
		mContext = context;
		readPreferences(R.xml.preferences, EGuiKeyType.GlobalPrefKey, mGlobalRoots);
		readPreferences(R.xml.advanced_settings, EGuiKeyType.GlobalPrefKey, mGlobalRoots);
		readPreferences(R.xml.custom_colors, EGuiKeyType.GlobalPrefKey, mGlobalRoots);
		// Account preferences get AccountRelatedPrefKey, which makes findTag resolve them to
		// EAccSetting constants instead of ESetting.
		readPreferences(R.xml.account_details, EGuiKeyType.AccountRelatedPrefKey, mAccountRoots);
		// Reflection over R.string finds each string resource whose field name ends in "_GuiKey";
		// a field "Foo_GuiKey" yields the element "Foo".
		for (Field field : R.string.class.getFields())
		{
			if (field.getName().endsWith(GUI_SUFFIX))
				addElement(field.getName().substring(0, field.getName().length() - GUI_SUFFIX.length()));
		}
		for (String name : ELEMENTS)
			addElement(name);
	}

	private void addElement(String name)
	{
		// An existing name, from a preference or an earlier element, is kept, so a preference wins
		// over an element of the same name.
		if (!mByName.containsKey(name))
			mByName.put(name, new GuiKey(name, null, null, EGuiKeyType.GuiElement));
	}

	/** Adds a key for every keyed preference of the XML, children under their group. */
	private void readPreferences(int xmlId, EGuiKeyType type, List<IGuiKey> roots)
	{
		XmlResourceParser parser = mContext.getResources().getXml(xmlId);
		// Holds one entry per open XML tag, null for a tag without a key, so every END_TAG can pop
		// and the stack depth always matches the nesting.
		List<GuiKey> parents = new ArrayList<GuiKey>();
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					GuiKey key = null;
					// A key given as a string resource reference comes back as a non-zero id and
					// is resolved to its text. Otherwise the literal attribute value is used,
					// which is null when the tag has no android:key.
					int keyId = parser.getAttributeResourceValue(ANDROID_NS, "key", 0);
					String prefKey = keyId != 0 ? mContext.getString(keyId) : parser.getAttributeValue(ANDROID_NS, "key");
					if (prefKey != null)
					{
						key = addPreference(prefKey, type);
						GuiKey parent = null;
						// Scans back past unkeyed tags, such as categories, to the nearest keyed
						// ancestor; with the stack [A, null], a keyed tag B becomes a child of A.
						for (int i = parents.size() - 1; i >= 0 && parent == null; i--)
							parent = parents.get(i);
						// A keyed ancestor takes the key as a child; without one the key becomes a
						// root, added only once even if another file sharing the list repeats it.
						if (parent != null)
							parent.mChildren.add(key);
						else if (!roots.contains(key))
							roots.add(key);
					}
					// Pushed even when null, so that the pop at END_TAG always removes this tag's
					// entry.
					parents.add(key);
				}
				else if (event == XmlPullParser.END_TAG)
				{
					parents.remove(parents.size() - 1);
				}
			}
		} catch (Exception e) {
			// A parse failure ends reading of this file only; keys added before the failure stay
			// in the maps and the tree.
			Log.e(TAG, "Preferences not readable: " + e);
		} finally {
			parser.close();
		}
	}

	private GuiKey addPreference(String prefKey, EGuiKeyType type)
	{
		// The same preference key read again, for example in another file, returns the existing
		// GuiKey and keeps its first type and tag.
		GuiKey key = mByPrefName.get(prefKey);
		if (key == null)
		{
			String name = prefKey.endsWith(PREF_SUFFIX) ? prefKey.substring(0, prefKey.length() - PREF_SUFFIX.length()) : prefKey;
			key = new GuiKey(name, prefKey, findTag(name, type), type);
			mByPrefName.put(prefKey, key);
			mByName.put(name, key);
		}
		return key;
	}

	private static Object findTag(String name, EGuiKeyType type)
	{
		// Numbered dial-plan preferences of an account share their last digit with the setting;
		// "AddPrefix2" maps to EAccSetting DialPlan2.
		if (type == EGuiKeyType.AccountRelatedPrefKey && name.matches("(MatchNum|RemovePrefix|AddPrefix)\\d"))
			return EAccSetting.valueOf("DialPlan" + name.charAt(name.length() - 1));
		for (Object[] entry : TAGS)
		{
			// A table entry applies only when its enum kind fits the file type: EAccSetting for
			// account preferences, ESetting for global ones.
			if (entry[0].equals(name) && (entry[1] instanceof EAccSetting) == (type == EGuiKeyType.AccountRelatedPrefKey))
				return entry[1];
		}
		try {
			// An account name must equal an EAccSetting constant; otherwise the outer catch
			// returns null.
			if (type == EGuiKeyType.AccountRelatedPrefKey)
				return EAccSetting.valueOf(name);
			// A global name ending in "_Wifi" drops those 5 characters and appends "Wifi", so
			// "Foo_Wifi" looks up FooWifi.
			if (name.endsWith("_Wifi"))
				return ESetting.valueOf(name.substring(0, name.length() - 5) + "Wifi");
			try {
				return ESetting.valueOf(name);
			} catch (IllegalArgumentException e) {
				// A name without a constant of its own tries the "Cell" variant, so "Foo" falls
				// back to FooCell. If that also fails, the outer catch returns null and the key
				// has no tag.
				return ESetting.valueOf(name + "Cell");
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public IGuiKey getGuiKey(int resId)
	{
		String text = mContext.getString(resId);
		// Text ending in "_GuiKey" is looked up by short name only. Other text is looked up first
		// by full preference key, then by name with any "_PrefKey" removed; "Foo_PrefKey" that is
		// not found as a preference falls back to the name "Foo".
		if (text.endsWith(GUI_SUFFIX))
			return getGuiKeyByName(text.substring(0, text.length() - GUI_SUFFIX.length()));
		IGuiKey key = getGuiKeyByPrefName(text);
		if (key == null && text.endsWith(PREF_SUFFIX))
			text = text.substring(0, text.length() - PREF_SUFFIX.length());
		return key != null ? key : getGuiKeyByName(text);
	}

	@Override
	public IGuiKey getGuiKeyByName(String name)
	{
		return mByName.get(name);
	}

	@Override
	public IGuiKey getGuiKeyByPrefName(String prefKey)
	{
		return mByPrefName.get(prefKey);
	}

	@Override
	public IGuiKey[] getGuiKeysByType(EGuiKeyType type)
	{
		List<IGuiKey> keys = new ArrayList<IGuiKey>();
		// Walks mByName, so a preference replaced there by a later one with the same short name is
		// not listed.
		for (GuiKey key : mByName.values())
		{
			if (key.mType == type)
				keys.add(key);
		}
		return keys.toArray(new IGuiKey[keys.size()]);
	}

	@Override
	public IGuiKey[] getGlobalRoots()
	{
		// Returns a new array on each call, so changing it does not alter the root lists.
		return mGlobalRoots.toArray(new IGuiKey[mGlobalRoots.size()]);
	}

	@Override
	public IGuiKey[] getAccountRoots()
	{
		return mAccountRoots.toArray(new IGuiKey[mAccountRoots.size()]);
	}

	@Override
	public Collection<IGuiKey> getGuiKeys()
	{
		// Returns a copy, so callers cannot add or remove keys in the map.
		return new ArrayList<IGuiKey>(mByName.values());
	}

	/**
	 * All fields are final, but mChildren is filled by readPreferences during construction.
	 * Element keys have a null preference name and a null tag.
	 */
	private static class GuiKey implements IGuiKey
	{
		private final String mName;
		private final String mPrefName;
		private final Object mTag;
		private final EGuiKeyType mType;
		private final List<IGuiKey> mChildren = new ArrayList<IGuiKey>();

		GuiKey(String name, String prefName, Object tag, EGuiKeyType type)
		{
			mName = name;
			mPrefName = prefName;
			mTag = tag;
			mType = type;
		}

		@Override
		public String getName()
		{
			return mName;
		}

		@Override
		public Object getTag()
		{
			return mTag;
		}

		@Override
		public String getPrefName()
		{
			return mPrefName;
		}

		@Override
		public EGuiKeyType getType()
		{
			return mType;
		}

		@Override
		public IGuiKey[] getChildren()
		{
			// Returns a new array each time, leaving the child list unchanged.
			return mChildren.toArray(new IGuiKey[mChildren.size()]);
		}

		@Override
		public String toString()
		{
			return mName;
		}
	}
}
