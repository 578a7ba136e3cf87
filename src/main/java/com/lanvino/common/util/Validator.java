package com.lanvino.common.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks and clean-ups of user-entered addresses, numbers and account fields.
 */
public class Validator
{
    private static final Pattern IP_ADDRESS = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");
    /** RFC 3261 user part: unreserved, user-unreserved and escaped characters. */
    private static final Pattern SIP_USER = Pattern.compile("[A-Za-z0-9\\-_.!~*'()&=+$,;?/%#]+");
    /** Visual separators people type inside phone numbers. */
    private static final Pattern SEPARATORS = Pattern.compile("[\\s\\-.()/]");
    /** Digits with an optional leading +, plus the dial-string characters * # and pauses. */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9*#,;pPwW]+");
    private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");
    private static final Pattern LICENSE_KEY = Pattern.compile("[A-Za-z0-9-]+");
    private static final String[] CALL_SCHEMES = {"tel", "sip", "sips", "callto"};

    public static boolean isNumeric(String s)
    {
        return !TextUtils.isEmpty(s) && s.matches("\\+?[0-9]+");
    }

    public static boolean isValidInteger(String s, int min, int max)
    {
        if (TextUtils.isEmpty(s))
            return false;
        try
        {
            long value = Long.parseLong(s.trim());
            return value >= min && value <= max;
        } catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static boolean isValidIpAddress(String s)
    {
        return s != null && IP_ADDRESS.matcher(s.trim()).matches();
    }

    public static boolean isValidHostName(String s)
    {
        return s != null && HOST_NAME.matcher(s.trim()).matches();
    }

    public static boolean isValidIPAddressPortCombination(String s)
    {
        int colon = s == null ? -1 : s.lastIndexOf(':');
        return colon > 0 && isValidIpAddress(s.substring(0, colon)) && isValidPort(s.substring(colon + 1));
    }

    public static boolean isValidHostPortCombination(String s)
    {
        int colon = s == null ? -1 : s.lastIndexOf(':');
        return colon > 0 && isValidHostName(s.substring(0, colon)) && isValidPort(s.substring(colon + 1));
    }

    private static boolean isValidPort(String s)
    {
        return isValidInteger(s, 0, 65535);
    }

    public static boolean isValidRtpPort(String s)
    {
        return isValidPort(s);
    }

    public static boolean isValidSipPort(String s)
    {
        return isValidPort(s);
    }

    public static boolean isValidRegistrationInterval(String s)
    {
        return isValidInteger(s, 1, Integer.MAX_VALUE);
    }

    public static boolean isValidNickname(String s)
    {
        return s != null && s.trim().length() > 0;
    }

    /**
     * A display name is sent inside double quotes, so it cannot hold one itself.
     */
    public static boolean isValidDisplayName(String s)
    {
        return s != null && s.trim().length() > 0 && s.indexOf('"') < 0;
    }

    /**
     * A SIP user, optionally with "sip:" and an "@host" or "@host:port" part.
     */
    public static boolean isValidUserName(String s)
    {
        if (TextUtils.isEmpty(s))
            return false;
        String user = stripSipScheme(s.trim());
        int at = user.indexOf('@');
        if (at >= 0)
        {
            String host = user.substring(at + 1);
            user = user.substring(0, at);
            if (!isValidHostName(host) && !isValidIpAddress(host)
                    && !isValidHostPortCombination(host) && !isValidIPAddressPortCombination(host))
                return false;
        }
        return SIP_USER.matcher(user).matches();
    }

    public static boolean isValidAuthName(String s)
    {
        return !TextUtils.isEmpty(s) && SIP_USER.matcher(s.trim()).matches();
    }

    public static boolean isValidPhoneNumber(String s)
    {
        if (TextUtils.isEmpty(s))
            return false;
        return PHONE_NUMBER.matcher(SEPARATORS.matcher(s).replaceAll("")).matches();
    }

    /**
     * Drops the visual separators, e.g. "+1 (604) 555-0100" gives "+16045550100".
     */
    public static String getSanitizedPhoneNumber(String s)
    {
        if (s == null)
            return null;
        return SEPARATORS.matcher(Uri.decode(s)).replaceAll("");
    }

    /**
     * Drops the visual separators but keeps the dots, e.g. "604 555-0100" gives "6045550100" and
     * "10.0.0.5" stays as it is.
     */
    public static String getSanitizedPhoneNumberWithDot(String s)
    {
        if (s == null)
            return null;
        return Uri.decode(s).replaceAll("[\\s\\-()/]", "");
    }

    /**
     * Only the digits of the text, e.g. "+1 (604) 555-0100" gives "16045550100"; "" when it has none.
     */
    public static String getNumericPhoneNumber(String s)
    {
        return s == null ? "" : NON_DIGITS.matcher(s).replaceAll("");
    }

    /**
     * Whether an entered licence key has the form of a key: letters, digits and dashes.
     */
    public static boolean isValidEnteredLK(String s)
    {
        return !TextUtils.isEmpty(s) && LICENSE_KEY.matcher(s).matches();
    }

    /**
     * Drops "sip:"/"sips:"/"tel:" and, for phone numbers, the visual separators. Addresses that are
     * not phone numbers keep their characters.
     */
    public static String sanitizeNumber(String s)
    {
        if (s == null)
            return null;
        String number = stripSipScheme(s.trim());
        if (number.startsWith("tel:"))
            number = number.substring(4);
        int at = number.indexOf('@');
        String user = at >= 0 ? number.substring(0, at) : number;
        if (isValidPhoneNumber(user))
            number = getSanitizedPhoneNumber(user) + (at >= 0 ? number.substring(at) : "");
        return number;
    }

    /**
     * North American numbers of 10 digits, or 11 starting with 1, are shown as (NPA) NXX-XXXX;
     * anything else is returned sanitized.
     */
    public static String getMetaswitchFormattedNumber(String s)
    {
        if (s == null)
            return null;
        String number = sanitizeNumber(s);
        int at = number.indexOf('@');
        if (at >= 0)
            number = number.substring(0, at);
        String prefix = "";
        if (number.length() == 11 && number.startsWith("1") && isNumeric(number))
        {
            prefix = "1 ";
            number = number.substring(1);
        }
        if (number.length() == 10 && isNumeric(number))
            return prefix + "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6);
        return prefix + number;
    }

    public static boolean isEmergencyNumber(List<String> emergencyNumbers, String number)
    {
        if (emergencyNumbers == null || number == null)
            return false;
        String sanitized = getSanitizedPhoneNumber(number);
        for (String emergency : emergencyNumbers)
        {
            if (emergency != null && emergency.trim().equals(sanitized))
                return true;
        }
        return false;
    }

    /**
     * True for a VIEW (or CALL) intent whose data uses one of the call schemes, e.g. "sip:bob@host".
     */
    public static boolean isValidCallUriScheme(String action, Intent intent)
    {
        if (intent == null || intent.getData() == null || intent.getData().getScheme() == null)
            return false;
        if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_CALL.equals(action))
            return false;
        String scheme = intent.getData().getScheme().toLowerCase();
        for (String s : CALL_SCHEMES)
        {
            if (s.equals(scheme))
                return true;
        }
        return false;
    }

    private static String stripSipScheme(String s)
    {
        if (s.regionMatches(true, 0, "sips:", 0, 5))
            return s.substring(5);
        if (s.regionMatches(true, 0, "sip:", 0, 4))
            return s.substring(4);
        return s;
    }
}
