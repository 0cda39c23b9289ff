/*
 * Reminds a user who has not signed in to finish first launch. schedule sets a single wall-clock
 * alarm a day ahead that fires this receiver. onReceive then posts a notification that opens the
 * category picker. cancel drops a pending alarm, and dismissNotification removes a posted one.
 * Each step first checks for a signed-in user and does nothing once one exists.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;

/** A day after first launch is left unfinished, a notification reminds the user to finish it. */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    static final long DELAY_MS = 24 * 60 * 60 * 1000L;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "first_launch";

    public static void schedule(Context context) {
        if (!firstLaunchDone()) {
            // RTC counts wall-clock time and does not wake a sleeping device. Because alarm()
            // always builds the same PendingIntent, scheduling again replaces the earlier alarm
            // rather than adding a second one.
            alarms(context).set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, alarm(context));
        }
    }

    public static void cancel(Context context) {
        // This matches the scheduled alarm only because alarm() rebuilds an equal intent with the
        // same request code 0.
        alarms(context).cancel(alarm(context));
    }

    public static void dismissNotification() {
        notifications(FlipboardManager.getInstance().getAppContext()).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked again here because the user may have signed in during the day since the alarm
        // was set.
        if (firstLaunchDone()) {
            return;
        }
        NotificationManager notifications = notifications(context);
        // Android O and later post nothing without a channel, so the channel is created before
        // each notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.first_launch_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the picker is started from a receiver context
        // rather than an activity. The extras tell the picker it was opened from this reminder.
        Intent open = new Intent(context, FirstLaunchCategoryPickerActivity.class).putExtra("extra_from_reminder_notification", true)
                .putExtra("extra_first_launch_start_page", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed NOTIFICATION_ID lets dismissNotification remove this notification. Auto-cancel
        // removes it when tapped.
        notifications.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    /** First launch ends with a signed-in user. */
    private static boolean firstLaunchDone() {
        return FlipboardManager.getInstance().getUser().hasAccount();
    }

    private static PendingIntent alarm(Context context) {
        Intent intent = new Intent(context, FirstLaunchReminderReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives schedule and cancel matching
        // PendingIntents. FLAG_IMMUTABLE keeps holders from changing the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
