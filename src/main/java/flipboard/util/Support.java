package flipboard.util;

import android.content.Intent;
import android.net.Uri;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;

/** Contact with the app's support: a mail to its address, naming the app version and the screen. */
public class Support {
    public static void contactSupport(FlipboardActivity activity, String from) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email_address)))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_email_subject))
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.support_email_body, activity.flipboardManager.getAppVersion(), from));
        activity.startActivity(intent);
    }
}
