/*
 * Static helpers over one private preferences file named after the app's package, read and written
 * through the context given to each call.
 */
package com.android.video.player.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class Prefs {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Floats are stored as floats; any other value as its string.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Because value is typed as Object, a null is stored as the text null. A key later
            // read with getFloat must have been put as a Float, or getFloat throws
            // ClassCastException.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return preferences(context).getFloat(key, defaultValue);
    }
}
