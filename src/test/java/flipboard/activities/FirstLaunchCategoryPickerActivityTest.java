/*
 * Robolectric tests of the first-launch category picker. picker builds the screen, optionally with
 * a start page or saved state, and idles the looper so posted setup has run. The tests check the
 * tile pages and the flip hint, preselection and toggling, and the done and login controls with
 * the events they log. They also follow the reminder notification and the finish without config.
 * Helpers such as signIn, started, lastEvent and assertRestarted come from
 * FirstLaunchCoverActivityTest.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static flipboard.activities.FirstLaunchCoverActivityTest.assertRestarted;
import static flipboard.activities.FirstLaunchCoverActivityTest.lastEvent;
import static flipboard.activities.FirstLaunchCoverActivityTest.signIn;
import static flipboard.activities.FirstLaunchCoverActivityTest.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import flipboard.ServerRule;
import flipboard.app.R;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchCategoryPickerActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Idling after setup runs work posted during creation, so pages and tiles exist before any
     * assertion.
     */
    private static ActivityController<FirstLaunchCategoryPickerActivity> picker(Intent intent, Bundle saved) {
        ActivityController<FirstLaunchCategoryPickerActivity> controller = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class, intent);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The FirstRunView is the first child of the content root.
     */
    private static FirstRunView pager(Activity activity) {
        return (FirstRunView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Category pages are the children holding a flip_hint view, which tells them apart from the
     * pager's other page.
     */
    private static List<View> categoryPages(FirstRunView pager) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.flip_hint) != null) {
                pages.add(pager.getChildAt(i));
            }
        }
        return pages;
    }

    private static ViewGroup grid(View page) {
        return page.findViewById(R.id.first_run_categories_grid);
    }

    @Test
    public void pagesOfEighteenTilesWithPreselectionHintDoneAndToggling() {
        // Start page 1 gives three pages, two of them category pages. The configured sections fill
        // 18 tiles on the first and 2 on lastPage.
        FirstRunView pager = pager(picker(new Intent().putExtra("extra_first_launch_start_page", 1), null).get());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentViewIndex());
        List<View> pages = categoryPages(pager);
        assertEquals(2, pages.size());
        // Child order need not match page order, so the full page is picked as the one that is not
        // lastPage.
        View first = pages.get(0) == pager.lastPage ? pages.get(1) : pages.get(0);
        assertEquals(18, grid(first).getChildCount());
        assertEquals(2, grid(pager.lastPage).getChildCount());
        // The flip hint shows on every category page but the last, and the done button reads
        // "Next".
        assertEquals(View.VISIBLE, first.findViewById(R.id.flip_hint).getVisibility());
        assertEquals(View.GONE, pager.lastPage.findViewById(R.id.flip_hint).getVisibility());
        assertEquals(View.VISIBLE, pager.doneButton.getVisibility());
        assertEquals("Next", pager.doneButton.getText().toString());

        // The first two tiles start selected, using the tile_active image. Deselecting both
        // empties the manager's selectedSections and disables done, and one reselect enables it
        // again.
        View news = grid(first).getChildAt(0);
        View technology = grid(first).getChildAt(1);
        assertTrue(news.isSelected() && technology.isSelected() && !grid(first).getChildAt(2).isSelected());
        assertEquals("tile_active", ((FirstRunSection) news.getTag()).selectedImageName);
        assertTrue(pager.doneButton.isEnabled());
        news.performClick();
        technology.performClick();
        assertFalse(news.isSelected());
        assertTrue(FlipboardManager.getInstance().selectedSections.isEmpty());
        assertFalse(pager.doneButton.isEnabled());
        technology.performClick();
        assertTrue(technology.isSelected() && pager.doneButton.isEnabled());
    }

    @Test
    public void pageCountEdgesAndSavedPositionWinningOverStartPage() {
        // State saved at index 2 wins over the start-page extra of 1.
        ActivityController<FirstLaunchCategoryPickerActivity> controller = picker(new Intent(), null);
        pager(controller.get()).setCurrentViewIndex(2);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Intent intent = new Intent().putExtra("extra_first_launch_start_page", 1);
        assertEquals(2, pager(picker(intent, saved).get()).getCurrentViewIndex());

        // The shared config is trimmed for this case and put back in finally, so that later tests
        // see every section.
        ConfigFirstLaunch config = ConfigProvider.getConfig().firstLaunch;
        List<FirstRunSection> all = config.SectionsToChooseFrom;
        try {
            // With exactly 18 sections there is one category page besides the other page, and as
            // the last page it hides its hint. With 19 sections a third page is needed.
            config.SectionsToChooseFrom = all.subList(0, 18);
            FirstRunView pager = pager(picker(new Intent().putExtra("extra_first_launch_start_page", 1), null).get());
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals(View.GONE, pager.lastPage.findViewById(R.id.flip_hint).getVisibility());
            config.SectionsToChooseFrom = all.subList(0, 19);
            assertEquals(3, pager(picker(new Intent(), null).get()).getAdapter().getCount());
        } finally {
            config.SectionsToChooseFrom = all;
        }
    }

    @Test
    public void doneLogsSuccessThenLoginAndANewAccountOpensMain() {
        // From page 2, done logs an exit with success 1 and method new_user. It then opens login
        // for result with request code 1337, with login mode off.
        FirstLaunchCategoryPickerActivity activity = picker(new Intent().putExtra("extra_first_launch_start_page", 2), null).get();
        pager(activity).doneButton.performClick();
        UsageEvent exit = lastEvent();
        assertEquals(UsageEvent.EventAction.exit, exit.action);
        assertEquals(1, exit.data.get("success"));
        assertEquals("new_user", exit.data.get("method"));
        ShadowActivity.IntentForResult login = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(1337, login.requestCode);
        assertFalse(login.intent.getBooleanExtra(AccountLoginActivity.EXTRA_LOGIN_MODE, true));
        // After sign-in the main screen opens. openMain turned the preselected news and technology
        // picks into sections of the now signed-in user.
        signIn(activity, "cat");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), started(activity));
        User user = FlipboardManager.getInstance().getUser();
        assertTrue(user.hasAccount());
        assertNotNull(user.getSectionById("news"));
        assertNotNull(user.getSectionById("technology"));
    }

    @Test
    public void doneWithNeedsLoginOpensMainWithoutReminderAndAnExistingAccountRestarts() {
        ActivityController<FirstLaunchCategoryPickerActivity> controller = picker(new Intent(), null);
        // With needsLogin set, done opens the main screen directly. Destroying the picker
        // afterwards leaves no reminder alarm scheduled.
        FlipboardManager.getInstance().needsLogin = true;
        pager(controller.get()).doneButton.performClick();
        assertEquals(MainActivity.class.getName(), started(controller.get()));
        controller.pause().stop().destroy();
        assertNull(shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        FirstLaunchCategoryPickerActivity activity = picker(new Intent(), null).get();
        pager(activity).doneButton.performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A login result marked logged_into_existing_account makes the picker restart instead of
        // opening the main screen.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("logged_into_existing_account", true));
        assertRestarted(activity);
    }

    @Test
    public void loginControlClearsCredentialsOpensLoginModeAndExitsAsSuccess() {
        ActivityController<FirstLaunchCategoryPickerActivity> controller = picker(new Intent(), null);
        // The login control clears stored credentials and opens login mode with request code 1337.
        // Pausing then logs an exit with success 1 and type cover.
        FlipboardManager.getInstance().credentials = "ann";
        pager(controller.get()).findViewById(R.id.first_run_login).performClick();
        assertNull(FlipboardManager.getInstance().credentials);
        ShadowActivity.IntentForResult login = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(1337, login.requestCode);
        assertTrue(login.intent.getBooleanExtra(AccountLoginActivity.EXTRA_LOGIN_MODE, false));
        controller.pause();
        assertEquals(1, lastEvent().data.get("success"));
        assertEquals("cover", lastEvent().data.get("type"));
    }

    @Test
    public void reminderNotificationOpensThePickerOnItsFirstCategoryPage() {
        Context context = RuntimeEnvironment.getApplication();
        // The reminder receiver posts one notification. Its content intent opens the picker on
        // page 1, and opening it leaves no notifications.
        new FirstLaunchReminderReceiver().onReceive(context, new Intent());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FirstLaunchCategoryPickerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, pager(picker(open, null).get()).getCurrentViewIndex());
        assertEquals(0, notifications.size());
    }

    @Test
    public void withoutFirstLaunchConfigThePickerFinishes() {
        ConfigFirstLaunch config = ConfigProvider.getConfig().firstLaunch;
        // With no first-launch config the picker finishes during create. The config is restored in
        // finally.
        ConfigProvider.getConfig().firstLaunch = null;
        try {
            assertTrue(Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class).create().get().isFinishing());
        } finally {
            ConfigProvider.getConfig().firstLaunch = config;
        }
    }
}
