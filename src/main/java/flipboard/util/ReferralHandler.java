/*
 * Starts a view intent for the referral URL, with its origin in flipboard_nav_from and any given
 * extras merged in.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Opens what a Play-Store referral link points at. */
public class ReferralHandler {
    public static void handle(Activity activity, String url, String navFrom, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
