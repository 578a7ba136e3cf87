/*
 * Immutable result of matching one participant key: the key, the chosen display name, and an
 * optional contact, buddy and photo, any of which may be null.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

/**
 * This data class is used to store participant recognition matches. 
 */
public class ParticipantMatch
{
    public final Buddy buddy;
    public final ContactFullInfo contact;
    public final String displayName;
    public final Bitmap photo;
    public final MatcherKey key;
    
    
    /**
     * Used when matching finds nothing or stops early; contact, buddy and photo stay null.
     */
    public ParticipantMatch(MatcherKey key, String fallbackDisplayName)
    {
        this(null, null, fallbackDisplayName, null, key);
    }

    public ParticipantMatch(ContactFullInfo contact, Buddy buddy, String displayName, Bitmap photo, MatcherKey key)
    {
        this.contact = contact;
        this.buddy = buddy;
        this.displayName = displayName;
        this.photo = photo;
        this.key = key;
    }
    
    @Override
    public String toString()
    {
        // Prints only whether contact, buddy and photo are present, e.g. "Contact: true, buddy:
        // false, ...", not their contents.
        return String.format("Contact: %s, buddy: %s, display name: %s, bitmap: %s, key: %s", 
                contact != null, buddy != null, displayName, photo != null, String.valueOf(key));
    }
}
