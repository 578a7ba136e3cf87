/*
 * Defines the RCS capabilities with fixed numeric ids from 1 to 16 and a readable description. It
 * offers two lookups, one by id and one by constant name ignoring case. Both scan values() in
 * declaration order and throw IllegalArgumentException when nothing matches.
 */
package com.lanvino.common.controller.rcomm.capability;

/**
 * Enum for RCS capabilities
 * */
public enum ERcsCapability
{
    ImageShare(1, "Image Share"),
    VideoShare(2, "Video Share"),
    Chat(3, "Chat"),
    FullStoreAndForwardGroupChat(4, "Full Store and Forward Group Chat"),
    FileTransfer(5, "File Transfer"),
    FileTransferThumbnail(6, "File Transfer Thumbnail"),
    FileTransferStoreAndForward(7, "File Transfer Store and Forward"),
    FileTransferViaHTTP(8, "File Transfer via HTTP"),
    IPBasedStandaloneMessaging(9, "IP Based Standalone messaging"),
    VideoShareOutsideOfAVoiceCall(10, "Video Share outside of a voice call"),
    SocialPresenceInformation(11, "Social presence information"),
    IPVoiceCall(12, "IP Voice Call"),
    IPVideoCall(13, "IP Video Call"),
    GeolocationPUSH(14, "Geolocation PUSH"),
    GeolocationPULL(15, "Geolocation PULL"),
    GeolocationPULLUsingFileTransfer(16, "Geolocation PULL using File Transfer");
    
    private String mDescription;
    private int mId;
    
    private ERcsCapability(int id, String description)
    {
        mDescription = description;
        mId = id;
    }
    
    public final int id()
    {
        return mId;
    }
    
    /**
     * Matches on the numeric id, not the ordinal. For example, 3 gives Chat and 99 throws.
     */
    public static ERcsCapability valueByID(Integer id)
    {
        for(ERcsCapability ct : ERcsCapability.values())
        {
            if(ct.id() == id.intValue())
            {
                return ct;
            }
        }
        throw new IllegalArgumentException();
    }
    
    public static ERcsCapability valueOfIgnoreCase(String presence)
    {
        if(presence == null)
            throw new IllegalArgumentException();
        for(ERcsCapability p : ERcsCapability.values())
        {
            // Compares against the constant name such as "IPVoiceCall", not the description, so
            // "ipvoicecall" matches but "IP Voice Call" does not.
            if (p.name().equalsIgnoreCase(presence)){
                return p;
            }
        }
        throw new IllegalArgumentException();
    }
}
