/*
 * Drives the first-launch cover screen under Robolectric: how the launcher routes into it, what it
 * shows and logs, where its continue button leads, how a login result restarts the app, and how an
 * install referral is opened or dropped. Activities are built with Robolectric controllers, and
 * their started intents are read back through the activity shadows. The login screen is run for
 * real so its result can be handed to the cover. Usage checks read the tail of the static
 * UsageEvent.submitted list, so each assertion depends on the order of the lifecycle calls that
 * came before it.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import flipboard.ServerRule;
import flipboard.app.R;
import flipboard.config.FirstLaunchConfig;
import flipboard.receivers.InstallReferrerReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchCoverActivityTest {
    /**
     * JUnit applies this rule around every test; its static await helper is used below to poll
     * until an asynchronous condition holds.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * setup() runs create, start, post-create, resume and visible, so callers get a resumed cover
     * whose enter event has already been logged.
     */
    static ActivityController<FirstLaunchCoverActivity> cover(Intent intent) {
        return Robolectric.buildActivity(FirstLaunchCoverActivity.class, intent).setup();
    }

    /**
     * Returns the newest submitted usage event; with an empty list the index is -1 and the call
     * throws IndexOutOfBoundsException.
     */
    static UsageEvent lastEvent() {
        return UsageEvent.submitted.get(UsageEvent.submitted.size() - 1);
    }

    /**
     * Each call pops one started intent from the shadow; with none queued, getNextStartedActivity
     * returns null and the chained call throws a NullPointerException.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs the real login screen against the server stand-in and hands its result back to the caller. */
    static void signIn(FlipboardActivity caller, String username) {
        // Takes the for-result request the caller just made, so the login screen is built from
        // exactly the intent the caller sent.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.account_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.account_login_password)).setText("secret");
        // The login finishes asynchronously after submit, so the wait below must come before its
        // result code and data are read.
        login.findViewById(R.id.account_login_submit).performClick();
        ServerRule.await(login::isFinishing);
        // Hands the login's result code and data back to the caller as the system would, which
        // runs the caller's onActivityResult.
        shadowOf(caller).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /**
     * A wrong id gives a NullPointerException, and a view that is not a TextView gives a
     * ClassCastException, rather than a null result.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensCoverWithoutAccountAndMainWithOne() {
        // The launcher's partner id is expected to travel into the intent it starts, which is why
        // building the cover from that started intent logs partner_id p1.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("usage_partner_id", "p1")).setup().get();
        cover(shadowOf(launch).getNextStartedActivity());
        assertEquals("p1", lastEvent().data.get("partner_id"));
        assertTrue(launch.isFinishing());
        // Saving a sign-in and reloading the user gives the app an account, so a fresh launcher
        // routes to MainActivity instead of the cover.
        User.saveSignIn("7", "Ann", "ann", false, null, null);
        FlipboardManager.getInstance().reloadUser();
        assertEquals(MainActivity.class.getName(), started(Robolectric.buildActivity(LaunchActivity.class).setup().get()));
    }

    @Test
    public void coverShowsTaglineCountsViewsReportsUsageAndReminds() {
        ActivityController<FirstLaunchCoverActivity> controller = cover(new Intent().putExtra("flipboard_nav_from", "widget"));
        TextView tagline = controller.get().findViewById(R.id.first_launch_cover_tagline);
        assertEquals("READER\nNEWS FOR EVERY PASSION", tagline.getText().toString());
        // The span is looked up over the first six characters, which is the word READER. Taking
        // index 0 assumes at least one color span exists there.
        ForegroundColorSpan title = ((Spanned) tagline.getText()).getSpans(0, 6, ForegroundColorSpan.class)[0];
        assertEquals(FlipboardManager.getInstance().getTitleColor(), title.getForegroundColor());
        assertEquals("Get started", text(controller.get(), R.id.first_launch_cover_continue));
        UsageEvent enter = lastEvent();
        assertEquals(UsageEvent.EventAction.enter, enter.action);
        assertEquals("widget", enter.data.get("nav_from"));
        // view_count is 1 for the first cover in a test and 2 for the cover built later, so the
        // count carries over between cover instances.
        assertEquals(1, enter.data.get("view_count"));
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        // No reminder alarm exists while the cover is showing; one appears only after the cover is
        // stopped and destroyed.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Pausing logs the exit event, and success stays 0 because the continue button was never
        // pressed.
        controller.pause();
        assertEquals(UsageEvent.EventAction.exit, lastEvent().action);
        assertEquals(0, lastEvent().data.get("success"));
        controller.stop().destroy();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // apply() updates the in-memory preferences at once, so the next cover built sees the
        // pending-account-details flag and relabels its button.
        FlipboardManager.getSharedPrefs().edit().putBoolean("pref_pending_account_details", true).apply();
        assertEquals("Finish account setup", text(cover(new Intent()).get(), R.id.first_launch_cover_continue));
        assertEquals(2, lastEvent().data.get("view_count"));
    }

    @Test
    public void getStartedOpensMainOrLoginAndANewAccountRestartsTheApp() {
        // Without the pending flag, the continue button opens MainActivity directly.
        FirstLaunchCoverActivity plain = cover(new Intent()).get();
        plain.findViewById(R.id.first_launch_cover_continue).performClick();
        assertEquals(MainActivity.class.getName(), started(plain));

        FlipboardManager.getSharedPrefs().edit().putBoolean("pref_pending_account_details", true).apply();
        // With get_started set and details pending, the cover starts the login for result on its
        // own, with no click.
        FirstLaunchCoverActivity activity = cover(new Intent().putExtra("get_started", true)).get();
        assertEquals(1338, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        signIn(activity, "bea");
        // A fresh sign-in through the login screen leaves onboarding state 2, creates an account
        // and restarts the app.
        assertEquals(2, AppPrefs.onboardingState());
        assertTrue(FlipboardManager.getInstance().getUser().hasAccount());
        assertRestarted(activity);
    }

    /**
     * Compares the flags for exact equality, so the restart must carry NEW_TASK and CLEAR_TASK and
     * nothing else; together they replace the whole task with a new launcher.
     */
    static void assertRestarted(Activity activity) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void loginIntoExistingAccountRestartsWithoutOnboardingAndACancelReturnsWithLogging() {
        FlipboardManager.getSharedPrefs().edit().putBoolean("pref_pending_account_details", true).apply();
        ActivityController<FirstLaunchCoverActivity> controller = cover(new Intent());
        FirstLaunchCoverActivity activity = controller.get();
        activity.findViewById(R.id.first_launch_cover_continue).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing right after the click logs an exit with success 1, unlike the abandoned visit in
        // the earlier test.
        controller.pause();
        assertEquals(1, lastEvent().data.get("success"));
        // A canceled login leaves the user on the cover, and resuming it submits exactly one new
        // usage event.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        int before = UsageEvent.submitted.size();
        controller.resume();
        assertEquals(before + 1, UsageEvent.submitted.size());

        activity.findViewById(R.id.first_launch_cover_continue).performClick();
        login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The logged_into_existing_account extra keeps onboarding state at 0 but still restarts
        // the app.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("logged_into_existing_account", true));
        assertEquals(0, AppPrefs.onboardingState());
        assertRestarted(activity);
    }

    private static void refer(String shortUrl) {
        // Feeds the receiver a broadcast shaped like a Play Store install referral, with the short
        // URL URL-encoded into the referrer extra.
        new InstallReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("referrer", Uri.encode(shortUrl)));
    }

    @Test
    public void referralWithinTwoSecondsIsOpenedAndALaterOneOnlyLogged() {
        // Shortens the target through the real client first, so the referrer holds a short link
        // that the cover has to resolve back to the full URL.
        refer(FlipboardManager.getInstance().flapClient.shortenURL("https://example.com/topic/news").toBlocking().first().result);
        Intent intent = new Intent().putExtra("subscribe_to_play_store_referral", true);
        FirstLaunchCoverActivity activity = cover(intent).get();
        // The cover resolves the referral asynchronously and finishes once it has opened the
        // resolved link with ACTION_VIEW.
        ServerRule.await(activity::isFinishing);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/topic/news", opened.getDataString());

        // This second cover is only created, and then the clock moves 2001 ms, just past two
        // seconds, before the referral is handled. The cover logs a handle timeout under the
        // flipboard tag and stays open.
        ActivityController<FirstLaunchCoverActivity> late = Robolectric.buildActivity(FirstLaunchCoverActivity.class, intent).create();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        ServerRule.await(() -> ShadowLog.getLogsForTag("flipboard").stream().anyMatch(log -> log.msg.contains("handle timeout")));
        assertFalse(late.get().isFinishing());
    }

    @Test
    public void referralErrorLeavesTheCover() {
        refer("https://example.com/unknown");
        FirstLaunchCoverActivity activity = cover(new Intent().putExtra("subscribe_to_play_store_referral", true)).get();
        // Blocks until the referral observable terminates; materialize turns an error into a
        // notification, so last() returns instead of throwing.
        FirstLaunchConfig.referralObservable.materialize().toBlocking().last();
        // Waits a further 300 ms of wall time so that any delayed reaction on the cover would have
        // happened before the assertion runs.
        long until = System.currentTimeMillis() + 300;
        ServerRule.await(() -> System.currentTimeMillis() > until);
        assertFalse(activity.isFinishing());
    }
}
