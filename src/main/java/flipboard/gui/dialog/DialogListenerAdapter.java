/*
 * Gives each DialogListener method an empty body, so a subclass overrides only the callbacks it
 * needs, dismissDialog from a progress dialog included.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** A DialogListener that does nothing unless a subclass overrides it. */
public class DialogListenerAdapter implements DialogListener {
    @Override
    public void onPositiveButton(DialogFragment dialog) {
    }

    @Override
    public void onNegativeButton(DialogFragment dialog) {
    }

    @Override
    public void onNeutralButton(DialogFragment dialog) {
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
    }

    @Override
    public void dismissDialog(DialogFragment dialog) {
    }
}
