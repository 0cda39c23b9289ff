package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import flipboard.app.R;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;

/**
 * The rate-the-app prompt and its keys in the one preference store: each showing counts itself
 * and its time, and a tapped answer is stored (AlertHelper reads them all).
 */
public class RateMe {
    public static final String LAST_ALERT_TIME = "last_alert_time";
    public static final String RATE_ME_ANSWER_KEY = "rate_me_answer";
    public static final String RATE_ME_LAUNCH_KEY = "rate_me_launch";
    public static final String RATE_ME_YES = "yes";
    public static final String RATE_ME_NO = "no";
    public static final String RATE_ME_LATER = "later";
    private static final String SHOWN_COUNT = "rate_me_shown_count";

    /** Rating opens the store, which takes a connection. */
    public static boolean isRateMeEligible() {
        return FlipboardManager.getInstance().getNetworkManager().isConnected();
    }

    /**
     * Shows the prompt over the resumed screen, from the main thread's queue so that a screen that
     * asks while it starts is resumed by then; with none, nothing happens.
     */
    public static void showRateMe() {
        FlipboardManager.getInstance().post(RateMe::show);
    }

    private static void show() {
        Activity activity = FlipboardManager.getInstance().currentActivity;
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        prefs.edit().putInt(SHOWN_COUNT, prefs.getInt(SHOWN_COUNT, 0) + 1).putLong(LAST_ALERT_TIME, System.currentTimeMillis()).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_me_title)
                .setMessage(R.string.rate_me_message)
                .setPositiveButton(R.string.rate_me_yes_button, (dialog, which) -> {
                    answer(RATE_ME_YES);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigProvider.getSettings().AppRatingURL)));
                })
                .setNegativeButton(R.string.rate_me_no_button, (dialog, which) -> answer(RATE_ME_NO))
                .setNeutralButton(R.string.rate_me_later_button, (dialog, which) -> answer(RATE_ME_LATER))
                .show();
    }

    private static void answer(String answer) {
        FlipboardManager.getSharedPrefs().edit().putString(RATE_ME_ANSWER_KEY, answer).apply();
    }
}
