/*
 * Image view that loads a bitmap from a URL through ImageHelpers.loadBitmap, passing a
 * ShareStorage built on the view's context, and displays the result.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import miveren.hlibs.android.helper.ShareStorage;

public class OnlineCacheImageView extends android.support.v7.widget.AppCompatImageView {

    public OnlineCacheImageView(Context context) {
        super(context);
    }

    public OnlineCacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineCacheImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUrl(String url){
        final OnlineCacheImageView self = this;
        // The callback posts through a main-looper Handler, so setImageBitmap runs on the UI
        // thread whichever thread delivers the bitmap.
        ImageHelpers.loadBitmap(bitmap -> new Handler(Looper.getMainLooper()).post(() -> self.setImageBitmap(bitmap)), url, new ShareStorage(getContext()));
    }
}
