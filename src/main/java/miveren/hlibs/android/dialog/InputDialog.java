package miveren.hlibs.android.dialog;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.java.A;
import miveren.hlibs.java.F1;

/**
 * Build and show advance dialog that use custom layout, custom content, custom validation and object callback
 * data (function a, function f)
 */
public class InputDialog extends AlertDialog.Builder {
    /**
     * Every dialog from this builder uses the HNTheme_Dialog style.
     */
    public InputDialog(@NonNull Context context) {
        super(context, R.style.HNTheme_Dialog);
    }

    /**
     * Applies to every dialog built here, message-only ones included, so each asks for the soft
     * keyboard when shown.
     */
    @Override
    public AlertDialog create() {
        // A custom view still inside an earlier dialog from this builder moves to the new one.
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        AlertDialog dialog = super.create();
        // let the dialog take focus and show the soft keyboard
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Creates a new AlertDialog on each call, so the same builder can be shown more than once.
     */
    public void Show() {
        create().show();
    }

    /**
     * Build a alert dialog builder with an optional title and message
     *
     * @param context         acctivity context to show dialog
     * @param titleResource   string resource id title string, 0 for none
     * @param messageResource string resource id message string, 0 for none
     */
    public static InputDialog Build(Context context, int titleResource, int messageResource) {
        // A resource id of 0 skips that part instead of being resolved.
        InputDialog dialog = new InputDialog(context);
        if (titleResource != 0) {
            dialog.setTitle(context.getString(titleResource));
        }
        if (messageResource != 0) {
            dialog.setMessage(context.getString(messageResource));
        }
        return dialog;
    }

    /**
     * Show a confirm dialog with an info icon
     *
     * @param context    acctivity context to show dialog
     * @param title title string
     * @param text       message string
     * @param call       called when ok is pressed
     */
    public static void BuildConfirmDialog(Context context, String title, String text, Runnable call) {
        // Passing null for call leaves only the Cancel button.
        Build(context, title, text, call, android.R.drawable.ic_menu_info_details);
    }

    public static void ShowDialog(Context context, String text) {
        // Message only, with no buttons. The user leaves with back or an outside touch.
        InputDialog dialog = new InputDialog(context);
        dialog.setMessage(text);
        dialog.Show();
    }

    /**
     * Build a alert dialog builder with a custom layout
     *
     * @param context          acctivity context to show dialog
     * @param titleResource    string resource id title string
     * @param hintstringres    string resource id of the text shown in the layout's textView, or as message
     * @param layoutId         layout id
     */
    public static InputDialog Build(Context context, int titleResource, int hintstringres, int layoutId) {
        InputDialog dialog = new InputDialog(context);
        // The title id is always resolved, so it must be a real resource. 0 is not skipped here.
        dialog.setTitle(context.getString(titleResource));
        View view = null;
        if (layoutId != 0) {
            view = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.view = view;
            dialog.setView(view);
            // The hint goes into the layout's R.id.textView when there is one, otherwise it
            // becomes the dialog message. With layoutId 0 the hint is dropped.
            if (hintstringres != 0) {
                TextView hintView = (TextView) dialog.view.findViewById(R.id.textView);
                if (hintView != null) {
                    hintView.setText(hintstringres);
                } else {
                    dialog.setMessage(context.getString(hintstringres));
                }
            }
        }
        return dialog;
    }

    /**
     * The custom view inflated by the last Build call on this builder, or null when no layout was
     * given.
     */
    public View view;

    /**
     * Show a confirm dialog
     *
     * @param context       acctivity context to show dialog
     * @param title         title string
     * @param hintstringres string resource id message string, 0 for none
     * @param call          called when ok is pressed
     */
    public static void Build(Context context, String title, int hintstringres, Runnable call) {
        // 0 gives an empty message rather than a resource lookup.
        if (hintstringres != 0) {
            Build(context, title, context.getString(hintstringres), call, 0);
        } else {
            Build(context, title, "", call, 0);
        }
    }

    /**
     * Show a dialog with a single string input
     *
     * @param context  acctivity context to show dialog
     * @param title    title string
     * @param text     initial text of the input
     * @param function validator called with the input text, the dialog closes when it returns true
     */
    @Deprecated
    public static void Build1(Context context, String title, String text, F1<Boolean, String> function) {
        // Deprecated path that delegates to showGetStringInput with no icon.
        Build1(context, title, text, function, 0);
    }

    public static void Build(Context context, String text, Runnable call) { Build(context, "", text, call, 0); }

    public static void showGetStringInput(Context context, String title, String text, F1<Boolean, String> function) { showGetStringInput(context, title, text, function, 0); }

    public static void showGetStringInput(Context context, String title, F1<Boolean, String> function) { showGetStringInput(context, title, "", function, 0); }

    public static void showGetPasswordInput(Context context, String title, F1<Boolean, String> function) { showGetPasswordInput(context, title, "", function, 0); }

    public static void Build(Context context, String title, String message, Runnable call, @DrawableRes int icon) {
        InputDialog dialog = new InputDialog(context);
        dialog.setTitle(title);
        if (icon != 0) {
            dialog.setIcon(icon);

        }
        dialog.setMessage(message);
        // Without call only Cancel is shown. OK runs call, and the dialog then closes as
        // AlertDialog buttons do by default.
        if (call != null) {
            dialog.setPositiveButton(R.string.ok, (a, b) -> {
                call.run();
            });
        }

        dialog.setNegativeButton(R.string.cancel, (a, b) -> {
            a.dismiss();
        });
        dialog.create().show();
    }

    public static void Build1(Context context, String title, String text, F1<Boolean, String> function, @DrawableRes int icon) {
        showGetStringInput(context, title, text, function, icon);
    }

    public static void showGetStringInput(Context context, String title, String text, F1<Boolean, String> function, @DrawableRes int icon) {
        InputDialog dialog = new InputDialog(context);
        dialog.setTitle(title);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.hn_item_one_input, null);
        dialog.view = dialogView;
        dialog.setView(dialog.view);
        EditText editText = (EditText) dialog.view.findViewById(R.id.editText);
        if (icon != 0) {
            dialog.setIcon(icon);
        }
        if (text != null) {
            editText.setText(text);
            // Selects the whole initial text so typing replaces it. For "abc" the range is 0 to 3.
            // A null text leaves the field empty.
            editText.setSelection(0, text.length());
        }

        // A null listener only makes the OK button exist. Its real handler is attached on show, so
        // a tap does not close the dialog on its own.
        dialog.setPositiveButton(R.string.ok, null);

        dialog.setNegativeButton(R.string.cancel, (a, b) -> {
            a.dismiss();
        });
        AlertDialog appdialog = dialog.create();
        appdialog.setOnShowListener(a -> {
            // getButton returns null until the dialog is shown, so the handler is hooked here. The
            // dialog closes only when the validator returns true. The validator must return a
            // non-null value, since the result is unboxed.
            Button positiveButton = ((AlertDialog) a).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(c -> {
                Boolean oke = function.f(editText.getText().toString());
                if (oke) {
                    a.dismiss();
                }
            });
        });
        // Back and outside touches are ignored. Only Cancel or a passing validation close this
        // dialog.
        appdialog.setCancelable(false);
        appdialog.setCanceledOnTouchOutside(false);
        appdialog.show();
    }

    /**
     * Same flow as showGetStringInput, using the password input layout.
     */
    public static void showGetPasswordInput(Context context, String title, String text, F1<Boolean, String> function, @DrawableRes int icon) {
        InputDialog dialog = new InputDialog(context);
        dialog.setTitle(title);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.hn_item_one_input_password, null);
        dialog.view = dialogView;
        dialog.setView(dialog.view);
        EditText editText = (EditText) dialog.view.findViewById(R.id.editText);
        if (icon != 0) {
            dialog.setIcon(icon);
        }
        if (text != null) {
            editText.setText(text);
            editText.setSelection(0, text.length());
        }

        dialog.setPositiveButton(R.string.ok, null);

        dialog.setNegativeButton(R.string.cancel, (a, b) -> {
            a.dismiss();
        });
        AlertDialog appdialog = dialog.create();
        appdialog.setOnShowListener(a -> {
            Button positiveButton = ((AlertDialog) a).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(c -> {
                Boolean oke = function.f(editText.getText().toString());
                if (oke) {
                    a.dismiss();
                }
            });
        });
        appdialog.setCancelable(false);
        appdialog.setCanceledOnTouchOutside(false);
        appdialog.show();
    }

    /**
     * Build and show a dialog with a custom layout and a validator
     *
     * @param context               acctivity context to show dialog
     * @param titleResource         string resource id title string
     * @param stringSubHintResource string resource id of the text shown in the layout's textView, or as message
     * @param layoutId              layout id
     * @param runonCreate           interface call when dialog is created
     * @param function              interface function f to validate data
     * @param onDismiss             callback with the dialog view when dismissed
     */
    public static void Build(
            Context context,
            int titleResource,
            int stringSubHintResource, int layoutId,
            A<InputDialog> runonCreate,
            F1<Boolean, View> function,
            A<View> onDismiss) {

        InputDialog dialog = new InputDialog(context);
        dialog.setTitle(context.getString(titleResource));
        if (layoutId != 0) {
            dialog.view = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.setView(dialog.view);
            if (stringSubHintResource != 0) {
                TextView hintView = (TextView) dialog.view.findViewById(R.id.textView);
                if (hintView != null) {
                    hintView.setText(stringSubHintResource);
                } else {
                    dialog.setMessage(context.getString(stringSubHintResource));
                }
            }
        }
        dialog.setNegativeButton(R.string.cancel, (a, b) -> {
            a.dismiss();
        });
        // No positive button is set above. runonCreate must add one, because the show listener
        // looks it up to attach the validator. It runs before create() so its changes reach the
        // built dialog.
        runonCreate.a(dialog);
        AlertDialog appdialog = dialog.create();
        appdialog.setOnShowListener(a -> {
            Button positiveButton = ((AlertDialog) a).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(c -> {
                // The validator gets dialog.view, which is null when layoutId is 0.
                Boolean oke = function.f(dialog.view);
                if (oke) {
                    a.dismiss();
                }
            });
        });
        // Fires after every close: Cancel, back, outside touch, or a passing validation. Unlike
        // the string input dialogs, this one stays cancelable.
        appdialog.setOnDismissListener(e -> {
            onDismiss.a(dialog.view);
        });
        appdialog.show();
    }

    /**
     * @param context     acctivity context to show dialog
     * @param layoutId    layout id
     * @param runonCreate call when dialog is created
     * @param function    interface function f to validate data
     * @param onDismiss   callback with the dialog view when dismissed
     */
    public static void Build(
            Context context,
            int layoutId,
            A<InputDialog> runonCreate,
            F1<Boolean, View> function,
            A<View> onDismiss) {
        // Same as the titled overload without title or hint. runonCreate must likewise add the
        // positive button.
        InputDialog dialog = new InputDialog(context);
        if (layoutId != 0) {
            dialog.view = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.setView(dialog.view);
        }


        dialog.setNegativeButton(R.string.cancel, (a, b) -> {
            a.dismiss();
        });
        runonCreate.a(dialog);
        AlertDialog appdialog = dialog.create();
        appdialog.setOnShowListener(a -> {
            Button positiveButton = ((AlertDialog) a).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(c -> {
                Boolean oke = function.f(dialog.view);
                if (oke) {
                    a.dismiss();
                }
            });
        });
        appdialog.setOnDismissListener(e -> {
            onDismiss.a(dialog.view);
        });
        appdialog.show();
    }

    /**
     * @param context       acctivity context to show dialog
     * @param title   title string
     * @param message message string
     * @param layoutId      layout id
     */
    public static InputDialog Build(Context context, String title, String message, int layoutId) {
        // Returned unshown, with Cancel already set. The message and the custom layout can both
        // appear.
        InputDialog dialog = new InputDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        View view = null;
        if (layoutId != 0) {
            view = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.view = view;
            dialog.setView(view);
        }

        dialog.setNegativeButton(R.string.cancel, (a, b) -> {
            a.dismiss();
        });
        return dialog;
    }

    /**
     * @param context  acctivity context to show dialog
     * @param layoutId layout id
     */
    public static InputDialog Build(Context context, int layoutId) {
        // Bare builder with no title, message or buttons.
        InputDialog dialog = new InputDialog(context);
        View view = null;
        if (layoutId != 0) {
            view = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.view = view;
            dialog.setView(view);
        }
        return dialog;
    }
}
