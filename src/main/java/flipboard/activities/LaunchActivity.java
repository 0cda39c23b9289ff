package flipboard.activities;

import android.content.Context;
import android.content.Intent;

/** The app's entry screen. */
public class LaunchActivity extends FlipboardActivity {
    public static final String EXTRA_NAV_FROM = "flipboard_nav_from";

    public static Intent createIntent(Context context, String navFrom) {
        return new Intent(context, LaunchActivity.class).putExtra(EXTRA_NAV_FROM, navFrom);
    }
}
