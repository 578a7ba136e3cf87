package com.lanvino.common.util.genband;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;

/**
 * Helpers for GENBAND friends (personal address book entries).
 */
public class GenbandUtils
{
    /**
     * The key of a friend in the friend maps: its account and its name, e.g. "3:alice".
     */
    public static String getFriendKey(String accountId, String contactNick)
    {
        return accountId + ":" + contactNick;
    }

    public static String getFriendKey(GenbandContactDataObject contact)
    {
        return getFriendKey(contact.getAccountId(), contact.getName());
    }
}
