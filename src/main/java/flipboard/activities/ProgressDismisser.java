/*
 * Dialog listener attached to the send progress dialog; when asked to dismiss that dialog, it just
 * dismisses it.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

import flipboard.gui.dialog.DialogListenerAdapter;

final class ProgressDismisser extends DialogListenerAdapter {
    final ComposeFragment fragment;

    ProgressDismisser(ComposeFragment composeFragment) {
        this.fragment = composeFragment;
    }

    @Override
    public final void dismissDialog(DialogFragment dialog) {
        dialog.dismiss();
    }
}
