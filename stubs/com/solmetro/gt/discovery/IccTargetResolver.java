// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// finds the installed application an inter-app (ICC) address names.
package com.solmetro.gt.discovery;

import android.content.Context;
import android.content.pm.PackageManager;

public final class IccTargetResolver {
    /** The service of an SDK application that receives ICC messages in the background. */
    static final String ICC_SERVICE = "com.solmetro.gd.service.GDIccService";

    private IccTargetResolver() {
    }

    /** dest is the application's package name; the result is invalid if no such app is installed. */
    public static IccTargetInfo resolve(Context context, String dest) {
        try {
            context.getPackageManager().getPackageInfo(dest, 0);
            return new IccTargetInfo(true, dest, dest, null, ICC_SERVICE);
        } catch (PackageManager.NameNotFoundException e) {
            return new IccTargetInfo(false, dest, null, null, null);
        }
    }
}
