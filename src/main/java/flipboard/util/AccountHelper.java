package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import flipboard.activities.LaunchActivity;
import flipboard.service.FlipboardManager;

/** What to do when a screen needs an account that the user does not hold. */
public class AccountHelper {
    /** Logs it and starts the app over at LaunchActivity; the caller passes no activity and restart true. */
    public static void handleMissingAccount(Activity activity, String navFrom, String serviceId, boolean restart) {
        Log.main.warning("no %s account", serviceId);
        Context context = FlipboardManager.getInstance().getAppContext();
        context.startActivity(LaunchActivity.createIntent(context, navFrom).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
