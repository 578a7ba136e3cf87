/*
 * Holds the state of a single call: its id, the remote party parsed from the remote URI, SIP
 * status, hold, conference, cancel and reject flags, contact details, call state and timing. The
 * constructor parses a display name and user name out of the remote URI, and setRemoteUri parses
 * again so the three fields stay consistent. getRemoteDisplayName chooses between a contact name
 * and the parsed name. Timing uses two clocks: a boot-relative uptime value fixed at construction,
 * and wall-clock timestamps that callers can overwrite.
 */
package com.lanvino.voip.suainterface;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.lanvino.common.util.Log;
import com.lanvino.voip.observers.ICallStateObserver;

public class CallData {

    private static final String LOG_TAG = "CallData";
    private int mCallId;
    private String mRemoteUri;
    private String mRemoteUser; // remote user-name pulled out of sip URI
    private String mRemoteSipDisplayName; // remote display name pulled out of sip URI
    private int mStatusCode;
    private String mStatusText;
    private String mMediaCodec;
    /**
     * Stored as a primitive, while its getter and setter use Boolean, so setIsEncrypted(null)
     * throws NullPointerException on unboxing.
     */
    private boolean mIsEncrypted;
    private boolean mOnHold; // whether we've put this call on local hold
    private boolean mRemoteHold; // remote hold is whether we've received a
                                 // remote hold from the remote user.
    private boolean mForcedHold; // whether we've forced this call on hold

    private boolean mInConference;
    /**
     * This flag and the next carry no m prefix and start false by Java default, since the
     * constructor does not set them.
     */
    private boolean mediaStateChange;
    private boolean callStartedEventSent;

    private boolean mCallCancelled;
    private boolean mCallRejected;
    private String mContactDisplayName;
    private String mContactPhotoId;
    private Bitmap mPhoto;
    /**
     * Stays null until setCallState is called.
     */
    private ICallStateObserver.ECallStates mState;

    /**
     * Read from SystemClock.uptimeMillis, which counts from boot and excludes deep sleep; it is
     * set only in the constructor and has no setter.
     */
    private long mCallTimer;
    private long mCallStartTimestamp;
    private long mCallAnswerTimestamp;
    private long mCallDisconnectTimestamp;

    /**
     * Starts at 1; setDirection may store any int.
     */
    private int mDirection;
    private String mAccountNickname;

    /**
     * remoteUri must not be null, because extractDisplayName calls trim on it and extractUserName
     * calls indexOf.
     */
    public CallData(int callId, String remoteUri) {
        Log.d(LOG_TAG, "new callData - callId " + callId + " remoteUri " + remoteUri);
        mCallId = callId;
        mRemoteUri = remoteUri;

        mRemoteSipDisplayName = new String();
        mRemoteSipDisplayName = extractDisplayName(remoteUri);

        mRemoteUser = new String();
        mRemoteUser = extractUserName(remoteUri);

        mStatusCode = 0;
        mStatusText = new String("");
        mMediaCodec = new String("");
        mIsEncrypted = false;
        mOnHold = false;
        mRemoteHold = false;
        mInConference = false;
        mCallCancelled = false;
        mCallRejected = false;
        mForcedHold = false;
        mContactDisplayName = new String();
        mContactPhotoId = null;
        // Two different clocks: uptime for the call timer, wall-clock milliseconds for the start
        // timestamp, so the two values cannot be compared directly.
        mCallTimer = SystemClock.uptimeMillis();
        mCallStartTimestamp = System.currentTimeMillis();
        // Zero marks answer and disconnect as not yet recorded until their setters run.
        mCallAnswerTimestamp = 0;
        mCallDisconnectTimestamp = 0;
        mDirection = 1;
        mAccountNickname = new String("");
    }

    public int getCallId() {
        return mCallId;
    }

    public void setCallId(int callId) {
        mCallId = callId;
    }

    public String getRemoteUri() {
        return mRemoteUri;
    }

    public String getRemoteUser() {
        return mRemoteUser;
    }

    public String getRemoteSipDisplayName() {
        return mRemoteSipDisplayName;
    }

    public String getContactDisplayName() {
        return mContactDisplayName;
    }

    public String getRemoteDisplayName() {
        // prefer the contact display name, fall back to the name from the SIP URI
        if (mContactDisplayName != null && mContactDisplayName.length() > 0) {
            return mContactDisplayName;
        } else {
            return mRemoteSipDisplayName;
        }
    }

    public void setContactDisplayName(String name) {
        Log.d(LOG_TAG, "setContactDisplayName " + name);
        mContactDisplayName = name;
    }

    public String getRemotePhotoId() {
        return mContactPhotoId;
    }

    public void setRemotePhotoId(String photoId) {
        mContactPhotoId = photoId;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
    }

    /**
     * Re-parses both derived names so they always match the current URI.
     */
    public void setRemoteUri(String remoteUri) {
        mRemoteUri = remoteUri;
        mRemoteSipDisplayName = extractDisplayName(remoteUri);
        mRemoteUser = extractUserName(remoteUri);
    }

    public boolean getOnHold() {
        return mOnHold;
    }

    public void setOnHold(boolean onHold) {
        mOnHold = onHold;
    }

    public boolean getRemoteHold() {
        return mRemoteHold;
    }

    public void setRemoteHold(boolean val) {
        mRemoteHold = val;
    }

    public void setForcedHold(boolean onHold) {
        mForcedHold = onHold;
    }

    public boolean getForcedHold() {
        return mForcedHold;
    }

    public boolean getInConference() {
        return mInConference;
    }

    public void setInConference(boolean inConference) {
        mInConference = inConference;
    }

    public boolean getCallCancelled() {
        return mCallCancelled;
    }

    public void setCallCancelled(boolean callCancelled) {
        mCallCancelled = callCancelled;
    }

    public boolean getCallRejected() {
        return mCallRejected;
    }

    public void setCallRejected(boolean callRejected) {
        mCallRejected = callRejected;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public String getStatusText() {
        return mStatusText;
    }

    public void setStatusText(String statusText) {
        mStatusText = statusText;
    }

    public String getMediaCodec() {
        return mMediaCodec;
    }

    public void setMediaCodec(String mediaCodec) {
        mMediaCodec = mediaCodec;
    }

    /**
     * The primitive field is boxed on return.
     */
    public Boolean getIsEncrypted() {
        return mIsEncrypted;
    }

    public void setIsEncrypted(Boolean value) {
        mIsEncrypted = value;
    }

    public ICallStateObserver.ECallStates getCallState() {
            return mState;
    }

    public void setCallState(ICallStateObserver.ECallStates state) {
        mState = state;
    }

    public long getCallTimer() {
        return mCallTimer;
    }

    public void setCallStartTimestamp(long ts) {
        mCallStartTimestamp = ts;
    }

    public long getCallStartTimestamp() {
        return mCallStartTimestamp;
    }

    public void setCallAnswerTimestamp(long ts) {
        mCallAnswerTimestamp = ts;
    }

    public long getCallAnswerTimestamp() {
        return mCallAnswerTimestamp;
    }

    public void setCallDisconnectTimestamp(long ts) {
        mCallDisconnectTimestamp = ts;
    }

    public long getCallDisconnectTimestamp() {
        return mCallDisconnectTimestamp;
    }

    public void setDirection(int dir) {
        mDirection = dir;
    }

    public int getDirection() {
        return mDirection;
    }

    /**
     * Example: "Bob" <sip:200@host> is trimmed, cut before sip: to "Bob" <, cut before < to "Bob"
     * with a trailing space, trimmed, then the quotes are stripped to leave Bob. A string without
     * sip: is kept whole after trimming.
     */
    private String extractDisplayName(String uri) {
        String temp = new String();

        // remove surrounding white-space
        temp = uri.trim();

        // look for sip:
        // if we find sip:, throw away the remainder of the string
        int posSip = temp.indexOf("sip:");
        if (posSip >= 0) {
            temp = temp.substring(0, posSip);

            // now look for the < if we stripped out
            // a sipuri we should find it
            int posLt = temp.indexOf("<");
            if (posLt >= 0) {
                temp = temp.substring(0, posLt);
            }
        }

        // now there should only be the display name
        temp = temp.trim();
        String displayName = temp;

        // if our name still begins with a ", remove the
        // leading and terminating quotes
        if ((displayName.length() > 0) && (displayName.charAt(0) == '\"')) {
            // Removes the first and the last character, assuming the name ends with the matching
            // quote.
            displayName = displayName.substring(1, displayName.length() - 1);
        }
        Log.d(LOG_TAG, "extractDisplayName displayName " + displayName);
        return displayName;
    }

    /**
     * Unlike extractDisplayName this does not trim, and a URI without sip: is returned unchanged.
     */
    private String extractUserName(String uri) {
        String temp = new String();

        String userName;

        // look for sip:
        // if we find sip:, keep only what follows it
        int posSip = uri.indexOf("sip:");
        if (posSip >= 0) {
            // The 4 skips the length of sip:, so "Bob" <sip:200@host> leaves 200@host>.
            temp = uri.substring(posSip + 4);

            // now look for the @ if we stripped out
            // a sipuri we should find it
            int posAt = temp.indexOf("@");

            // Takes the text before the first @, giving 200 in the example above; with no @,
            // sip:200 gives 200.
            userName = posAt >= 0 ? temp.substring(0, posAt) : temp;
        } else {
            userName = uri;
        }

        Log.d(LOG_TAG, "extractUserName userName " + userName);

        return userName;
    }

    public void setMediaStateChange(boolean mediaStateChange) {
        this.mediaStateChange = mediaStateChange;
    }

    public boolean isMediaStateChange() {
        return mediaStateChange;
    }

    public void setCallStartedEventSent(boolean callStartedEventSent) {
        this.callStartedEventSent = callStartedEventSent;
    }

    public boolean isCallStartedEventSent() {
        return callStartedEventSent;
    }

    /**
     * Starts as an empty string from the constructor.
     */
    public void setAccountNickname(String nickname) {
        mAccountNickname = nickname;
    }

    public String getAccountNickname() {
        return mAccountNickname;
    }

}
