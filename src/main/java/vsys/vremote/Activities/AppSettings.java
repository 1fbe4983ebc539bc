/*
 * Shows the settings screen by inflating its layout; all other behavior comes from the base
 * activity class.
 */
package vsys.vremote.Activities;

import android.os.Bundle;

import miveren.hlibs.android.activity.HActivity;

import vsys.vremote.R;

public class AppSettings extends HActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
