package flipboard.app.flavor;

import flipboard.service.FlipboardManager;

/** The device class the app lays itself out for. */
public class Flavor {
    public static boolean isTablet() {
        return FlipboardManager.getInstance().getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
