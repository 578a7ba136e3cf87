package com.lanvino.common.util.phone;

/**
 * Clean-up of typed phone numbers before dialling or saving.
 */
public class PhoneNumberUtils
{
    /**
     * Keeps the digits and, unless asked to strip them, a leading-or-inner '+', '-' and the dial
     * characters '*', '#', ',' and ';'. Everything else (spaces, brackets, dots, letters) is dropped.
     */
    public static String stripNonDigitsWithExceptions(String number, boolean stripPlus, boolean stripDash,
            boolean stripDialChars)
    {
        if (number == null)
            return null;
        StringBuilder result = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            if ((c >= '0' && c <= '9') || (!stripPlus && c == '+') || (!stripDash && c == '-')
                    || (!stripDialChars && (c == '*' || c == '#' || c == ',' || c == ';')))
                result.append(c);
        }
        return result.toString();
    }

    /**
     * A typed phone number made ready to dial: with number formatting on, the visual separators
     * are dropped (dashes only when stripDash is set); without it, only dashes are dropped when
     * stripDash is set. Addresses with letters or '@' (SIP users) are only trimmed.
     */
    public static String getCompletelyGoodPhoneNumber(String number, boolean numberFormatting, boolean stripDash)
    {
        if (number == null)
            return null;
        String trimmed = number.trim();
        for (int i = 0; i < trimmed.length(); i++)
        {
            char c = trimmed.charAt(i);
            if (Character.isLetter(c) || c == '@')
                return trimmed;
        }
        if (numberFormatting)
            return stripNonDigitsWithExceptions(trimmed, false, stripDash, false);
        return stripDash ? trimmed.replace("-", "") : trimmed;
    }
}
