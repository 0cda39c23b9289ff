/*
 * Shows an indeterminate progress dialog as a fragment, its message resource set before show. show
 * skips the commit when the activity is finishing or has saved its state, dismissSafely closes it
 * without state-loss errors, and a cancel goes to the public listener's dismissDialog.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;

/** A spinner with a message while work runs; cancelling it reaches listener.dismissDialog. */
public class ProgressDialogFragment extends DialogFragment {
    public DialogListener listener;
    private int messageRes;

    public void setMessage(int res) {
        messageRes = res;
    }

    public void show(FlipboardActivity activity, String tag) {
        if (!activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    /** Closes it if it is still shown, also after the activity saved its state. */
    public void dismissSafely() {
        // A null fragment manager means it was never added or is already removed, so there is
        // nothing to dismiss.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        // A zero resource leaves the dialog without a message.
        if (messageRes != 0) {
            dialog.setMessage(getString(messageRes));
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.dismissDialog(this);
        }
    }
}
