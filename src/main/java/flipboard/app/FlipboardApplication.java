package flipboard.app;

import android.app.Application;

import flipboard.service.FlipboardManager;

/** The app's process: holds its context and creates the FlipboardManager. */
public class FlipboardApplication extends Application {
    public static FlipboardApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new FlipboardManager(this);
    }
}
