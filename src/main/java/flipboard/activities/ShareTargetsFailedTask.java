/*
 * Handles a failed share-target fetch for the account that is still current. It clears the pending
 * request, sets the failure flag so bindAccount does not fetch again, and rebinds with no targets
 * to hide the spinner and re-enable sending.
 */
package flipboard.activities;

import android.view.View;

final class ShareTargetsFailedTask implements Runnable {
    final ShareTargetCallback callback;

    ShareTargetsFailedTask(ShareTargetCallback shareTargetCallback) {
        this.callback = shareTargetCallback;
    }

    @Override
    public final void run() {
        View view;
        if (this.callback.account == this.callback.fragment.account) {
            this.callback.fragment.pendingRequest = null;
            this.callback.fragment.shareTargetsFailed = true;
            view = this.callback.fragment.getView();
            if (view != null) {
                this.callback.fragment.bindAccount(view, this.callback.fragment.account, null);
            }
        }
    }
}
