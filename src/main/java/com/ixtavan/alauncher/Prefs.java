/*
 * Collects the preference key names and returns the single private SharedPreferences file that
 * every screen reads and writes, so all callers share one set of settings.
 */
package com.ixtavan.alauncher;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {
    static final String FOLDER = "wallpaper_folder";
    static final String CURRENT = "wallpaper_current";
    static final String COLUMNS = "columns";
    static final String WIDGETS = "widgets";
    /**
     * A prefix: the widget id is appended to give one height key per widget, such as
     * widget_height_7.
     */
    static final String HEIGHT = "widget_height_";
    static final String DOUBLE_TAP = "double_tap_lock";
    static final String SHOW_BUTTON = "show_wallpaper_button";

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences("alauncher", Context.MODE_PRIVATE);
    }

    private Prefs() {
    }
}
