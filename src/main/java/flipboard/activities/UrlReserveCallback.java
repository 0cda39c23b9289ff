/*
 * Receives the URL reserved for an attached image and posts UrlReservedTask with the result map.
 * On failure it posts UrlReserveFailedTask only while the activity is active; otherwise the
 * failure is just logged and the spinner is left as it is.
 */
package flipboard.activities;

import flipboard.service.Flap;

import java.util.Map;

final class UrlReserveCallback implements Flap.ReserveUrlObserver {
    final ComposeFragment fragment;

    final String imagePath;

    UrlReserveCallback(ComposeFragment composeFragment, String imagePath) {
        this.fragment = composeFragment;
        this.imagePath = imagePath;
    }

    @Override
    public final void onResult(Object result) {
        ComposeFragment.log.info("reserve url successful: %s", result);
        this.fragment.flipboardManager.post(new UrlReservedTask(this, (Map) result));
    }

    @Override
    public final void onFailure(String message) {
        ComposeFragment.log.warning("reserve url failed: %s", message);
        FlipboardActivity activity = (FlipboardActivity) this.fragment.getActivity();
        if (activity != null && activity.isActive) {
            this.fragment.flipboardManager.post(new UrlReserveFailedTask(this));
        }
    }
}
