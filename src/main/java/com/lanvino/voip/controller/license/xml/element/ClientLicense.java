package com.lanvino.voip.controller.license.xml.element;

/**
 * The signed licence the server answers with (HTTP 200). Times are in seconds; the expire time
 * is seconds since the epoch.
 */
public class ClientLicense {
    private long mExpireTime;
    private long mInitialCheckDelay;
    private long mMinimumCheckInterval;
    private long mCheckIntervalRangePercent;
    private int mDuration;

    public long getExpireTime() { return mExpireTime; }
    public void setExpireTime(long expireTime) { mExpireTime = expireTime; }
    public long getInitialCheckDelay() { return mInitialCheckDelay; }
    public void setInitialCheckDelay(long initialCheckDelay) { mInitialCheckDelay = initialCheckDelay; }
    public long getMinimumCheckInterval() { return mMinimumCheckInterval; }
    public void setMinimumCheckInterval(long minimumCheckInterval) { mMinimumCheckInterval = minimumCheckInterval; }
    public long getCheckIntervalRangePercent() { return mCheckIntervalRangePercent; }
    public void setCheckIntervalRangePercent(long checkIntervalRangePercent) { mCheckIntervalRangePercent = checkIntervalRangePercent; }
    /** How long a licence-tracking answer stays good. */
    public int getDuration() { return mDuration; }
    public void setDuration(int duration) { mDuration = duration; }
}
