/*
 * Activity base that, on every setContentView, makes the window screen-wide and only as tall as
 * its content, and keeps outside touches from closing it.
 */
package miveren.hlibs.android.dialog;

import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Advance dialog that has layout content is a fit of device screen width
 */

public class FixedDialog extends AppCompatActivity {

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Only before API 11 does the code clear the outside-touch flag instead.
        if (Build.VERSION.SDK_INT > 10) {
            setFinishOnTouchOutside(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
    }
}
