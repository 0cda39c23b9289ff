package flipboard.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import flapserver.FlapServer;
import flipboard.ServerRule;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.MainActivity;
import flipboard.activities.SettingsActivity;
import flipboard.io.SectionStore;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AppPrefs;

/** The home carousel in its host, MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeCarouselTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HomeCarouselPresenter presenter;

    @Before
    public void setUp() throws Exception {
        UsageEvent.submitted.clear();
        lastRefresh(SystemClock.elapsedRealtime());
    }

    private static void lastRefresh(long millis) throws Exception {
        Field field = HomeCarouselPresenter.class.getDeclaredField("lastRefreshMillis");
        field.setAccessible(true);
        field.setLong(null, millis);
    }

    private void signIn() {
        FlapServer.UserRecord user = new FlapServer.UserRecord();
        user.uid = "1000";
        user.username = "ann";
        user.name = "Ann";
        rule.server.users.put(user.uid, user);
        User.saveSignIn("1000", "Ann", "ann");
        FlipboardManager.getInstance().reloadUser();
    }

    private static Section local(String id) {
        Section section = new Section(id, Section.TYPE_BOARD, id.toUpperCase(), "flipboard", null, true);
        SectionStore.INSTANCE.addSection(section, "test").toBlocking().last();
        return section;
    }

    private void open(String navFrom, String internal, Bundle saved) {
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_NAV_FROM, navFrom).putExtra(MainActivity.EXTRA_NAV_FROM_INTERNAL, internal);
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        presenter = activity.presenter;
        ServerRule.await(() -> presenter.getBoardsAdapter().isReady());
    }

    private void navigate(String navFrom, String internal) {
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_NAV_FROM, navFrom).putExtra(MainActivity.EXTRA_NAV_FROM_INTERNAL, internal));
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int page() {
        return presenter.getViewPager().getCurrentItem();
    }

    private int lastPage() {
        return presenter.getBoardsAdapter().getCount() - 1;
    }

    /** The first view under root showing exactly the text, or null. */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(String text) {
        find(presenter.getContentView(), text).performClick();
        idle(0);
    }

    /** Picks a tile of the find-your-passion page once the content guide has filled it. */
    private void pick(String title) {
        View page = presenter.getBoardsAdapter().getCreateBoardPage();
        ServerRule.await(() -> find(page, title) != null);
        find(page, title).performClick();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    private static boolean logged(UsageEvent.EventAction action) {
        return UsageEvent.submitted.stream().anyMatch(event -> event.action == action);
    }

    private static UsageEvent lastEvent() {
        return UsageEvent.submitted.get(UsageEvent.submitted.size() - 1);
    }

    @Test
    public void navFromPicksThePage() {
        local("a");
        local("b");
        ServerRule.await(() -> presenter.getBoardsAdapter().getCount() == 5);
        assertEquals(4, page());
    }

    private boolean onServer(String title) {
        for (flipboard.model.TocSection toc : FlipboardManager.getInstance().flapClient.sections().toBlocking().first()) {
            if (title.equals(toc.title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anonymousPickAsksForAnAccountThenRetries() {
        open("create_board", null, null);
        pick("Travel");
        idle(0);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        signIn();
        FlipboardManager.getInstance().getSharedPrefs().edit().remove("user").commit();
        User.saveSignIn("1000", "Ann", "ann");
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertNotNull(find(presenter.getContentView(), "Ann"));
        controller.pause().resume();
        ServerRule.await(() -> presenter.getBoardsAdapter().positionOf("board/1000/1", false) > 0);
        idle(300);
        assertEquals(presenter.getBoardsAdapter().positionOf("board/1000/1", true), page());
        assertTrue(onServer("Travel"));

        pick("Travel");
        pick("Travel");
        ServerRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("duplicate_board") != null);
        assertNull(presenter.getPendingAction());
    }

    @Test
    public void pickedTopicBecomesABoardOrALocalSection() {
        signIn();
        open("create_board", null, null);
        pick("Technology");
        ServerRule.await(() -> presenter.getBoardsAdapter().getCount() == 3);
        idle(300);
        assertEquals(1, page());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Technology"));
        assertTrue(logged(UsageEvent.EventAction.exit));

        pick("nytimes.com");
        ServerRule.await(() -> presenter.getBoardsAdapter().getCount() == 4);
        assertFalse(onServer("nytimes.com"));
        idle(300);
        ServerRule.await(() -> onServer("nytimes.com"));

        pick("Create your own board");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        rule.server.stop();
        pick("News");
        ServerRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("error_creating_board") != null);
    }

    @Test
    public void onboardingLocksUntilTheFirstBoard() {
        signIn();
        AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
        open(null, null, null);
        assertTrue(presenter.getScrollLocked());
        assertFalse(find(presenter.getContentView(), "Settings").isEnabled());
        idle(1000);
        assertEquals(lastPage(), page());
        pick("Travel");
        ServerRule.await(() -> AppPrefs.onboardingState() == 3);
        assertTrue(logged(UsageEvent.EventAction.activated));
        ServerRule.await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Add another board?") != null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(presenter.getScrollLocked());
        assertTrue(find(presenter.getContentView(), "Settings").isEnabled());
        assertEquals(0, page());
    }

    @Test
    public void coverPageEndsOnboardingState1() {
        AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1);
        open("create_board", null, null);
        assertEquals(1, AppPrefs.onboardingState());
        assertFalse(presenter.getScrollLocked());
        presenter.getViewPager().setCurrentItem(0);
        assertEquals(3, AppPrefs.onboardingState());
    }
}
