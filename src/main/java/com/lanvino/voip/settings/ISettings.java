/*
 * Declares the contract for the VoIP settings store. It contains plain data holders grouped by
 * area, enums that pair choices with short string codes or list positions, and read/write method
 * pairs. Each read method takes a holder of a type and returns one of the same type. Observers
 * subscribe with an int mask built from EnumSettingsGroup flag bits and are told which group and
 * key changed.
 */
package com.lanvino.voip.settings;

import android.content.Context;
import android.net.Uri;

import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.List;

public interface ISettings 
{
    /**
     * One dial-plan rule, kept in CallSettings.mLstDialPlans, made of a number to match, a prefix
     * to remove and a prefix to add; all three start as null.
     */
    public class NumberPrefix
    {
    	public String   mStrMatchNumber;
    	public String	mStrRemovePrefix;
    	public String   mStrAddPrefix;
    }
	/**
	 * Each constant carries a short string code, returned by getVal, that stands for the choice in
	 * text form.
	 */
	public enum ETravStrategy { eAppManaged("app"), eCustom("usr");
		private String mTravStrategy;
		ETravStrategy(String strategy)		{ mTravStrategy = strategy; }
		public String getVal()				{ return mTravStrategy; }
	}
	public enum EInterceptType { eNever("never"), eAsk("ask"), eAlways("always"); 
		private String mInterceptType;
		EInterceptType(String type)			{ mInterceptType = type; }
		public String getVal()				{ return mInterceptType; }
	}
	public enum EDtmfType      { eRFC("rfc"), eSIP("sip"); 
		private String mDtmfType;
		EDtmfType(String type)				{ mDtmfType = type; }
		public String getVal()				{ return mDtmfType; }
	}
	/**
	 * The explicit ordinal values 0, 1, 2 equal declaration order. ESipTransportType2 below relies
	 * on that order through values() rather than stored numbers.
	 */
	public enum ESipTransportType { eUDP("udp", 0), eTCP("tcp", 1), eTLS("tls", 2); 
		private String mTransType;
		private int mOrdValue;
		ESipTransportType(String type, int ordValue)
		{ 
			mTransType = type; 
			mOrdValue = ordValue;
		}
		public String getVal()				{ return mTransType; }
		public int getOrdValue()			{ return mOrdValue; }
	}
	
	public enum ESipTransportType2 
	{ 
		eUDP, 
		eTCP, 
		eTLS; 
		
		/**
		 * Returns null and logs when the ordinal is outside 0..2 (for example -1 or 3), so callers
		 * must check for null; ordinal 2 yields eTLS.
		 */
		public static ESipTransportType2 sGetValueFromOrdinal(int ordinal)
		{
			ESipTransportType2[] values = ESipTransportType2.values();  
			
			ESipTransportType2 value = null;
			
			if (ordinal >= 0 && ordinal < values.length)
			{
				value = values[ordinal];	
			}
			else 
			{
				Log.e("ESipTransportType2: could not get value from ordinal");
			}
			
			return value;
		}
		
		/**
		 * Looks for an exact, case-sensitive match in the sipTransportEntrieValues resource array
		 * and uses the matching index as the ordinal. The array order must therefore follow eUDP,
		 * eTCP, eTLS; a match at index 1 gives eTCP. A null or unknown entry matches nothing, so
		 * the method logs and returns null.
		 */
		public static ESipTransportType2 sGetValueFromStringEntryValue(String strEntryValue, Context context)
		{
			String[] strEntryValues = context.getResources().getStringArray(R.array.sipTransportEntrieValues);
		
			for (int i=0; i < strEntryValues.length ; i++)
			{
				if (strEntryValues[i].equals(strEntryValue))
				{
					return sGetValueFromOrdinal(i);
				}
			}			
			
			Log.e("ESipTransportType2: could not get value from stringEntryValue");
			return null;
		}
	};
	
	/**
	 * String codes "0", "1" and "2" follow the never, if-possible, always order.
	 */
	public enum EEncryptAudio 
	{ 
		eNever("0"), 
		eIfPossible("1"), 
		eAlways("2"); 
		
		private String mEncrypt;
		EEncryptAudio(String encrypt)			{ mEncrypt = encrypt; }
		public String getVal()					{ return mEncrypt; }
	}
		
	public enum EEncryptAudio2 
	{
		eNever, 
		eIfPossible, 
		eAlways; 
		
		/**
		 * Same range check as ESipTransportType2: ordinals 0..2 map to eNever, eIfPossible,
		 * eAlways; anything else gives null.
		 */
		public static EEncryptAudio2 sGetValueFromOrdinal(int ordinal)
		{
			EEncryptAudio2[] values = EEncryptAudio2.values();  
			
			EEncryptAudio2 value = null;
			
			if (ordinal >= 0 && ordinal < values.length)
			{
				value = values[ordinal];	
			}
			else 
			{
				Log.e("ESipTransportType2: could not get value from ordinal");
			}
			
			return value;
		}
		
		/**
		 * Index-based lookup against encryptAudioEntrieValues, so that array must list entries in
		 * eNever, eIfPossible, eAlways order; index 0 gives eNever.
		 */
		public static EEncryptAudio2 sGetValueFromStringEntryValue(String strEntryValue, Context context)
		{
			String[] strEntryValues = context.getResources().getStringArray(R.array.encryptAudioEntrieValues);
		
			for (int i=0; i < strEntryValues.length ; i++)
			{
				if (strEntryValues[i].equals(strEntryValue))
				{
					return sGetValueFromOrdinal(i);
				}
			}			
			
			Log.e("EEncryptAudio2: could not get value from stringEntryValue");
			return null;
		}
	}
		
	/**
	 * Each group owns one distinct bit starting at bit 1, so masks combine with OR. For example,
	 * Call|Media = 2|8 = 10. eSettingsGroupAll is -1, with every bit set, so ANDing it with any
	 * group's bit is nonzero.
	 */
	public enum EnumSettingsGroup
	{
		eSettingsGroupAll			(-1),					// all settings groups
		eSettingsGroupCall			(1 << 1),				// fields contained in CallSettings class
		eSettingsGroupTravStrategy	(1 << 2),				// fields contained in TraversalStrategySettings class
		eSettingsGroupMedia			(1 << 3),				// fields contained in MediaSettings class
		eSettingsGroupTransportEncrypt(1 << 4),				// fields contained in TransportAndEncryptionSettings class
		eSettingsGroupOther			(1 << 5),				// fields contained in OtherSettings class
		eSettingsGroupCodec			(1 << 6),				// fields contained in CodecSettings class
		eSettingsGroupLicense		(1 << 7),				// fields contained in LicenseSettings class
		eSettingsGroupSip			(1 << 8);				// fields contained in SipSettings class
		
		private int     mFlagBits;
		
		EnumSettingsGroup(int settingsGroup)		{ mFlagBits = settingsGroup; }
		
		public 		int getVal()					{return mFlagBits;}
	}
	
	/**
	 * Holds two parallel sets of license fields, Base and G729, each with a state, last-check
	 * time, check delay, minimum interval, range percent, expiry and entered key; numbers start at
	 * 0 and keys start empty.
	 */
	public class LicenseSettings
	{
		public int 		mBaseLicenseState 						= 0;		
		public long		mBaseTimeOfLastLicenseCheck				= 0;		
		public long 	mBaseInitialCheckDelaySeconds			= 0;	
		public long 	mBaseMinimumCheckIntervalSeconds		= 0;		
		public long 	mBaseCheckIntervalRangePercent			= 0;	
		public long		mBaseExpireTime							= 0;	
		public String	mBaseEnteredKey							= "";		
    
		public int 		mG729LicenseState 						= 0;		
		public long		mG729TimeOfLastLicenseCheck				= 0;		
		public long 	mG729InitialCheckDelaySeconds			= 0;	
		public long 	mG729MinimumCheckIntervalSeconds		= 0;		
		public long 	mG729CheckIntervalRangePercent			= 0;	
		public long		mG729ExpireTime							= 0;	
		public String	mG729EnteredKey							= "";	
	}
		
	public class CodecSettings
	{
    	/**
    	 * Each codec flag has a Wifi twin, giving two separate enable lists, one per connection
    	 * kind.
    	 */
    	public boolean mG711;
    	public boolean mG711Wifi;
    	public boolean mG711a;
    	public boolean mG711aWifi;		
    	public boolean mG722;
    	public boolean mG722Wifi;		
    	public boolean mGSM;
    	public boolean mGSMWifi;
    	public boolean mG729;
    	public boolean mG729Wifi;
    	public boolean mBoolHigherPriority;
    	public boolean mBoolHigherPriorityWifi;
    	public boolean mILBC;
    	public boolean mILBCWifi;
	}
	
	public class TransportAndEncryptionSettings
	{
    	public String mStrTransportType;
    	public String mStrEncryptAudio;
	}
	
	public class MediaSettings
	{
    	/**
    	 * Gains, clock rate and audio source are held as strings. Each *FixApplied flag sits
    	 * beside the value it concerns.
    	 */
    	public String  mStringMicrophoneGain;
    	public String  mStringSpeakerGain;
    	public boolean mBoolQos;
    	public boolean mBoolVad;
    	public boolean mBoolNoiseReduction;
    	public boolean mBoolEchoCancellation;
    	public String  mStringClockRate;
    	public boolean mBoolClockRateFixApplied;
    	public String  mStringAudioSource;
    	public boolean mBoolAudioSourceFixApplied;
    	public boolean mBoolForceSpeaker;
	}
	
	public class OtherSettings
	{
        public boolean mWifiLock;
	}	
	
	// Call Settings Data Members
	public class CallSettings
	{
    	public boolean                      mBoolPlayRingtone;
    	public Uri 							mUriRingtone;
    	public boolean                      mBoolVibrate;
    	public String                       mStrCallIntercept;
    	public String                       mStrDtmfType;
    	public boolean                      mBoolAllow3gCall;
    	/**
    	 * Ordered list of NumberPrefix rules; it is null until something assigns it.
    	 */
    	public List <NumberPrefix>  		mLstDialPlans;
    	public String                       mStrReplacePlus;	
	}
	// Traversal Strategy settings
	public class TraversalStrategySettings
	{
    	public String  mStrTravStrategy;
    	public boolean mBoolUseSingleReg;
    	public boolean mBoolDnsSrv;
    	public boolean mBoolUseIce;
    	public boolean mBoolUseIce3G;
    	public boolean mBoolUseStun;
    	public boolean mBoolUseStun3G;
    	public boolean mBoolGlobalIP;
    	/**
    	 * STUN server held as free text beside the boolean switches for ICE and STUN.
    	 */
    	public String  mStrStunSrv;
	}
	// Sip settings
	public class SipSettings
	{
    	public boolean mBoolUsePrack;
    	public boolean mBoolUseRport;
	}
	
	public class HiddenSettings
	{
		public boolean mBoolEULAAccepted;
		public boolean mBoolEULADontShow;
	}
	
	public class CommLogSettings
	{
		public String mLastUser;
		public long mTimeStamp;
		
		public void clear()
		{
			// Resets to an empty string and zero rather than null, so readers of a cleared holder
			// need no null check on mLastUser.
			mLastUser = "";
			mTimeStamp = 0;
		}
	}
	
	public	class LoginSettings
	{
	    /**
	     * Every string starts as "" so an unfilled holder yields empty values, not null; the
	     * registration interval is kept as text.
	     */
	    public String  mStrDisplayName = "";
	    public String  mStrUserName = "";
	    public String  mStrPassword = "";
	    public String  mStrSipDomain = "";
	    public String  mStrRegInterval = "";
	    public boolean mBoolUseTelUri = false;
	    // Advance settings
	    public String  mStrVoiceMail = "";
	    public String  mStrOutProxy = "";
	    public String  mStrAuthName = "";
	}
	
    /**
     * settingsGroup is a mask of EnumSettingsGroup.getVal values ORed together; pass
     * eSettingsGroupAll for every group.
     */
    public boolean		subscribeSettingsObserver	( ISettingsObserver obsvr, int settingsGroup );
	public void 		unsubscribeSettingsObserver	( ISettingsObserver obsvr );
	
    /**
     * Boxed Boolean, so callers may pass null as the default and should expect a possible null
     * result.
     */
    public Boolean 		readBooleanSetting 			( String name , Boolean defValue);
    public String  		readStringSetting  			( String name,  String defValue);
    public Boolean 		writeBooleanSetting			( String name , Boolean value);
    public Boolean 		writeStringSetting 			( String name,  String value);
    
    /**
     * Each read takes a holder and returns a holder of the same type; write methods take the
     * holder whose fields are to be saved.
     */
    public LoginSettings readLoginSettings 			( LoginSettings settings);
    public void          writeLoginSettings			( LoginSettings settings);
    
    public CommLogSettings readCommLogSettings		( CommLogSettings settings);
    public void 		   writeCommLogSettings		( CommLogSettings settings);

    public HiddenSettings readHiddenSettings		( HiddenSettings settings);
    public void 		  writeHiddenSettings		( HiddenSettings settings);
    
    public OtherSettings readOtherSettings			( OtherSettings settings);
    public void 		  writeOtherSettings  		( OtherSettings settings);
    
    public MediaSettings readMediaSettings			( MediaSettings settings);
    public void          writeMediaSettings         ( MediaSettings settings);
    
    public SipSettings   readSipSettings           ( SipSettings settings);
    public void          writeSipSettings          ( SipSettings settings);
    
    public CallSettings  readCallSettings          ( CallSettings settings);
    public void          writeCallSettings         ( CallSettings settings);
    
    public TraversalStrategySettings readTravStrategySettings( TraversalStrategySettings settings);
    public void 						 	writeTravStrategySettings( TraversalStrategySettings settings);
    
    /**
     * Only a read method is declared for transport and encryption settings; this interface has no
     * matching write.
     */
    public TransportAndEncryptionSettings 	readTransEncryptSettings( TransportAndEncryptionSettings settings );
    
    public CodecSettings   				  	readCodecSettings 	   	( CodecSettings settings );
    public void 							writeCodecSettings    	( CodecSettings settings );
    
    public LicenseSettings 					readLicenseSettings   	( LicenseSettings settings ); 
    public void 							writeLicenseSettings  	( LicenseSettings settings);

}
