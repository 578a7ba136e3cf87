// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// conversation messages, with only the fields the application reads or writes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds media, statistics and conversation event beans as static nested classes; setters change
 * the object in place and return it, nested beans and lists start non-null and empty, and list
 * getters return the live backing list.
 */
public final class Conversation {
    private Conversation() {
    }

    public static final class AudioCodec {
        private String plname = "";
        private int plfreq;

        public String getPlname() { return plname; }
        public AudioCodec setPlname(String v) { plname = v; return this; }
        public int getPlfreq() { return plfreq; }
        public AudioCodec setPlfreq(int v) { plfreq = v; return this; }
    }

    public static final class VideoCodec {
        private String plname = "";
        private int maxFramerate, width, height;
        private boolean hadwareAccelerated;

        public String getPlname() { return plname; }
        public VideoCodec setPlname(String v) { plname = v; return this; }
        public int getMaxFramerate() { return maxFramerate; }
        public VideoCodec setMaxFramerate(int v) { maxFramerate = v; return this; }
        public int getWidth() { return width; }
        public VideoCodec setWidth(int v) { width = v; return this; }
        public int getHeight() { return height; }
        public VideoCodec setHeight(int v) { height = v; return this; }
        public boolean getHadwareAccelerated() { return hadwareAccelerated; }
        public VideoCodec setHadwareAccelerated(boolean v) { hadwareAccelerated = v; return this; }
    }

    /** Encryption mode 1 = none, 2 = SRTP; 0 = not set. */
    public static final class MediaEncryptionOptions {
        private int mediaEncryptionMode;
        private boolean secureMediaRequired;

        public int getMediaEncryptionMode() { return mediaEncryptionMode; }
        public MediaEncryptionOptions setMediaEncryptionMode(int v) { mediaEncryptionMode = v; return this; }
        public boolean getSecureMediaRequired() { return secureMediaRequired; }
        public MediaEncryptionOptions setSecureMediaRequired(boolean v) { secureMediaRequired = v; return this; }
    }

    /** Media type 1 = audio, 2 = video; direction 1 sendrecv, 2 sendonly, 3 recvonly, 4 inactive. */
    public static final class MediaInfo {
        private int mediaType, mediaDirection;
        private MediaEncryptionOptions mediaEncryptionOptions = new MediaEncryptionOptions();
        private AudioCodec audioCodec = new AudioCodec();
        private VideoCodec videoCodec = new VideoCodec();

        public int getMediaType() { return mediaType; }
        public MediaInfo setMediaType(int v) { mediaType = v; return this; }
        public int getMediaDirection() { return mediaDirection; }
        public MediaInfo setMediaDirection(int v) { mediaDirection = v; return this; }
        public MediaEncryptionOptions getMediaEncryptionOptions() { return mediaEncryptionOptions; }
        public MediaInfo setMediaEncryptionOptions(MediaEncryptionOptions v) { mediaEncryptionOptions = v; return this; }
        public AudioCodec getAudioCodec() { return audioCodec; }
        public MediaInfo setAudioCodec(AudioCodec v) { audioCodec = v; return this; }
        public VideoCodec getVideoCodec() { return videoCodec; }
        public MediaInfo setVideoCodec(VideoCodec v) { videoCodec = v; return this; }
    }

    /**
     * Has no fields in this stub, like the empty event classes below.
     */
    public static final class ConversationSettings {
    }

    public static final class ConversationState {
        private int conversationState;

        public int getConversationState() { return conversationState; }
        public ConversationState setConversationState(int v) { conversationState = v; return this; }
    }

    public static final class ConversationStatistics {
        public static final class StreamDataCounters {
            private int bytesSent, bytesReceived, packetsSent, packetsReceived;

            public int getBytesSent() { return bytesSent; }
            public StreamDataCounters setBytesSent(int v) { bytesSent = v; return this; }
            public int getBytesReceived() { return bytesReceived; }
            public StreamDataCounters setBytesReceived(int v) { bytesReceived = v; return this; }
            public int getPacketsSent() { return packetsSent; }
            public StreamDataCounters setPacketsSent(int v) { packetsSent = v; return this; }
            public int getPacketsReceived() { return packetsReceived; }
            public StreamDataCounters setPacketsReceived(int v) { packetsReceived = v; return this; }
        }

        public static final class StreamStatistics {
            private int cumulativeLost, jitterSamples, rttMs;

            public int getCumulativeLost() { return cumulativeLost; }
            public StreamStatistics setCumulativeLost(int v) { cumulativeLost = v; return this; }
            public int getJitterSamples() { return jitterSamples; }
            public StreamStatistics setJitterSamples(int v) { jitterSamples = v; return this; }
            public int getRttMs() { return rttMs; }
            public StreamStatistics setRttMs(int v) { rttMs = v; return this; }
        }

        public static final class XRVoipMetrics {
            private int mOSLQ, mOSCQ, rfactor;

            public int getMOSLQ() { return mOSLQ; }
            public XRVoipMetrics setMOSLQ(int v) { mOSLQ = v; return this; }
            public int getMOSCQ() { return mOSCQ; }
            public XRVoipMetrics setMOSCQ(int v) { mOSCQ = v; return this; }
            public int getRfactor() { return rfactor; }
            public XRVoipMetrics setRfactor(int v) { rfactor = v; return this; }
        }

        public static final class Endpoint {
            private String ipAddress = "";
            private int port;

            public String getIpAddress() { return ipAddress; }
            public Endpoint setIpAddress(String v) { ipAddress = v; return this; }
            public int getPort() { return port; }
            public Endpoint setPort(int v) { port = v; return this; }
        }

        public static final class AudioStatistics {
            /**
             * Encoder, decoder and the three nested statistics beans have getters but no setters
             * here, so callers fill them by changing the returned objects.
             */
            private AudioCodec encoder = new AudioCodec(), decoder = new AudioCodec();
            private StreamDataCounters streamDataCounters = new StreamDataCounters();
            private StreamStatistics streamStatistics = new StreamStatistics();
            private XRVoipMetrics xRvoipMetrics = new XRVoipMetrics();
            private int discardedPackets;

            public AudioCodec getEncoder() { return encoder; }
            public AudioCodec getDecoder() { return decoder; }
            public StreamDataCounters getStreamDataCounters() { return streamDataCounters; }
            public StreamStatistics getStreamStatistics() { return streamStatistics; }
            public XRVoipMetrics getXRvoipMetrics() { return xRvoipMetrics; }
            public int getDiscardedPackets() { return discardedPackets; }
            public AudioStatistics setDiscardedPackets(int v) { discardedPackets = v; return this; }
        }

        /**
         * Only getters, each returning a bean created with the outer object, so callers fill it in
         * place.
         */
        public static final class RemoteAudioStatistics {
            private StreamStatistics streamStatistics = new StreamStatistics();
            private XRVoipMetrics xRvoipMetrics = new XRVoipMetrics();
            private Endpoint endpoint = new Endpoint();

            public StreamStatistics getStreamStatistics() { return streamStatistics; }
            public XRVoipMetrics getXRvoipMetrics() { return xRvoipMetrics; }
            public Endpoint getEndpoint() { return endpoint; }
        }

        public static final class VideoStatistics {
            private VideoCodec encoder = new VideoCodec(), decoder = new VideoCodec();
            private StreamDataCounters streamDataCounters = new StreamDataCounters();
            private StreamStatistics streamStatistics = new StreamStatistics();

            public VideoCodec getEncoder() { return encoder; }
            public VideoCodec getDecoder() { return decoder; }
            public StreamDataCounters getStreamDataCounters() { return streamDataCounters; }
            public StreamStatistics getStreamStatistics() { return streamStatistics; }
        }

        public static final class RemoteVideoStatistics {
            private StreamStatistics streamStatistics = new StreamStatistics();
            private Endpoint endpoint = new Endpoint();

            public StreamStatistics getStreamStatistics() { return streamStatistics; }
            public Endpoint getEndpoint() { return endpoint; }
        }

        /**
         * Channel lists have count, index and add methods; index access throws
         * IndexOutOfBoundsException outside 0 to count minus one, and only videoChannels also
         * exposes the whole list.
         */
        private final List<AudioStatistics> audioChannels = new ArrayList<>();
        private final List<VideoStatistics> videoChannels = new ArrayList<>();
        private final List<RemoteAudioStatistics> remoteAudioChannels = new ArrayList<>();
        private final List<RemoteVideoStatistics> remoteVideoChannels = new ArrayList<>();

        public int getAudioChannelsCount() { return audioChannels.size(); }
        public AudioStatistics getAudioChannels(int i) { return audioChannels.get(i); }
        public ConversationStatistics addAudioChannels(AudioStatistics v) { audioChannels.add(v); return this; }
        public int getVideoChannelsCount() { return videoChannels.size(); }
        public VideoStatistics getVideoChannels(int i) { return videoChannels.get(i); }
        public List<VideoStatistics> getVideoChannelsList() { return videoChannels; }
        public ConversationStatistics addVideoChannels(VideoStatistics v) { videoChannels.add(v); return this; }
        public int getRemoteAudioChannelsCount() { return remoteAudioChannels.size(); }
        public RemoteAudioStatistics getRemoteAudioChannels(int i) { return remoteAudioChannels.get(i); }
        public ConversationStatistics addRemoteAudioChannels(RemoteAudioStatistics v) { remoteAudioChannels.add(v); return this; }
        public int getRemoteVideoChannelsCount() { return remoteVideoChannels.size(); }
        public RemoteVideoStatistics getRemoteVideoChannels(int i) { return remoteVideoChannels.get(i); }
        public ConversationStatistics addRemoteVideoChannels(RemoteVideoStatistics v) { remoteVideoChannels.add(v); return this; }
    }

    public static final class JitterBufferStatistics {
        public static final class AudioJitterBufferStatistics {
            private int currentBufferSizeMs;

            public int getCurrentBufferSizeMs() { return currentBufferSizeMs; }
            public AudioJitterBufferStatistics setCurrentBufferSizeMs(int v) { currentBufferSizeMs = v; return this; }
        }

        /**
         * getAudioChannels(i) throws for an index at or past the count.
         */
        private final List<AudioJitterBufferStatistics> audioChannels = new ArrayList<>();

        public int getAudioChannelsCount() { return audioChannels.size(); }
        public AudioJitterBufferStatistics getAudioChannels(int i) { return audioChannels.get(i); }
        public JitterBufferStatistics addAudioChannels(AudioJitterBufferStatistics v) { audioChannels.add(v); return this; }
    }

    public static final class ConversationEvents {
        private ConversationEvents() {
        }

        /** Type 1200 = incoming call, 1230 = incoming call that replaces conversationToReplace. */
        public static final class NewConversationEvent {
            private int conversationType, conversationToReplace;
            private String remoteAddress = "", remoteDisplayName = "", localAddress = "", alertInfoHeader = "";
            private final List<MediaInfo> remoteMediaInfo = new ArrayList<>();
            private boolean isCodecsMismatched, autoAnswer;

            public int getConversationType() { return conversationType; }
            public NewConversationEvent setConversationType(int v) { conversationType = v; return this; }
            public int getConversationToReplace() { return conversationToReplace; }
            public NewConversationEvent setConversationToReplace(int v) { conversationToReplace = v; return this; }
            public String getRemoteAddress() { return remoteAddress; }
            public NewConversationEvent setRemoteAddress(String v) { remoteAddress = v; return this; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public NewConversationEvent setRemoteDisplayName(String v) { remoteDisplayName = v; return this; }
            public String getLocalAddress() { return localAddress; }
            public NewConversationEvent setLocalAddress(String v) { localAddress = v; return this; }
            public String getAlertInfoHeader() { return alertInfoHeader; }
            public NewConversationEvent setAlertInfoHeader(String v) { alertInfoHeader = v; return this; }
            public List<MediaInfo> getRemoteMediaInfoList() { return remoteMediaInfo; }
            public NewConversationEvent addRemoteMediaInfo(MediaInfo v) { remoteMediaInfo.add(v); return this; }
            public boolean getIsCodecsMismatched() { return isCodecsMismatched; }
            public NewConversationEvent setIsCodecsMismatched(boolean v) { isCodecsMismatched = v; return this; }
            public boolean getAutoAnswer() { return autoAnswer; }
            public NewConversationEvent setAutoAnswer(boolean v) { autoAnswer = v; return this; }
        }

        /** End reason 1110 = ended by the far end, 1120 = ended here, 1150 = redirected. */
        public static final class ConversationEndedEvent {
            private int sipResponseCode, endReason;
            private String signallingEndReason = "", callQualityReport = "";

            public int getSipResponseCode() { return sipResponseCode; }
            public ConversationEndedEvent setSipResponseCode(int v) { sipResponseCode = v; return this; }
            public int getEndReason() { return endReason; }
            public ConversationEndedEvent setEndReason(int v) { endReason = v; return this; }
            public String getSignallingEndReason() { return signallingEndReason; }
            public ConversationEndedEvent setSignallingEndReason(String v) { signallingEndReason = v; return this; }
            public String getCallQualityReport() { return callQualityReport; }
            public ConversationEndedEvent setCallQualityReport(String v) { callQualityReport = v; return this; }
        }

        public static final class ConversationStateChangedEvent {
            private int conversationState;
            private String remoteAddress = "", remoteDisplayName = "", alertInfoHeader = "";

            public int getConversationState() { return conversationState; }
            public ConversationStateChangedEvent setConversationState(int v) { conversationState = v; return this; }
            public String getRemoteAddress() { return remoteAddress; }
            public ConversationStateChangedEvent setRemoteAddress(String v) { remoteAddress = v; return this; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public ConversationStateChangedEvent setRemoteDisplayName(String v) { remoteDisplayName = v; return this; }
            public String getAlertInfoHeader() { return alertInfoHeader; }
            public ConversationStateChangedEvent setAlertInfoHeader(String v) { alertInfoHeader = v; return this; }
        }

        public static final class ConversationStateChangeRequestEvent {
        }

        public static final class ConversationMediaChangedEvent {
            /**
             * Local and remote lists are separate instances, so adding to one leaves the other
             * unchanged.
             */
            private final List<MediaInfo> localMediaInfo = new ArrayList<>(), remoteMediaInfo = new ArrayList<>();
            private boolean localHold, remoteHold;

            public List<MediaInfo> getLocalMediaInfoList() { return localMediaInfo; }
            public ConversationMediaChangedEvent addLocalMediaInfo(MediaInfo v) { localMediaInfo.add(v); return this; }
            public List<MediaInfo> getRemoteMediaInfoList() { return remoteMediaInfo; }
            public ConversationMediaChangedEvent addRemoteMediaInfo(MediaInfo v) { remoteMediaInfo.add(v); return this; }
            public boolean getLocalHold() { return localHold; }
            public ConversationMediaChangedEvent setLocalHold(boolean v) { localHold = v; return this; }
            public boolean getRemoteHold() { return remoteHold; }
            public ConversationMediaChangedEvent setRemoteHold(boolean v) { remoteHold = v; return this; }
        }

        public static final class ConversationMediaChangeRequestEvent {
            private final List<MediaInfo> remoteMediaInfo = new ArrayList<>();

            public List<MediaInfo> getRemoteMediaInfoList() { return remoteMediaInfo; }
            public ConversationMediaChangeRequestEvent addRemoteMediaInfo(MediaInfo v) { remoteMediaInfo.add(v); return this; }
        }

        public static final class ConversationStatisticsUpdatedEvent {
            /**
             * Both statistics beans start non-null and empty, so a new event reports zero
             * channels.
             */
            private ConversationStatistics conversationStatistics = new ConversationStatistics();
            private JitterBufferStatistics jitterBufferStatistics = new JitterBufferStatistics();

            public ConversationStatistics getConversationStatistics() { return conversationStatistics; }
            public ConversationStatisticsUpdatedEvent setConversationStatistics(ConversationStatistics v) { conversationStatistics = v; return this; }
            public JitterBufferStatistics getJitterBufferStatistics() { return jitterBufferStatistics; }
            public ConversationStatisticsUpdatedEvent setJitterBufferStatistics(JitterBufferStatistics v) { jitterBufferStatistics = v; return this; }
        }

        public static final class RedirectRequestEvent {
        }

        public static final class TransferRequestEvent {
            private int transferTargetConversation;
            private String transferTargetAddress = "", transferTargetDisplayName = "";

            public int getTransferTargetConversation() { return transferTargetConversation; }
            public TransferRequestEvent setTransferTargetConversation(int v) { transferTargetConversation = v; return this; }
            public String getTransferTargetAddress() { return transferTargetAddress; }
            public TransferRequestEvent setTransferTargetAddress(String v) { transferTargetAddress = v; return this; }
            public String getTransferTargetDisplayName() { return transferTargetDisplayName; }
            public TransferRequestEvent setTransferTargetDisplayName(String v) { transferTargetDisplayName = v; return this; }
        }

        /** Progress 1320 = transfer done, 1330 = in progress, 1340 = failed (see sipResponseCode). */
        public static final class TransferProgressEvent {
            private int progressEventType, sipResponseCode;

            public int getProgressEventType() { return progressEventType; }
            public TransferProgressEvent setProgressEventType(int v) { progressEventType = v; return this; }
            public int getSipResponseCode() { return sipResponseCode; }
            public TransferProgressEvent setSipResponseCode(int v) { sipResponseCode = v; return this; }
        }
    }
}
