package flipboard.app;

import android.app.Application;

/** The app's process: holds its context for the app-wide singletons. */
public class FlipboardApplication extends Application {
    public static FlipboardApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
