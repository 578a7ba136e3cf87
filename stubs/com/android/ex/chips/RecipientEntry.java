// Stand-in for RecipientEntry of the Android "chips" recipient library: one recipient (contact
// and one of its destinations) shown as a chip.
package com.android.ex.chips;

/**
 * Immutable holder: each field is set once through constructTopLevelEntry, the only way to build
 * an entry, and each getter returns its field as given.
 */
public class RecipientEntry {
    private final String mDisplayName;
    private final int mDisplayNameSource;
    private final String mDestination;
    private final int mDestinationType;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private final String mPhotoThumbnailUri;
    private final boolean mIsValid;
    private final boolean mIsGalContact;

    private RecipientEntry(String displayName, int displayNameSource, String destination, int destinationType,
                           String destinationLabel, long contactId, long dataId, String photoThumbnailUri,
                           boolean isValid, boolean isGalContact) {
        mDisplayName = displayName;
        mDisplayNameSource = displayNameSource;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = photoThumbnailUri;
        mIsValid = isValid;
        mIsGalContact = isGalContact;
    }

    /** An entry for a contact's destination as the top (first) entry of that contact. */
    public static RecipientEntry constructTopLevelEntry(String displayName, int displayNameSource, String destination,
                                                        int destinationType, String destinationLabel, long contactId,
                                                        long dataId, String photoThumbnailUri, boolean isValid,
                                                        boolean isGalContact) {
        return new RecipientEntry(displayName, displayNameSource, destination, destinationType, destinationLabel,
                contactId, dataId, photoThumbnailUri, isValid, isGalContact);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getDisplayNameSource() {
        return mDisplayNameSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public int getDestinationType() {
        return mDestinationType;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public String getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isGalContact() {
        return mIsGalContact;
    }
}
