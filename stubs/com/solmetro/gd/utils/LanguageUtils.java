// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the language the UI is shown in.
package com.solmetro.gd.utils;

import java.util.Locale;

public final class LanguageUtils {
    private LanguageUtils() {
    }

    /** ISO 639 code of the current language, e.g. "en". */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
