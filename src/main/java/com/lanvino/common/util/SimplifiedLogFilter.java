package com.lanvino.common.util;

import java.util.regex.Pattern;

/**
 * Picks the native SIP stack lines worth keeping in the simplified log: SIP request and status
 * lines, and warnings and errors.
 */
public class SimplifiedLogFilter
{
    private static final Pattern PASSES = Pattern.compile(
            "(^|\\s)(SIP/2\\.0 \\d{3}\\b|(INVITE|REGISTER|BYE|CANCEL|ACK|SUBSCRIBE|NOTIFY|MESSAGE|REFER|OPTIONS|PUBLISH|INFO|UPDATE|PRACK) sips?:)"
                    + "|\\b(ERROR|WARNING|Error|Warning)\\b");

    public static boolean filterPasses(String nativeLine)
    {
        return nativeLine != null && PASSES.matcher(nativeLine).find();
    }
}
