package com.vallerio.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    public void save(Context mContext, String key, String text) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        // Every key lives in one private preferences file. save and load must use the same file
        // name.
        settings = mContext.getSharedPreferences("DASH_SKEE_ANDROID",
                Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(key, text);

        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public String load(Context mContext, String key, String defaultValue) {
        SharedPreferences settings;
        String text;

        settings = mContext.getSharedPreferences("DASH_SKEE_ANDROID",
                Context.MODE_PRIVATE);

        // Returns defaultValue when the key was never saved.
        text = settings.getString(key, defaultValue);
        return text;

    }

}
