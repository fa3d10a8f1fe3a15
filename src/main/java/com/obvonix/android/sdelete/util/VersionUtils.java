/*
 * Looks up the running app's version name through the package manager, falling back to an empty
 * string when the manager or package info is missing or the package name is not found.
 */
package com.obvonix.android.sdelete.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtils {

    public static String getVersionName(Activity activity) {

        String versionName = "";

        try {

            PackageManager packageManager = activity.getPackageManager();
            if (packageManager != null) {

                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                if (packageInfo != null) {
                    versionName = packageInfo.versionName;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

            // Do not display
        }

        return versionName;
    }
}
