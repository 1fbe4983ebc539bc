/*
 * Runs work and shows toasts on the main thread. postOnUi and r each create a Handler on the main
 * Looper and post the Runnable. The showUiToast variants wrap Toast in such a post, so any thread
 * may call them. showToast runs Toast directly and needs a thread that has a Looper.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Helper method for UI related stuffs
 */
public class Ui {


    public static void postOnUi(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Same behaviour as postOnUi under a shorter name.
     */
    public static void r(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void showUiToast(final Context context, final String message) {
        postOnUi(() -> {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * longTime chooses LENGTH_LONG, and otherwise the toast uses LENGTH_SHORT.
     */
    public static void showUiToast(final Context context, final String message,
                                    boolean longTime) {
        postOnUi(() -> {
            Toast.makeText(context, message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Shows the toast at once on the calling thread, with no posting.
     */
    public static void showToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(final Context context, final int resId) {
        showToast(context, context.getString(resId));
    }
}
