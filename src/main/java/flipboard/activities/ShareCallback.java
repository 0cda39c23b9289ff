/*
 * Receives the result of a post and hands follow-up work to FlipboardManager.post. Success runs
 * PostSuccessTask. Failure dismisses the "uploading" progress dialog and shows an error dialog
 * whose wording depends on whether a reference was shared.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

import flipboard.app.R;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.service.FlapCallback;
import flipboard.service.FlipboardManager;

final class ShareCallback extends FlapCallback {
    final ComposeFragment fragment;

    @Override
    protected final FlipboardActivity getHostActivity() {
        return this.fragment.getFlipboardActivity();
    }

    ShareCallback(ComposeFragment composeFragment) {
        this.fragment = composeFragment;
    }

    @Override
    public final void onSuccess(Object result) {
        ComposeFragment.log.info("Message posted");
        this.fragment.flipboardManager.post(new PostSuccessTask(this));
    }

    @Override
    public final void onFailure(String message) {
        ComposeFragment.log.warning("Sending message failed: %s", message);
        this.fragment.flipboardManager.post(new Runnable() {
            @Override
            public final void run() {
                FlipboardActivity activity = ShareCallback.this.fragment.getFlipboardActivity();
                // Nothing is shown unless an active activity is attached.
                if (activity != null && activity.isActive) {
                    DialogFragment progressDialog = (DialogFragment) ShareCallback.this.fragment.getFragmentManager().findFragmentByTag("uploading");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The wording depends on whether a reference was shared and whether the
                    // network is connected. For example, sharing a reference while offline shows
                    // share_error_offline under share_error_title, while a plain compose while
                    // connected shows compose_error_generic.
                    String message = ShareCallback.this.fragment.reference != null
                            ? activity.getString(FlipboardManager.getInstance().getNetworkManager().isConnected() ? R.string.share_error_generic : R.string.share_error_offline)
                            : activity.getString(FlipboardManager.getInstance().getNetworkManager().isConnected() ? R.string.compose_error_generic : R.string.compose_error_offline);
                    DialogBuilder dialog = new DialogBuilder();
                    dialog.setTitle(ShareCallback.this.fragment.reference != null ? R.string.share_error_title : R.string.compose_error_title);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.ok_button);
                    dialog.show(ShareCallback.this.fragment.getFragmentManager(), "error");
                }
            }
        });
    }

    @Override
    public final void onFailureWithDetail(String message, String detail) {
        // After the base handling, this path only dismisses the progress dialog; this class shows
        // no error dialog here.
        super.onFailureWithDetail(message, detail);
        this.fragment.flipboardManager.post(new Runnable() {
            @Override
            public final void run() {
                DialogFragment progressDialog = (DialogFragment) ShareCallback.this.fragment.getFragmentManager().findFragmentByTag("uploading");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
