/*
 * Keeps the texts and button ids in fields set before show, and builds the AppCompat alert from
 * them when the fragment creates its dialog. A button is added only when its resource id is
 * non-zero. Listener calls send taps to positive or negative, cancels to neutral and every close
 * to onDismiss; with no listener they are ignored.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flipboard.activities.FlipboardActivity;

/**
 * An alert dialog fragment: title, message and up to two buttons. A button tap reaches the
 * listener and closes the dialog; back or cancel reaches it as neutral; every close as onDismiss.
 */
public class DialogBuilder extends DialogFragment {
    private CharSequence title;
    private CharSequence message;
    private int titleRes;
    private int messageRes;
    private int positiveRes;
    private int negativeRes;
    private DialogListener listener;

    public void setTitle(int res) {
        titleRes = res;
    }

    public void setTitle(String text) {
        title = text;
    }

    public void setMessage(int res) {
        messageRes = res;
    }

    public void setMessage(String text) {
        message = text;
    }

    public void setPositiveButton(int res) {
        positiveRes = res;
    }

    public void setNegativeButton(int res) {
        negativeRes = res;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /** Shows it unless the activity is going or has saved its state (the call may come late). */
    public void show(FlipboardActivity activity, String tag) {
        // A fragment commit after the state is saved would throw, so in those cases nothing shows
        // and the listener gets no calls at all.
        if (!activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A non-zero resource id takes precedence: with both setTitle overloads called the string
        // is ignored, and with neither the title is null.
        builder.setTitle(titleRes != 0 ? getString(titleRes) : title);
        builder.setMessage(messageRes != 0 ? getString(messageRes) : message);
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, (dialog, which) -> {
                if (listener != null) {
                    listener.onPositiveButton(this);
                }
            });
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, (dialog, which) -> {
                if (listener != null) {
                    listener.onNegativeButton(this);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling also dismisses, so a listener sees onNeutralButton and then onDismiss.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onNeutralButton(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
