/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, with typed save and fetch helpers
 * for strings, longs and booleans, plus the key constants callers pass to them. Every helper opens
 * the same file. A value written by a save method can be read back by the fetch method of the same
 * type with the same key. There are two sets of overloads: one takes the Context on each call, the
 * other goes through the mContext field. Each save creates an editor, puts one value and commits
 * at once, so writes are never batched across calls.
 */
package com.vallerio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**
     * Key constants; each string equals its constant's name, so the key text in the file is
     * exactly what is shown. Keys carry no type, so a key must be read with the same typed method
     * that wrote it, or SharedPreferences throws a ClassCastException.
     */
    public static final String FILL_DATA = "FILL_DATA";
    public static final String GEOFENCE_END_TIME = "GEOFENCE_END_TIME";
    public static final String GEOFENCE_LAT_LONG = "GEOFENCE_LAT_LONG";
    public static final String GEOFENCE_START_TIME = "GEOFENCE_START_TIME";
    public static final String NOTIFICATION_NOTIFY_ONCE = "NOTIFICATION_NOTIFY_ONCE";
    /**
     * File name used by every helper below. Changing it points all reads at a different file, so
     * every key already stored returns its default until written again.
     */
    public static final String PREFS_NAME = "DASH_SKEE_ANDROID";
    public static final String PREF_CURRENT_BANK = "PREF_CURRENT_BANK";
    public static final String PREF_CURRENT_BANK_GRID_NAME = "PREF_CURRENT_BANK_GRID_NAME";
    public static final String PREF_CURRENT_BANK_SELECTED = "PREF_CURRENT_BANK_SELECTED";
    public static final String PREF_CURRENT_CHANNEL_SELECTED = "PREF_CURRENT_CHANNEL_SELECTED";
    public static final String PREF_CURRENT_DATE = "PREF_CURRENT_DATE";
    public static final String PREF_EDIT_BANKS = "PREF_EDIT_BANKS";
    public static final String PREF_END_MINUTES = "PREF_END_MINUTES";
    public static final String PREF_FIRST_RUN = "PREF_FIRST_RUN";
    public static final String PREF_FIRST_RUN_UNLOCK = "PREF_FIRST_RUN_UNLOCK";
    public static final String PREF_FITNESS_LOGIN = "PREF_FITNESS_LOGIN";
    public static final String PREF_FRIDAY = "PREF_FRIDAY";
    public static final String PREF_MONDAY = "PREF_MONDAY";
    public static final String PREF_ONE_YEAR_SUBSCRIPTION = "PREF_ONE_YEAR_SUBSCRIPTION";
    public static final String PREF_RATE_US = "PREF_RATE_US";
    public static final String PREF_SATURDAY = "PREF_SATURDAY";
    public static final String PREF_SERVER_STATE = "PREF_SERVER_STATE";
    public static final String PREF_STARTUP_DIALOG_COUNT = "PREF_STARTUP_DIALOG_COUNT";
    public static final String PREF_START_MINUTES = "PREF_START_MINUTES";
    public static final String PREF_START_TIMER = "PREF_START_TIMER";
    public static final String PREF_STREAM_URL_SERVICE = "PREF_STREAM_URL_SERVICE";
    public static final String PREF_SUNDAY = "PREF_SUNDAY";
    public static final String PREF_THURSDAY = "PREF_THURSDAY";
    public static final String PREF_TOTAL_ALL_MINUTES = "PREF_TOTAL_ALL_MINUTES";
    public static final String PREF_TOTAL_MINUTES = "PREF_TOTAL_MINUTES";
    public static final String PREF_TRAVELING_TIME = "PREF_TRAVELING_TIME";
    public static final String PREF_TUESDAY = "PREF_TUESDAY";
    public static final String PREF_UNLOCK_INAPPPURCHSE_VERSION = "PREF_UNLOCK_INAPPPURCHSE_VERSION";
    public static final String PREF_WALKING_TIME = "PREF_WALKING_TIME";
    public static final String PREF_WEDNESDAY = "PREF_WEDNESDAY";
    public static final String PREVIOUS_DATE = "PREVIOUS_DATE";
    public static final String PREVIOUS_DATE2 = "PREVIOUS_DATE2";
    public static final String PREVIOUS_LIST_SELSCTION = "PREVIOUS_LIST_SELSCTION";
    public static final String REPEAT_ALARM_ONCE = "REPEAT_ALARM_ONCE";
    public static final String SCREEN_UNLOCK_COUNT = "SCREEN_UNLOCK_COUNT";
    public static final String SPINNER_DAILY_LIMITE_SELECION_POSITION = "SPINNER_DAILY_LIMITE_SELECION_POSITION";
    public static final String SPINNER_DAILY_LIMITE_SELECION_VALUE = "SPINNER_DAILY_LIMITE_SELECION_VALUE";
    public static final String SPINNER_REMINDER_FREQUENCY = "SPINNER_REMINDER_FREQUENCY";
    public static final String SPINNER_REMINDER_FREQUENCY_POSITION = "SPINNER_REMINDER_FREQUENCY_POSITION";
    public static final String SWITCH_BUTTON_REMINDER_STATE = "SWITCH_BUTTON_REMINDER_STATE";
    public static final String SWITCH_BUTTON_STATE = "SWITCH_BUTTON_STATE";
    public static final String SWITCH_GOOGLE_FIT_STATE = "SWITCH_GOOGLE_FIT_STATE";

    /**
     * Stores value under key. commit() writes to disk before returning; its boolean success result
     * is discarded rather than passed back to the caller.
     */
    public void saveSharedPreferences( Context context, String key, String value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns the stored string, or defaultValue when the key has never been written, so a null
     * default gives null for missing keys.
     */
    public String fechSharedPreferenes( Context context, String key, String defaultValue){
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String returnvalue = pref.getString(key, defaultValue);
        return  returnvalue;
    }

    /**
     * Long counterpart of the string save; a value stored here is readable only through
     * fechSharedPreferenesLong.
     */
    public void saveSharedPreferencesLong( Context context, String key, long value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    /**
     * Returns defaultValue when the key is absent; for example, an unset key fetched with default
     * 0L yields 0.
     */
    public long fechSharedPreferenesLong( Context context, String key, long defaultValue){

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, defaultValue);
    }

    /**
     * Boolean read from the same file; an absent key yields defaultValue.
     */
    public boolean fechSharedPreferenesBoolean( Context context, String key, boolean defaultValue){

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }
    /**
     * The parameter named defaultValue is the value actually written, not a fallback: passing true
     * stores true.
     */
    public void saveSharedPreferencesBoolean( Context context, String key, boolean defaultValue){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, defaultValue);
        editor.commit();
    }




    /**
     * Context for the overloads below that take no Context argument. Each of them calls mContext
     * directly, so it must hold a Context before any of them runs.
     */
    Context mContext;

    /**
     * Same write as the Context-taking string save, but through mContext.
     */
    public void saveSharedPreferences(String key, String value){
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * As with the Context-taking version, defaultValue is the value stored.
     */
    public void saveSharedPreferencesBoolean(String key, boolean defaultValue){
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, defaultValue);
        editor.commit();
    }

    /**
     * Boolean read through mContext; an absent key yields defaultValue.
     */
    public boolean fechSharedPreferenesBoolean(String key, boolean defaultValue){

        SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * String read through mContext; an absent key yields defaultValue.
     */
    public String fechSharedPreferenes(String key, String defaultValue){
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }


}
