/*
 * Wraps Android calls whose API differs by platform level, checking Build.VERSION.SDK_INT on every
 * call to choose between the newer and older method, so callers get one call for bitmap size,
 * screen state and HTML text on any device.
 */
package miveren.hlibs.android.longtimes;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

public class LongTimes {

    public static int getByteCount(Bitmap bmp) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Below API 12, where getByteCount is not available, size is bytes per row times rows,
            // e.g. 400 × 300 = 120000.
            return bmp.getRowBytes() * bmp.getHeight();
        }
        return bmp.getByteCount();
    }

    public static boolean getScreenOn(PowerManager pm) {
        // API 20 is the first level with isInteractive.
        if (android.os.Build.VERSION.SDK_INT < 20) {
            return pm.isScreenOn();
        } else {
            return pm.isInteractive();
        }
    }

    public static void setTextHtml(TextView tv, String source) {
        // API 24 adds the flags overload, and 0 keeps legacy parsing.
        if (Build.VERSION.SDK_INT >= 24) {
            tv.setText(Html.fromHtml(source, 0));
        } else {
            tv.setText(Html.fromHtml(source));
        }
    }

    public static void setTextHtml(EditText edt, String source) {
        if (Build.VERSION.SDK_INT >= 24) {
            edt.setText(Html.fromHtml(source, 0));
        } else {
            edt.setText(Html.fromHtml(source));
        }
    }
}
