/*
 * Reads and writes simple values in one private preferences file, DASH_SKEE_ANDROID, so every key
 * used by these methods lives in the same store. Each get method delegates to its matching get*2
 * method, which returns defValue when the key is absent.
 */
package app.oem;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {


    /**
     * A key that was stored with another type makes SharedPreferences throw ClassCastException
     * rather than return defValue.
     */
    public long getLong2(Context context, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences("DASH_SKEE_ANDROID", Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    public String getString2(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences("DASH_SKEE_ANDROID", Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public boolean getBoolean2(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences("DASH_SKEE_ANDROID", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public long getLong(Context context, String key, long defValue) {
        return getLong2(context, key, defValue);
    }

    public String getString(Context context, String key, String defValue) {
        return getString2(context, key, defValue);
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return getBoolean2(context, key, defValue);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a later
     * get already sees the new value.
     */
    public void putLong(Context context, String key, long value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("DASH_SKEE_ANDROID", Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public void putString(Context context, String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("DASH_SKEE_ANDROID", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public void putBoolean(Context context, String key, boolean value) {

        SharedPreferences.Editor edit = context.getSharedPreferences("DASH_SKEE_ANDROID", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

}
