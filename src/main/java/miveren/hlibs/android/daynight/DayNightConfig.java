package miveren.hlibs.android.daynight;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

/**
 * Modes: 1 normal, 2 dark, 3 auto. The mode is kept in the default SharedPreferences.
 */
public class DayNightConfig {
    private static final String KEY = "hn.daynight.mode";
    private static Context appContext;
    private static int mode = 1;
    private static boolean loaded = false;

    /**
     * Applies the stored mode as the default night mode and returns it. Without a Context it uses
     * the one remembered by setMode/lowAPIDayNight, else the running Application.
     */
    public static int getConfigMode() {
        if (!loaded) {
            if (appContext == null) {
                try {
                    appContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                } catch (Exception e) {
                }
            }
            if (appContext != null) {
                mode = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(KEY, 1);
                loaded = true;
            }
        }
        AppCompatDelegate.setDefaultNightMode(toNightMode(mode));
        return mode;
    }

    public static void setMode(int newMode, Context context) {
        appContext = context.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(KEY, newMode).apply();
        mode = newMode;
        loaded = true;
        AppCompatDelegate.setDefaultNightMode(toNightMode(mode));
    }

    /**
     * Call before inflating: gives this activity the stored mode, also where the default was set
     * after the activity had started.
     */
    public static void lowAPIDayNight(AppCompatActivity activity) {
        if (appContext == null)
            appContext = activity.getApplicationContext();
        activity.getDelegate().setLocalNightMode(toNightMode(getConfigMode()));
    }

    private static int toNightMode(int mode) {
        if (mode == 2)
            return AppCompatDelegate.MODE_NIGHT_YES;
        if (mode == 3)
            return AppCompatDelegate.MODE_NIGHT_AUTO;
        return AppCompatDelegate.MODE_NIGHT_NO;
    }
}
