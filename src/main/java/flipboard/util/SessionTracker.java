package flipboard.util;

import android.app.Activity;
import android.os.SystemClock;

/** The usage session: begins when a screen of the app resumes, ends when stopped. */
public class SessionTracker {
    private static long startedAt = -1;

    public static void start(Activity activity) {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
            Log.main.info("session started on %s", activity.getClass().getSimpleName());
        }
    }

    public static void stop() {
        if (startedAt >= 0) {
            Log.main.info("session ended after %d ms", SystemClock.elapsedRealtime() - startedAt);
            startedAt = -1;
        }
    }
}
