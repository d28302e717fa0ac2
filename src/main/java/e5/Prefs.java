/*
 * Wraps one private SharedPreferences file named after the package plus "_preferences", the name
 * the framework uses for default preferences. Getters return the given default when a key is
 * absent. Setters write with apply, which updates memory at once and saves to disk in the
 * background.
 */
package e5;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public class Prefs {
    /**
     * Package-private so that CaptureStore, in the same package, can read and write its own key in
     * the same file.
     */
    static SharedPreferences of(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return of(context).getFloat(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return of(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return of(context).getInt(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        of(context).edit().putFloat(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        of(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        of(context).edit().putInt(key, value).apply();
    }
}
