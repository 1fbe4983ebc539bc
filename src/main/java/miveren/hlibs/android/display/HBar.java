/*
 * Builds a long Snackbar whose bottom margin is reduced by the value from getStatusBarHeight. That
 * method reads the system "navigation_bar_height" dimension and caches it in a static field for
 * every later call.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.FrameLayout;

public class HBar {

    private static int NAV_HEIGHT = -1;

    public static Snackbar Make(String text, View view, Context context){

        Snackbar bar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View barView = bar.getView();
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) barView.getLayoutParams();
        // Subtracting the height lowers the bar's bottom margin by that many pixels; the cast
        // requires the bar view to have FrameLayout layout params.
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin  - HBar.getStatusBarHeight(context));
        barView.setLayoutParams(params);
        return bar;
    }

    public static int getStatusBarHeight(Context context)
    {
        // -1 marks "not read yet", so the resource is looked up once per process and the cached
        // value is reused for any context.
        if(NAV_HEIGHT == -1) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                NAV_HEIGHT = resources.getDimensionPixelSize(resourceId);
            } else {
                // When the resource is missing, 0 is cached and the Snackbar margin is left
                // unchanged.
                NAV_HEIGHT = 0;
            }
        }

        return NAV_HEIGHT;
    }
}
