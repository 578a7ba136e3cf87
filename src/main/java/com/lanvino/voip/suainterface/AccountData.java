/*
 * Holds one SIP account's settings and its registration bookkeeping as plain mutable fields. The
 * four-argument constructor first applies defaults and then builds the name-address and registrar
 * strings from the display name, user name and domain. The name-address is built only there, so
 * later changes to those three fields leave it as it was. Several flags are stored as ints and
 * offered through both int and boolean overloads. dumpToLog writes every field to the debug log
 * with a non-empty password masked.
 */
package com.lanvino.voip.suainterface;

import com.lanvino.common.util.Log;

public class AccountData {
    private static final String LOG_TAG = "AccountData";

    private String mNickname; // free form nickname
    private int mAccountId;
    private String mDisplayName;
    private String mUserName;
    private String mDomain;
    private String mNameAddr;
    private String mRegistrar;
    private String mOutProxy;
    private String mAuthUser;
    private String mPassword;
    /**
     * Not set by setDefaults, so it stays null until setVoicemail is called.
     */
    private String mVoicemail;
    /**
     * Boxed, but setDefaults and both setters always store a non-null value, so getIsPrimary can
     * unbox it.
     */
    private Boolean mIsPrimary;
    /**
     * Default 900; the String overload of the setter falls back to 900 when parsing fails.
     */
    private int mRegInterval;
    private int mUseSrtp;
    /**
     * Zero reads as false through getGlobalIPBoolean and any other value as true; setDefaults
     * starts it at 1.
     */
    private int mGlobalIP;
    /**
     * Same int-as-flag convention as mGlobalIP, but it starts at 0.
     */
    private int mSingleRegister;
    private String mSipTransport;
    private String mEncryptAudio;
    private boolean mIsActive;
    private boolean mUseTelUri;
    private int mExpiration;
    /**
     * Not touched by setDefaults, so it is 0 until setDbId is called.
     */
    private int mDbId;
    private int mLastRegisterResultStatusCode; // result contained in last register event
    private String mLastRegisterResultStatusText; // result contained in last register event
    private long mLastRegisterResultTimestamp; // time of last registration result

    private long mLastRegisterAttemptTimestamp; // time of last registration attempt
    private long mNextRegisterAttempt;  // time when next registration will be attempted. e.g. after register failure

    /**
     * With this constructor mNameAddr and mRegistrar are never built and stay null, as do
     * mVoicemail and the last register status text.
     */
    public AccountData() {
        setDefaults();
    }

    public AccountData(String nickName, String displayName, String userName, String domain) {
        Log.d(LOG_TAG, "new accountData - nickName " + nickName + " userName " + userName + " domain " + domain + "displayName " + displayName);

        // Defaults must come first, or they would overwrite the values assigned just below.
        setDefaults();

        mNickname = nickName;
        mUserName = userName;
        mDisplayName = displayName;
        mDomain = domain;
        // Runs after the fields are assigned because both derived strings read mDisplayName,
        // mUserName and mDomain.
        setNameAddr();
        setRegistrar();
    }

    /**
     * Resets only the fields listed here; mDbId, mVoicemail and the last-register result and
     * attempt fields keep whatever they held.
     */
    private void setDefaults() {
        mNickname = "";
        mUserName = "";
        mDisplayName = "";
        mDomain = "";
        mIsPrimary = false;
        mOutProxy = "";
        mAuthUser = "";
        mPassword = "";
        mRegInterval = 900;
        mUseSrtp = 0;
        mGlobalIP = 1;
        mSingleRegister = 0;
        mSipTransport = "";
        mEncryptAudio = "";
        mUseTelUri = false;
        mIsActive = false;
        mAccountId  = 0;
        mExpiration = 0;

        mNextRegisterAttempt = 0;
    }

    private void setNameAddr() {
        mNameAddr = new String();
        mNameAddr = "\"" + mDisplayName + "\" ";
        mNameAddr += "<sip:" + mUserName;
        mNameAddr += "@" + mDomain;
        mNameAddr += ">";
    }

    /**
     * Example: domain example.com gives sip:example.com; setRegistrar(String) can later replace it
     * outright.
     */
    private void setRegistrar() {
        mRegistrar = new String();
        mRegistrar = "sip:" + mDomain;
    }

    public int getDbId() {
        return mDbId;
    }

    public void setDbId(int id) {
        mDbId = id;
    }

    public String getNickname() {
        return mNickname;
    }


    public void setNickName(String nickName) {
        mNickname = nickName;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        mAccountId = accountId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Changes only the user name; getNameAddr still returns the address built in the constructor,
     * and the same holds for setDisplayName and setDomain.
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getDomain() {
        return mDomain;
    }

    /**
     * Does not rebuild mRegistrar, which keeps the domain given to the constructor unless
     * setRegistrar(String) is called.
     */
    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getNameAddr() {
        return mNameAddr;
    }

    public String getRegistrar() {
        return mRegistrar;
    }

    public void setRegistrar(String registrar) {
        mRegistrar = registrar;
    }

    public String getOutProxy() {
        return mOutProxy;
    }

    public void setOutProxy(String outProxy) {
        mOutProxy = outProxy;
    }

    public String getAuthUser() {
        return mAuthUser;
    }

    public void setAuthUser(String authUser) {
        mAuthUser = authUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getVoicemail() {
        return mVoicemail;
    }

    public void setVoicemail(String voicemail) {
        mVoicemail = voicemail;
    }

    public int getRegInterval() {
        return mRegInterval;
    }

    public void setRegInterval(int regInterval) {
        mRegInterval = regInterval;
    }

    /**
     * Example: "600" stores 600, while "abc", " 600" with a space, or null all throw
     * NumberFormatException inside parseInt and store 900, discarding any earlier value rather
     * than keeping it.
     */
    public void setRegInterval(String regInterval) {
        int tmp = 900;
        try {
            tmp = Integer.parseInt(regInterval);
        } catch (NumberFormatException e) {
            Log.d(LOG_TAG, "Invalid registration interval " + regInterval);
        }

        mRegInterval = tmp;
    }
    
    public int getUseSrtp() {
        return mUseSrtp;
    }

    public void setUseSrtp(int useSrtp) {
        mUseSrtp = useSrtp;
    }
    public boolean getIsActive() {
        return mIsActive;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    /**
     * Only positive values set true; 0 and negatives both give false.
     */
    public void setIsActive(int val) {
        if (val > 0) {
            mIsActive = true;
        } else {
            mIsActive = false;
        }
    }

    public boolean getIsPrimary() {
        return mIsPrimary;
    }

    public void setIsPrimary(boolean isPrimary) {
        mIsPrimary = isPrimary;
    }

    public void setIsPrimary(int val) {
        if (val > 0) {
            mIsPrimary = true;
        } else {
            mIsPrimary = false;
        }
    }

    public int getExpiration() {
        return mExpiration;

    }

    public void setExpiration(int expiration) {
        mExpiration = expiration;
    }

    public int getGlobalIP() {
        return mGlobalIP;
    }

    /**
     * Any non-zero value, negative included, gives true.
     */
    public Boolean getGlobalIPBoolean() {

        if (mGlobalIP == 0) return(false);
        else return(true);
    }

    public void setGlobalIP(int val) {
        mGlobalIP = val;
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setGlobalIP(Boolean val) {

        if (val) mGlobalIP = 1;
        else mGlobalIP = 0;
    }

    public int getSingleRegister() {
        return mSingleRegister;
    }

    public Boolean getSingleRegisterBoolean() {

        if (mSingleRegister == 0) return(false);
        else return(true);
    }

    public void setSingleRegister(int val) {
        mSingleRegister = val;
    }

    /**
     * Same unboxing as setGlobalIP(Boolean): null throws NullPointerException.
     */
    public void setSingleRegister(Boolean val) {

        if (val) mSingleRegister = 1;
        else mSingleRegister = 0;
    }

    public String getSipTransport() {
        return mSipTransport;
    }

    public void setSipTransport(String val) {
        mSipTransport = val;
    }

    public String getEncryptAudio() {
        return mEncryptAudio;
    }

    public void setEncryptAudio(String val) {
        mEncryptAudio = val;
    }

    public long getNextRegisterAttempt() {
        return mNextRegisterAttempt;
    }

    public void setNextRegisterAttempt(long timestamp) {
        mNextRegisterAttempt = timestamp;
    }
    
    /**
     * status code of last registration result
     */
    public int getRegisterResultStatusCode () {
        return mLastRegisterResultStatusCode;
    }
    
    public void setRegisterResultStatusCode (int code) {
        mLastRegisterResultStatusCode = code;
    }
    
    /**
     * status text of last registration result
     */
    public String getRegisterResultStatusText () {
        return mLastRegisterResultStatusText;
    }
    
    public void setRegisterResultStatusText (String text) {
        mLastRegisterResultStatusText = text;
    }
    
    /**
     * time of last registration result; consult mLastRegisterResultStatusCode for result
     */
    public long getLastRegisterResultTimestamp() {
        return mLastRegisterResultTimestamp;
    }

    public void setLastRegisterResultTimestamp(long timestamp) {
        mLastRegisterResultTimestamp = timestamp;
    }

    /**
     * time of last registration attempt
     */
    public long getLastRegisterAttemptTimestamp() {
        return mLastRegisterAttemptTimestamp;
    }

    public void setLastRegisterAttemptTimestamp(long timestamp) {
        mLastRegisterAttemptTimestamp = timestamp;
    }

    public boolean getUseTelUri() {
        return mUseTelUri;
    }

    public void setUseTelUri(boolean val) {
        mUseTelUri = val;
    }

    /**
     * Unlike setIsActive(int), any non-zero value sets true, so -1 gives true here but false
     * there.
     */
    public void setUseTelUri(int val) {
        if (val == 0 ) {
            mUseTelUri = false;
        } else {
            mUseTelUri = true;
        }
    }

    /**
     * Only a non-empty password is replaced with ****; a null or empty one is printed as it is.
     */
    public void dumpToLog() {
        Log.d(   LOG_TAG,
                "\nmAccountId " + mAccountId
                        + "\nmNickname " + mNickname
                        + "\nmIsPrimary " + mIsPrimary
                        + "\nmUserName " + mUserName
                        + "\nmDisplayName " + mDisplayName
                        + "\nmDomain " + mDomain
                        + "\nmNameAddr " + mNameAddr
                        + "\nmRegistrar " + mRegistrar
                        + "\nmOutProxy " + mOutProxy
                        + "\nmAuthUser " + mAuthUser
                        + "\nmPassword " + (mPassword != null && mPassword.length() > 0 ? "****" : mPassword)
                        + "\nmVoicemail " + mVoicemail
                        + "\nmRegInterval " + mRegInterval
                        + "\nmUseSrtp " + mUseSrtp
                        + "\nmGlobalIP " + mGlobalIP
                        + "\nmSingleRegister " + mSingleRegister
                        + "\nmSipTransport " + mSipTransport
                        + "\nmEncryptAudio " + mEncryptAudio                        
                        + "\nmIsActive " + mIsActive
                        + "\nmUseTelUri " + mUseTelUri
                        + "\nmExpiration " + mExpiration
                        + "\nmLastRegisterResultStatusCode " + mLastRegisterResultStatusCode
                        + "\nmLastRegisterResultStatusText " + mLastRegisterResultStatusText
                        + "\nmLastRegisterResultTimestamp " + mLastRegisterResultTimestamp
                        + "\nmLastRegisterAttemptTimestamp " + mLastRegisterAttemptTimestamp
                        + "\nmNextRegisterAttempt " + mNextRegisterAttempt
                        + "\nmDbId " + mDbId
                       );
    }

}
