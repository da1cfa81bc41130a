/*
 * Static helpers read and write strings and booleans in one private SharedPreferences file. The
 * file is opened through the App instance on first use and then cached in a static field. Reads
 * return "" or false for absent keys. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    /**
     * Name of the preferences file; changing it points every helper at a different, empty file.
     */
    private static String preferencename = "salesrecorder";
    /**
     * Shared by all helpers; App.getInstance() must return the live application before the first
     * call.
     */
    private static SharedPreferences sharedPreferences;
    public static String USER_PROFILE = "user_profile";

    public static String getSharedPref(String key)
    {
        if (sharedPreferences == null) {
            sharedPreferences = App.getInstance().getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        }

        // Missing keys come back as an empty string rather than null.
        return sharedPreferences.getString(key, "");
    }

    public static boolean getSharedPrefBoolean(String key)
    {
        if (sharedPreferences == null) {
            sharedPreferences = App.getInstance().getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        }

        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * Per SharedPreferences.Editor, passing a null value is the same as removing the key.
     */
    public static void setSharedPref(String key, String value)
    {
        if (sharedPreferences == null) {
            sharedPreferences = App.getInstance().getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.apply();
    }

    public static void setSharedPref(String key, boolean value)
    {
        if (sharedPreferences == null) {
            sharedPreferences = App.getInstance().getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    public static void removeSharedPref(String key)
    {
        if (sharedPreferences == null) {
            sharedPreferences = App.getInstance().getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Clears every key in the file, not a single entry.
     */
    public static void removeSharedPref()
    {
        if (sharedPreferences == null) {
            sharedPreferences = App.getInstance().getSharedPreferences(preferencename, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
