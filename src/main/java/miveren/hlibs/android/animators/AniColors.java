package miveren.hlibs.android.animators;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Random;

public class AniColors {
    private AniColors(int fromColor, int toColor, final View viewCompat, int duration){
        if (Build.VERSION.SDK_INT >= 11){
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setIntValues(fromColor,toColor);
            valueAnimator.addUpdateListener(animation -> viewCompat.setBackgroundColor((int)animation.getAnimatedValue()));
            valueAnimator.setEvaluator(new ArgbEvaluator());
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator ());
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        }
    }

    /**
     *
     * @param fromColor
     * @param toColor
     * @param viewCompat, set backgroudcolor
     * @param duration ms of animator
     * @return self
     */
    public static AniColors init(int fromColor, int toColor, View viewCompat, int duration){
        return new AniColors(fromColor,toColor,viewCompat,duration);
    }

    /**
     *
     * @param context
     * @param fromColor idres
     * @param toColor idres
     * @param viewCompat, set backgroud color
     * @param duration ms of animator
     * @return self
     */
    public static AniColors init(Context context, int fromColor, int toColor, View viewCompat, int duration){
        int color1 = ContextCompat.getColor(context, fromColor);
        int color2 = ContextCompat.getColor(context, toColor);
        return new AniColors(color1,color2,viewCompat, duration);
    }

    /**
     *
     * @param context
     * @param toColor idres
     * @param viewCompat set backgroudcolor
     * @param duration ms of animator
     * @return self
     */
    public static AniColors init(Context context, int toColor, View viewCompat, int duration){
        Random random = new Random();
        int randomColor = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        return new AniColors(randomColor, ContextCompat.getColor(context, toColor), viewCompat, duration);
    }
}
