package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import flipboard.activities.LaunchActivity;
import flipboard.service.FlipboardManager;

/** What to do when a screen needs an account that the user does not hold. */
public class AccountHelper {
    /** Logs it and, with restart, starts the app over at LaunchActivity (from the activity, or the app). */
    public static void handleMissingAccount(Activity activity, String navFrom, String serviceId, boolean restart) {
        Log.main.warning("no %s account", serviceId);
        if (restart) {
            Context context = activity != null ? activity : FlipboardManager.getInstance().getAppContext();
            Intent intent = LaunchActivity.createIntent(context, navFrom);
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
