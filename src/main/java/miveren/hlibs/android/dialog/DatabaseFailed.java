package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.content.Context;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Ui;

/**
 * Tells the user the database failed on the chosen storage and the storage was reset to internal.
 */
public class DatabaseFailed {

    public static void show(Context context) {
        String text = context.getString(R.string.hn_database_failed);
        // A dialog needs an Activity; any other context gets a long toast.
        if (context instanceof Activity) {
            InputDialog.ShowDialog(context, text);
        } else {
            Ui.showUiToast(context, text, true);
        }
    }
}
