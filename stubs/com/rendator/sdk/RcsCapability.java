// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the RCS capabilities.
package com.rendator.sdk;

public enum RcsCapability {
    ImageShare, Chat, IPVoiceCall, IPVideoCall, FileTransfer, VideoShare
}
