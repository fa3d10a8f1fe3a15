/*
 * Reads the app's user settings from two places: the default shared preferences supply the
 * deletion mode, deletion type, hidden-file and thumbnail switches, and a private store named
 * "Sdelete" holds arbitrary strings by key. Each default-preference reader starts from a fallback
 * value and keeps it when the preferences object is null, so callers always get a usable answer.
 */
package com.obvonix.android.sdelete.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvonix.android.sdelete.constants.DeletionMode;

public class PreferenceUtils {

    /**
     * Maps the stored code "0" to "4" onto a DeletionMode; for example a stored "3" yields
     * CUSTOM_ONE.
     */
    public static DeletionMode getDeletionMode(Activity activity) {

        // Kept when the preferences object or the read value is null.
        DeletionMode mode = DeletionMode.CUSTOM_ZERO;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (sharedPreferences != null) {

            // An absent key reads as "2", so a fresh install resolves to CUSTOM_ZERO.
            String deletionMode = sharedPreferences.getString("pref_deletion_speed_selected", "2");

            if (deletionMode != null) {

                switch (deletionMode) {
                    case "0":
                        mode = DeletionMode.US_DOD_5220_22_M;
                        break;
                    case "1":
                        mode = DeletionMode.NIST_800_88;
                        break;
                    case "2":
                        mode = DeletionMode.CUSTOM_ZERO;
                        break;
                    case "3":
                        mode = DeletionMode.CUSTOM_ONE;
                        break;
                    case "4":
                        mode = DeletionMode.CUSTOM_RANDOM;
                        break;
                    // Any unrecognised code resolves to NIST_800_88, which differs from the
                    // CUSTOM_ZERO used when the key is absent.
                    default:
                        mode = DeletionMode.NIST_800_88;
                        break;
                }
            }
        }

        return mode;
    }

    public static String getStoredString(Context ctx, String key) {
        SharedPreferences settings = ctx.getSharedPreferences("Sdelete", Context.MODE_PRIVATE);
        // Returns null for a key that was never stored.
        return settings.getString(key, null);
    }

    public static void putStoredString(Context ctx, String key, String value) {

        SharedPreferences settings = ctx.getSharedPreferences("Sdelete", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        // commit writes synchronously and blocks the caller until the write finishes; its success
        // flag is ignored.
        editor.commit();
    }

    public static boolean isSimpleDeletion(Activity activity) {

        boolean isSimple = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (sharedPreferences != null) {
            // An absent key reads as "0" and so counts as simple; any other value, such as "1",
            // does not.
            isSimple = "0".equals(sharedPreferences.getString("pref_deletion_type_selected", "0"));
        }

        return isSimple;
    }

    public static boolean isHiddenFilesEnabled(Activity activity) {

        boolean isHiddenFilesEnabled = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (sharedPreferences != null) {
            isHiddenFilesEnabled = sharedPreferences.getBoolean("pref_hidden_file_selected", false);
        }

        return isHiddenFilesEnabled;
    }

    public static boolean shouldDeleteThumbnails(Activity activity) {

        boolean shouldDeleteThumbnails = true;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (sharedPreferences != null) {
            // Thumbnail deletion stays on unless the user explicitly turned it off.
            shouldDeleteThumbnails = sharedPreferences.getBoolean("pref_delete_thumbnails", true);
        }

        return shouldDeleteThumbnails;
    }
}
