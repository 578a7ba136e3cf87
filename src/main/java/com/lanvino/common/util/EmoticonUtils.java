package com.lanvino.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns typed emoticons into their Unicode emoji, e.g. "Hi :)" into "Hi \uD83D\uDE42". Only
 * emoticons standing alone between spaces (or at either end) are replaced, so addresses such as
 * "http://x" stay as they are.
 */
public class EmoticonUtils
{
    private static final Map<String, String> EMOTICONS = new LinkedHashMap<String, String>();

    static
    {
        EMOTICONS.put(":)", "\uD83D\uDE42");
        EMOTICONS.put(":-)", "\uD83D\uDE42");
        EMOTICONS.put(":(", "\uD83D\uDE41");
        EMOTICONS.put(":-(", "\uD83D\uDE41");
        EMOTICONS.put(":D", "\uD83D\uDE00");
        EMOTICONS.put(":-D", "\uD83D\uDE00");
        EMOTICONS.put(";)", "\uD83D\uDE09");
        EMOTICONS.put(";-)", "\uD83D\uDE09");
        EMOTICONS.put(":P", "\uD83D\uDE1B");
        EMOTICONS.put(":-P", "\uD83D\uDE1B");
        EMOTICONS.put(":O", "\uD83D\uDE2E");
        EMOTICONS.put(":-O", "\uD83D\uDE2E");
        EMOTICONS.put(":'(", "\uD83D\uDE22");
        EMOTICONS.put("<3", "\u2764");
    }

    public static String injectEmoticons(String text)
    {
        if (text == null || text.isEmpty())
            return text;
        StringBuilder result = new StringBuilder(text.length());
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
                end = text.length();
            String token = text.substring(start, end);
            String emoji = EMOTICONS.get(token);
            result.append(emoji != null ? emoji : token);
            if (end < text.length())
                result.append(' ');
            start = end + 1;
        }
        return result.toString();
    }
}
