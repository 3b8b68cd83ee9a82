/*
 * Static helpers that read and write string and long values in a private SharedPreferences file
 * named by region. Each call looks the file up again from the context. Writes use apply(), which
 * updates the in-memory values at once and saves them to disk in the background.
 */
package io.peltenor.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils
{

    private static SharedPreferences getSharedPreference(String region, Context context) {
        return context.getSharedPreferences(region, Context.MODE_PRIVATE);
    }

    public static void storeString(String region, Context context, String key, String value)
    {
        SharedPreferences.Editor editor = getSharedPreference(region, context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String readString(String region, Context context, String key, String defaultValue)
    {
        return getSharedPreference(region, context).getString(key, defaultValue);
    }


    public static void storeLong(String region, Context context, String key, Long value)
    {
        SharedPreferences.Editor editor = getSharedPreference(region, context).edit();
        // The Long is unboxed here, so value must not be null.
        editor.putLong(key, value);
        editor.apply();
    }

    public static Long readLong(String region, Context context, String key, Long defaultValue)
    {
        // defaultValue is unboxed as well, so passing null throws a NullPointerException.
        return getSharedPreference(region, context).getLong(key, defaultValue);
    }

    public static void remove(String region, Context context)
    {
        // Removes every key in the region, not a single key.
        getSharedPreference(region, context).edit().clear().apply();
    }

}
