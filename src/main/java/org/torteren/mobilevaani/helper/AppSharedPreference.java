/*
 * Keeps a single process-wide wrapper around a private SharedPreferences file whose name comes
 * from a string resource. getInstance builds it on the first call and returns that same object
 * afterwards. Every put goes through one shared Editor and commits at once. Every get falls back
 * to the caller's default, or to empty, 0 or false, when the key is absent.
 */
package org.torteren.mobilevaani.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.torteren.mobilevaani.R;

/**
 * General Purpose Settings
 */
public class AppSharedPreference {
    private SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused by every put, so edits from different callers
     * pass through the same Editor.
     */
    private SharedPreferences.Editor prefsEditor;
    private static  AppSharedPreference appSharedPreference;

    private AppSharedPreference(Context context) {
        sharedPreferences=context.getSharedPreferences(context.getString(R.string.sharedPreferanceKey), Context.MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();
    }
    /**
     * Only the first caller's context opens the file; the context passed on later calls is
     * ignored.
     */
    public static AppSharedPreference getInstance(Context context) {
        if (appSharedPreference == null) {
            appSharedPreference = new AppSharedPreference(context);
        }
        return appSharedPreference;
    }

    /*
    Shared preference and editor
     */

    public void putString(String key, String value) {
        prefsEditor.putString(key, value);
        // commit writes synchronously on the calling thread, so the value is on disk when put
        // returns.
        prefsEditor.commit();
    }

    public String getString(String key) {
        // An absent key yields an empty string here, unlike the two-argument overload, which lets
        // the caller choose the fallback.
        return (sharedPreferences!=null)?sharedPreferences.getString(key, ""):"";
    }

    public String getString(String key, String defaultValue) {
        return (sharedPreferences!=null)?sharedPreferences.getString(key, defaultValue):defaultValue;
    }

    public void putInt(String key, int value) {
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    public int getInt(String key) {
        return (sharedPreferences!=null)?sharedPreferences.getInt(key, 0):0;
    }

    public int getInt(String key, int defaultValue) {
        return (sharedPreferences!=null)?sharedPreferences.getInt(key, defaultValue):defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public boolean getBoolean(String key) {
        return sharedPreferences != null && sharedPreferences.getBoolean(key, false);
    }
    public boolean getBoolean(String key, boolean defaultValue) {
        return (sharedPreferences!=null)?sharedPreferences.getBoolean(key, defaultValue):defaultValue;
    }
}
