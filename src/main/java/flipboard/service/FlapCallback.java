package flipboard.service;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLToast;

/** The outcome of Flap.post: exactly one of onSuccess, onFailure or onFailureWithDetail, on a background thread. */
public abstract class FlapCallback {
    /** The screen a detailed failure is shown over. */
    protected FlipboardActivity getHostActivity() {
        return null;
    }

    public abstract void onSuccess(Object result);

    public abstract void onFailure(String message);

    /** The server refused with its own words: they are shown over the host screen. */
    public void onFailureWithDetail(String message, String detail) {
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            FlipboardManager.getInstance().post(() -> FLToast.showError(activity, detail));
        }
    }
}
