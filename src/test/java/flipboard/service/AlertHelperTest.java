/*
 * Robolectric tests of AlertHelper's dialogs: the startup alerts (forced update and rate-me), the
 * update dialog's buttons, the limited-access alert, the relogin flow, the public-profile prompt
 * and e-mail verification. Each test runs on a fresh SettingsActivity, and tests steer the alerts
 * through the shared ConfigSetting versions and the shared preferences. The dialogs are found as
 * fragments by tag through shown(), and their buttons are pressed through click(); both call await
 * right after acting. Usage events are checked through last(), which reads UsageEvent.submitted
 * from the newest event back.
 */
package flipboard.service;

import static android.content.DialogInterface.*;
import static flipboard.ServerRule.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import flipboard.ServerRule;
import flipboard.activities.*;
import flipboard.app.R;
import flipboard.gui.dialog.*;
import flipboard.model.ConfigSetting;
import flipboard.model.TocSection;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.RateMe;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final ConfigSetting settings = ConfigProvider.getSettings();
    private SharedPreferences prefs;
    private SettingsActivity activity;

    /**
     * Captured when the test instance is built, before setUp changes them, so restoreSettings can
     * put the shared settings back for later tests.
     */
    private final String latest = settings.AppLatestVersion, minimum = settings.AppMinimumVersion;

    @Before
    public void setUp() {
        // The app is 1.0: a newer minimum forces an update.
        settings.AppLatestVersion = settings.AppMinimumVersion = "2.0";
        prefs = FlipboardManager.getSharedPrefs();
        activity = Robolectric.setupActivity(SettingsActivity.class);
    }

    @After
    public void restoreSettings() {
        settings.AppLatestVersion = latest;
        settings.AppMinimumVersion = minimum;
    }

    /**
     * Returns null when no fragment has the tag; otherwise it assumes the fragment is a
     * DialogBuilder holding an AlertDialog.
     */
    private static AlertDialog shown(FlipboardActivity host, String tag) {
        await(() -> true);
        DialogBuilder dialog = (DialogBuilder) host.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private AlertDialog shown(String tag) {
        return shown(activity, tag);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        await(() -> true);
    }

    /** The value in the latest submitted event that has the key. */
    private static Object last(String key) {
        // The loop has no end test: if no submitted event holds the key, the index reaches -1, get
        // throws and the test fails.
        for (int i = UsageEvent.submitted.size() - 1; ; i--) {
            if (UsageEvent.submitted.get(i).data.containsKey(key)) {
                return UsageEvent.submitted.get(i).data.get(key);
            }
        }
    }

    private void startup(int launches) {
        // The launch count is written before showStartupAlerts runs, because the alert rules read
        // it.
        prefs.edit().putInt("launch_count", launches).apply();
        AlertHelper.showStartupAlerts(activity);
        await(() -> true);
    }

    @Test
    public void updateAlertRules() {
        // Traced here: at launch 3 the update alert shows, and dismissing it sets
        // UPDATE_ALERT_COUNT to 1; the next launch 3 shows nothing. With count 3 and the last
        // alert two days back, nothing shows. With count 2, launch 2 shows nothing and launch 3
        // shows it again.
        startup(3);
        shown("upgrade").dismiss();
        assertEquals(1, prefs.getInt(AlertHelper.UPDATE_ALERT_COUNT, 0));
        startup(3);
        assertNull(shown("upgrade"));
        // 86,400,000 ms is a day, so this is 172,800,000 ms before now.
        prefs.edit().putLong(RateMe.LAST_ALERT_TIME, System.currentTimeMillis() - 2 * 86_400_000L).putInt(AlertHelper.UPDATE_ALERT_COUNT, 3).apply();
        startup(3);
        assertNull(shown("upgrade"));
        prefs.edit().putInt(AlertHelper.UPDATE_ALERT_COUNT, 2).apply();
        startup(2);
        assertNull(shown("upgrade"));
        startup(3);
        assertNotNull(shown("upgrade"));
    }

    @Test
    public void rateMeRules() {
        // Clearing both versions set in setUp takes the forced update out of the startup path,
        // leaving only rate-me.
        settings.AppLatestVersion = settings.AppMinimumVersion = null;
        startup(1);
        // Launch 1 records the rate-me launch count but shows no dialog.
        assertEquals(1, prefs.getInt(RateMe.RATE_ME_LAUNCH_KEY, 0));
        assertNull(ShadowDialog.getLatestDialog());
        // 4 × 86,400,000 = 345,600,000 ms back.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86_400_000L;
        prefs.edit().putLong(RateMe.LAST_ALERT_TIME, fourDaysAgo).apply();
        startup(6);
        AlertDialog rateMe = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, prefs.getInt("rate_me_shown_count", 0));
        // Showing rate-me moves the last alert time forward from the four-days-back value.
        assertTrue(prefs.getLong(RateMe.LAST_ALERT_TIME, 0) > fourDaysAgo);
        click(rateMe, BUTTON_NEUTRAL);
        // The neutral button records the answer as "later".
        assertEquals(RateMe.RATE_ME_LATER, prefs.getString(RateMe.RATE_ME_ANSWER_KEY, null));
        prefs.edit().putLong(RateMe.LAST_ALERT_TIME, fourDaysAgo).apply();
        startup(7);
        // A launch 7 with the time pushed back again opens no newer dialog: the latest one is
        // still the first rate-me.
        assertSame(rateMe, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDialogOpensTheDownloadAndCountsOnDismiss() {
        AlertHelper.showUpdateDialog(activity);
        AlertDialog forced = shown("upgrade");
        // With the minimum at 2.0 the update is forced, so the dialog shows no negative button.
        assertFalse(forced.getButton(BUTTON_NEGATIVE).isShown());
        click(forced, BUTTON_POSITIVE);
        // The positive button opens the download URL and logs success 1.
        assertEquals(settings.AppDownloadURL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, last("success"));

        // Without a minimum the update is optional: the negative button is shown, logs success 0
        // and leaves the activity running.
        settings.AppMinimumVersion = null;
        AlertHelper.showUpdateDialog(activity);
        click(shown("upgrade"), BUTTON_NEGATIVE);
        assertEquals(0, last("success"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void limitedAccessOnlyForSubscriptionServices() {
        // "twitter" gets no limited-access alert, while "nytimes" does.
        assertFalse(AlertHelper.tryShowLimitedAccessAlert(activity, "twitter", false, new DialogListenerAdapter()));
        assertTrue(AlertHelper.tryShowLimitedAccessAlert(activity, "nytimes", false, new DialogListenerAdapter()));
        assertNotNull(shown("limited_access"));
        shown("limited_access").dismiss();
        // Once an "ft" account is saved, the alert uses the ft standard-user title.
        FlipboardManager.getInstance().getUser().saveAccount(new Account("ft", "9", "Ann"));
        assertTrue(AlertHelper.tryShowLimitedAccessAlert(activity, "ft", false, new DialogListenerAdapter()));
        assertEquals(activity.getString(R.string.ft_login_standard_user_limited_access_alert_title), ((TextView) shown("limited_access").findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void reloginSignsInAgainAndRefreshesSections() {
        FlipboardManager manager = FlipboardManager.getInstance();
        manager.getUser().saveAccount(new Account("nytimes", "old", "Old"));
        Section news = section();
        manager.getUser().sections().add(news);
        // Opened on section "s1", the id that section() sets, so its text can show whether the
        // section was refreshed after the relogin.
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, new Intent().putExtra("section_id", "s1")).setup().get();
        // The host starts paused; the first call comes while it is paused, and the test resumes it
        // before calling again.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        SettingsActivity host = controller.get();
        AlertHelper.showReloginDialog("nytimes");
        controller.resume();
        AlertHelper.showReloginDialog("nytimes");
        click(shown(host, "relogin"), BUTTON_NEGATIVE);
        // Declining ends the relogin state.
        assertFalse(manager.isReloggingIn);
        AlertHelper.showReloginDialog("nytimes");
        AlertHelper.showReloginDialog("nytimes");
        AlertDialog relogin = shown(host, "relogin");
        // Two calls in a row still leave one fragment, so a duplicate request adds no second
        // dialog.
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        click(relogin, BUTTON_POSITIVE);
        // The positive button starts ServiceLoginActivity for a result, naming the service in the
        // "service" extra.
        Intent login = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ServiceLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("nytimes", login.getStringExtra("service"));

        ServiceLoginActivity loginActivity = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        ((EditText) loginActivity.findViewById(R.id.account_login_username)).setText("carl");
        ((EditText) loginActivity.findViewById(R.id.account_login_password)).setText("pw");
        loginActivity.findViewById(R.id.account_login_submit).performClick();
        await(loginActivity::isFinishing);
        // The title changes before the result is delivered, so "News again" on screen shows that
        // the section screen redrew after the result.
        news.tocSection.title = "News again";
        shadowOf(host).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("News again", ((TextView) ((ViewGroup) section.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // Reloading the user shows the account was replaced; its user id is no longer "old".
        assertNotEquals("old", manager.reloadUser().getAccount("nytimes").getUserId());
        assertFalse(manager.isReloggingIn);
    }

    @Test
    public void publicProfileDialogOpensTheProfileScreen() {
        AlertHelper.showPublicProfileDialog(activity.getSupportFragmentManager(), "comment");
        click(shown("make_profile_public"), BUTTON_POSITIVE);
        assertEquals(UpdateAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the click the dialog fragment is gone.
        assertNull(shown("make_profile_public"));
    }

    /**
     * remoteid "s1" matches the section_id extra that the relogin test uses.
     */
    private static Section section() {
        TocSection toc = new TocSection();
        toc.remoteid = "s1";
        toc.title = "News";
        return new Section(toc);
    }

    private void verify(String email) {
        AlertHelper.showEmailVerificationDialog(activity, activity.getSupportFragmentManager(), section(), email, "post", "feed");
    }

    @Test
    public void emailVerification() {
        // With no e-mail address the dialog is of type "require_email", and its positive button
        // writes to the support address.
        verify(null);
        assertEquals("require_email", last("type"));
        click(shown("require_email"), BUTTON_POSITIVE);
        assertEquals("mailto:support@example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        UpdateAccountActivityTest.signIn(rule.server, "1", "ann");
        verify("ann@example.com");
        click((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertEquals("tap_send", last("method"));
        // The confirm dialog appears only after the server replies, so the test waits for it
        // rather than looking once.
        await(() -> shown("confirm_success_dialog") != null);
        click(shown("confirm_success_dialog"), BUTTON_POSITIVE);
        assertEquals("open_mail", last("method"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));

        // Any exception thrown on this thread while the bad address is handled is caught into
        // crash[0] instead of ending the run; the old handler is put back afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // The server's updateEmail pattern rejects "nope" and answers success false with an error
        // message, which the app must turn into the generic error toast.
        verify("nope");
        click((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        await(() -> ShadowToast.getLatestToast() != null);
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
        assertEquals(activity.getString(R.string.something_wrong_error_message), ShadowToast.getTextOfLatestToast());
    }
}
