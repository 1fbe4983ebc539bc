/*
 * Loads a drawable and gives it square bounds scaled from the size by the screen's horizontal
 * density.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

public class ViewDroid {

    public static Drawable getDraw(int id, int size, Context context){
        Drawable drawable = ContextCompat.getDrawable(context, id);
        // Scales by xdpi over the default density of 160; for example, size 24 at an xdpi of 320
        // gives 48 pixels.
        float sizePx = size * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        int px = Math.round(sizePx);
        drawable.setBounds(0,0, px, px);
        return drawable;
    }

}
