/*
 * Groups the call, video, statistics, messaging and social payloads for the cast device, plus a
 * CastData aggregate with one slot for each kind. Fields of the nested classes are
 * package-private, so only code in this package, such as CastMessageStream, can read or fill them.
 * The aggregate's slots start null, and its setters overwrite them without checks.
 */
package com.lanvino.common.controller.cast;

import java.util.ArrayList;
import java.util.List;

/**
 * Data sent to the Cast device.
 */
public class CastData
{
    public static class CastCallData
    {
        String contactName;
        /**
         * Held as an int, so CastMessageStream.startCall sends it as a JSON number under calltime.
         */
        int callTime;
        String contactAvatarBase64;
        String remoteIp;
        String localIp;
    }

    public static class CastVideoData
    {
        String streamUrl;
        int width;
        int height;
        boolean rotate;
    }

    public static class CastStatsItem
    {
        String name;
        String value;
    }

    /**
     * Each list in these holders starts empty rather than null, so a loop over a fresh holder runs
     * zero times instead of failing.
     */
    public static class CastStatsGroup
    {
        String name;
        List<CastStatsItem> items = new ArrayList<CastStatsItem>();
    }

    public static class CastCallStatsData
    {
        List<CastStatsGroup> groups = new ArrayList<CastStatsGroup>();
    }

    public static class CastMessagingItem
    {
        String text;
        /**
         * A free-form string that is copied as is into message_direction; nothing here restricts
         * its values.
         */
        String direction;
        String time;
    }

    public static class CastMessagingData
    {
        List<CastMessagingItem> messages = new ArrayList<CastMessagingItem>();
    }

    public static class CastTextItem
    {
        String text;
        String time;
    }

    public static class CastSocialData
    {
        String header;
        List<CastTextItem> items = new ArrayList<CastTextItem>();
    }

    private CastCallData mCallData = null;
    private CastVideoData mVideoData = null;
    private CastSocialData mSocialData = null;
    private CastMessagingData mMessagingData = null;
    /**
     * Call statistics are kept as a ready-made string that sendCallStats sends unchanged; this
     * class does not use the structured CastCallStatsData type.
     */
    private String mCallStatsData = null;

    public CastCallData getCallData() { return mCallData; }
    public CastVideoData getVideoData() { return mVideoData; }
    public CastSocialData getSocialData() { return mSocialData; }
    public CastMessagingData getMessagingData() { return mMessagingData; }
    public String getCallStatsData() { return mCallStatsData; }

    public void setCallData(CastCallData castCallData)
    {
        mCallData = castCallData;
    }

    public void setVideoData(CastVideoData castVideoData)
    {
        mVideoData = castVideoData;
    }

    public void setMessagingData(CastMessagingData castMessagingData)
    {
        mMessagingData = castMessagingData;
    }

    public void setSocialData(CastSocialData socialData)
    {
        mSocialData = socialData;
    }

    public void setCallStatsData(String callStatsData)
    {
        mCallStatsData = callStatsData;
    }
}
