package flipboard.util;

import android.app.Activity;
import android.content.Intent;

import flipboard.activities.MainActivity;

/** Opens the app's screens. */
public class Navigator {
    public static void openMain(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }
}
