/*
 * Static helpers for an Android app, built around one application Context that init stores and
 * that many of the other methods read. Once init has run, the helpers look up resources by name,
 * read device, CPU, network and storage facts, format numbers, dates, addresses and error text,
 * hash strings, and restyle text views with four typefaces that init loads. Methods that check
 * isInitialized throw RuntimeException until init has stored a context. Many results are computed
 * once and cached in static fields whose sentinel values (0, -1 or null) mean not yet known. Brand
 * and build flags are read from string resources, and a missing resource comes back as its own
 * name.
 */
package com.lanvino.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.device.Device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utils {

	/**
	 * Contact display and sort order. Both start at 1, initContactOrder stores them, and the two
	 * contact-order getters return them unchanged.
	 */
	public static int mDisplayOrder = 1;
	public static int mSortOrder = 1;
	public static Device mDevice = null;

	public static String CHARSET = "utf-8";

	/**
	 * Shared by getFormattedNum, which is synchronized because a DecimalFormat instance keeps
	 * internal state while it formats.
	 */
	private static final DecimalFormat numberFmt = new DecimalFormat("###,###,###,###,###");
	private static final Random mRandom = new Random();
	/**
	 * Set by init and read by many helpers. While it is null, isInitialized reports false and the
	 * checked methods throw RuntimeException.
	 */
	private static Context context = null;
	private static String mainClass = null;

	/**
	 * Cache for getTimestamp: the formatted date-and-hour prefix and the calendar fields it was
	 * built from. It is rebuilt only when one of those fields changes.
	 */
	private static String prevDateHourStr = null;
	private static int prevYear = 0;
	private static int prevMonth = 0;
	private static int prevDay = 0;
	private static int prevHour = 0;

	/**
	 * Lazily filled hardware caches. A value of 0 means the frequency or core count is not yet
	 * known. A value of -1 means the ARMv7 or NEON check has not run; after it runs, the flag
	 * holds 0 or 1.
	 */
	private static int sCpuFreqKHz = 0;
	private static int sCpuCount = 0;
	private static int sCpuIsArmv7 = -1;
	private static int sCpuIsNeon = -1;
	/**
	 * Set only after every native library has loaded, so later calls to loadCPLibraries return at
	 * once.
	 */
	private static boolean sNativeLibsLoaded = false;
	/**
	 * Version strings cached by getVersion and getVersion3. An empty sAppVersion is looked up
	 * again on the next call.
	 */
	private static String sAppVersion = null;
	private static String sAppVersionShort = null;
	/**
	 * Cached identifiers. Once non-null they are returned without asking the system again.
	 */
	private static String sDeviceId = null;
	private static String sSystemSerialNumber = null;
	/**
	 * Tri-state caches: -1 before the first query, then 1 for true or 0 for false.
	 */
	private static int sIsHugeScreenSize = -1;
	private static int sHasTelephony = -1;

	/**
	 * Typefaces that init loads from assets. The applyFont and forceThinFont helpers set them on
	 * views, so before init these fields are still null.
	 */
	private static Typeface mainThin = null;
	private static Typeface mainRegular = null;
	private static Typeface mainBold = null;
	private static Typeface mainMono = null;

	private static String sHockeyAppCrashComment = "";
	private static String sHockeyAppCrashLogId = null;

	/**
	 * The position of each symbol is its numeric code, so the order of this table defines the
	 * mapping used by ConvertDtmfToInt.
	 */
	private static String[] arrayDTMF = {
		"0","1","2","3","4","5","6","7","8","9","*","#","A","B","C","D"
	};

	/**
	 * Returns the table index of the symbol, compared without regard to case. For example, "5"
	 * gives 5, "*" gives 10, "#" gives 11 and "a" gives 12. Any other text, or null, gives -1.
	 */
	public static int ConvertDtmfToInt(String strDTMF)
	{
		int nRet = -1;

		for(int i=0; i<arrayDTMF.length; i++)
		{
			if(arrayDTMF[i].equalsIgnoreCase(strDTMF))
			{
				nRet = i;
				break;
			}
		}

		return nRet;
	}

	/**
	 * Uses the application name as the dialog title, so init must have run first.
	 */
	public static void alert(Context ctx, String message){
		alert(ctx, getApplicationName(), message);
	}

	/**
	 * The dialog cannot be dismissed by Back or by an outside tap; only the OK button closes it,
	 * and its listener does nothing more. The icon lookup throws RuntimeException if no drawable
	 * named icon exists.
	 */
	public static void alert(Context ctx, String title, String message){
		 new AlertDialog.Builder(ctx)
	     .setTitle(title)
	     .setMessage(message)
	     .setCancelable(false)
	     .setNeutralButton(android.R.string.ok,
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton){}
	        })
	        .setIcon(getResourceDrawable("icon"))
	        .show();
	}

	/**
	 * Maps the current style to one of the loaded typefaces. Bold stays bold when isBoldForAll is
	 * set and drops to regular otherwise. Normal text becomes regular when isBoldForAll is set and
	 * thin otherwise. Italic and bold-italic match no branch and keep their typeface.
	 */
	public static void applyFontToButton(Button bt, boolean isBoldForAll){
		if (bt == null) return; //else

		Typeface currentType = bt.getTypeface();

		// A view with no typeface is handled as sans serif, whose style is normal, so it ends up
		// thin or regular.
		if (currentType == null)
		{
			AndroidLog.w("Utils-Typeface", "Setting 'sans' typeface for: '" 
					+ bt.getText() + "'");
			currentType = Typeface.SANS_SERIF;
		}

		if ((currentType.getStyle() == Typeface.BOLD) && (isBoldForAll))
		{
			bt.setTypeface(mainBold);
		}
		else if ((currentType.getStyle() == Typeface.BOLD) && !(isBoldForAll))
		{
			bt.setTypeface(mainRegular);
		}
		else if ((currentType.getStyle() == Typeface.NORMAL) && !(isBoldForAll))
		{
			bt.setTypeface(mainThin);
		}
		else if ((currentType.getStyle() == Typeface.NORMAL) && (isBoldForAll))
		{
			bt.setTypeface(mainRegular);
		}
	}

	/**
	 * Applies the same style mapping as applyFontToButton to an EditText.
	 */
	public static void applyFontToEditText(EditText et, boolean isBoldForAll){
		if (et == null) return; //else

		Typeface currentType = et.getTypeface();

		if (currentType == null)
		{
			AndroidLog.w("Utils-Typeface", "Setting 'sans' typeface for: '"
					+ et.getText() + "'");
			currentType = Typeface.SANS_SERIF;
		}

		if ((currentType.getStyle() == Typeface.BOLD) && (isBoldForAll))
		{
			et.setTypeface(mainBold);
		}
		else if ((currentType.getStyle() == Typeface.BOLD) && !(isBoldForAll))
		{
			et.setTypeface(mainRegular);
		}
		else if ((currentType.getStyle() == Typeface.NORMAL) && !(isBoldForAll))
		{
			et.setTypeface(mainThin);
		}
		else if ((currentType.getStyle() == Typeface.NORMAL) && (isBoldForAll))
		{
			et.setTypeface(mainRegular);
		}
	}

	/**
	 * Applies the same style mapping as applyFontToButton to a TextView.
	 */
	public static void applyFontToTextView(TextView tv, boolean isBoldForAll)
	{
		if (tv == null) return; //else

		Typeface currentType = tv.getTypeface();

		if (currentType == null)
		{
			AndroidLog.w("Utils-Typeface", "Setting 'sans' typeface for: '"
					+ tv.getText() + "'");
			currentType = Typeface.SANS_SERIF;
		}

		if ((currentType.getStyle() == Typeface.BOLD) && (isBoldForAll))
		{
			tv.setTypeface(mainBold);
		}
		else if ((currentType.getStyle() == Typeface.BOLD) && !(isBoldForAll))
		{
			tv.setTypeface(mainRegular);
		}
		else if ((currentType.getStyle() == Typeface.NORMAL) && !(isBoldForAll))
		{
			tv.setTypeface(mainThin);
		}
		else if ((currentType.getStyle() == Typeface.NORMAL) && (isBoldForAll))
		{
			tv.setTypeface(mainRegular);
		}
	}


	/**
	 * Walks the view tree depth first and recurses into every nested ViewGroup. EditText and
	 * Button both extend TextView, so they take the TextView branch and get the same style
	 * mapping.
	 */
	public static void applyFontsToAllChildViews(ViewGroup parentView, boolean isBoldForAll)
	{
		if (parentView == null) return; //else
		int childCount = parentView.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View childView = parentView.getChildAt(i);
			if (childView instanceof ViewGroup)
			{
				applyFontsToAllChildViews((ViewGroup)childView,isBoldForAll);
			}
			else if (childView instanceof TextView)
			{
				applyFontToTextView((TextView)childView,isBoldForAll);
			}
			else if (childView instanceof EditText)
			{
				applyFontToEditText((EditText)childView,isBoldForAll);
			}
			else if (childView instanceof Button)
			{
				applyFontToButton((Button)childView,isBoldForAll);
			}
		}
	}
	
	/**
	 * Sets the mono typeface loaded by init, whatever the view's current style.
	 */
	public static void applyMonoFontToTextView(TextView tv)
	{
		if (tv == null) return; //else
		tv.setTypeface(mainMono);
	}

	/**
	 * True only when the app_disable_logs string is exactly "1". A missing resource yields its own
	 * name, so the result is false.
	 */
	public static boolean canDisableLogs() {
		return getResourceString("app_disable_logs").equals("1");
	}
	
   /**
	 * <p>
	 * Capitalizes the first character of every delimiter-separated word.
	 * </p>
	 * 
	 * @param str
	 *            the string to capitalize, may be null
	 * @param delimiters
	 *            set of characters to determine capitalization, null means
	 *            whitespace
	 * 
	 * @return capitalized String, <code>null</code> if null String input
	 * @see #capitalizeFully(String, char...)
	 */
	public static String capitalize(String str, char... delimiters) {
		// A null array gives -1, meaning split on whitespace. An empty array means there are no
		// delimiters at all, so the text is returned unchanged.
		int delimLen = (delimiters == null ? -1 : delimiters.length);
		if (TextUtils.isEmpty(str) || delimLen == 0) {
			return str;
		}
		char[] buffer = str.toCharArray();
		boolean capitalizeNext = true;
		// Title-cases the first non-delimiter character after each run of delimiters and leaves
		// every other character as it is. With whitespace delimiters, "hello  wORLD" gives "Hello
		// WORLD".
		for (int i = 0; i < buffer.length; i++) {
			char ch = buffer[i];
			if (isDelimiter(ch, delimiters)) {
				capitalizeNext = true;
			} else if (capitalizeNext) {
				buffer[i] = Character.toTitleCase(ch);
				capitalizeNext = false;
			}
		}
		return new String(buffer);
	}

	/**
	 * <p>
	 * Lower-cases the string and then capitalizes the first character of every
	 * delimiter-separated word.
	 * </p>
	 * 
	 * @param str
	 *            the String to capitalize, may be null
	 * @param delimiters
	 *            set of characters to determine capitalization, {@code null}
	 *            means whitespace
	 * 
	 * @return capitalized String, {@code null} if null String input
	 */
	public static String capitalizeFully(String str, char... delimiters) {
		int delimLen = (delimiters == null ? -1 : delimiters.length);
		if (TextUtils.isEmpty(str) || delimLen == 0) {
			return str;
		}
		// Lower-casing first means only word boundaries decide the result: "hELLO wORLD" becomes
		// "hello world" and then "Hello World". The default locale is used for the lower-casing.
		str = str.toLowerCase(Locale.getDefault());
		return capitalize(str, delimiters);
	}
	
	/**
	 * Checks if this application inside system's doze mode whitelist.
	 */
	public static boolean checkDozeModeWhitelist()
	{		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		boolean inWhitelist = false;
		
		// Below API level M there is no doze mode, so the app counts as whitelisted. Otherwise
		// PowerManager reports whether battery optimizations are ignored for this package.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// no doze mode for android < m
			inWhitelist = true;
		} else {
			PowerManager pm = 	(PowerManager) context.getSystemService(Context.POWER_SERVICE);
			inWhitelist = pm.isIgnoringBatteryOptimizations(getPackageName());
		}
		return inWhitelist;
	}
	
	/**
	 * The parent of the cache directory is the app's data directory. Every entry in it except lib
	 * is deleted recursively, which removes caches, files and settings stored there.
	 */
	public static void clearAppData() {
		File appCache = getContext().getCacheDir();
		File topDir = new File(appCache.getParent());
		if (topDir.exists()) {
		    String[] children = topDir.list();

			for (String fname : children) {
   	      		if (!fname.equals("lib")) {
   	      			deleteFileOrDir(new File(topDir, fname));
   	      		}
		    }
		}
	}
	
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Scales by the display density: 10 dp on a screen with density 2.0 gives 20.0 pixels.
	 */
	public static float convertDpsToPixels(int dps) {
		return TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dps, Utils.getResources().getDisplayMetrics());
	}

	/**
	 * Synchronized so that only one dump runs at a time. The file goes to the root of external
	 * storage and is named after the application. Any failure is logged, not thrown.
	 */
	public synchronized static void createHeapDump()
	{
    	// creating heap dump file in external dir
    	try {
    		String fileName = Environment.getExternalStorageDirectory().getPath() 
    				+ "/" + getApplicationName() + ".hprof";
  			AndroidLog.d(Utils.class.getSimpleName(), 
  					"Dump hprof data to file: " + fileName);
    		Debug.dumpHprofData(fileName);
    	} catch (Exception e) {
    		AndroidLog.e(Utils.class.getSimpleName(), "Unable to dump hprof data", e);
    	}
	}

	/**
	 * Deletes children before their directory, because File.delete removes only empty directories.
	 * The delete results are not checked.
	 */
	private static void deleteFileOrDir(File target) {
		if (target == null) return;
		
		if (target.isDirectory()) {
			String[] children = target.list();
			for (int i = 0; i < children.length; i++) {
				deleteFileOrDir(new File(target, children[i]));
			}
			target.delete();
		} else {
			target.delete();
		}
	}
	
	/**
	 * Builds the File through the IO factory and returns false if either that step or the
	 * existence check throws.
	 */
	public static boolean fileExists(String filePath) {
	    boolean exists = false;
	    try {
	    	exists = Factories.getIOFactory().newFile(filePath).exists();
	    } catch (Exception e) {
    		AndroidLog.e(Utils.class.getSimpleName(), "fileExists() Exception", e);
	    }
	    return exists;
	}
		
	/**
	 * Sets regular or thin directly, without looking at the view's current style.
	 */
	public static void forceThinFont(TextView tv, boolean regularFontInsteadOfThin) {
		if (tv ==null) return;
		if (regularFontInsteadOfThin) {
			tv.setTypeface(mainRegular);
		} else {
			tv.setTypeface(mainThin);
		}
	}

	public static String getAltApplicationName() {
		return getResourceString("app_name_alt");
	}

	/**
	 * Android build API level.
	 * 
	 * @return Build.VERSION.SDK_INT
	 */
	@Deprecated
	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * One brand replaces the app_name resource with a fixed name; every other brand uses the
	 * resource.
	 */
	public static String getApplicationName(){
		if(Utils.isConnPortal()){
			return "ConneXionONE"; 
		}
		return getResourceString("app_name");
	}

	public static String getBaseBrandName() {
		return getResourceString("app_base_brand");
	}

	/**
	 * Reads the sticky battery broadcast by passing a null receiver. The level is scaled to a
	 * percentage with integer division: level 45 of scale 100 gives "45%", and level 7 of scale 10
	 * gives "70%".
	 */
	public static String getBatteryLevel() {
	    Intent batteryIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    if (batteryIntent != null) {
		    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		    return String.valueOf(level * 100 / scale) + "%";
	    }
	    return "unknown";
	}

	public static String getBillingType() {
		return getResourceString("app_billing_type");
	}

	public static String getBrandName() {
		return getResourceString("app_brand");
	}

	public static String getBuildDate() {
		return getResourceString("app_build_date");
	}

	public static String getBuildJobName() {
		return getResourceString("app_build_job");
	}

	public static String getBuildPlatform() {
		return getResourceString("app_platform");
	}


	public static String getBuildType() {
		return getResourceString("app_build_type");
	}
	
	/**
	 * Counts consecutive cpuN directories starting at cpu0, stops at the first gap and caps the
	 * count at 8. With cpu0 to cpu3 present, the loop stops at i = 4 and returns 4. An emulator is
	 * reported as one core without probing.
	 */
	public static synchronized int getCPUCount() {
		if (sCpuCount == 0) {
			if (!isEmulator()) {
				// count the /sys/devices/system/cpu/cpuN directories
				int lMaxCPU = 8;
				for (int i=0; i<lMaxCPU; i++) {
					boolean lCpuDirExists;
					try {
						lCpuDirExists = new File(String.format("/sys/devices/system/cpu/cpu%d", i)).exists();
					} catch (Exception e) {
						AndroidLog.e("Utils", "fileExists() Exception", e);
						lCpuDirExists = false;
					}
					if (!lCpuDirExists)
					{	//as long as there is a CPU(i) directory...
						lMaxCPU = i;
						break;
					}
				}

				// A result of 0 is stored, but 0 also means not cached, so the next call probes
				// again.
				if (lMaxCPU == 0) {
					AndroidLog.e("Utils", "getCPUCount() failed");
				}
				
				sCpuCount = lMaxCPU;
			} else {
				sCpuCount = 1;		// Emulator has only 1 CPU :-)
			}
        }
		
		return sCpuCount;
	}
	
	public static String getCPUCountDesc() {
		int cores = getCPUCount();
		
		if (cores == 0) {
			return "unknown";
		}
		else if (cores == 1) {
			return "1 core";
		}
		else {
			return Integer.toString(cores) + " cores";
		}		
	}
	
	/**
	 * Reads the first line of the cpu0 maximum-frequency file as kHz, for example 1500000 for 1.5
	 * GHz. An emulator is fixed at 500000 without reading the file.
	 */
	public static synchronized int getCPUMaxFrequencyKHz() {
		
		if (sCpuFreqKHz == 0) {
			if (isEmulator()) {
				sCpuFreqKHz = 500 * 1000;	// Emulator has pretty slow CPU, about 500Mhz :-)
			}
			else {
				final String CPU_MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
				String freq = loadTextFile(CPU_MAX_FREQ_FILE, true);
				
				// If the file cannot be read, loadTextFile returns null and parseInt throws. The
				// value then stays 0 and is read again on the next call.
				try {
					sCpuFreqKHz = Integer.parseInt(freq);
				}
				catch (Exception ex) {
					AndroidLog.e("Utils", "getCPUMaxFrequencyKHz() Exception", ex);
					sCpuFreqKHz = 0;
				}
			}
        }
		
		return sCpuFreqKHz;
	}
	
	/**
	 * Level 0 reads stackTrace[3], and each higher level reads one frame further out. The result
	 * looks like "\t[pkg.Class.method:42]", with "called from: " added for levels above 0. Both
	 * init and getFilesDirectory pass 1.
	 */
	public static String getCallerStackStr(int level) {
		final int callerStackIndex = 3 + level;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		if (stackTrace.length <= callerStackIndex) {
			return "\t[Unknown]";
		}
		StackTraceElement caller = stackTrace[callerStackIndex]; 
		String className = caller.getClassName();
		final StringBuilder sb = new StringBuilder(80);
		sb.append("\t[");
	    
		if (callerStackIndex > 3) {
		    sb.append("called from: ");
		}
		
		final String curPackageName = "com.lanvino.";
		// Class names under the package prefix are shown without it; classes from other packages
		// keep their full names.
		if (className.startsWith(curPackageName)) {
	    	sb.append(className.substring(curPackageName.length()));
	    } else {
		    sb.append(className);
	    }
	    
		sb.append('.');			    
	    sb.append(caller.getMethodName());
	    final int lineNumber = caller.getLineNumber();
	    // getLineNumber gives -1 when the line is unknown, and then the colon and number are left
	    // out.
	    if (lineNumber != -1){
	    	sb.append(':');
	    	sb.append(lineNumber);
	    }
	    sb.append(']');
		
		return sb.toString();
	}

	public static int getContactDisplayOrder() {
		return mDisplayOrder;
	}

	public static int getContactSortOrder() {
		return mSortOrder;
	}

	/**
	 * Synchronized together with init and isInitialized, so readers see the context that init
	 * stored.
	 */
	public static synchronized Context getContext()
	{
		return context;
	}
	
	/**
	 * Free bytes on the data partition, computed in long. For example, 1,000,000 available blocks
	 * of 4096 bytes give 4,096,000,000, which is beyond the int range.
	 */
	public static long getDataStorageFree() {
		File data = Environment.getDataDirectory();
		StatFs stat = new StatFs(data.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Uses the same calculation as getDataStorageFree, but with the total block count.
	 */
	public static long getDataStorageTotal() {
		File data = Environment.getDataDirectory();
		StatFs stat = new StatFs(data.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	/**
	 * Creates the Device wrapper on first use and returns the same instance afterwards.
	 */
	public static Device getDevice() {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		if (mDevice == null) {
			mDevice = new Device(context);
		}
		return mDevice;
	}
	
	/**
	 * Builds the ID once and caches it, fallback results included. It reads the telephony device
	 * ID only when READ_PHONE_STATE is granted. A null or empty ID is replaced by the system
	 * serial number. If the Device reports the ID as buggy, "-" plus the serial is appended, for
	 * example "123456-ABC".
	 */
	public static String getDeviceId() {
		
		if (sDeviceId == null) {
			if (PermissionHandler.checkPermission(getContext(), Manifest.permission.READ_PHONE_STATE)) {
				sDeviceId = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
			
			if (sDeviceId == null) {
				AndroidLog.w("Utils", "getDeviceId() device ID is null, will use serial number");
				sDeviceId = getSystemSerialNumber();
			}
			else if (sDeviceId.equals("")) {
				AndroidLog.w("Utils", "getDeviceId() device ID is empty, will use serial number");
				sDeviceId = getSystemSerialNumber();
			}
			else if (getDevice().isDeviceIdBuggy()) {
				AndroidLog.w("Utils", "getDeviceId() device ID is buggy, will combine with serial number");
				sDeviceId += "-" + getSystemSerialNumber();
			}
			
			// These checks only log. The resulting value is returned as is, and a null result is
			// computed again on the next call.
			if (sDeviceId == null) {
				AndroidLog.e("Utils", "getDeviceId() failed, serial number is null!");
			}
			else if (sDeviceId.equals("")) {
				AndroidLog.e("Utils", "getDeviceId() failed, serial number is empty!");
			}
			else if (sDeviceId.equals("_unknown_")) {
				AndroidLog.e("Utils", "getDeviceId() failed, unable to get serial number!");
			}
        }
		return sDeviceId;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceManufacturerAndModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	public static String getDeviceModel() {		
		return Build.MODEL;
	}
	
	public static String getEncodedUrlString(String inputUrl) {
		URL url;
		URI uri;
		String result;
		
		try {
			url = new URL(inputUrl);
			uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
					url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			result = uri.toASCIIString().replace("%25", "%");
		} catch (Exception e) {
			Log.e("Utils", "error in getEncodedUrlString", e);
			return "";
		} 
		
		return result;
	}
	
    /**
     * Throws before logging if init has not run. The log line includes the frame chosen by
     * getCallerStackStr(1).
     */
    public static synchronized String getFilesDirectory() {

		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		AndroidLog.d("Utils", "Utils.getFilesDirectory() called, context = " + context 
				+ getCallerStackStr(1));
		
		return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Groups digits in threes using the default locale's symbols; 1234567 becomes "1,234,567" in
	 * an English locale.
	 */
	public static synchronized String getFormattedNum(long value) {
		return numberFmt.format(value);
	}
	
	/**
	 * Builds the message, the cause and one "at" line per frame, separated by newlines. Nested
	 * causes appear only through their toString.
	 */
	public static String getFormattedStackTraceString(Exception ex) {
		StringBuilder sb = new StringBuilder();
		sb.append("Exception message: ").append(ex.getMessage());
		sb.append("\n").append("Cause: ").append(ex.getCause());
		for (StackTraceElement o : ex.getStackTrace()){
			sb.append("\n").append("at ").append(o);
		}
		return sb.toString();
	}

	public static String getFullVersion() {
		return getVersion() + "." + getRevision();
	}

	/**
	 * Passes a size of 5000 to Log.getSystemLogAsString and logs the length of the text before
	 * returning it.
	 */
	public static String getHockeyAppCrashDescription()
	{
		int crashLogSize = 5000;
		String crashDescription = Log.getSystemLogAsString(crashLogSize);

		AndroidLog.d(Utils.class.getSimpleName(), 
				"Crash description size: " + crashDescription.length());
		
		return crashDescription;
	}

	/**
	 * Accepts only 4-byte or 16-byte arrays. Null gives null, and any other length gives an empty
	 * string.
	 */
	public static String getIpAddressAsText(byte[] arrAddr) {
		if (arrAddr == null) {
			AndroidLog.e(Utils.class.getSimpleName(), "Parameter arrAddr is null.");
			return null;
		}

		boolean isV6 = false;
		if (arrAddr.length == 4) {
			isV6 = false;
		} else if (arrAddr.length == 16) {
			isV6 = true;
		} else {
			AndroidLog.e(Utils.class.getSimpleName(), "Incorrect size of array arrAddr " + arrAddr.length);
			return "";
		}
		
		StringBuilder sb = new StringBuilder();

		if (isV6) {
			// Each pass uses two bytes, because i is also incremented inside the body, and joins
			// them into one 16-bit group. Masking the low byte with 0xFF and the sum with 0xFFFF
			// stops sign extension. No colon is added after the last pair, when i has reached 15,
			// so the result has eight groups.
			for (int i = 0; i < 16; ++i) {
				sb.append(((arrAddr[i] << 8) | (arrAddr[i + 1] & 0xFF)) & 0xFFFF);
				++i;
				if (i != 15) {
					sb.append(":");
				}
			}
		} else {
			for (int i = 0; i < arrAddr.length; ++i) {
				sb.append((short)((short)arrAddr[i] & 0xFF));
				if (i != arrAddr.length - 1) {
					sb.append(".");
				}
			}
		}
		
		return sb.toString();
	}

	public static String getLongApplicationName(){
		if(Utils.isConnPortal()){
			return "ConneXionONE"; 
		}
		return getResourceString("app_name_long");
	}

	public static String getLongVendorName() {
		return getResourceString("app_vendor_long");
	}
	
	/**
	 * Both wav files live in the app's private files directory. The path is built whether or not
	 * the file exists.
	 */
	public static String getMoHFilePath(boolean placeInterrupt)
	{
		String strFileName = null;
		String path = getContext().getFilesDir().getAbsolutePath() + File.separator;
		if(placeInterrupt)
		{
			strFileName = "interrupt.wav";
		}
		else
		{
			strFileName = "hold.wav";
		}
		String strPath = path + strFileName;
		Log.w("Utils", "Get MoH File Path: " + strPath);
		return strPath;
	}
	
	public static String getPackageName() {

		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		return context.getPackageName();
	}
	
	public static String getPartBeforeAtSign(String address) {
		String result;
		if (address == null) {
			result = "";
		} else {
			result = address.trim();
			int atPos = result.indexOf("@");
			if (atPos >= 0) {
				if (atPos == 0) {
					result = "";
				} else {
					result = result.substring(0, atPos);
				}
			}
		}
		
		return result;
	}
	
	public static String getPlatform() {
		return isTabletApp() ? "androidtablet" : "android";
	}

	public static String getProjectName() {
		return getResourceString("app_project");
	}
	
	/**
	 * Resolves the name at run time with getIdentifier, which returns 0 for an unknown name, and
	 * throws in that case. The bitmap is decoded and wrapped in a new drawable on every call.
	 */
	public static BitmapDrawable getResourceBitmapDrawable(String name) {		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");
	
		int id = context.getResources().getIdentifier(name, "drawable", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find drawable resource, name = " + name);
		}
		
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
		return new BitmapDrawable(bm);
	}

	/**
	 * Uses the same lookup as getResourceBitmapDrawable, but returns the platform drawable for the
	 * ID.
	 */
	public static Drawable getResourceDrawable(String name) {		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "drawable", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find drawable resource, name = " + name);
		}

		return context.getResources().getDrawable(id);
	}

	/**
	 * The drawable-ID, ID, layout, raw and string-ID lookups all throw RuntimeException when
	 * getIdentifier reports 0. Only getResourceString tolerates a missing name.
	 */
	public static int getResourceDrawableId(String name) {		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "drawable", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find drawable resource, name = " + name);
		}

		return id;
	}

	public static int getResourceId(String name) {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "id", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find ID resource, name = " + name);
		}
		return id;
	}

	public static int getResourceLayoutId(String name) {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "layout", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find layout resource, name = " + name);
		}
		return id;
	}

	public static InputStream getResourceRaw(String name){
		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "raw", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find raw resource, name = " + name);
		}
		return context.getResources().openRawResource(id);
	}

	/**
	 * A missing string does not throw: the method logs and returns the name it was given. Callers
	 * rely on this by treating a result equal to the name as not found. The build flags compare
	 * the result with "1", which a missing name never equals.
	 */
	public static String getResourceString(String name) {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "string", getPackageName());
		
		if (id == 0) {
			AndroidLog.d("Utils", "Could not find string resource, name = " + name);
		}
		else
		{
			name = context.getString(id);
		}

		return name;
	}

	/**
	 * Finds user-facing text for an error code and its description in up to three lookups. Each
	 * lookup runs only if the previous one gave null, blank text or its own name back. Null or
	 * blank input is returned as is.
	 */
	public static String getResourceStringForSDK(int code, String value) {
		
		if (value == null || value.trim().length() == 0) {
			return value;
		}
		
		String resourceName = value.trim();
		String resourceValue = null;
		
		// Looking for resource named same as string value
		try
		{	
			resourceValue = getResourceString(resourceName);
		}
		catch (Exception ex) {
			// We can ignore this exception
		}
		
		// If resource value is empty looking for default SDK string
		if (resourceValue == null || resourceValue.trim().equals("") || resourceValue.equals(resourceName)){
			// Second lookup: strip a leading "<code> -", trim, upper-case and remove spaces. For
			// code 486 and "486 - Busy Here", the name tried is BUSYHERE.
			final String sipErrCodeDelimiter = code + " -";
			// Removing code from SIP error description and replacing it with respective user-friendly resource name 
			if (resourceName.startsWith(sipErrCodeDelimiter)) {
				resourceName = resourceName.substring(sipErrCodeDelimiter.length());
			}
			resourceName = resourceName.trim();
			resourceName = resourceName.toUpperCase();
			resourceName = resourceName.replaceAll(" ", "");
			
            try
    		{	
            	resourceValue = getResourceString(resourceName);
    		}
    		catch (Exception ex) {
    			// We can ignore this exception
    		}
		}
		
		// If resource value is empty looking for resource name by code
		if (resourceValue == null || resourceValue.trim().equals("") || resourceValue.equals(resourceName)){
	    	try
			{	
				// Third lookup, by numeric code alone. Codes not listed fall back to the tUnknown
				// resource.
				switch (code) {
					case 400: resourceName = "tSipErr_400_BAD_REQUEST"; break;
					case 401: resourceName = "tSipErr_401_UNAUTHORIZED"; break;
					case 403: resourceName = "tSipErr_403_FORBIDDEN"; break;
					case 404: resourceName = "tSipErr_404_NOT_FOUND"; break;
					case 405: resourceName = "tSipErr_405_METHOD_NOT_ALLOWED"; break;
					case 406: resourceName = "tSipErr_406_NOT_ACCEPTABLE"; break;
					case 407: resourceName = "tSipErr_407_PROXY_AUTHENTICATION_REQUIRED"; break;
					case 408: resourceName = "tSipErr_408_REQUEST_TIMEOUT"; break;
					case 413: resourceName = "tSipErr_413_REQUEST_ENTITY_TOO_LARGE"; break;
					case 414: resourceName = "tSipErr_414_REQUEST_URI_TOO_LONG"; break;
					case 415: resourceName = "tSipErr_415_UNSUPPORTED_MEDIA_TYPE"; break;
					case 416: resourceName = "tSipErr_416_UNSUPPORTED_URI_SCHEME"; break;
					case 420: resourceName = "tSipErr_420_BAD_EXTENTION"; break;
					case 421: resourceName = "tSipErr_421_EXTENTION_REQUIRED"; break;
					case 422: resourceName = "tSipErr_422_SESSION_INTERVAL_TOO_SMALL"; break;
					case 423: resourceName = "tSipErr_423_INTERVAL_TOO_BRIEF"; break;
					case 433: resourceName = "tSipErr_433_ANONYMITY_DISALLOWED"; break;
					case 480: resourceName = "tSipErr_480_TEMPORARILY_UNAVAILABLE"; break;
					case 481: resourceName = "tSipErr_481_CALL_TRANSACTION_DOES_NOT_EXIST"; break;
					case 483: resourceName = "tSipErr_483_TOO_MANY_HOPS"; break;
					case 484: resourceName = "tSipErr_484_ADDRESS_INCOMPLETE"; break;
					case 486: resourceName = "tSipErr_486_BUSY_HERE"; break;
					case 487: resourceName = "tSipErr_487_REQUEST_TERMINATED"; break;
					case 488: resourceName = "tSipErr_488_NOT_ACCEPTED_HERE"; break;
					case 489: resourceName = "tSipErr_489_BAD_EVENT"; break;
					case 491: resourceName = "tSipErr_491_REQUEST_PENDING"; break;
					case 493: resourceName = "tSipErr_493_UNDECIPHERABLE"; break;
					case 500: resourceName = "tSipErr_500_SERVER_INTERNAL_ERROR"; break;
					case 501: resourceName = "tSipErr_501_NOT_IMPLEMENTED"; break;
					case 502: resourceName = "tSipErr_502_BAD_GATEWAY"; break;
					case 503: resourceName = "tSipErr_503_SERVICE_UNAVAILABLE"; break;
					case 504: resourceName = "tSipErr_504_SERVER_TIME_OUT"; break;
					case 505: resourceName = "tSipErr_505_VERSION_NOT_SUPPORTED"; break;
					case 513: resourceName = "tSipErr_513_MESSAGE_TOO_LARGE"; break;
					case 600: resourceName = "tSipErr_600_BUSY_EVERYWHERE"; break;
					case 603: resourceName = "tSipErr_603_DECLINE"; break;
					case 604: resourceName = "tSipErr_604_DOES_NOT_EXIST_ANYWHERE"; break;
					case 606: resourceName = "tSipErr_606_NOT_ACCEPTABLE"; break;

					default: resourceName = "tUnknown"; break;
	             }
	             
	             resourceValue = getResourceString(resourceName);
			}
			catch (Exception ex) {
				// We can ignore this exception
			}
		}		
		
		// If every lookup failed, the trimmed input text is returned.
		if (resourceValue == null || resourceValue.trim().equals("") || resourceValue.equals(resourceName)){
			// Using trimmed original value passed as the function's parameter
			resourceValue = value.trim();
		}
		       
		return resourceValue;
	}

	public static int getResourceStringId(String name) {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		int id = context.getResources().getIdentifier(name, "string", getPackageName());
		
		if (id == 0) {
			throw new RuntimeException("Could not find string resource, name = " + name);
		}
		return id;
	}
	
	public static Resources getResources() {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		return context.getResources();
	}

	public static String getRevision() {
		return getResourceString("app_revision");
	}

	/**
	 * Returns the expected path of ring.wav in the files directory without checking that the file
	 * exists.
	 */
	public static String getRingFilePath()
	{
		String path = getContext().getFilesDir().getAbsolutePath() + File.separator;
		String strPath = path + "ring.wav";
		Log.w("Utils", "Get RingTone File Path: " + strPath);
		return strPath;
	}
	
	public static String getSdkBuildStamp() {
		return getResourceString("app_sdk_build");
	}
	
	/**
	 * Reads the ro.serialno system property through reflection, because the SystemProperties class
	 * is not in the public SDK. Any failure stores "_unknown_". The first result is kept for the
	 * life of the process.
	 */
	public static String getSystemSerialNumber() {
		if (sSystemSerialNumber == null) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				sSystemSerialNumber = (String) get.invoke(c, "ro.serialno");
			} catch (Exception e) {
				sSystemSerialNumber = "_unknown_";
			}
		}
		
		return sSystemSerialNumber;
	}

	/**
	 * Returns the timer time in seconds with precision depending
	 * on the capabilities of the platform
	 * @return double time in seconds
	 */ 
	public static double getTimer() {
		// nanoTime has no fixed origin, so only the difference between two calls is meaningful.
		final double billion = 1000.0 * 1000.0 * 1000.0;
		return (double) System.nanoTime() / billion;
	}

	/**
	 * Synchronized because it shares the cached prefix fields. Returns local time as yyyy-MM-dd
	 * HH:mm:ss.SSS. The date-and-hour part is formatted only when it changes, and the rest is
	 * padded by hand.
	 */
	public static synchronized String getTimestamp() {
		Calendar cal = Calendar.getInstance();
		int thisYear = cal.get(Calendar.YEAR);
		int thisMonth = cal.get(Calendar.MONTH) + 1;
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);
		int thisHour = cal.get(Calendar.HOUR_OF_DAY);        
		int thisMin  = cal.get(Calendar.MINUTE);        
		int thisSec  = cal.get(Calendar.SECOND);
		int thisMsec  = cal.get(Calendar.MILLISECOND);

		if (    thisYear  != prevYear
				|| thisMonth != prevMonth
				|| thisDay   != prevDay
				|| thisHour  != prevHour
		)
		{
			prevDateHourStr = String.format("%04d-%02d-%02d %02d:", 
					thisYear, thisMonth, thisDay, thisHour);
			prevYear = thisYear;
			prevMonth = thisMonth;
			prevDay = thisDay;
			prevHour = thisHour;
		}

		final StringBuilder sb = new StringBuilder(prevDateHourStr);
		// Manual zero padding: minute 5, second 7 and millisecond 42 append "05:07.042".
		if (thisMin < 10) sb.append('0');
		sb.append(thisMin);
		sb.append(':');
		if (thisSec < 10) sb.append('0');
		sb.append(thisSec);
		sb.append('.');
		if (thisMsec < 100) sb.append('0');
		if (thisMsec < 10) sb.append('0');
		sb.append(thisMsec);
		
		return sb.toString();
	}

	public static String getVendorName() {
		return getResourceString("app_vendor");
	}

	/**
	 * Caches the package versionName. A failed lookup stores an empty string, which
	 * TextUtils.isEmpty treats as missing, so the lookup is retried on the next call.
	 */
	public static String getVersion(){

		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		if(TextUtils.isEmpty(sAppVersion))
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(getPackageName(), 0);
				sAppVersion = info.versionName;
			} catch (Exception e) {
				sAppVersion = "";
			}
		}

		return sAppVersion;
	}

	public static String getVersion3() {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		if (sAppVersionShort == null) {
			String version = getVersion();
			int len = version.length();
			int cnt = 0;
			int i;
			for (i = 0; i < len; ++i) {
				if (version.charAt(i) == '.') {
					++cnt;
					if (cnt >= 3) {
						break;
					}
				}
			}
			
			sAppVersionShort = version.substring(0, i);
		}
		
		return sAppVersionShort;
	}

	/**
	 * True when the device declares GSM or CDMA telephony. The answer is cached as 1 or 0.
	 */
	public static boolean hasTelephony() {
		if (sHasTelephony < 0) {
			boolean isGsm = false;
			boolean isCdma = false;

			final PackageManager pm = context.getPackageManager();			
			// Below API level 5, hasSystemFeature is called through reflection. If reflection
			// fails, GSM is set to false.
			if (getApiLevel() < 5) {
				// do reflection: context.getPackageManager().hasSystemFeature("android.hardware.telephony.gsm");
				// do reflection: context.getPackageManager().hasSystemFeature("android.hardware.telephony.cdma");
				Class[] sig = new Class[1];
				sig[0] = String.class;
				try {
					Method hasSystemFeat = pm.getClass().getMethod("hasSystemFeature", sig);
					
					Object[] o = new Object[1];
					o[0] = "android.hardware.telephony.gsm";
					Object ret = hasSystemFeat.invoke(pm, o);
					
					if (ret instanceof Boolean) {
						isGsm = ((Boolean) ret).booleanValue();
					} else {
						isGsm = false;
					}
					
					o[0] = "android.hardware.telephony.cdma";
					ret = hasSystemFeat.invoke(pm, o);
					
					if (ret instanceof Boolean) {
						isCdma = ((Boolean) ret).booleanValue();
					} else {
						isCdma = false;
					}
				} catch (Exception e) {
					isGsm = false;
				}
			} else {
				isGsm = context.getPackageManager().hasSystemFeature("android.hardware.telephony.gsm");			
				isCdma = context.getPackageManager().hasSystemFeature("android.hardware.telephony.cdma");
			}

			if (isGsm || isCdma) {
				sHasTelephony = 1;
			} else {
				sHasTelephony = 0;
			}
		}
		
		return (sHasTelephony == 1);
	}
	
	public static void hideKeyboardFromActivity(Activity activity) {
		if (activity == null) {
			AndroidLog.e(Utils.class.getSimpleName(), "Null parameter passed. Cannot close keyboard.");
			return;
		} //else
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// When no view has focus, a new unattached View is created so that getWindowToken can
		// still be called.
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
	}

	public static void hideKeyboardFromFragment(Context cxt, View view) {
		if ((cxt == null) || (view == null)) {
			AndroidLog.e(Utils.class.getSimpleName(), "Null parameter passed. Cannot close keyboard.");
			return;
		}
		
		InputMethodManager imm = (InputMethodManager) cxt.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Stores the context once. Later calls without reInit return at once and only warn when a
	 * different context is passed. With reInit, the context is replaced and the typefaces are
	 * loaded again; Typeface.createFromAsset throws if a font asset is missing.
	 */
	public synchronized static void init(Context ctx, boolean reInit) {
		
		AndroidLog.d("Utils", "Utils.init() called, appContext = " + ctx + getCallerStackStr(1));
		
		if (ctx == null) {
			throw new RuntimeException("Invalid application context (null)");
		} else if (context != null && !reInit) {
			if (context != ctx) {
				AndroidLog.w("Utils", "Utils already initialized, different context" + getCallerStackStr(1));
			}
			return;
		}
		
		context = ctx;
		
		// The values read here are not used. Their only effect is a debug log line for each name
		// the package does not define.
		getResourceString("app_brand");
		getResourceString("app_base_brand");
		getResourceString("app_vendor");
		getResourceString("app_vendor_long");
		getResourceString("app_name");
		getResourceString("app_name_long");
		getResourceString("app_name_alt");
		getResourceString("app_project");
		getResourceString("app_revision");
		getResourceString("app_build_job");
		getResourceString("app_build_date");
		getResourceString("app_platform");
		getResourceString("app_debug");		
		
		mainThin = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Thin.ttf");
		mainRegular = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
		mainBold = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Bold.ttf");
		mainMono = Typeface.createFromAsset(context.getAssets(),"fonts/Mono.ttf");
	}
	
	/**
	 * Stores the values as given, without checks, for the two contact-order getters to return.
	 */
	public static void initContactOrder(int displayOrder, int sortOrder) {
		mDisplayOrder = displayOrder;
		mSortOrder = sortOrder;
		AndroidLog.d("Utils", "displayOrder: "+ displayOrder + " sortOrder: " + sortOrder);
	}

	public static boolean isARMv7CPU() {
		
		// Only the first line that starts with CPU architecture is used, and the CPU counts as
		// ARMv7 if that line contains a 7 anywhere.
		if (sCpuIsArmv7 == -1) {
			// no ARMv7 cache yet
			
			// try to read here: /proc/cpuinfo
			AndroidLog.d("Utils", "isARMv7CPU() parsing /proc/cpuinfo for CPU architecture");
			
            // Set before parsing, so an unreadable or unmatched file leaves the answer cached as
            // no, and the file is not parsed again.
            sCpuIsArmv7 = 0;		// parsing not completed, consider it as "no"
            final ArrayList<String> lines = Utils.loadTextFileToArray("/proc/cpuinfo");
            
            if (lines != null) {
            	String delim = "CPU architecture";
            	for (String line : lines) {
            	    if (line.startsWith(delim)) {
            	        // it would be nice to properly parse cpuinfo format, but a trivial search will do
            	        if (line.contains("7")) {
                			sCpuIsArmv7 = 1;
            	        }
            	        break;
            	    }
            	}
            }
		}
		
    	return sCpuIsArmv7 == 1;
	}
	
	public static boolean isAirWatchBuild() {
		return getResourceString("app_airwatch").equals("1");
	}
	
	/**
	 * Like the other brand checks, compares the app_brand string exactly. The startsWith variants
	 * accept any brand that begins with the given text.
	 */
	public static boolean isBTHipcom() {
		return getBrandName().equals("BTHipcom");
	}
	
	public static boolean isBigRiver() {
		return getBrandName().equals("BigRiver");
	}
	
	public static boolean isBofA() {
		return getBrandName().startsWith("BofA");
	}
	
	public static boolean isBriaCCS() {
		return getBrandName().equals("BriaCCS");
	}
	
	public static boolean isBria() {
		return getBrandName().equals("Bria");
	}

	public static boolean isBriaMobile() {
		return getBrandName().equals("BriaMobile");
	}

	public static boolean isCallmela() {
		return getBrandName().equals("Callmela");
	}

	/** Brands whose registrations are reported to the licence tracking server. */
	public static boolean isLicenseTrackingRequired() {
		return isMTT();
	}

	public static boolean isSamsung() {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	/** The Samsung Galaxy Tab (GT-P1000). */
	public static boolean isSamsungP1000() {
		return getDeviceModel().equals("GT-P1000");
	}

	public static boolean isMotorolaDroidPro() {
		return getDeviceModel().equals("DROID PRO");
	}

	public static int getScreenWidthInPixels() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightInPixels() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}

	/** The file names (with extension, e.g. "help.htm") of the raw resources listed in rawClass. */
	public static ArrayList<String> getListOfRawResourceNames(Class<?> rawClass) {
		// Reads each public field of the given raw class as a resource ID and asks Resources for
		// its file path; a path res/raw/help.htm yields help.htm. Fields whose value cannot be
		// read are logged and skipped.
		ArrayList<String> names = new ArrayList<String>();
		TypedValue value = new TypedValue();
		for (java.lang.reflect.Field field : rawClass.getFields()) {
			try {
				getContext().getResources().getValue(field.getInt(null), value, true);
				String path = String.valueOf(value.string);
				names.add(path.substring(path.lastIndexOf('/') + 1));
			} catch (Exception e) {
				AndroidLog.e("Utils", "getListOfRawResourceNames: " + field.getName(), e);
			}
		}
		return names;
	}

	/** The text of the raw resource of that name (without extension), or null if it cannot be read. */
	public static String loadRawResourceTextFile(String name) {
		// An unknown name returns null before any stream is opened. Otherwise the whole resource
		// is read in 4 KB chunks and decoded as UTF-8.
		int id = getContext().getResources().getIdentifier(name, "raw", getPackageName());
		if (id == 0)
			return null;
		InputStream in = null;
		try {
			in = getContext().getResources().openRawResource(id);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (IOException e) {
			AndroidLog.e("Utils", "loadRawResourceTextFile: " + name, e);
			return null;
		} finally {
			close(in);
		}
	}

	/** Writes the text to the application's private file of that name. */
	public static boolean savePrivateTextFile(String fileName, String text) {
		java.io.OutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name. Only IOException is caught, so
			// a null text throws out of the method.
			out = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			AndroidLog.e("Utils", "savePrivateTextFile: " + fileName, e);
			return false;
		} finally {
			close(out);
		}
	}

	/** Samsung Galaxy 551 (GT-I5510). */
	public static boolean isSamsungGT5510() {
		return getDeviceModel().startsWith("GT-I5510");
	}

	/** HTC devices, which have their own contacts application. */
	public static boolean isExceptionDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("HTC");
	}

	public static boolean isHTCEvo4G() {
		return getDeviceModel().equals("PC36100");
	}

	public static boolean isMotorolaAtrix() {
		return getDeviceModel().equals("MB860");
	}

	public static boolean isMotorolaDroidX2() {
		return getDeviceModel().equals("DROID X2");
	}

	public static boolean isAnyMotorolaMilestone() {
		return getDeviceModel().startsWith("Milestone");
	}

	/** Android 2.0 (API level 5) or newer. */
	public static boolean isFirmware20orNewer() {
		return getApiLevel() >= 5;
	}

	public static String getFirmwareVersion() {
		return getDevice().getFirmwareVersion();
	}

	public static String getOS() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/** The text with control characters shown as '?', e.g. for a table in the log. */
	public static String getPrintableString(String text) {
		// \p{Cntrl} matches ASCII control characters, so each tab or newline becomes "?".
		return text.replaceAll("\\p{Cntrl}", "?");
	}

	public static boolean isCompatible(int apiLevel) {
		return getApiLevel() >= apiLevel;
	}
	
	public static boolean isConnPortal() {
		return getBrandName().equals("ConnPortal");
	}

	/**
	 * Checks only the type of the active network, so the result is false when Wi-Fi is connected
	 * but another network is active. isWifiConnected asks about the Wi-Fi network directly.
	 */
	public static boolean isConnectedToWiFi() {
		boolean result = false;
		
		ConnectivityManager connManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo netInfo = null;
			
			// A failed query is logged and treated as having no active network.
			try {
				netInfo = connManager.getActiveNetworkInfo();
			} catch (Exception e) {
				AndroidLog.d("Utils", "Unexpected e8 = " + e);
				Log.e("Utils", "Unexpected e9 = " + e);
			}

			if (netInfo != null) {
				result = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			}
		}
		
		return result;
	}

	public static boolean isDebug() {
		return getResourceString("app_debug").equals("1");
	}
	
    /**
	 * <p>
	 * Checks if the character is a delimiter.
	 * </p>
	 * 
	 * @param ch
	 *            the character to check
	 * @param delimiters
	 *            the delimiters
	 * @return true if it is a delimiter, false otherwise
	 */
	private static boolean isDelimiter(char ch, char[] delimiters) {
		// Null delimiters mean any whitespace, as Character.isWhitespace defines it.
		if (delimiters == null) {
			return Character.isWhitespace(ch);
		}
		for (char delimiter : delimiters) {
			if (ch == delimiter) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDisplayResolutionSupported() {
		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");
		
		// A missing supportedResolution bool resource counts as unsupported.
		int id = context.getResources().getIdentifier("supportedResolution", "bool", getPackageName());
		
		if (id == 0) {
			// we will consider unsupported resolution by default 
			return false;
		}
		else {
			return context.getResources().getBoolean(id); 
		}
	}
	
	public static boolean isDualCoreCPU() {
		int cores = getCPUCount();
		return cores >= 2;
	}
	
	public static boolean isEclipse() {
		return (getRevision().equals("[Unknown]") || getRevision().equals("[Eclipse]"));
	}
	
	public static boolean isEclipseBuild() {
		return (getBuildJobName().equals("Unknown") || getBuildJobName().equals("Eclipse"));
	}

	public static boolean isEmulator() {
		// Recognises the emulator only by the model name sdk. getCPUCount and
		// getCPUMaxFrequencyKHz use this to skip their file reads.
		return getDeviceModel().equals("sdk"); // works on emulator
	}
	
	public static boolean isGenbandAny() {
		return getBrandName().startsWith("GENBAND");
	}

	public static boolean isGoodDynamicsBuild() {
		return getResourceString("app_gooddynamics").equals("1");
	}
	
	public static boolean isHTCWildfire() {
		return getDeviceModel().equals("HTC Wildfire");

	}

	public synchronized static boolean isInitialized() {
		if (context == null) {
			return false;
		} //else
		return true;
	}
	
	public static boolean isIristel() {
		return getBrandName().equals("Iristel");
	}

	public static boolean isMTT()
	{
		return getBrandName().equals("MTT");

	}

	public static boolean isMainThread() {
		// Tests the thread name, so any other thread named main also passes.
		return Thread.currentThread().getName().equals("main");
	}

	public static boolean isMaxis() {
		return getBrandName().equals("Maxis");
	}

	/**
	 * True when either the brand string or the base brand string matches.
	 */
	public static boolean isMetaswitch() {
		return ((getBrandName().equals("Metaswitch")) || (getBaseBrandName().equals("Metaswitch")));
	}
	
	/** A data network is connected, so the Internet can be reached. */
	public static boolean hasInternetSupport() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	public static boolean isWifiEnabled() {
		WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	public static boolean isMobileNetworkEnabled() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // isAvailable reports whether the mobile network could be used, not whether it is
	    // connected.
	    return (mobileNetwork != null) && mobileNetwork.isAvailable(); // mobile network could be disabled
	}

	public static boolean isNeonSupportedCPU() {
		// Parses the same way as isARMv7CPU, but uses the first Features line and looks for neon.
		// The answer is cached as no before parsing, so a failure is not retried.
		if (sCpuIsNeon == -1) {
			// no NEON cache yet
			
			// try to read here: /proc/cpuinfo
			AndroidLog.d("Utils", "isNeonSupportedCPU() parsing /proc/cpuinfo for CPU features");
			
			sCpuIsNeon = 0;		// parsing not completed, consider it as "no"
	        final ArrayList<String> lines = Utils.loadTextFileToArray("/proc/cpuinfo");
	        
	        if (lines != null) {
	        	String delim = "Features";
	        	for (String line : lines) {
	        	    if (line.startsWith(delim)) {
	        	        if (line.contains("neon")) {
	        	        	sCpuIsNeon = 1;
	        	        }
	        	        break;
	        	    }
	        	}
	        }
		}
		
    	return sCpuIsNeon == 1;
	}
	
	public static boolean isPhytter() {
		return getBrandName().equals("Phytter");
	}
	
	public static boolean isRogersAny() {
		return getBrandName().startsWith("Rogers");
	}
	
	public static boolean isRooted(){
		// True if an su binary exists in either system directory.
		return fileExists("/system/xbin/su") || fileExists("/system/bin/su");
	}
	
	public static boolean isSIMcardAvailable() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Every state except SIM_STATE_ABSENT counts as available, including an unknown state.
		int state = tm.getSimState();
		return !(state == TelephonyManager.SIM_STATE_ABSENT);
	}
	
	public static boolean isSatcom() {
		return getBrandName().equals("Satcom");
	}

	public static boolean isScreenOn() {
	    return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}
	
	public static boolean isSlowCPU() {
		// A frequency of 0 means unknown and is never called slow. Otherwise anything under
		// 950,000 kHz (950 MHz) is slow, for example 800000.
		int freqKHz = getCPUMaxFrequencyKHz();
		return (freqKHz > 0 && freqKHz < 950 * 1000); 
	}

	public static boolean isSmartPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// requires a phone type and a SIM card whose state is known and not absent
		return (!(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				 && !(tm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)
				 && !(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT));
	}
	
	/** The device screen is of the extra-large size class. */
	public static boolean isHugeScreenSize() {
		if (sIsHugeScreenSize < 0) {
			// Masks the size bits out of screenLayout and compares them with the extra-large
			// class; the answer is cached after the first call.
			int size = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			sIsHugeScreenSize = size >= Configuration.SCREENLAYOUT_SIZE_XLARGE ? 1 : 0;
		}
		return sIsHugeScreenSize == 1;
	}

	/**
	 * The tablet project is recognised by the app_project string; getPlatform uses this to choose
	 * its platform name.
	 */
	public static boolean isTabletApp() {
		return getProjectName().equals("BriaTablet");
	}

	/**
	 * Returns true early for 5-character models whose first four characters match one of the
	 * listed series. Otherwise, a files directory ending in /files must have a sibling lib
	 * directory that holds the probe library. Paths of any other shape are accepted with a
	 * warning, and any exception leaves the result false.
	 */
	public static boolean isValidInstallation() {
		boolean result = false;
		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		try {
			File filesDir = context.getFilesDir();
			if (!filesDir.exists()) {
				AndroidLog.e("Utils", "isValidInstallation() failed: cannot access files directory!");
			} else {
		        
				final String model = Utils.getDeviceModel();
				if (model.length() == 5) {
					String modelSeries = model.substring(0, 4);
					if (modelSeries.equals("C650")
							|| modelSeries.equals("C660")
							|| modelSeries.equals("C210")) {
						return true;
					}
				}
				
				String path = filesDir.getAbsolutePath();
				AndroidLog.e("Utils", "filesDir - " + path);
				boolean extracted = false;
				// For /data/data/pkg/files, the probe path is /data/data/pkg/lib/ followed by the
				// library file name.
				if (path.endsWith("/files")) {
					// determine extraction preference by analyzing filesDir
					path = path.substring(0, path.length() - "/files".length());
					path += "/lib";
					AndroidLog.e("Utils", "libDir - " + path);
					final String probeFile = path + "/libcpcapi2.so";
					extracted = new File(probeFile).exists();
					
					if (!extracted) {
						AndroidLog.e("Utils", "isValidInstallation() failed: required libraries not found!");
					} else {
						result = true;
					}
				} else {
					AndroidLog.w("Utils", "isValidInstallation() warning, files directory: " + path);
					result = true; // it hasn't 'files' suffix, DO NOT MARK AS INVALID!
				}
			}
		} catch (Exception ex) {
			AndroidLog.e("Utils", "isValidInstallation() exception", ex);
		}
		
		return result;
	}

	public static boolean isVeryFastCPU() {
		// Requires both at least 1,150,000 kHz and two or more cores. An unknown frequency of 0
		// never qualifies.
		int freqKHz = getCPUMaxFrequencyKHz();
		return (freqKHz >= 1150 * 1000 && isDualCoreCPU());
	}

	public static boolean isVoiceInputEnabled(Context context) {
		// True when at least one installed activity handles the speech-recognition intent.
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
		new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

		return activities.size() > 0;
	}

	public static boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (wifiNetwork != null) && (wifiNetwork.isConnected()); 
	}

	// One can call this function as many times as he wants
	// yet we do only load libraries once
	public synchronized static void loadCPLibraries() {
		AndroidLog.d("Utils", "Utils.loadCPLibraries() called");
		if (sNativeLibsLoaded) {
			return;
		}

		// The NEON and ARMv7 results are only computed and logged; the same four libraries are
		// loaded either way.
		boolean isNeonSupported = Utils.isNeonSupportedCPU();
		boolean isArm7Device = Utils.isARMv7CPU();
		boolean isArm7wNeon = isArm7Device && isNeonSupported;

		AndroidLog.d("Utils", "isNeonSupported = " + isNeonSupported);
		AndroidLog.d("Utils", "isArm7Device = " + isArm7Device);
		AndroidLog.d("Utils", "isArm7wNeon = " + isArm7wNeon);
		
		AndroidLog.d("Utils", "Loading native libraries...");
		// Any Throwable, such as UnsatisfiedLinkError, is wrapped in a RuntimeException. The
		// loaded flag stays false, so a later call tries every library again.
		try {
			System.loadLibrary("cpccrashreportv7");
			System.loadLibrary("cpcmarisav7");
			System.loadLibrary("cpcphonenumberv7");
			System.loadLibrary("cpcldapv7");
		} catch (Throwable t) {
			AndroidLog.e("Utils", "Error loading native libraries");
			throw new RuntimeException(t);
		}
		
		sNativeLibsLoaded = true;
		AndroidLog.d("Utils", "Native libraries loaded successfully");
	}
	
	public static String loadTextFile(String filename) {
		return loadTextFile(filename, false);
	}

	/**
	 * Requires init even though the file is opened by path. With onlyFirstLine, the first line is
	 * returned without its newline; otherwise every line gets a "\n" after it, so lines a and b
	 * read back as "a\nb\n". An empty file gives an empty string, and any failure gives null.
	 */
	public static String loadTextFile(String filename, boolean onlyFirstLine) {
		
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		StringBuilder sb = new StringBuilder();
        InputStreamReader is = null;
        BufferedReader reader = null;
        
        try {
            File file = new File(filename);
            is = new InputStreamReader(new FileInputStream(file), "UTF8");
            reader = new BufferedReader(is, 8192); // 8kB -> bigger buffer
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if (onlyFirstLine) {
                	break;
                }
                else {
                    sb.append("\n");
                }
            }
            // Closing and nulling the readers here means the finally block skips them. If an
            // exception is thrown first, the finally block closes them instead.
            reader.close();
            reader = null;
            is.close();
            is = null;
        } catch (Exception e) {
    		AndroidLog.e("Utils", "loadTextFile() Exception", e);
    		sb = null;
        } finally {
            close(reader);
            close(is);
        }
        
        return (sb != null ? sb.toString() : null);
    }	

	/**
	 * Reads like loadTextFile but returns one list entry per line, without line terminators.
	 * Returns null on failure and an empty list for an empty file.
	 */
	public static ArrayList<String> loadTextFileToArray(String filename) {
		if (!isInitialized())
			throw new RuntimeException("Utils not initialized (context = null)");

		ArrayList<String> lines = new ArrayList<String>();
		InputStreamReader is = null;
		BufferedReader reader = null;

		try {
			File file = new File(filename);
			is = new InputStreamReader(new FileInputStream(file), "UTF8");
			reader = new BufferedReader(is, 8192); // 8kB -> bigger buffer
			String line;

			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			reader = null;
			is.close();
			is = null;
		} catch (Exception e) {
			AndroidLog.e("Utils", "loadTextFileToArray() Exception", e);
			lines = null;
		} finally {
			close(reader);
			close(is);
		}

		return lines;
	}

	/** * * compose a string for relative time presentation * * */
	public static String makeFormattedTimeString(Date aTimeAndDate) {
		String timeWhenString;
		long whenSms = aTimeAndDate.getTime();
		long now = System.currentTimeMillis();

		int[] deltatable = {
				60, // sec
				60, // mins
				24, // hours
				7,  // week?
				12, // months
				Integer.MAX_VALUE // years
		};
		int idx = 0;
		long delta = now - whenSms;

		// The default text comes from DateUtils.formatSameDayTime, which shows a time for today
		// and a date otherwise. It is kept for future dates and for the current instant.
		timeWhenString = (String) DateUtils.formatSameDayTime(whenSms, now, DateFormat.SHORT, DateFormat.SHORT);

		if (delta > 0) 
		{
			delta = delta / 1000;
			Calendar calSms = Calendar.getInstance();
			calSms.setTime(aTimeAndDate);
			int dayOfWeekSms = calSms.get(Calendar.DAY_OF_WEEK);
			Calendar calNow = Calendar.getInstance();
			int dayOfWeekNow = calNow.get(Calendar.DAY_OF_WEEK);
			// Calendar weekdays run 1 to 7, so adding 7 before the modulo handles the week wrap:
			// Saturday seen on Sunday gives (1 - 7 + 7) % 7 = 1. The previous weekday within the
			// last 72 hours shows the single-day fuzzy text.
			if(((dayOfWeekNow - dayOfWeekSms + 7) % 7) == 1 && delta < (24*3600*3)) { //yesterday
				timeWhenString = getResourceString("fuzzyTime_single_day");
			} 
			else {

				// Divides the seconds by 60, 60 and then 24 while the value exceeds the current
				// unit, so idx ends as the unit reached. 5000 s becomes 83 min and then 1 h at idx
				// 2, which keeps the default text. 200000 s becomes 3333 min, 55 h and then 2 days
				// at idx 3, which shows the weekday name.
				while (deltatable[idx] < delta) {

					delta = delta / deltatable[idx];
					idx++;
				} 

				switch(idx) {
				
				case 3: // beyond today 
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
					timeWhenString = dateFormat.format(aTimeAndDate);
					break;
				default:
					break;
				}
			}
		}

		return timeWhenString;
	}

	/**
	 * Draws 128 random bits from SecureRandom, hashes their hex text with md5hash and keeps the
	 * first length characters. A length beyond the hash length returns the whole hash, and 0 or
	 * less returns an empty string.
	 */
	public static String makeRandomHex(int length) {
		if (length <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new BigInteger(128, new SecureRandom()).toString(16));
		String s = md5hash(sb.toString());
		return (s.length() <= length ? s : s.substring(0, length));
	}
	
	// MD5
    public static String md5hash(String strValue)
    {
    	// Concatenates Integer.toHexString of each digest byte after masking it to 0 to 255;
    	// getBytes uses the platform default charset. If MD5 is unavailable, the stack trace is
    	// printed and an empty string is returned.
    	String hashResult = "";

    	try{
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		byte[] aResult;
    		md.update(strValue.getBytes());
    		aResult = md.digest();
    		StringBuffer sbResult = new StringBuffer();

    		int iSize = aResult.length;
    		for(int i=0; i<iSize; i++)
    			sbResult.append(Integer.toHexString(0xFF & aResult[i]));
    		
    		hashResult = new String(sbResult);
    	}
    	catch(NoSuchAlgorithmException noEx)
    	{
    		noEx.printStackTrace();
    	}
    	
		return hashResult;
    }
    
    public static boolean nullSafeEquals(Object o1, Object o2) {
    	// Two nulls are equal; otherwise the first object's equals decides.
    	return (o1 == null ? o2 == null : o1.equals(o2));
    }
	
	public static String readRawTextFile(Context ctx, int resId) {
	    // Appends a newline after every line, the last one included, and decodes with the platform
	    // default charset. A read error returns an empty string. Both readers are closed on either
	    // path.
	    InputStream inputStream = ctx.getResources().openRawResource(resId);

	    final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	    final BufferedReader reader = new BufferedReader(inputStreamReader);

	    final StringBuilder text = new StringBuilder();
	    try {
			String line;
		    while ((line = reader.readLine()) != null) {
		        text.append(line).append('\n');
		    }
		    Utils.close(reader);
		    Utils.close(inputStreamReader);
	    } catch (IOException e) {
	    	Log.e("Utils", "Can't read from raw text resource", e);
		    Utils.close(reader);
		    Utils.close(inputStreamReader);
			return ""; 
		}

	    return text.toString();
	}	
	
	public static String repeatString(String source, int times) {
		// An empty source is returned as is. Otherwise the result is source repeated the given
		// number of times: "ab" and 3 give "ababab", and 0 gives an empty string. A negative count
		// makes the StringBuilder capacity negative, which throws.
		String destination = source;

		if (source.length() != 0) {
			final StringBuilder sb = new StringBuilder(source.length() * times);
			for (int i = 0; i < times; i++) {
				sb.append(source);
			}
			destination = sb.toString();
		}

		return destination;
	}

	// SHA-1 as upper-case, zero-padded hex
	public static String sha1hash(String strValue)
	{
		String hashResult= "";

		try{
			MessageDigest md= MessageDigest.getInstance("SHA-1");
			byte[] aResult;
			md.update(strValue.getBytes());
			aResult = md.digest();
			StringBuffer sbResult= new StringBuffer();
			
			int iSize= aResult.length;
			String strPart;
			// Upper-cases each byte's hex and pads single digits with a leading 0, so every byte
			// takes two characters; byte 0x0A becomes 0A, and the 20-byte digest gives 40
			// characters.
			for(int i=0; i<iSize; i++) {
				strPart= Integer.toHexString(0xFF & aResult[i]);
				strPart= strPart.toUpperCase();
				if (strPart.length() == 1) strPart= "0" + strPart;
				sbResult.append(strPart);
			}
			hashResult= new String(sbResult);
		}
		catch(NoSuchAlgorithmException noEx)
		{
			noEx.printStackTrace();
		}

		return hashResult;
	}

	
	public Utils(){

	}
}
