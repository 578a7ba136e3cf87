package com.lanvino.common.controller.contact.facebook;

/**
 * A friend of the user's social network account: user id, names and profile link.
 */
public class FacebookContactDataObject
{
    private final String mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mLink;

    public FacebookContactDataObject(String id, String firstName, String lastName, String link)
    {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mLink = link;
    }

    public String getId()
    {
        return mId;
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public String getLastName()
    {
        return mLastName;
    }

    public String getLink()
    {
        return mLink;
    }
}
