/*
 * Subclass of the dialog package's InputDialog that only passes the context to its constructor.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.support.annotation.NonNull;

public class InputDialog extends miveren.hlibs.android.dialog.InputDialog {
    public InputDialog(@NonNull Context context) {
        super(context);
    }
}
