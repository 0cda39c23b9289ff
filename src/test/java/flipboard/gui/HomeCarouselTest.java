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

import org.junit.After;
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
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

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
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        UsageEvent.submitted.clear();
        lastRefresh(SystemClock.elapsedRealtime());
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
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
        ServerRule.await(() -> {
            idle(20);
            return presenter.getBoardsAdapter().isReady() && !presenter.getViewPager().isLayoutRequested();
        });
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
        open("section", "b", null);
        assertEquals(2, page());
        navigate("create_board", null);
        assertEquals(lastPage(), page());
        navigate("section", "a");
        assertEquals(1, page());
        navigate("section", "gone");
        assertEquals(1, page());
        navigate("something", null);
        assertEquals(0, page());

        navigate("section", "b");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        open(null, null, saved);
        assertEquals(2, page());
        idle(1801_000);
        open(null, null, saved);
        assertEquals(0, page());
    }

    @Test
    public void headerButtons() {
        signIn();
        local("a");
        open("section", "a", null);
        click("Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click("Find friends");
        Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("/1000"));

        click("Search");
        View sheet = activity.bottomSheetLayout.getSheetView();
        assertEquals(0f, sheet.getTranslationY(), 0f);
        TextView query = (TextView) ((ViewGroup) ((ViewGroup) sheet).getChildAt(0)).getChildAt(0);
        query.setText("photo");
        query.onEditorAction(0);
        ServerRule.await(() -> find(sheet, "Photography") != null);
        activity.onBackPressed();
        assertFalse(activity.bottomSheetLayout.isSheetShowing());
        query.setText("travel");
        query.onEditorAction(0);
        ServerRule.await(() -> true);
        assertNull(find(sheet, "Travel"));

        click("Contents");
        assertNotNull(find(activity.bottomSheetLayout.getSheetView(), "A"));
        assertEquals("toc", lastEvent().category.name());
        assertEquals("all", lastEvent().data.get("type"));
        click("Notifications");
        ServerRule.await(() -> find(activity.bottomSheetLayout.getSheetView(), "No notifications yet.") != null);
        click("Profile");
        assertNotNull(find(activity.bottomSheetLayout.getSheetView(), "@ann"));

        click("Flipboard");
        assertEquals(0, page());
        assertEquals(UsageEvent.EventAction.tap_logo, lastEvent().action);
        assertEquals("home_carousel", lastEvent().data.get("nav_from"));
        presenter.getViewPager().setCurrentItem(lastPage());
        click("Flipboard");
        assertEquals("find_your_passion", lastEvent().data.get("nav_from"));
    }

    @Test
    public void navFromOpensSheets() {
        signIn();
        open("profile", null, null);
        assertNotNull(find(activity.bottomSheetLayout.getSheetView(), "Ann"));
        navigate("toc", null);
        assertNotNull(find(activity.bottomSheetLayout.getSheetView(), "Cover Stories"));
        navigate("notifications", null);
        assertTrue(((ViewGroup) activity.bottomSheetLayout.getSheetView()).getChildAt(0) instanceof TextView);
    }

    @Test
    public void userEventsShowBannersAndTheMutedDialog() {
        open(null, null, null);
        User user = FlipboardManager.getInstance().getUser();
        flipboard.model.FeedItem item = new flipboard.model.FeedItem();
        item.sourceDomain = "example.com";
        user.eventBus.post(new User.Event(User.EventType.OFF_TOPIC, item));
        assertNotNull(find(presenter.getContentView(), "Thanks for your feedback. You will see less of this."));
        user.eventBus.post(new User.Event(User.EventType.FLAGGED_ITEM, item));
        assertNotNull(find(presenter.getContentView(), "This story was marked as inappropriate and is hidden."));

        List<User.EventType> seen = new ArrayList<>();
        user.eventBus.events().subscribe(event -> seen.add(event.type));
        user.mutedSources.add("example.com");
        user.eventBus.post(new User.Event(User.EventType.MUTED_ITEM, item));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "example.com muted"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(user.mutedSources.isEmpty());
        assertEquals(User.EventType.UNMUTED_SOURCE, seen.get(seen.size() - 1));
    }

    @Test
    public void sectionsChangedKeepsThePage() {
        signIn();
        local("a");
        open("section", "a", null);
        FlipboardManager.getInstance().flapClient.createBoard("Server", "news", List.of("news")).toBlocking().first();
        SectionStore.INSTANCE.refresh();
        ServerRule.await(() -> presenter.getBoardsAdapter().getCount() == 4);
        assertEquals("a", presenter.getCurrentSection().tocSection.remoteid);
        assertEquals(2, page());

        navigate("create_board", null);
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
        idle(300);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Add another board?"));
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

    @Test
    public void refreshesAfterFifteenMinutes() throws Exception {
        signIn();
        FlipboardManager.getInstance().flapClient.createBoard("Server", "news", List.of("news")).toBlocking().first();
        lastRefresh(SystemClock.elapsedRealtime() - 900_000);
        open(null, null, null);
        ServerRule.await(() -> true);
        assertEquals(2, presenter.getBoardsAdapter().getCount());
        lastRefresh(SystemClock.elapsedRealtime() - 900_001);
        open(null, null, null);
        ServerRule.await(() -> presenter.getBoardsAdapter().getCount() == 3);
    }

    @Test
    public void resumeUpdatesStaleSectionsButTheShownOne() {
        signIn();
        local("a");
        local("b");
        open("section", "a", null);
        List<Section> sections = presenter.getBoardsAdapter().getLoadedSections();
        for (Section section : sections) {
            section.lastFetchTime = 1;
        }
        idle(900_001);
        controller.pause().resume();
        ServerRule.await(() -> sections.get(0).lastFetchTime > 1 && sections.get(2).lastFetchTime > 1);
        assertEquals(1, sections.get(1).lastFetchTime);
    }

    @Test
    public void leavingFindYourPassionFetchesPublishers() {
        signIn();
        Section tech = new Section(FlipboardManager.getInstance().flapClient.createBoard("Tech", "technology", List.of()).toBlocking().first().results.get(0));
        SectionStore.INSTANCE.addSection(tech, "test").toBlocking().last();
        Section news = new Section(FlipboardManager.getInstance().flapClient.createBoard("News", "news", List.of()).toBlocking().first().results.get(0));
        news.meta().lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis();
        SectionStore.INSTANCE.addSection(news, "test").toBlocking().last();
        open("create_board", null, null);
        presenter.getViewPager().setCurrentItem(2, false);
        presenter.getViewPager().setCurrentItem(3, false);
        presenter.getViewPager().setCurrentItem(1, false);
        ServerRule.await(() -> tech.followDiscoveryItems.size() == 2);
        assertEquals("theverge.com", tech.followDiscoveryItems.get(0).topic.title);
        assertTrue(news.followDiscoveryItems.isEmpty());
    }

    @Test
    public void onlyTheSelectedPageIsActiveWhileResumed() {
        local("a");
        local("b");
        open(null, null, null);
        assertTrue(presenter.getBoardsAdapter().presenterAt(0).isActive());
        presenter.getViewPager().setCurrentItem(1);
        assertFalse(presenter.getBoardsAdapter().presenterAt(0).isActive());
        assertTrue(presenter.getBoardsAdapter().presenterAt(1).isActive());
        controller.pause();
        assertFalse(presenter.getBoardsAdapter().presenterAt(1).isActive());
        presenter.getViewPager().setCurrentItem(2);
        assertFalse(presenter.getBoardsAdapter().presenterAt(2).isActive());
        presenter.getViewPager().setCurrentItem(lastPage());
        assertEquals("create_board", lastEvent().data.get("type"));
    }
}
