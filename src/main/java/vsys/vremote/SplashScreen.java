/*
 * Splash activity that asks for the overlay setting and a list of runtime permissions through
 * HRequestPermission. When the permission callback reports 0, it waits 300 ms, applies the saved
 * language, opens VLCSelection and finishes itself. Meanwhile it styles the logo with a bundled
 * font and shows the installed version name.
 */
package vsys.vremote;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import miveren.hlibs.android.activity.HRequestPermission;

public class SplashScreen extends HRequestPermission {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        requestOverlay();

        final SplashScreen screen = this;
        // The callback receives an integer result. Only 0 moves on; any other value leaves the
        // splash on screen.
        setPermissions(new String[]{
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, integer -> {
                    if (integer == 0) {
                        // The language is set just before VLCSelection starts, so the next screen
                        // is created with it. finish() removes the splash from the back stack.
                        new Handler().postDelayed(() -> {
                            screen.setLang(Commons.getLang(screen));
                            screen.startActivity(new Intent(screen, VLCSelection.class));
                            screen.finish();
                        }, 300);
                    }
                }
        );

        TextView logo = (TextView) findViewById(R.id.logo);
        // Loads the font from the APK's assets folder.
        Typeface myFont = Typeface.createFromAsset(this.getAssets(), "fonts/ProximaNovaRegular.ttf");

        logo.setTypeface(myFont);

        TextView tvappversion = findViewById(R.id.tvappversion);
        PackageInfo pInfo = null;
        try {
            // A failed lookup is only printed, and the version line keeps its layout text.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvappversion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
