/*
 * Stores and reads single string values by key in one private preference file whose name is fixed,
 * so every activity and the application context see the same values.
 */
package common.util.prefs.data.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps single string values in the app's private preference file.
 */
public class PreferenceStore {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PreferenceStore", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String load(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
