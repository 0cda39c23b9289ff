/*
 * Shows toasts over a FlipboardActivity. Errors use the long duration and successes the short one.
 */
package flipboard.gui;

import android.widget.Toast;

import flipboard.activities.FlipboardActivity;

/** Short messages over the activity. */
public class FLToast {
    public static void showError(FlipboardActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showSuccess(FlipboardActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
