/*
 * Tests the home carousel hosted by MainActivity: which page opens for each nav_from, the header
 * buttons and bottom sheets, banners for user events, board creation and onboarding, and when
 * sections refresh. IO work runs on the calling thread through an RxJava hook, and the main looper
 * is idled by hand, so asynchronous steps finish only when a test idles or waits. Before each
 * test, the presenter's private static last-refresh time is set by reflection, which lets each
 * test decide whether opening the carousel triggers a refresh. Page 0 is the cover, and the last
 * page is for creating boards.
 */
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
import java.util.Arrays;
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
    /**
     * These fields are set by open() and replaced on each call, so the helpers always act on the
     * most recently opened activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HomeCarouselPresenter presenter;

    @Before
    public void setUp() throws Exception {
        // Makes Schedulers.io() work run on the current thread, so server calls finish before the
        // call that started them returns; tearDown resets the hook for other tests.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        // The list is static, so events left over from earlier tests would otherwise be read by
        // last() and logged().
        UsageEvent.submitted.clear();
        // Marks the carousel as refreshed just now, so opening it does not refresh unless a test
        // backdates this value.
        lastRefresh(SystemClock.elapsedRealtime());
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    private static void lastRefresh(long millis) throws Exception {
        // The field is static, so setLong takes a null target; its values are on the
        // elapsedRealtime clock.
        Field field = HomeCarouselPresenter.class.getDeclaredField("lastRefreshMillis");
        field.setAccessible(true);
        field.setLong(null, millis);
    }

    /** Ann signs in on the server and in the store; reload takes her in as the app's user. */
    private User signIn(boolean reload) {
        // Registers uid 1000 on the server, with both username and name set to ann.
        FlapServer.UserRecord user = new FlapServer.UserRecord();
        user.uid = "1000";
        user.username = user.name = "ann";
        rule.server.users.put(user.uid, user);
        User.saveSignIn("1000", "Ann", "ann", false, null, null);
        // Without reload the user is only saved, so a later login result can pick it up, and the
        // method returns null.
        return reload ? FlipboardManager.getInstance().reloadUser() : null;
    }

    private static Section local(String id) {
        // The title is the id in upper case, so local("a") gives a board titled A; the store call
        // blocks until the section has been added.
        Section section = new Section(id, Section.TYPE_BOARD, id.toUpperCase(), "flipboard", null, true);
        SectionStore.INSTANCE.addSection(section, "test").toBlocking().last();
        return section;
    }

    private void open(String navFrom, String internal, Bundle saved) {
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_NAV_FROM, navFrom).putExtra(MainActivity.EXTRA_NAV_FROM_INTERNAL, internal);
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Restoring from a saved bundle goes through setup(saved) so the carousel can bring back
        // its page.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        presenter = activity.presenter;
        // Each round idles the looper for 20 ms so posted and delayed work can run, and it stops
        // once the adapter is ready and the pager no longer needs layout.
        ServerRule.await(() -> {
            idle(20);
            return adapter().isReady() && !presenter.getViewPager().isLayoutRequested();
        });
    }

    private void navigate(String navFrom, String internal) {
        // Delivers a new intent to the running activity, as a relaunch would, then drains the main
        // queue so the page change takes effect.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_NAV_FROM, navFrom).putExtra(MainActivity.EXTRA_NAV_FROM_INTERNAL, internal));
        idle(0);
    }

    private static void idle(long millis) {
        // Runs everything queued on the main looper, then advances its clock by millis and runs
        // tasks that come due; idle(0) only drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private flipboard.gui.board.HomeCarouselAdapter adapter() {
        return presenter.getBoardsAdapter();
    }

    private int page() {
        return presenter.getViewPager().getCurrentItem();
    }

    private int lastPage() {
        return adapter().getCount() - 1;
    }

    private static TextView find(View root, String text) {
        // Depth-first search for the first TextView whose text matches exactly; it returns null
        // when none does, so the click helpers then fail with a NullPointerException.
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

    private void pick(String title) {
        View page = adapter().getCreateBoardPage();
        // The create-board page fills its choices asynchronously, so this waits until the wanted
        // title is present before clicking.
        ServerRule.await(() -> find(page, title) != null);
        find(page, title).performClick();
    }

    private View sheet() {
        return activity.bottomSheetLayout.getSheetView();
    }

    private static TextView dialog(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private boolean shown(String tag) {
        // True when a fragment with this tag is attached to the activity's support fragment
        // manager.
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    private static boolean logged(UsageEvent.EventAction action) {
        // Searches every event submitted since setUp for one with this action.
        return UsageEvent.submitted.stream().anyMatch(event -> event.action == action);
    }

    private static UsageEvent last() {
        return UsageEvent.submitted.get(UsageEvent.submitted.size() - 1);
    }

    @Test
    public void navFromPicksThePage() {
        local("a");
        local("b");
        // Section a opens as page 1 and b as page 2, after the cover at 0.
        open("section", "b", null);
        assertEquals(2, page());
        navigate("create_board", null);
        assertEquals(lastPage(), page());
        navigate("section", "a");
        assertEquals(1, page());
        // An unknown section id leaves the pager on its current page.
        navigate("section", "gone");
        assertEquals(1, page());
        // An unrecognized nav_from goes to the cover.
        navigate("something", null);
        assertEquals(0, page());

        navigate("section", "b");
        Bundle saved = new Bundle();
        // Reopening with state saved on b restores page 2; after 1801_000 ms of idle time, the
        // same bundle reopens on the cover instead.
        controller.saveInstanceState(saved);
        open(null, null, saved);
        assertEquals(2, page());
        idle(1801_000);
        open(null, null, saved);
        assertEquals(0, page());
    }

    @Test
    public void headerButtons() {
        signIn(true);
        local("a");
        open("section", "a", null);
        click("Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Find friends starts a chooser, and the share intent wrapped inside it has text ending in
        // the user's uid.
        click("Find friends");
        Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("/1000"));

        click("Search");
        View sheet = sheet();
        // The search sheet opens fully, with no vertical offset.
        assertEquals(0f, sheet.getTranslationY(), 0f);
        // Assumes the query field is the first child of the sheet's first child.
        TextView query = (TextView) ((ViewGroup) ((ViewGroup) sheet).getChildAt(0)).getChildAt(0);
        query.setText("photo");
        // onEditorAction stands for the keyboard action key and submits the query.
        query.onEditorAction(0);
        idle(0);
        assertNotNull(find(sheet, "Photography"));
        // After back closes the sheet, a new search puts no Travel entry into it.
        activity.onBackPressed();
        assertFalse(activity.bottomSheetLayout.isSheetShowing());
        query.setText("travel");
        query.onEditorAction(0);
        idle(0);
        assertNull(find(sheet, "Travel"));

        // Contents lists the local sections by title and logs a toc event of type all.
        click("Contents");
        assertNotNull(find(sheet(), "A"));
        assertEquals("toc", last().category.name());
        assertEquals("all", last().data.get("type"));
        click("Notifications");
        assertNotNull(find(sheet(), "No notifications yet."));
        click("Profile");
        assertNotNull(find(sheet(), "@ann"));

        // The logo returns to page 0 and logs tap_logo with nav_from set by where it was tapped:
        // home_carousel from a section, find_your_passion from the last page.
        click("Reader");
        assertEquals(0, page());
        assertEquals(UsageEvent.EventAction.tap_logo, last().action);
        assertEquals("home_carousel", last().data.get("nav_from"));
        presenter.getViewPager().setCurrentItem(lastPage());
        click("Reader");
        assertEquals("find_your_passion", last().data.get("nav_from"));
    }

    @Test
    public void navFromOpensSheets() {
        signIn(true);
        // A profile nav_from opens the profile sheet and leaves the pager on the cover.
        open("profile", null, null);
        assertNotNull(find(sheet(), "Ann"));
        assertEquals(0, page());
        navigate("toc", null);
        assertNotNull(find(sheet(), "Cover Stories"));
        navigate("notifications", null);
        assertNotNull(find(sheet(), "No notifications yet."));
    }

    @Test
    public void userEventsShowBannersAndTheMutedDialog() {
        open(null, null, null);
        User user = FlipboardManager.getInstance().getUser();
        flipboard.model.FeedItem item = new flipboard.model.FeedItem();
        item.sourceDomain = "example.com";
        // Posting OFF_TOPIC or FLAGGED_ITEM on the user's event bus shows a matching banner in the
        // carousel.
        user.eventBus.post(new User.Event(User.EventType.OFF_TOPIC, item));
        assertNotNull(find(presenter.getContentView(), "Thanks for your feedback. You will see less of this."));
        user.eventBus.post(new User.Event(User.EventType.FLAGGED_ITEM, item));
        assertNotNull(find(presenter.getContentView(), "This story was marked as inappropriate and is hidden."));

        List<User.EventType> seen = new ArrayList<>();
        // The subscription is made before muting so that it captures the UNMUTED_SOURCE event
        // posted from the dialog.
        user.eventBus.events().subscribe(event -> seen.add(event.type));
        user.mutedSources.add("example.com");
        user.eventBus.post(new User.Event(User.EventType.MUTED_ITEM, item));
        assertNotNull(dialog("example.com muted"));
        // The dialog's negative button undoes the mute, emptying mutedSources and posting
        // UNMUTED_SOURCE.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(user.mutedSources.isEmpty());
        assertEquals(User.EventType.UNMUTED_SOURCE, seen.get(seen.size() - 1));
    }

    @Test
    public void sectionsChangedKeepsThePage() {
        signIn(true);
        local("a");
        open("section", "a", null);
        // The server board appears only after the store refreshes; the carousel then stays on
        // section a, which now sits at page 2.
        board("Server", "news");
        SectionStore.INSTANCE.refresh();
        idle(0);
        assertEquals("a", presenter.getCurrentSection().tocSection.remoteid);
        assertEquals(2, page());

        // While the pager is on the create-board page, adding local b keeps it there, now at index
        // 4.
        navigate("create_board", null);
        local("b");
        idle(0);
        assertEquals(4, page());
    }

    /** A board made on the server, for the signed-in user. */
    private static Section board(String title, String topic) {
        // Creates the board through the client, blocks on the first response and wraps its first
        // result in a Section. The section is not added to the local store.
        return new Section(FlipboardManager.getInstance().flapClient.createBoard(title, topic, List.of()).toBlocking().first().results.get(0));
    }

    private static boolean onServer(String title) {
        // True when any section the server lists has exactly this title.
        return Arrays.stream(FlipboardManager.getInstance().flapClient.sections().toBlocking().first()).anyMatch(toc -> title.equals(toc.title));
    }

    @Test
    public void anonymousPickAsksForAnAccountThenRetries() {
        // An anonymous pick asks for an account, and the positive button starts the login screen.
        open("create_board", null, null);
        pick("Travel");
        idle(0);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        // Saving without reload mimics the login screen; the OK result then loads Ann into the
        // header.
        signIn(false);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertNotNull(find(presenter.getContentView(), "Ann"));
        // The pending board creation retries on resume, and after 300 ms the pager shows the board
        // with id board/1000/1, which now exists on the server.
        controller.pause().resume();
        idle(300);
        assertEquals(adapter().positionOf("board/1000/1", true), page());
        assertTrue(onServer("Travel"));

        // Picking the same topic again shows the duplicate_board fragment and leaves no pending
        // action.
        pick("Travel");
        idle(0);
        assertTrue(shown("duplicate_board"));
        assertNull(presenter.getPendingAction());
    }

    @Test
    public void pickedTopicBecomesABoardOrALocalSection() {
        signIn(true);
        open("create_board", null, null);
        // A topic pick creates a board; after 300 ms the pager is on page 1, a dialog titled with
        // the topic is shown and an exit event has been logged.
        pick("Technology");
        idle(300);
        assertEquals(1, page());
        assertNotNull(dialog("Technology"));
        assertTrue(logged(UsageEvent.EventAction.exit));

        // A publisher pick adds a local section at once, making four pages, but reaches the server
        // only after the 300 ms delay.
        pick("nytimes.com");
        idle(0);
        assertEquals(4, adapter().getCount());
        assertFalse(onServer("nytimes.com"));
        idle(300);
        assertTrue(onServer("nytimes.com"));

        // Create your own board opens a dialog instead of creating a board.
        pick("Create your own board");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With the server stopped, a pick fails and shows error_creating_board.
        rule.server.stop();
        pick("News");
        idle(0);
        assertTrue(shown("error_creating_board"));
    }

    @Test
    public void onboardingLocksUntilTheFirstBoard() throws Exception {
        signIn(true);
        // Onboarding state 2, with a refresh due, locks scrolling and disables the header; after
        // 1000 ms the pager moves to the last page so a board can be picked.
        AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
        lastRefresh(SystemClock.elapsedRealtime() - 900_001);
        open(null, null, null);
        assertTrue(presenter.getScrollLocked());
        assertFalse(find(presenter.getContentView(), "Settings").isEnabled());
        idle(1000);
        assertEquals(lastPage(), page());
        // The first board moves onboarding to state 3, logs activated and offers another board;
        // declining unlocks the carousel and returns to the cover.
        pick("Travel");
        idle(300);
        assertEquals(3, AppPrefs.onboardingState());
        assertTrue(logged(UsageEvent.EventAction.activated));
        assertNotNull(dialog("Add another board?"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(presenter.getScrollLocked());
        assertTrue(find(presenter.getContentView(), "Settings").isEnabled());
        assertEquals(0, page());
    }

    @Test
    public void coverPageEndsOnboardingState1() {
        // State 1 holds while the create-board page is shown and changes to 3 once the cover is
        // selected; scrolling is not locked in this state.
        AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1);
        open("create_board", null, null);
        assertEquals(1, AppPrefs.onboardingState());
        assertFalse(presenter.getScrollLocked());
        presenter.getViewPager().setCurrentItem(0);
        assertEquals(3, AppPrefs.onboardingState());
    }

    @Test
    public void refreshesAfterFifteenMinutes() throws Exception {
        signIn(true);
        board("Server", "news");
        // 900_000 ms is exactly fifteen minutes and does not refresh, so the server board is
        // missing and there are 2 pages; one millisecond more refreshes, giving 3.
        lastRefresh(SystemClock.elapsedRealtime() - 900_000);
        open(null, null, null);
        assertEquals(2, adapter().getCount());
        lastRefresh(SystemClock.elapsedRealtime() - 900_001);
        open(null, null, null);
        assertEquals(3, adapter().getCount());
    }

    @Test
    public void resumeUpdatesStaleSectionsButTheShownOne() {
        signIn(true);
        local("a");
        local("b");
        open("section", "a", null);
        List<Section> sections = adapter().getLoadedSections();
        // Backdating every loaded section and idling past fifteen minutes makes them all stale. On
        // resume, indexes 0 and 2 are refetched, but index 1, the shown section a, keeps fetch
        // time 1.
        for (Section section : sections) {
            section.lastFetchTime = 1;
        }
        idle(900_001);
        controller.pause().resume();
        idle(0);
        assertTrue(sections.get(0).lastFetchTime > 1 && sections.get(2).lastFetchTime > 1);
        assertEquals(1, sections.get(1).lastFetchTime);
    }

    @Test
    public void leavingFindYourPassionFetchesPublishers() {
        signIn(true);
        // Tech is stored with no discovery timestamp, while News gets one set to now.
        Section tech = board("Tech", "technology");
        SectionStore.INSTANCE.addSection(tech, "test").toBlocking().last();
        Section news = board("News", "news");
        news.meta().lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis();
        SectionStore.INSTANCE.addSection(news, "test").toBlocking().last();
        open("create_board", null, null);
        // Arriving on Tech from the create-board page fetches two publisher suggestions, and the
        // title slider settles on Tech with no horizontal offset.
        navigate("section", tech.tocSection.remoteid);
        assertEquals(2, tech.followDiscoveryItems.size());
        assertEquals("theverge.com", tech.followDiscoveryItems.get(0).topic.title);
        TextView title = presenter.getContentView().findViewById(flipboard.app.R.id.home_carousel_title_slider);
        assertEquals("Tech", title.getText().toString());
        assertEquals(0f, title.getTranslationX(), 0f);
        navigate("create_board", null);
        // News was shown discovery just now, so no suggestions are fetched for it.
        navigate("section", news.tocSection.remoteid);
        assertTrue(news.followDiscoveryItems.isEmpty());
    }

    private boolean active(int page) {
        return adapter().presenterAt(page).isActive();
    }

    @Test
    public void onlyTheSelectedPageIsActiveWhileResumed() {
        local("a");
        local("b");
        open(null, null, null);
        // Selecting a page activates it and deactivates the previous one. Once the activity is
        // paused no page becomes active, yet selecting the last page still logs a create_board
        // event.
        assertTrue(active(0));
        presenter.getViewPager().setCurrentItem(1);
        assertFalse(active(0));
        assertTrue(active(1));
        controller.pause();
        assertFalse(active(1));
        presenter.getViewPager().setCurrentItem(2);
        assertFalse(active(2));
        presenter.getViewPager().setCurrentItem(lastPage());
        assertEquals("create_board", last().data.get("type"));
    }
}
