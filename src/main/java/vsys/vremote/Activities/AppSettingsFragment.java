package vsys.vremote.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.SwitchPreferenceCompat;

import miveren.hlibs.android.activity.HPreferenceFragment;

import vsys.vremote.R;
import vsys.vremote.VoiceService;
import vsys.vremote.common.Common;

/**
 * The settings of app_preferences: the floating voice button ("voicehead") and the language ("lang").
 */
public class AppSettingsFragment extends HPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.app_preferences, rootKey);
        setTitle(getString(R.string.settings));
        SwitchPreferenceCompat voicehead = (SwitchPreferenceCompat) findPreference("voicehead_switch");
        voicehead.setChecked(Common.getConfig(getActivity(), "voicehead").equals("1"));
        voicehead.setOnPreferenceChangeListener((preference, on) -> {
            Intent service = new Intent(getActivity(), VoiceService.class);
            if ((Boolean) on) {
                // Without the overlay permission the bubble cannot be drawn: ask for it and stay off.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getActivity())) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())));
                    return false;
                }
                Common.saveConfig(getActivity(), "voicehead", "1");
                getActivity().startService(service);
            } else {
                Common.saveConfig(getActivity(), "voicehead", "0");
                getActivity().stopService(service);
            }
            return true;
        });
    }
}
