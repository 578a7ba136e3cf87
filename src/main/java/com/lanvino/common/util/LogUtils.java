/*
 * Collects device, system-setting, memory, debug and account state into formatted text blocks and
 * writes each block as one log entry. Small readers pull values from Android system and secure
 * settings through the application context's ContentResolver, falling back to 0 or null when a key
 * is absent. The log methods call those readers, build their text in a local StringBuilder, and
 * emit it once through Log.d, or Log.printlnSimplified for the misc-info block. Account logging
 * goes from logAllAccounts to a SIP or XMPP formatter, and the SIP formatter passes its builder on
 * so the Genband rows land in the same entry. The log methods are static synchronized, so they
 * share the class lock and run one at a time.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.os.Debug;
import android.provider.Settings;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class LogUtils {

	/**
	 * Label returned by getTransportFromSdkType for any code outside 1 to 4.
	 */
	private static final String _UNKNOWN = "Unknown";

	/**
	 * Returns the raw DIM_SCREEN system value, or 0 when the setting is absent; the misc-info
	 * block prints it as an int, not a boolean.
	 */
	static public int dimScreen() {
		return Settings.System.getInt(getContentResolver(), Settings.System.DIM_SCREEN, 0);
	}

	/**
	 * Every settings reader in this class resolves its value through this resolver, taken from the
	 * context that Utils.getContext() returns.
	 */
	private static ContentResolver getContentResolver() {
		return Utils.getContext().getContentResolver();
	}

	/**
	 * Builds a new array on each call. The array order is the row order of the Genband block.
	 * Entries without the "GenbandAcc" prefix, such as GenbandMobileDn or
	 * CallNumberDisplayBlocking, keep their full name when printed.
	 */
	private static EAccSetting[] getGenbandAccSettings() {

		EAccSetting[] genbandAccSettings = {
				EAccSetting.GenbandMobileDn,
				EAccSetting.GenbandMobileDataCallingMode,
				EAccSetting.GenbandPresenceMode,
				EAccSetting.GenbandPresenceListUri,
				EAccSetting.GenbandIMMessageMode,
				EAccSetting.CallNumberDisplayBlocking,
				EAccSetting.GenbandAccSopiServer,
				EAccSetting.GenbandAccEnablePersonalAddressBook,
				EAccSetting.GenbandAccEnableGlobalDirectorySearch,
				EAccSetting.GenbandAccEnableMeetMeConference,
				EAccSetting.GenbandAccEnableCallGrabber,
				EAccSetting.GenbandAccEnableClickToCall,
				EAccSetting.GenbandAccEnableCallBlocking,
				EAccSetting.GenbandAccEnablePushToCell,
				EAccSetting.GenbandAccMeetMeConferenceSipUri,
				EAccSetting.GenbandAccGrabberCSNumber,
				EAccSetting.GenbandAccClidRestrictCode,
				EAccSetting.GenbandAccEnableSingleStageDialing,
				EAccSetting.GenbandAccImrnRealm,
				EAccSetting.GenbandAccWamUrl,
				EAccSetting.GenbandAccCCCDEnable,
				EAccSetting.GenbandAccEnableWifiCM,
				EAccSetting.GenbandAccEnableCMNone,
				EAccSetting.GenbandAccEnableCMCS,
				EAccSetting.GenbandAccEnableCMVoIP,
				EAccSetting.GenbandAccEnableCMPromptMe,
				EAccSetting.GenbandAccPresentAllInCalls,
				EAccSetting.GenbandAccWifiCallingMode,
				EAccSetting.GenbandAccIgnoreSopiCertVerify,
				EAccSetting.GenbandAccIgnoreWamCertVerify,
				EAccSetting.GenbandAccDisableCallTransfer,
				EAccSetting.GenbandAccGrabCallEnabled,
				EAccSetting.GenbandAccGrabCallSipUri,
				EAccSetting.GenbandAccEnablePresenceWatcher,
				EAccSetting.GenbandAccDisableChangeMyStatus
		};

		return genbandAccSettings;
	}

	


	/**
	 * Walks the interfaces in the order the platform enumerates them and returns the first
	 * non-loopback address of any family, so the result may be IPv4 or IPv6. It does not check
	 * whether the interface is up. It returns null when no such address exists, or after logging a
	 * SocketException.
	 */
	static public String getLocalIpAddress() {
		try {
			// The null check makes a missing enumeration end the loop, so the method returns null
			// instead of throwing.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("LogUtils", ex.toString());
		}
		return null;
	}

	/**
	 * Maps the integer transport code from Account.getActualTransportType to a label for the SIP
	 * log. For example, 3 gives "TCP", while 0 or 5 fall to the default and give "Unknown".
	 */
	private static String getTransportFromSdkType(int tr) {
		switch (tr) {
			case 1:
				return "AUTO";
			case 2:
				return "UDP";
			case 3:
				return "TCP";
			case 4:
				return "TLS";
			default:
				return _UNKNOWN;
		}
	}

	
	/**
	 * Like the other boolean readers below, this treats any nonzero stored value as on; an absent
	 * key reads as the default 0 and so as false.
	 */
	static public boolean isADBEnabled() {
		int adb_enabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		return adb_enabled != 0;
	}

	/**
	 * AIRPLANE_MODE_ON is read from Settings.System here, while the ADB, Bluetooth and WiFi flags
	 * are read from Settings.Secure.
	 */
	static public boolean isAirplaneModeOn() {
		int airplane_mode_on = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		return airplane_mode_on != 0;
	}

	static public boolean isBluetoothOn() {
		int bluetooth_on = Settings.Secure.getInt(getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0);
		return bluetooth_on != 0;
	}

	/**
	 * Provisioning state is reported in both network blocks but not in the misc-info block.
	 */
	static public boolean isDeviceProvisioned() {
		int device_provisioned = Settings.Secure.getInt(getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0);
		return device_provisioned != 0;
	}

	/**
	 * Despite the "is" prefix, this returns the raw string stored under "wifi_static_ip", or null
	 * when that key is absent; the network logs print it as the text "null" in that case.
	 */
	static public String isStaticIPAddressOn() {
		return Settings.System.getString(getContentResolver(), "wifi_static_ip");
	}

	static public boolean isWiFiOn() {
		int wifi_on = Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_ON, 0);
		return wifi_on != 0;
	}

	/**
	 * Same nonzero-means-on rule as isWiFiOn, applied to the WiFi watchdog flag.
	 */
	static public boolean isWiFiWatchDogOn() {
		int wifi_watchdog_on = Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_WATCHDOG_ON, 0);
		return wifi_watchdog_on != 0;
	}

	/**
	 * Only enabled accounts are logged. SIP accounts go to logSipAccountInfo and XMPP accounts to
	 * logXmppAccountInfo; any other type is skipped without output. Each account produces its own
	 * log entry. A null list throws a NullPointerException in the for-each loop. The nested calls
	 * are also synchronized on the same class lock, which Java allows because that lock is
	 * reentrant.
	 */
	static public synchronized void logAllAccounts(List<Account> accs) {
		for (Account acc : accs) {
			if (acc.isEnabled()) {
				if (acc.getType() == EAccountType.Sip) {
					logSipAccountInfo(acc);
				} else if (acc.getType() == EAccountType.Xmpp) {
					logXmppAccountInfo(acc);
				}
			}
		}
	}

	/**
	 * Unlike the other blocks, this one goes to the simplified client log as a single multi-line
	 * string, not to Log.d.
	 */
	static public synchronized void logAppSettingsToSimplifiedClientLog() {
		StringBuilder bld = new StringBuilder(100);
		bld.append("--- Misc Info ---").append("\n");
		bld.append("[Info] ").append("\n");  //Please use a blank line to separate
		bld.append("[Info] Application: " + Utils.getApplicationName() + " " + Utils.getVersion() + " "
				+ Utils.getRevision()).append("\n");
		bld.append("[Info] Dim Screen: " + dimScreen()).append("\n");
		// The ring mode and ringtone are raw setting strings and may print as "null"; vibrate
		// prints the raw int.
		bld.append("[Info] Ring mode: " + ringMode() + ", Vibrate: " + vibrate() + ", Ringtone: " + ringtone())
				.append("\n");
		bld.append("[Info] Device model: " + Utils.getDevice().getDeviceModelVerbose()).append("\n");
		bld.append("[Info] Device firmware: " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")")
				.append("\n");
		bld.append("[Info] Device ID: " + Utils.getDeviceId()).append("\n");
		// Dividing the maximum frequency in kHz by 1000 gives MHz; for example, 1800000 kHz prints
		// as "1800 MHz".
		bld.append("[Info] CPU frequency: " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")")
				.append("\n");
		bld.append("[Info] Display metrics: " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n");
		bld.append("[Info] WiFi is on: " + isWiFiOn()).append("\n");
		bld.append("[Info] WiFi Wakelock Time Out: " + wifiWakelockTimeOut()).append("\n");
		// The "(0-2)" suffix is literal text printed next to the sleep-policy value; it does not
		// check the value.
		bld.append("[Info] WiFi Sleep Policy: " + wifiSleepPolicy() + " (0-2)").append("\n");
		bld.append("[Info] ADB Enabled: " + isADBEnabled()).append("\n");
		bld.append("[Info] ScreenOff Timeout: " + screenOffTimeout()).append("\n");
		bld.append("[Info] Bluetooth On: " + isBluetoothOn()).append("\n");
		// Both storage figures go through toMegaBytes, so they print with one decimal place, for
		// example "1024.0 MB".
		bld.append("[Info] Data storage total: " + toMegaBytes(Utils.getDataStorageTotal())).append("\n");
		bld.append("[Info] Data storage free: " + toMegaBytes(Utils.getDataStorageFree())).append("\n");

		// 4 = info level
		Log.printlnSimplified(4, "", bld.toString());
	}
	

	/**
	 * Has the same rows as logNetworkInfo except the connection-type and cell-mode rows, so it
	 * needs no connectivity controller. The final row adds no newline, so the entry ends without a
	 * trailing blank line.
	 */
	static public synchronized void logBaseNetworkInfo() {
		Log.d("LogUtils",
				new StringBuilder(768)
						.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n")
						.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n")
						.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n")
						.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)")
						.append("\n")
						.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n")
						.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n")
						.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n")
						.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n")
						.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n")
						.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n")
						.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n")
						.append("[Volume] volumeNotification : " + volumeNotification()).append("\n")
						.append("[Volume] voiceCallVolume    : " + voiceCallVolume())
						.toString());
	}

	/**
	 * Records process-wide counters from android.os.Debug. Each counter is read once while its row
	 * is appended, so the figures are taken at slightly different moments and are not one
	 * snapshot.
	 */
	public static synchronized void logDebugInfo() {
		StringBuilder bld = new StringBuilder(1024);

		bld.append("[Debug Info] BinderDeathObjectCount     : " + Debug.getBinderDeathObjectCount()).append("\n");
		bld.append("[Debug Info] BinderLocalObjectCount     : " + Debug.getBinderLocalObjectCount()).append("\n");
		bld.append("[Debug Info] BinderProxyObjectCount     : " + Debug.getBinderProxyObjectCount()).append("\n");
		bld.append("[Debug Info] BinderReceivedTransactions : " + Debug.getBinderReceivedTransactions()).append("\n");
		bld.append("[Debug Info] BinderSentTransactions     : " + Debug.getBinderSentTransactions()).append("\n");
		bld.append("[Debug Info] GlobalAllocCount           : " + Debug.getGlobalAllocCount()).append("\n");
		bld.append("[Debug Info] GlobalAllocSize            : " + Debug.getGlobalAllocSize()).append("\n");
		bld.append("[Debug Info] GlobalClassInitCount       : " + Debug.getGlobalClassInitCount()).append("\n");
		bld.append("[Debug Info] GlobalClassInitTime        : " + Debug.getGlobalClassInitTime()).append("\n");
		bld.append("[Debug Info] GlobalFreedCount           : " + Debug.getGlobalFreedCount()).append("\n");
		bld.append("[Debug Info] GlobalFreedSize            : " + Debug.getGlobalFreedSize()).append("\n");
		bld.append("[Debug Info] GlobalGcInvocationCount    : " + Debug.getGlobalGcInvocationCount()).append("\n");
		bld.append("[Debug Info] LoadedClassCount           : " + Debug.getLoadedClassCount()).append("\n");
		bld.append("[Debug Info] NativeHeapAllocatedSize    : " + Debug.getNativeHeapAllocatedSize()).append("\n");
		bld.append("[Debug Info] NativeHeapFreeSize         : " + Debug.getNativeHeapFreeSize()).append("\n");
		bld.append("[Debug Info] NativeHeapSize             : " + Debug.getNativeHeapSize()).append("\n");
		// The PSS row appears only when Utils.isCompatible accepts ICE_CREAM_SANDWICH; every other
		// row is unconditional.
		if (Utils.isCompatible(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			bld.append("[Debug Info] Pss                        : " + Debug.getPss()).append("\n");
		}
		bld.append("[Debug Info] ThreadAllocCount           : " + Debug.getThreadAllocCount()).append("\n");
		bld.append("[Debug Info] ThreadAllocSize            : " + Debug.getThreadAllocSize()).append("\n");
		bld.append("[Debug Info] ThreadGcInvocationCount    : " + Debug.getThreadGcInvocationCount()).append("\n");
		// The last row has no newline, so the logged text ends on the debugger flag.
		bld.append("[Debug Info] DebuggerConnected          : " + Debug.isDebuggerConnected());
		Log.d("LogUtils", bld.toString());
	}

	/**
	 * Appends to the caller's builder instead of logging anything itself, so its rows land inside
	 * the SIP entry. It adds nothing unless Utils.isGenbandAny() is true. A setting with no stored
	 * value prints an empty value after the colon.
	 */
	static private synchronized void logGenbandSpecificAccInfo(Account acc, StringBuilder builder) {
		if (Utils.isGenbandAny()) {
			builder.append("\n").append("[Login Settings] Genband Account data :");
			for (EAccSetting eSetting : getGenbandAccSettings()) {
				SimpleSettingValue value = acc.getSettingValue(eSetting);
				// Removes only the first "GenbandAcc" match; for example, "GenbandAccWamUrl"
				// prints as "WamUrl", while "GenbandPresenceMode" is unchanged.
				String name = eSetting.name().replaceFirst("GenbandAcc", "");
				String valueStr = value != null ? value.toString() : "";
				// pad the setting name to a column of 30 characters
				int alignment = 30 - name.length();
				// A name longer than 30 characters would give a negative count; clamping it to 0
				// makes the loop append no padding, so the colon follows the name directly.
				alignment = alignment < 0 ? 0 : alignment;
				builder.append("\n").append("[Genband data  ] ").append(name);
				for (int i = 0; i < alignment; ++i)
					builder.append(" ");
				builder.append(": ").append(valueStr);
			}
		}
	}

	/**
	 * Records brand, build and device facts in one entry. The Whitelisted row is last and has no
	 * trailing newline.
	 */
	static public synchronized void logGeneralInfo() {
		StringBuilder bld = new StringBuilder(768);
		bld.append("[General info] Brand            : " + Utils.getBrandName()).append("\n");
		bld.append("[General info] Vendor name      : " + Utils.getVendorName() + " (" + Utils.getLongVendorName() + ")").append("\n");
		bld.append("[General info] Application name : " + Utils.getApplicationName() + " (" + Utils.getLongApplicationName() + ")").append("\n");
		bld.append("[General info] Version          : " + Utils.getFullVersion()).append("\n");
		bld.append("[General info] SDK build stamp  : " + Utils.getSdkBuildStamp()).append("\n");
		bld.append("[General info] Build job        : " + Utils.getBuildJobName()).append("\n");
		bld.append("[General info] Build date       : " + Utils.getBuildDate()).append("\n");
		bld.append("[General info] Build type       : " + Utils.getBuildType()).append("\n");
		bld.append("[General info] Build SDK        : " + Utils.getBuildPlatform()).append("\n");
		bld.append("[General info] Device model     : " + Utils.getDevice().getDeviceModelVerbose()).append("\n");
		bld.append("[General info] Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")")
				.append("\n");
		bld.append("[General info] Device ID        : " + Utils.getDeviceId()).append("\n");
		bld.append("[General info] Manufacturer     : " + Utils.getDevice().getManufacturer()).append("\n");
		bld.append("[General info] Rooted           : " + Utils.isRooted()).append("\n");
		bld.append("[General info] CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")")
				.append("\n");
		bld.append("[General info] Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n");
		bld.append("[General info] Resol. supported : " + Utils.isDisplayResolutionSupported()).append("\n");
		bld.append("[General info] Battery level    : " + Utils.getBatteryLevel()).append("\n");
		bld.append("[General info] Whitelisted      : " + Utils.checkDozeModeWhitelist());

		Log.d("LogUtils", bld.toString());
	}

	/**
	 * Delegates to the level overload with 0.
	 */
	public static synchronized void logLoadedClasses() {
		logLoadedClasses(0);
	}

	/**
	 * Debug.printLoadedClasses writes its list to the system log itself, so the START and END
	 * markers bracket that output. The level is passed straight through.
	 */
	public static synchronized void logLoadedClasses(int level) {
		Log.d("***** Loaded classes START *****");
		Debug.printLoadedClasses(level);
		Log.d("***** Loaded classes END *****");
	}

	/**
	 * Reports storage, system memory from ActivityManager, native heap from Debug and Java heap
	 * from Runtime in one entry. The storage rows come before the memory rows.
	 */
	public static synchronized void logMemoryInfo() {
		StringBuilder bld = new StringBuilder(512);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) Utils.getContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Fills memInfo in place; its fields stay at the Java default of zero until this call, so
		// it must come before any row that reads them.
		am.getMemoryInfo(memInfo);
		bld.append("[Memory Info] Storage total    : " + toMegaBytes(Utils.getDataStorageTotal()));
		bld.append("\n");
		bld.append("[Memory Info] Storage free     : " + toMegaBytes(Utils.getDataStorageFree()));
		// The totalMem field exists only from API 16, so the row is skipped when
		// Utils.isCompatible rejects JELLY_BEAN.
		if (Utils.isCompatible(android.os.Build.VERSION_CODES.JELLY_BEAN)) {
			bld.append("\n");
			bld.append("[Memory Info] Total memory     : " + toMegaBytes(memInfo.totalMem));
		}
		bld.append("\n");
		bld.append("[Memory Info] Available memory : " + toMegaBytes(memInfo.availMem));
		bld.append("\n");
		bld.append("[Memory Info] Memory threshold : " + toMegaBytes(memInfo.threshold));
		bld.append("\n");
		bld.append("[Memory Info] Is memory low    : " + memInfo.lowMemory);
		bld.append("\n");
		// getMemoryClass already returns megabytes, so the value is printed directly rather than
		// through toMegaBytes.
		bld.append("[Memory Info] Memory class     : " + am.getMemoryClass() + " MB");
		// getLargeMemoryClass needs API 11, so this row is guarded with HONEYCOMB.
		if (Utils.isCompatible(android.os.Build.VERSION_CODES.HONEYCOMB)) {
			bld.append("\n");
			bld.append("[Memory Info] Large memory     : " + am.getLargeMemoryClass() + " MB");
		}
		bld.append("\n");

		bld.append("[Memory Info] Native heap size : " + toMegaBytes(Debug.getNativeHeapSize())).append("\n");
		bld.append("[Memory Info] Native used heap : " + toMegaBytes(Debug.getNativeHeapAllocatedSize())).append("\n");
		bld.append("[Memory Info] Native free heap : " + toMegaBytes(Debug.getNativeHeapFreeSize())).append("\n");
		bld.append("[Memory Info] Java heap size   : " + toMegaBytes(Runtime.getRuntime().totalMemory())).append("\n");
		// Used heap is what the runtime has reserved minus what is still free; for example, 64 MB
		// total with 20 MB free prints "44.0 MB". Each Runtime call is a separate reading, so the
		// rows may not add up exactly.
		bld.append("[Memory Info] Java used heap   : "
				+ toMegaBytes(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())).append("\n");
		bld.append("[Memory Info] Java free heap   : " + toMegaBytes(Runtime.getRuntime().freeMemory())).append("\n");
		bld.append("[Memory Info] Java max heap    : " + toMegaBytes(Runtime.getRuntime().maxMemory())).append("\n");
		bld.append("[Memory Info] Active threads   : " + Thread.activeCount());

		Log.d("LogUtils", bld.toString());
	}

	/**
	 * Same as logBaseNetworkInfo plus two rows taken from the controller; the controller must be
	 * non-null, because its getters are called while the string is built.
	 */
	static public synchronized void logNetworkInfo(final IConnectivityController connectionController) {
		Log.d("LogUtils",
				new StringBuilder(768)
						.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n")
						.append("[Network Connectivity] getConnectionType   : " + connectionController
								.getConnectionType()).append("\n")
						.append("[Network Connectivity] getCellModeType     : " + connectionController
								.getCellModeType()).append("\n")
						.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n")
						.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n")
						.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)")
						.append("\n")
						.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n")
						.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n")
						.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n")
						.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n")
						.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n")
						.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n")
						.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n")
						.append("[Volume] volumeNotification : " + volumeNotification()).append("\n")
						.append("[Volume] voiceCallVolume    : " + voiceCallVolume())
						.toString());
	}

	/**
	 * Builds one multi-line entry from the SIP account's stored settings. Paired settings print on
	 * one row as "Wifi - x, Mobile - y", and the Genband block is appended last. Enum settings
	 * with no stored value print as "null", except for the network interface and TSCF transport,
	 * which have explicit fallbacks.
	 */
	static public synchronized void logSipAccountInfo(Account acc) {
		ENetworkInterfaceType type = acc.getEnum(EAccSetting.PreferredNetworkInterfaceType,
				ENetworkInterfaceType.class);
		// An unset preferred interface is reported as Default instead of null.
		type = type != null ? type : ENetworkInterfaceType.Default;
		StringBuilder builder = new StringBuilder();

		builder.append("\n");
		builder.append("[Login Settings] *** Account nickname     : " + acc.getStr(EAccSetting.Nickname));
		builder.append("\n");
		builder.append("[Login Settings] Account type             : SIP");
		builder.append("\n");
		builder.append("[Login Settings] Account name             : " + acc.getStr(EAccSetting.AccountName));
		builder.append(", Enabled - " + acc.getBool(EAccSetting.Enabled));
		builder.append("\n");
		builder.append("[Login Settings] GCM                      : " + acc
				.getBool(EAccSetting.UsePushNotifications));
		builder.append("\n");
		builder.append("[Login Settings] Display name             : " + acc.getStr(EAccSetting.DisplayName));
		builder.append("\n");
		builder.append("[Login Settings] User name                : " + acc.getStr(EAccSetting.UserName));
		builder.append("\n");
		builder.append("[Login Settings] Sip Domain               : " + acc.getStr(EAccSetting.Domain));
		builder.append("\n");
		builder.append("[Login Settings] Outbound proxy           : " + acc.getStr(EAccSetting.OutProxy));
		builder.append("\n");
		builder.append("[Login Settings] Authorization name       : " + acc.getStr(EAccSetting.AuthName));
		builder.append("\n");
		builder.append("[Login Settings] Voice Mail               : " + acc.getStr(EAccSetting.VMNumber));
		builder.append("\n");
		builder.append("[Login Settings] DTMF Method              : " + acc.getEnum(EAccSetting.DtmfType, EDtmfType.class));
		builder.append("\n");
		// The suppress rows print the negation of the allow flags; for example,
		// getAllow3gCallAcc() returning true prints "Suppress Mobile Data : false".
		builder.append("[Login Settings] Suppress Mobile Data     : " + !acc.getAllow3gCallAcc());
		builder.append("\n");
		builder.append("[Login Settings] Suppress Mobile VoIP     : " + !acc.getAllowVoipCallAcc());
		builder.append("\n");
		builder.append("[Login Settings] RPort                    : Wifi - " + acc.getBool(EAccSetting.RPortWifi));
		builder.append(", Mobile - " + acc.getBool(EAccSetting.RPortMobile));
		builder.append("\n");
		builder.append("[Login Settings] Outbound                 : Wifi - " + acc.getBool(EAccSetting.ConnectionReuseWifi));
		builder.append(", Mobile - " + acc.getBool(EAccSetting.ConnectionReuseMobile));
		builder.append("\n");
		builder.append("[Login Settings] STUN                     : Wifi - " + acc.getBool(EAccSetting.UseStunSipWifi));
		builder.append(", Mobile - " + acc.getBool(EAccSetting.UseStunSipMobile));
		builder.append("\n");
		builder.append("[Login Settings] STUN DNS SRV             : " + acc.getBool(EAccSetting.UseDnsSrv));
		builder.append(", Server - " + acc.getStr(EAccSetting.StunTurnSrv));
		builder.append("\n");
		builder.append("[Login Settings] Media STUN               : Wifi - " + acc.getBool(EAccSetting.UseStunWifi));
		builder.append(", Mobile - " + acc.getBool(EAccSetting.UseStunMobile));
		builder.append("\n");
		builder.append("[Login Settings] ICE                      : Wifi - " + acc.getBool(EAccSetting.UseIceWifi));
		builder.append(", Mobile - " + acc.getBool(EAccSetting.UseIceMobile));
		builder.append("\n");
		builder.append("[Login Settings] TURN                     : Wifi - " + acc.getBool(EAccSetting.UseTurnWifi));
		builder.append(", Mobile - " + acc.getBool(EAccSetting.UseTurnMobile));
		builder.append("\n");
		builder.append("[Login Settings] TSCF                     : Enabled - " + acc.getBool(EAccSetting.UseTsmAcc));
		builder.append(", Server - " + acc.getStr(EAccSetting.TsmSrvAcc));
		ETsmTransportType tsmTransportType = acc.getEnum(EAccSetting.TsmTransportAcc, ETsmTransportType.class);
		// The configured TSCF transport prints as "N/A" when unset; otherwise the enum is read
		// again and printed as its string form.
		String transport = tsmTransportType == null ? "N/A" : String.valueOf(acc
				.getEnum(EAccSetting.TsmTransportAcc, ETsmTransportType.class));
		builder.append(", Transport - " + transport);
		builder.append(", Nagle - " + acc.getBool(EAccSetting.TscfUseNagleAcc));
		builder.append(", Redundancy - " + acc.getInt(EAccSetting.TscfMediaRedundancyFactorAcc));
		builder.append(", Media Load Balancing - " + acc.getBool(EAccSetting.TscfMediaUseBalancingAcc));
		builder.append(", Media Transport - " + acc
				.getEnum(EAccSetting.TscfMediaTransportAcc, ETscfSocketTransportType.class));
		builder.append("\n");
		builder.append("[Login Settings] SIP Transport            : " + acc
				.getEnum(EAccSetting.SipTransport, ESipTransportType.class));
		// Prints the transport the account actually uses, mapped through getTransportFromSdkType,
		// next to the configured one, so a mismatch shows up on the same row.
		builder.append("(Used  transport - " + getTransportFromSdkType(acc.getActualTransportType()) + ")");
		builder.append("\n");
		builder.append("[Login Settings] SRTP                     : " + acc
				.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class));
		builder.append("\n");
		builder.append("[Login Settings] Incoming                 : " + acc.getBool(EAccSetting.AllowIncomingCalls));
		builder.append("\n");
		builder.append("[Login Settings] SIP Registration interval: Wifi - " + acc
				.getInt(EAccSetting.RegInterval));
		builder.append(", Mobile - " + acc.getInt(EAccSetting.RegIntervalMobile));
		builder.append("\n");
		builder.append("[Login Settings] SIP Keep alive           : Wifi - " + acc
				.getInt(EAccSetting.KeepAliveWifi) + ", Mobile - " + acc.getInt(EAccSetting.KeepAlive3G));
		builder.append("\n");
		builder.append("[Login Settings] Verify TLS Cert          : " + acc.getBool(EAccSetting.VerifyTlsCert));
		builder.append("\n");
		builder.append("[Login Settings] PRACK                    : " + acc.getBool(EAccSetting.EnablePRACK));
		builder.append("\n");
		builder.append("[Login Settings] Passive Session Timer    : " + acc.getBool(EAccSetting.PassiveSessionTimer));
		builder.append("\n");
		builder.append("[Login Settings] IMS                      : " + acc.getBool(EAccSetting.EnableIMS));
		builder.append("\n");
		builder.append("[Login Settings] Presence                 : Enabled - " + acc
				.getBool(EAccSetting.IsIMPresence));
		builder.append(", Presence Agent - " + acc.getBool(EAccSetting.IsPresenceAgent));
		builder.append(", Publish Refresh - " + acc.getInt(EAccSetting.PublishRefresh));
		builder.append(", Subscribe Refresh - " + acc.getInt(EAccSetting.SubscribeRefresh));
		builder.append("\n");
		builder.append("[Login Settings] SMS                      : Enabled - " + acc.getBool(EAccSetting.IsSMS));
		builder.append(", Split - " + acc.getBool(EAccSetting.SplitSMS));
		builder.append("\n");
		builder.append("[Login Settings] useSyncIM                : " + acc.getBool(EAccSetting.RemoteSyncEnabled));
		builder.append("\n");
		builder.append("[Login Settings] Video                    : Enabled - " + acc
				.getBool(EAccSetting.VideoEnabled));
		builder.append(", Always - " + acc.getBool(EAccSetting.AlwaysOfferVideo));
		builder.append(", Auto Send - " + acc.getBool(EAccSetting.AutoSendVideo));
		builder.append(", Auto Speaker - " + acc.getBool(EAccSetting.AutoSpeakerOn));
		builder.append("\n");
		builder.append("[Login Settings] Network Interface        : " + type);
		builder.append("\n");
		builder.append("[Login Settings] Custom DNS 1             : " + acc.getStr(EAccSetting.CustomDns1));
		builder.append("\n");
		builder.append("[Login Settings] Custom DNS 2             : " + acc.getStr(EAccSetting.CustomDns2));
		builder.append("\n");
		builder.append("[Login Settings] Custom DNS 3             : " + acc.getStr(EAccSetting.CustomDns3));
		builder.append("\n");
		builder.append("[Login Settings] Custom DNS 4             : " + acc.getStr(EAccSetting.CustomDns4));
		builder.append("\n");
		// Called after the trailing newline, so the Genband header starts on a fresh line. The
		// whole builder, including any Genband rows, is then logged as one entry.
		logGenbandSpecificAccInfo(acc, builder);
		Log.d("LogUtils", builder.toString());
	}

	/**
	 * Uses chained append instead of string concatenation; a null getStr result still prints as
	 * "null". The enabled state appears twice, once from the stored Enabled setting and once from
	 * isEnabled().
	 */
	static public synchronized void logXmppAccountInfo(Account acc) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("[Login Settings] *** Account name         : ").append(acc.getStr(EAccSetting.AccountName));
		builder.append(", Enabled - ").append(acc.getBool(EAccSetting.Enabled));
		builder.append("\n");
		builder.append("[Login Settings] Account type             : ").append("XMPP");
		builder.append("\n");
		builder.append("[Login Settings] Enabled                  : ").append(acc.isEnabled());
		builder.append("\n");
		builder.append("[Login Settings] User name                : ").append(acc.getStr(EAccSetting.UserName));
		builder.append("\n");
		builder.append("[Login Settings] Xmpp Domain              : ").append(acc.getStr(EAccSetting.Domain));
		builder.append("\n");
		builder.append("[Login Settings] Outbound proxy           : ").append(acc.getStr(EAccSetting.OutProxy));
		builder.append("\n");
		builder.append("[Login Settings] Use Ping Keep alive      : ").append(acc
				.getBool(EAccSetting.XmppKeepAliveUsePing));
		builder.append("\n");
		builder.append("[Login Settings] XMPP Keep alive          : ").append(acc.getInt(EAccSetting.XmppKeepalive));
		builder.append("\n");
		builder.append("[Login Settings] XMPP Priority            : ").append(acc.getInt(EAccSetting.XmppPriority));
		builder.append("\n");
		builder.append("[Login Settings] XMPP Resource            : ").append(acc.getStr(EAccSetting.XmppResource));
		builder.append("\n");
		builder.append("[Login Settings] XMPP Keep Alive Use Ping : ").append(acc
				.getBool(EAccSetting.XmppKeepAliveUsePing));
		Log.d("LogUtils", builder.toString());
	}

	/**
	 * Returns the raw ringer-mode string, or null when the setting is absent.
	 */
	static public String ringMode() {
		return Settings.System.getString(getContentResolver(), Settings.System.MODE_RINGER);
	}

	static public String ringtone() {
		return Settings.System.getString(getContentResolver(), Settings.System.RINGTONE);
	}

	/**
	 * Converts the stored milliseconds to whole seconds by integer division; for example, 30000
	 * gives 30, 1500 gives 1, and an absent key gives 0.
	 */
	static public int screenOffTimeout() {
		int screen_off_timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		return screen_off_timeout / 1000;
	}

	/**
	 * Divides by 1048576 and formats with one decimal place; for example, 1572864 bytes gives "1.5
	 * MB". String.format uses the default locale, so some locales print a comma as the decimal
	 * separator.
	 */
	private static String toMegaBytes(long bytes) {
		double mb = bytes / (1024D * 1024D);
		return String.format("%.1f MB", mb);
	}

	static public int vibrate() {
		return Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_ON, 0);
	}

	static public int voiceCallVolume() {
		return 0;
	}

	static public int volumeNotification() {
		return 0;
	}

	/**
	 * Returns the raw sleep-policy int, or 0 when the key is absent.
	 */
	static public int wifiSleepPolicy() {
		return Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 0);
	}

	/**
	 * Reads the setting by its literal key name, since there is no Settings constant for it; an
	 * absent key gives 0.
	 */
	static public int wifiWakelockTimeOut() {
		return Settings.System.getInt(getContentResolver(),
				"wifi_mobile_data_transition_wakelock_timeout_ms", 0);
	}
}
