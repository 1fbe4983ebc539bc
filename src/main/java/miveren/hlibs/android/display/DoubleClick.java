/*
 * Turns a view's single click listener into a double-click detector. The view's tag marks a
 * pending first click, and a second click before the tag is cleared runs the action.
 */
package miveren.hlibs.android.display;

import android.os.Handler;
import android.view.View;

import miveren.hlibs.android.helper.Ui;

public class DoubleClick {

    public static void registerHandle(final View view, final Runnable action, int longerTime) {

        view.setOnClickListener(view1 -> {

            // A second click consumes the mark, so a third click starts a new pair.
            if (view.getTag() != null) {
                view.setTag(null);
                action.run();
            } else {
                view.setTag(true);
                // After longerTime milliseconds the mark is cleared on the UI thread, which ends
                // the double-click window.
                new Handler().postDelayed(() -> Ui.postOnUi(() -> view.setTag(null)), longerTime);
            }
        });
    }

    public static void registerHandle(final View view, final Runnable action) {
        registerHandle(view, action, 350);
    }
}
