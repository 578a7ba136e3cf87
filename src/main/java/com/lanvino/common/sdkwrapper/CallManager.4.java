package com.lanvino.common.sdkwrapper;
import android.text.TextUtils;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps the calls and SIP conversations of this client and builds the text statistics report for
 * one call from the last fetched conversation and jitter buffer statistics.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler
{
	private static final String LOG_TAG = CallManager.class.getSimpleName();
	private TelephonyFeature featureInProgress;
	private CallData mLastCallData;
	private ISettingsCtrlActions settings;
	private Conversation.ConversationStatistics conversationStatistics  = new Conversation.ConversationStatistics();
	private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
	private String mLastAudioStatus = "";
	private boolean mConferenceSettingUp = false;
	private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<>();
	private int mCurGainLevel;
	private ArrayList<CallData> mCalls;
	private ArrayList<SipConversation> mConversations;

	public ActiveRichConversation getActiveRichConversation(int aCallId){
		return mARCMap.get(aCallId);
	}

	/**
	 * Linear search. Returns null when no call has that id.
	 */
	public CallData getCall(int aCallID){
		for(CallData callData : mCalls)
			if(callData.getCallId() == aCallID)
				return callData;
		return null;
	}

	public String getCallStatistics(int aCallId){
		SipConversation curConversation = getConversation(aCallId);
		CallData curCall;
		if(curConversation != null) {
			curCall = getCall(curConversation);
		} else {
			// If there is no live conversation, the report falls back to the last finished call.
			// Its duration then runs from answer to disconnect instead of from answer to now.
			curCall = mLastCallData;
		}

		// Calls that were never answered, or that have no audio or video channel in the held
		// statistics, give an empty string.
		if (curCall != null
				&& (conversationStatistics.getAudioChannelsCount() >= 1 || conversationStatistics.getVideoChannelsCount() >= 1)
				&& curCall.getCallAnswerTimestamp() != 0)
		{
			StringBuilder text = new StringBuilder(400);

			// call duration, since answer (active call) or until disconnect (last call)
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
			if(curConversation != null) {
				cal.setTimeInMillis(System.currentTimeMillis() - curCall.getCallAnswerTimestamp());
			} else {
				cal.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());
			}

			if(curConversation != null) {
				boolean useAT = settings.getBool(ESetting.ForceAudioTrackApi);
				// Hardware AEC or NS is reported only if the device offers it and the matching
				// force-software setting is off. Otherwise software is reported.
				text = text.append(getStr("tCSAudio")).append("\t")
						.append( useAT ? "AudioTrack " : "OpenSLES ")
						.append(settings.getBool(ESetting.EchoCancellation) ? (SoundManager.isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC) ? "+ HW AEC" : "+ SW AEC") : "")
						.append(settings.getBool(ESetting.NoiseReduction) ? (SoundManager.isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS) ? " + HW NS" : " + SW NS") : "");
				// The audio line is cached while the call is live. After the call ends, the report
				// shows the audio path that was in use, whatever the settings are now.
				mLastAudioStatus = text.toString();
			} else {
				text.append(mLastAudioStatus);
			}

			boolean vqmonEnabled = settings.getBool(ESetting.FeatureVQmon);

			long sec = cal.getTimeInMillis() / 1000;
			if (conversationStatistics.getAudioChannelsCount() > 0) {
				Conversation.ConversationStatistics.AudioStatistics audioStats = conversationStatistics.getAudioChannels(0);
				Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStats = null;
				if(conversationStatistics.getRemoteAudioChannelsCount() > 0)
					remoteAudioStats = conversationStatistics.getRemoteAudioChannels(0);
				Conversation.JitterBufferStatistics.AudioJitterBufferStatistics jbAudioStats = null;
				if(jitterBufferStatistics.getAudioChannelsCount() > 0) {
					jbAudioStats = jitterBufferStatistics.getAudioChannels(0);
				}
				// Each packet is counted as its payload bytes plus 40, so 1000 packets carrying
				// 160000 bytes give 200000. The video totals below use the same rule.
				int totalBytesRx = audioStats.getStreamDataCounters().getBytesReceived() + audioStats.getStreamDataCounters().getPacketsReceived() * 40;
				int totalBytesTx = audioStats.getStreamDataCounters().getBytesSent() + audioStats.getStreamDataCounters().getPacketsSent() * 40;
				// Bits per second over the whole call: 200000 bytes over 10 s give 200000 * 8 / 10
				// = 160000 bps. Calls shorter than one second show 0 rather than dividing by zero.
				long rxThroughput = sec > 0 ? totalBytesRx * 8 / sec : 0;
				long txThroughput = sec > 0 ? totalBytesTx * 8 / sec : 0;

				Conversation.ConversationStatistics.XRVoipMetrics localVoip = audioStats.getXRvoipMetrics();
				Conversation.ConversationStatistics.XRVoipMetrics remoteVoip = (remoteAudioStats != null) ? remoteAudioStats.getXRvoipMetrics() : null;
				// MOS values of 127 or 0 are shown as "(na)". Other values are tenths, so 42
				// prints as "4.20". The R factor uses the same 127/0 rule but prints as an
				// integer.
				String lqMos = (localVoip != null && localVoip.getMOSLQ() != 127 && localVoip.getMOSLQ() != 0) ? String.format("%.2f", (double) localVoip.getMOSLQ() / 10) : "(na)";
				String cqMos = (localVoip != null && localVoip.getMOSCQ() != 127 && localVoip.getMOSCQ() != 0) ? String.format("%.2f", (double) localVoip.getMOSCQ() / 10) : "(na)";
				String rLqMos = (remoteVoip != null && remoteVoip.getMOSLQ() != 127 && remoteVoip.getMOSLQ() != 0) ? String.format("%.2f", (double) remoteVoip.getMOSLQ() / 10) : "(na)";
				String rCqMos = (remoteVoip != null && remoteVoip.getMOSCQ() != 127 && remoteVoip.getMOSCQ() != 0) ? String.format("%.2f", (double) remoteVoip.getMOSCQ() / 10) : "(na)";
				String rFactor = (localVoip != null && localVoip.getRfactor() != 127 && localVoip.getRfactor() != 0) ? String.format("%d", localVoip.getRfactor()) : "(na)";
				// Received loss is lost / (received + lost): 5 lost with 995 received is 0.5%.
				// Discarded packets use the same denominator. Jitter is samples / clock rate in
				// ms, so 160 samples at 8000 Hz is 20.0 ms. Sent loss is the remote lost count
				// divided by packets sent. Jitter lines are left out when the clock rate is 0,
				// which avoids division by zero.
				text.append("\n")
						.append(String.format(getStr("tCSRemotePeer") + "\tsip:%s\n", curCall.getRemoteUserWithDomain()))
						.append(String.format(getStr("tCSCallTime") + "\t%1$tHh:%1$tMm:%1$tSs\n", cal))
						.append(getStr("tCSAudio").toUpperCase()).append("\n")
						.append(String.format("  " + getStr("tCSCodec") + "\t%s @%dkHz\n", getAudioCodecName(audioStats.getEncoder()), audioStats.getEncoder().getPlfreq() / 1000))
						.append(remoteAudioStats != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n",
								remoteAudioStats.getEndpoint().getIpAddress(),
								remoteAudioStats.getEndpoint().getPort()) : "")
						.append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", curCall.getIsAudioEncrypted() ? getStr("tCSYes") : getStr("tCSNo")))
						.append("  ").append(getStr("tCSDataReceived")).append("\n")
						.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsReceived())))
						.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesRx)))
						.append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(rxThroughput)))
						.append(String.format("    " + getStr("tCSLost") + "\t%d(" + " %3.1f%%)\n",
								audioStats.getStreamStatistics().getCumulativeLost(),
								(audioStats.getStreamStatistics().getCumulativeLost() > 0) ? (((double) audioStats.getStreamStatistics().getCumulativeLost()) * 100 / ((float) audioStats.getStreamDataCounters().getPacketsReceived() + audioStats.getStreamStatistics().getCumulativeLost())) : 0))
						.append(String.format("    " + getStr("tCSDiscarded") + "\t%d (%3.1f%%)\n",
								audioStats.getDiscardedPackets(),
								(audioStats.getDiscardedPackets() > 0 ? (audioStats.getDiscardedPackets() * 100.0 / ((float) audioStats.getStreamDataCounters().getPacketsReceived() +  audioStats.getStreamStatistics().getCumulativeLost())) : 0)))
						.append(audioStats.getDecoder().getPlfreq() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", ((float) audioStats.getStreamStatistics().getJitterSamples() / audioStats.getDecoder().getPlfreq() * 1000)) : "")
						.append("  ").append(getStr("tCSDataSent")).append("\n")
						.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsSent())))
						.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesTx)))
						.append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(txThroughput)))
						.append((remoteAudioStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d(" + " %3.1f%%)\n",
								remoteAudioStats.getStreamStatistics().getCumulativeLost(),
								(audioStats.getStreamDataCounters().getPacketsSent() > 0) ? (((double) remoteAudioStats.getStreamStatistics().getCumulativeLost()) * 100 / (float) (audioStats.getStreamDataCounters().getPacketsSent())) : 0) : "")
						.append((audioStats.getEncoder().getPlfreq() != 0 && remoteAudioStats != null) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", ((float) remoteAudioStats.getStreamStatistics().getJitterSamples() / audioStats.getEncoder().getPlfreq() * 1000.0)) : "");
				// Extended MOS and jitter buffer lines appear only when the VQmon feature setting
				// is on. The jitter buffer line also needs at least one jitter buffer audio
				// channel.
				if (vqmonEnabled) {
					text
							.append("  ").append(getStr("tCSExtendedStats")).append("\n")
							// VQmon
							.append(String.format("    MOS LQ L\t%s R:%s\n", lqMos, rFactor))
							.append(String.format("    MOS CQ L\t%s R:%s\n", cqMos, rFactor))
							.append(String.format("    MOS LQ R\t%s\n", rLqMos))
							.append(String.format("    MOS CQ R\t%s\n", rCqMos))
							.append((jbAudioStats != null) ? String.format("    JB Length\t%dms\n", jbAudioStats.getCurrentBufferSizeMs()) : "");
				}
				text.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", audioStats.getStreamStatistics().getRttMs()));
			}
			// In effect this section shows whenever at least one video channel exists. The first
			// branch adds no case.
			if ((curConversation != null && isVideoEnabled(curConversation) && conversationStatistics
							.getVideoChannelsCount() > 0)
					|| conversationStatistics.getVideoChannelsCount() > 0) {
				Conversation.ConversationStatistics.VideoStatistics videoStats = conversationStatistics
						.getVideoChannels(0);
				Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStats = null;
				if(conversationStatistics.getRemoteVideoChannelsCount() > 0)
					remoteVideoStats = conversationStatistics.getRemoteVideoChannels(0);

				int totalBytesRx = videoStats.getStreamDataCounters().getBytesReceived() + videoStats.getStreamDataCounters().getPacketsReceived() * 40;
				int totalBytesTx = videoStats.getStreamDataCounters().getBytesSent() + videoStats.getStreamDataCounters().getPacketsSent() * 40;

				text.append(" \n")
						.append(getStr("tCSVideo")).append("\n")
						.append(String.format("  " + getStr("tCSCodec") + "\t%s\n", !TextUtils.isEmpty(videoStats.getDecoder().getPlname()) ? videoStats.getDecoder().getPlname() : videoStats.getEncoder().getPlname()))
						.append(remoteVideoStats != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n",
								remoteVideoStats.getEndpoint().getIpAddress(),
								remoteVideoStats.getEndpoint().getPort()) : "")
						.append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", curCall.getIsVideoEncrypted() ? "YES" : "NO"));

				// Receive details appear only when the decoder reports a positive width and
				// height. The encoder section below uses the same rule for the send side.
				if(videoStats.getDecoder().getWidth() > 0 && videoStats.getDecoder().getHeight() > 0)
					text.append(String.format("  " + getStr("tCSDecoder") + "\t%s\n", videoStats.getDecoder().getHadwareAccelerated() ? "hardware" : "software"))
							.append("  ").append(getStr("tCSDataReceived")).append("\n")
							.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsReceived())))
							.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesRx)))
							.append(String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n",
									videoStats.getStreamStatistics().getCumulativeLost(),
									(videoStats.getStreamStatistics().getCumulativeLost() > 0) ? ((double) videoStats.getStreamStatistics().getCumulativeLost() * 100 / ((float) videoStats.getStreamDataCounters().getPacketsReceived() + videoStats.getStreamStatistics().getCumulativeLost())) : 0))
							.append(videoStats.getDecoder().getMaxFramerate() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) videoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
							.append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getDecoder().getWidth(), videoStats.getDecoder().getHeight()))
							.append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getDecoder().getMaxFramerate()));

				if(videoStats.getEncoder().getWidth() > 0 && videoStats.getEncoder().getHeight() > 0)
					text.append(String.format("  " + getStr("tCSEncoder") + "\t%s\n", videoStats.getEncoder().getHadwareAccelerated() ? "hardware" : "software"))
							.append("  ").append(getStr("tCSDataSent")).append("\n")
							.append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsSent())))
							.append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(totalBytesTx)))
							.append((remoteVideoStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n",
									remoteVideoStats.getStreamStatistics().getCumulativeLost(),
									(videoStats.getStreamDataCounters().getPacketsSent() > 0) ? ((double) remoteVideoStats.getStreamStatistics().getCumulativeLost() * 100 / (float) (videoStats.getStreamDataCounters().getPacketsSent())) : 0) : "")
							.append((videoStats.getDecoder().getMaxFramerate() != 0 && remoteVideoStats != null) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float) remoteVideoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
							.append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getEncoder().getWidth(), videoStats.getEncoder().getHeight()))
							.append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getEncoder().getMaxFramerate()));

				text.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", videoStats.getStreamStatistics().getRttMs()));
			}
			// The text above is built from statistics held before this refresh. It only requests
			// new ones and does not change what is returned now.
			if(curConversation != null)
				curConversation.refreshConversationStatistics(true, true, true);

			return text.toString();
		}
		return "";
	}

	/**
	 * Returns a copy, so callers can change the list without touching mCalls.
	 */
	public List<CallData> getCalls(){
		return new ArrayList<CallData>(mCalls);
	}

	/**
	 * Returns 100 when the settings map or the codec's entry is missing. Video uses one priority
	 * map for both cell and Wi-Fi.
	 */
	int getCodecPriority(ECodecType aCodecType, boolean aIsCell, boolean aIsAudio){
		int priority = 100;
		Map<ECodecType, Integer> codecPriorities = (aIsCell ? ( aIsAudio ? settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class) :
				settings.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class)) : aIsAudio ? settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class)
				: settings.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class));
		// Within the map to look up the value
		if(codecPriorities != null)
		{
			Integer priObj = codecPriorities.get(aCodecType);
			if(priObj != null)
				priority = priObj;
		}
		return priority;
	}

	public boolean getConferenceSettingUp(){
		return mConferenceSettingUp;
	}

	/**
	 * Matches on the conversation handle. Returns null, with a warning, when no conversation has
	 * that id.
	 */
	public SipConversation getConversation(int aCallId)
	{
		for(SipConversation conversation : mConversations)
			if(conversation.handle() == aCallId)
				return conversation;

		Log.w(LOG_TAG, "getConversation - Could not find conversation for callId: " + aCallId);
		return null;
	}

	public Conversation.ConversationStatistics getConversationStatistics()
	{
		return conversationStatistics;
	}

	/**
	 * Always 0. The other dB level getters below behave the same way.
	 */
	public int getCurrentMicrophoneLevelDb()
	{
		int retVal = 0;
		return retVal;
	}

	public int getCurrentSpeakerLevelDb()
	{
		int retVal = 0;
		return retVal;
	}

	public int getCurrentTxLevel()
	{
		// -1 marks an unknown gain. Only then is the sound manager asked, and its answer is kept
		// for later calls.
		if(mCurGainLevel == -1)
			mCurGainLevel = SipStackManager.getInstance().getSoundManager().getMicGainLevel();

		return mCurGainLevel;
	}

	public int getMaxMicrophoneLevelDb()
	{
		int retVal = 0;
		return retVal;
	}

	public int getMaxSpeakerLevelDb()
	{
		int retVal = 0;
		return retVal;
	}

	public TelephonyFeature getFeatureInProgress(){
		return this.featureInProgress;
	}

	/**
	 * Returns null when callData is null, unlike getVoiceQualityMonitorReport, which returns ""
	 * when there is no last call.
	 */
	public String getVQmonFinalReport(CallData callData){
		String str = null;
		if (callData != null) {
			str = callData.getAnalyticsData().getVQmonReport();
			Log.d(LOG_TAG, "VQmon: " + str);
		}
		return str;
	}

	public String getVoiceQualityMonitorReport(){
		if (mLastCallData != null) 
			return mLastCallData.getAnalyticsData().getVQmonReport();
		return "";
	}

	/**
	 * Ends the conversation of every tracked call, found by call id, and always returns true.
	 */
	public boolean hangupAllCalls()
	{
		SdkLog.logArgs();

		for(CallData data : mCalls){
			SipConversation c = getConversation(data.getCallId());
			c.end();
		}
		return true;
	}
}
