package flipboard.activities;

import flipboard.service.Flap;

import java.util.Map;

final class UrlReserveCallback implements Flap.ReserveUrlObserver {
    final ComposeFragment fragment;

    /**
     * Path of the prepared local image, not a web URL.
     */
    final String url;

    UrlReserveCallback(ComposeFragment composeFragment, String str) {
        this.fragment = composeFragment;
        this.url = str;
    }

    @Override
    public final void onResult(Object obj) {
        Map map = (Map) obj;
        ComposeFragment.log.info("reserve url successful: %s", map);
        this.fragment.flipboardManager.post(new UrlReservedTask(this, map));
    }

    @Override
    public final void onFailure(String str) {
        ComposeFragment.log.warning("reserve url failed: %s", str);
        FlipboardActivity activity = (FlipboardActivity) this.fragment.getActivity();
        // If the activity is gone or inactive, no failure task is posted.
        if (activity != null && activity.isActive) {
            this.fragment.flipboardManager.post(new UrlReserveFailedTask(this));
        }
    }
}
