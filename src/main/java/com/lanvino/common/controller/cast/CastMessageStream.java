/*
 * Turns cast data objects into JSON text and passes each result to the controller's sendMessage.
 * Every message is one JSON object whose "action" field names the operation. Call and video fields
 * sit at the top level, while call stats, chat messages and social items go under "data". Each
 * method builds and sends one message and catches any exception, logging it instead of throwing,
 * so callers never get an error back from these methods.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

// Helper class for communicate with Cast device.
public class CastMessageStream
{
    private static final String LOG_TAG = "TestMessageStream";
    private static final String KEY_ACTION = "action";
    private static final String KEY_DATA = "data";
    private static final String ACTION_START_CALL = "start_call";
    private static final String ACTION_STOP_CALL = "stop_call";
    private static final String ACTION_START_VIDEO = "start_video";
    private static final String ACTION_STOP_VIDEO = "stop_video";
    private static final String ACTION_CALL_STATS = "call_stats";
    private static final String ACTION_MESSAGES = "messages";
    private static final String ACTION_SOCIAL = "social";

    private static final String KEY_CALL_NAME = "name";
    private static final String KEY_CALL_AVATAR = "avatar";
    private static final String KEY_CALL_TIME = "calltime";
    private static final String KEY_CALL_LOCAL_IP = "local_ip";
    private static final String KEY_CALL_REMOTE_IP = "remote_ip";

    private static final String KEY_VIDEO_URL = "video_url";
    private static final String KEY_VIDEO_ROTATE = "rotate";

    private static final String KEY_MESSAGE_TEXT = "message_text";
    private static final String KEY_MESSAGE_DIRECTION = "message_direction";
    private static final String KEY_MESSAGE_TIME = "message_time";

    private static final String KEY_SOCIAL_TEXT = "social_text";
    private static final String KEY_SOCIAL_TIME = "social_time";

    private CastCtrl mCastCtrl;

    protected CastMessageStream(CastCtrl castCtrl, String namespace) throws IllegalArgumentException
    {
        mCastCtrl = castCtrl;
    }

    /**
     * Example: name "A" and callTime 42 give {"action":"start_call","name":"A","calltime":42,...}.
     * A null callData throws NullPointerException inside the try; it is logged and sendMessage is
     * not reached.
     */
    public final void startCall(CastData.CastCallData callData)
    {
        JSONObject msg = new JSONObject();
        try
        {
            // With org.json, put with a null value removes the key, so a null name, avatar or IP
            // is left out of the message instead of being sent as null.
            msg.put(KEY_ACTION, ACTION_START_CALL);
            msg.put(KEY_CALL_NAME, callData.contactName);
            msg.put(KEY_CALL_TIME, callData.callTime);
            msg.put(KEY_CALL_AVATAR, callData.contactAvatarBase64);
            msg.put(KEY_CALL_LOCAL_IP, callData.localIp);
            msg.put(KEY_CALL_REMOTE_IP, callData.remoteIp);

            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG,"Error starting call: " + ex.toString());
        }
    }

    public final void stopCall()
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg.put(KEY_ACTION, ACTION_STOP_CALL);
            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG,"Error stopping video stream: " + ex.toString());
        }
    }

    /**
     * Only the stream URL and the rotate flag go into the message; the width and height of
     * CastVideoData are not sent.
     */
    public final void startVideo(CastData.CastVideoData videoData)
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg.put(KEY_ACTION, ACTION_START_VIDEO);
            msg.put(KEY_VIDEO_URL, videoData.streamUrl);
            msg.put(KEY_VIDEO_ROTATE, videoData.rotate);

            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG,"Error starting video stream: " + ex.toString());
        }
    }

    public final void stopVideo()
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg.put(KEY_ACTION, ACTION_STOP_VIDEO);
            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Error stopping video stream: " + ex.toString());
        }
    }

    public final void sendCallStats(String callStatsData)
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg.put(KEY_ACTION, ACTION_CALL_STATS);
            // The stats string becomes one JSON string value, not a nested object, so any JSON
            // inside it arrives quoted.
            msg.put(KEY_DATA, callStatsData);

            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Error sending call statistics: " + ex.toString());
        }
    }

    public final void sendMessages(CastData.CastMessagingData messages)
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg.put(KEY_ACTION, ACTION_MESSAGES);
            JSONArray data = new JSONArray();
            // Array order follows list order, and an empty list sends an empty "data" array. A
            // null messages argument throws inside the try and is only logged.
            for (CastData.CastMessagingItem message : messages.messages)
            {
                JSONObject dataItem = new JSONObject();
                dataItem.put(KEY_MESSAGE_TEXT, message.text);
                dataItem.put(KEY_MESSAGE_DIRECTION, message.direction);
                dataItem.put(KEY_MESSAGE_TIME, message.time);
                data.put(dataItem);
            }

            msg.put(KEY_DATA, data);
            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Error sending messages: " + ex.toString());
        }
    }

    public final void sendSocialData(CastData.CastSocialData socialData)
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg.put(KEY_ACTION, ACTION_SOCIAL);
            JSONArray data = new JSONArray();
            // Only the text and time of each item are sent; the header field of CastSocialData is
            // not part of the message.
            for (CastData.CastTextItem message : socialData.items)
            {
                JSONObject dataItem = new JSONObject();
                dataItem.put(KEY_SOCIAL_TEXT, message.text);
                dataItem.put(KEY_SOCIAL_TIME, message.time);
                data.put(dataItem);
            }

            msg.put(KEY_DATA, data);
            mCastCtrl.sendMessage(msg.toString());
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Error sending social data: " + ex.toString());
        }
    }
}
