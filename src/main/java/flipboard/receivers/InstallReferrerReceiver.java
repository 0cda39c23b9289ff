package flipboard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.config.FirstLaunchConfig;
import flipboard.service.FlipboardManager;

/** Takes the short link the Play Store says the install came from and has it lengthened. */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            FlipboardManager.getSharedPrefs().edit().putString(FirstLaunchConfig.KEY_REFERRAL, Uri.decode(referrer)).apply();
            FirstLaunchConfig.lengthenReferral();
        }
    }
}
