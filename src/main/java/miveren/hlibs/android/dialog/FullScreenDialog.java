package miveren.hlibs.android.dialog;

import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import miveren.hlibs.android.daynight.DayNightConfig;

/**
 * Advance dialog that has layout content is a fit of device screen width, applying the day/night config
 */

public class FullScreenDialog extends AppCompatActivity {

    static {
        // Runs once, when the class is first loaded, before any subclass instance exists.
        DayNightConfig.getConfigMode();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Applied before the layout is inflated. Unlike FixedDialog, outside touches keep their
        // default behaviour.
        DayNightConfig.lowAPIDayNight(this);
        super.setContentView(layoutResID);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
