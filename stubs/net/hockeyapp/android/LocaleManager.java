// Stand-in for LocaleManager of the HockeyApp SDK: the texts of its crash dialog follow the
// app's locale; the stand-in shows no dialog, so it only keeps the context's locale.
package net.hockeyapp.android;

import android.content.Context;

import java.util.Locale;

public class LocaleManager {
    private static Locale sLocale;

    public static void initialize(Context context) {
        sLocale = context.getResources().getConfiguration().locale;
    }
}
