package flipboard.app;

import android.app.Application;

import flipboard.config.FirstLaunchConfig;
import flipboard.service.FlipboardManager;

/** The app's process: creates the FlipboardManager and lengthens a stored referral link. */
public class FlipboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new FlipboardManager(this);
        FirstLaunchConfig.lengthenReferral();
    }
}
