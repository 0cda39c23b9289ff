/*
 * Handles a failed URL reservation. It hides the image busy spinner if the view still exists, and
 * shows an error dialog when a fragment manager is available. linkUrl and imageUpload are left as
 * they were.
 */
package flipboard.activities;

import android.support.v4.app.FragmentManager;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.dialog.DialogBuilder;

final class UrlReserveFailedTask implements Runnable {
    final UrlReserveCallback callback;

    UrlReserveFailedTask(UrlReserveCallback urlReserveCallback) {
        this.callback = urlReserveCallback;
    }

    @Override
    public final void run() {
        View view = this.callback.fragment.getView();
        if (view != null) {
            view.findViewById(R.id.compose_link_busy).setVisibility(8);
        }
        DialogBuilder dialog = new DialogBuilder();
        dialog.setTitle(R.string.compose_url_err_title);
        dialog.setMessage(R.string.compose_url_err_msg);
        dialog.setPositiveButton(R.string.ok_button);
        FragmentManager fragmentManager = this.callback.fragment.getFragmentManager();
        if (fragmentManager != null) {
            dialog.show(fragmentManager, "error");
        }
    }
}
