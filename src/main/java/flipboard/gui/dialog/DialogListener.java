package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** What a dialog reports: its buttons (back or cancel counts as neutral), dismissal, and closing. */
public interface DialogListener {
    void onPositiveButton(DialogFragment dialog);

    void onNegativeButton(DialogFragment dialog);

    void onNeutralButton(DialogFragment dialog);

    void onDismiss(DialogFragment dialog);

    /** The dialog is being closed by the user while work is pending. */
    void dismissDialog(DialogFragment dialog);
}
