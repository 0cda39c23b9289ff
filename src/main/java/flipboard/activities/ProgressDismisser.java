package flipboard.activities;

import flipboard.gui.dialog.DialogListenerAdapter;

final class ProgressDismisser extends DialogListenerAdapter {
    final ComposeFragment fragment;

    ProgressDismisser(ComposeFragment composeFragment) {
        this.fragment = composeFragment;
    }

    @Override
    public final void dismissDialog(android.support.v4.a.g dialog) {
        // Dismisses the "uploading" progress dialog when its listener is called.
        dialog.b();
    }
}
