/*
 * Reads and writes string, long and boolean values in one private SharedPreferences file named
 * PREFS_NAME, keyed by the constants below. Each method looks the file up afresh on every call.
 * The first group of methods takes a Context argument, while the later overloads without one use
 * the mContext field, which must be set before they run. Every write uses commit, so the value is
 * saved to disk before the call returns.
 */
package com.vallerio.instant;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {


	/**
	 * Every key below lives in this single file, so two constants with equal text would share one
	 * stored value.
	 */
	public static final String PREFS_NAME = "DASH_SKEE_ANDROID";

	public static final String PREF_FRIDAY = "PREF_FRIDAY";
	public static final String PREF_SATURDAY = "PREF_SATURDAY";
	public static final String PREF_SUNDAY = "PREF_SUNDAY";
	public static final String PREF_MONDAY = "PREF_MONDAY";
	public static final String PREF_TUESDAY = "PREF_TUESDAY";
	public static final String PREF_WEDNESDAY = "PREF_WEDNESDAY";
	public static final String PREF_THURSDAY = "PREF_THURSDAY";
	public static final String PREF_CURRENT_DATE = "PREF_CURRENT_DATE";

	public static final String PREF_FIRST_RUN = "PREF_FIRST_RUN";


	public static final String PREF_START_MINUTES = "PREF_START_MINUTES";
	public static final String PREF_TOTAL_MINUTES = "PREF_TOTAL_MINUTES";

	public static final String PREF_STREAM_URL_SERVICE = "PREF_STREAM_URL_SERVICE";
	public static final String PREF_CURRENT_BANK = "PREF_CURRENT_BANK";
	public static final String SWITCH_BUTTON_STATE = "SWITCH_BUTTON_STATE";
	public static final String SCREEN_UNLOCK_COUNT = "SCREEN_UNLOCK_COUNT";
	public static final String PREVIOUS_DATE = "PREVIOUS_DATE";
	public static final String PREVIOUS_DATE2 = "PREVIOUS_DATE2";
	public static final String NOTIFICATION_NOTIFY_ONCE = "NOTIFICATION_NOTIFY_ONCE";
	public static final String FILL_DATA = "FILL_DATA";
	
	public static final String PREF_CURRENT_BANK_SELECTED = "PREF_CURRENT_BANK_SELECTED";
	public static final String SWITCH_BUTTON_REMINDER_STATE = "SWITCH_BUTTON_REMINDER_STATE";
	public static final String SPINNER_DAILY_LIMITE_SELECION_POSITION = "SPINNER_DAILY_LIMITE_SELECION_POSITION";
	public static final String SPINNER_DAILY_LIMITE_SELECION_VALUE = "SPINNER_DAILY_LIMITE_SELECION_VALUE";
	public static final String SPINNER_REMINDER_FREQUENCY_POSITION = "SPINNER_REMINDER_FREQUENCY_POSITION";
	public static final String SPINNER_REMINDER_FREQUENCY = "SPINNER_REMINDER_FREQUENCY";
	public static final String PREF_CURRENT_BANK_GRID_NAME = "PREF_CURRENT_BANK_GRID_NAME";
	
	public static final String PREF_EDIT_BANKS = "PREF_EDIT_BANKS";
	public static final String PREF_CURRENT_CHANNEL_SELECTED = "PREF_CURRENT_CHANNEL_SELECTED";
	public static final String PREVIOUS_LIST_SELSCTION = "PREVIOUS_LIST_SELSCTION";
	public static final String PREF_END_MINUTES = "PREF_END_MINUTES";
	/**
	 * Read only by the overloads that take no Context; if it is null when they run, they throw
	 * NullPointerException.
	 */
	Context mContext;


	public void saveSharedPreferences(Context context, String prefName,
			String value) {
		// MODE_PRIVATE limits the file to this app.
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, value);
		editor.commit();
	}

	/**
	 * Returns defaultValue when the key is absent; a key stored under another type makes getString
	 * throw ClassCastException.
	 */
	public String fechSharedPreferenes(Context context, String prefName,
			String defaultValue) {

		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, context.MODE_PRIVATE);
		String returnvalue = pref.getString(prefName, defaultValue);
		return returnvalue;
	}

	public void saveSharedPreferencesLong(Context context, String prefName,
			long value) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefName, value);
		editor.commit();
	}

	/**
	 * Long counterpart of fechSharedPreferenes that pairs with saveSharedPreferencesLong; for
	 * example, reading a key that was never saved, with a default of 0, returns 0.
	 */
	public long fechSharedPreferenesLong(Context context, String prefName,
			long defaultValue) {

		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, context.MODE_PRIVATE);
		long returnvalue = pref.getLong(prefName, defaultValue);
		return returnvalue;
	}

	public boolean fechSharedPreferenesBoolean(Context context, String prefName,
			boolean defaultValue) {

		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, context.MODE_PRIVATE);
		boolean returnvalue = pref.getBoolean(prefName, defaultValue);
		return returnvalue;
	}

	/**
	 * Despite its name, the defaultValue parameter is the value written under prefName.
	 */
	public void saveSharedPreferencesBoolean(Context context, String prefName,
			boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefName, defaultValue);
		editor.commit();
	}

	/**
	 * Works like the Context version above, but finds the file through mContext.
	 */
	public void saveSharedPreferences(String prefName, String value) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFS_NAME, mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, value);
		editor.commit();
	}

	/**
	 * As in the Context overload, defaultValue is the value that gets stored.
	 */
	public void saveSharedPreferencesBoolean(String prefName,
			boolean defaultValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFS_NAME, mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefName, defaultValue);
		editor.commit();
	}

	/**
	 * Returns defaultValue when prefName has never been saved.
	 */
	public boolean fechSharedPreferenesBoolean(String prefName,
			boolean defaultValue) {

		SharedPreferences pref = mContext.getSharedPreferences(
				PREFS_NAME, mContext.MODE_PRIVATE);
		boolean returnvalue = pref.getBoolean(prefName, defaultValue);
		return returnvalue;
	}

	/**
	 * Pairs with saveSharedPreferences(String, String), and like it resolves the file through
	 * mContext.
	 */
	public String fechSharedPreferenes(String prefName, String defaultValue) {

		SharedPreferences pref = mContext.getSharedPreferences(
				PREFS_NAME, mContext.MODE_PRIVATE);
		String returnvalue = pref.getString(prefName, defaultValue);
		return returnvalue;
	}

}
