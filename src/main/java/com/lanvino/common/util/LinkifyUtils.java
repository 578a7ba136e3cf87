package com.lanvino.common.util;

import android.text.util.Linkify;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;

/**
 * Clickable web addresses, e-mail addresses and phone numbers in message texts.
 */
public class LinkifyUtils
{
    /**
     * Only the text of received and sent messages gets links.
     */
    public static boolean isLinksSupportedFor(InstantMessage.EInstantMessageType type)
    {
        return type == InstantMessage.EInstantMessageType.Incoming
                || type == InstantMessage.EInstantMessageType.Outgoing;
    }

    public static boolean addLinks(TextView view)
    {
        return Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }
}
