/*
 * Routes app start: a user with an account opens the main screen, anyone else the first-launch
 * cover, and this screen closes either way.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import flipboard.config.FirstLaunchConfig;
import flipboard.util.Navigator;

/** The app's entry screen: a signed-in user goes to the main screen, anyone else to first launch. */
public class LaunchActivity extends FlipboardActivity {
    public static final String EXTRA_NAV_FROM = "flipboard_nav_from";

    public static Intent createIntent(Context context, String navFrom) {
        return new Intent(context, LaunchActivity.class).putExtra(EXTRA_NAV_FROM, navFrom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (flipboardManager.getUser().hasAccount()) {
            Navigator.openMain(this);
        } else {
            // The cover gets all of this intent's extras, nav-from included, plus whether a
            // Play-Store referral link is stored.
            startActivity(new Intent(this, FirstLaunchCoverActivity.class)
                    .putExtras(getIntent())
                    .putExtra("subscribe_to_play_store_referral", prefs.contains(FirstLaunchConfig.KEY_REFERRAL)));
        }
        finish();
    }
}
