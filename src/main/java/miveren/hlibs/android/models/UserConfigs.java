/*
 * Keeps the user's settings as one JSONObject cached in a static field, read from ShareStorage
 * under "user_configs" on first use and replaced by reloadConfig. Edits made to the returned
 * object reach storage only when saveConfig writes the field back. It also reveals the settings
 * button and quote on the current activity and wires the button to open SettingActivity.
 */
package miveren.hlibs.android.models;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.SettingActivity;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.java.JSON;

import org.json.JSONObject;

public class UserConfigs {

    public static final String DEF_KEY_UCONFIG = "user_configs";
    public static final String DEF_KEY_BETATEST = "enable_betatest";

    public static JSONObject userconfigs;

    public static JSONObject getConfig(Context ctx) {
        // Loads once, so later calls share the same object until reloadConfig replaces it.
        if (userconfigs == null)
            userconfigs = new ShareStorage(ctx).loadRef(DEF_KEY_UCONFIG);
        return userconfigs;
    }

    /**
     * Although an instance method, this overwrites the shared static cache.
     */
    public JSONObject reloadConfig(Context ctx) {
        userconfigs = new ShareStorage(ctx).loadRef(DEF_KEY_UCONFIG);
        return userconfigs;
    }

    public static void saveConfig(Context ctx) {
        new ShareStorage(ctx).saveRef(DEF_KEY_UCONFIG, userconfigs);
    }

    public static boolean isBetaTest(Context ctx) {
        return JSON.getBoolean(getConfig(ctx), DEF_KEY_BETATEST);
    }

    public static void initShowMoreFeature(Context ctx) {
        // Casting needs ctx to be an AppCompatActivity whose layout has both views.
        final View v = ((AppCompatActivity) ctx).findViewById(R.id.btnOtherSettings);
        ((AppCompatActivity) ctx).findViewById(R.id.textViewShowMoreQuote).setVisibility(View.VISIBLE);
        v.setVisibility(View.VISIBLE);

        v.setOnClickListener(clicked -> {
            ctx.startActivity(new Intent(ctx, SettingActivity.class));
        });
    }
}
