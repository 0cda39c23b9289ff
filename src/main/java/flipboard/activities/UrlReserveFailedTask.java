package flipboard.activities;

import android.view.View;

import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;

final class UrlReserveFailedTask implements Runnable {
    final UrlReserveCallback callback;

    UrlReserveFailedTask(UrlReserveCallback urlReserveCallback) {
        this.callback = urlReserveCallback;
    }

    @Override
    public final void run() {
        // Hides the spinner if the view still exists.
        View view = this.callback.fragment.Q;
        if (view != null) {
            view.findViewById(R.id.compose_link_busy).setVisibility(8);
        }
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(R.string.compose_url_err_title);
        dialog.setMessage(R.string.compose_url_err_msg);
        dialog.setPositiveButton(R.string.ok_button);
        android.support.v4.a.n fragmentManager = this.callback.fragment.A;
        // The error is shown only while the fragment manager is present.
        if (fragmentManager != null) {
            dialog.a(fragmentManager, "error");
        }
    }
}
