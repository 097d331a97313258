package com.vallerio.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    public void save(Context mContext, String key, String text) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        // Every key lives in one private preferences file. save and load must use the same file
        // name. It is the watch's own file: the phone's DASH_SKEE_ANDROID holds the same keys with
        // other types (PREF_TOTAL_MINUTES is a long there), and both parts share this package.
        settings = mContext.getSharedPreferences("DASH_SKEE_ANDROID_WEAR",
                Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(key, text);

        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public String load(Context mContext, String key, String defaultValue) {
        SharedPreferences settings;

        settings = mContext.getSharedPreferences("DASH_SKEE_ANDROID_WEAR",
                Context.MODE_PRIVATE);

        // Returns defaultValue when the key was never saved.
        return settings.getString(key, defaultValue);

    }

}
