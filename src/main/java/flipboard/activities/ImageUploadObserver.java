/*
 * Finishes a send that has an attached image: once the reserved image URL is uploaded, it makes
 * the post, and on failure it dismisses the progress dialog and shows an error dialog. The text
 * and target ids are the ones captured when send was pressed.
 */
package flipboard.activities;

import rx.Observer;

import flipboard.app.R;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.gui.dialog.ProgressDialogFragment;
import flipboard.service.FlapCallback;
import flipboard.service.FlipboardManager;

import java.util.List;

final class ImageUploadObserver implements Observer<String> {
    final ComposeFragment fragment;
    final ProgressDialogFragment progressDialog;
    final String text;
    final List targets;
    final FlapCallback callback;

    ImageUploadObserver(ComposeFragment composeFragment, ProgressDialogFragment progressDialogFragment, String text, List targets, FlapCallback flapCallback) {
        this.fragment = composeFragment;
        this.progressDialog = progressDialogFragment;
        this.text = text;
        this.targets = targets;
        this.callback = flapCallback;
    }

    @Override
    public final void onNext(String url) {
        ComposeFragment.log.info("Upload successful: %s", url);
        // The emitted URL is only logged. The post carries the fragment's current linkUrl,
        // normally the reserved URL set by UrlReservedTask, together with the fragment's current
        // reference, service and section.
        FlipboardManager.getInstance().flap.post(this.fragment.reference, this.text, this.fragment.service, this.targets, this.fragment.linkUrl, this.fragment.section, this.callback);
    }

    @Override
    public final void onCompleted() {
    }

    @Override
    public final void onError(Throwable e) {
        ComposeFragment.log.warning("Uploading image failed: %s", e);
        this.progressDialog.dismiss();
        DialogBuilder dialog = new DialogBuilder();
        dialog.setTitle(R.string.compose_upload_failed_title);
        dialog.setMessage(R.string.compose_upload_failed_message);
        dialog.setPositiveButton(R.string.ok_button);
        dialog.show(this.fragment.getFragmentManager(), "error");
    }
}
