/*
 * Robolectric tests of the compose screen. Each test gives the user uid 7, registers that uid on
 * the server and saves in-memory accounts for it. It then opens ComposeActivity with a share,
 * stream or reference intent and checks the chosen account, prefilled text, characters left, image
 * uploads, share targets, sending and error dialogs. The helpers share the activity field that
 * open sets, so view and text always read the screen opened last.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;

import flapserver.FlapServer;
import flipboard.ServerRule;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;

@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {
    /**
     * Intent extra that names the service id to preselect; null leaves the choice to the screen.
     */
    private static final String SELECTED = "flipboard.extra.selectedAccount";
    @Rule
    public ServerRule rule = new ServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ComposeActivity activity;

    /**
     * Registers uid 7 with the server and gives the in-memory user that uid plus one account per
     * service id. With no arguments only the uid is set.
     */
    private void user(String... services) {
        FlapServer.UserRecord record = new FlapServer.UserRecord();
        record.uid = "7";
        record.username = "ann";
        rule.server.users.put("7", record);
        User user = FlipboardManager.getInstance().getUser();
        user.uid = "7";
        for (String service : services) {
            user.saveAccount(new Account(service, "u" + service, "Ann"));
        }
    }

    private ComposeActivity open(Intent intent) {
        activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * A plain-text ACTION_SEND carrying the text and the preselected service.
     */
    private static Intent share(String text, String service) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(SELECTED, service);
    }

    /**
     * An ACTION_SEND with a file URI as EXTRA_STREAM and no MIME type, so the screen must decide
     * from the file itself.
     */
    private static Intent stream(File file, String service) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra(SELECTED, service);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    private static File file(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Idles the main looper first so that a dialog shown from a posted callback exists, then reads
     * the platform message view.
     */
    private String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * An attachment counts as done once the link busy indicator is gone and the link field holds a
     * URL containing /images/.
     */
    private void attached() {
        ServerRule.await(() -> activity.findViewById(R.id.compose_link_busy).getVisibility() == View.GONE && text(R.id.link_URL).contains("/images/"));
    }

    @Test
    public void sharedTextPicksTheAccountAndPrefills() {
        // With twitter preselected, text that holds a URL among other words stays in the post
        // whole, and the link field stays hidden.
        user("twitter", "weibo");
        open(share("Read http://example.com/story", "twitter"));
        assertEquals("Read http://example.com/story", text(R.id.compose_post));
        assertEquals("111", text(R.id.compose_chars_left));
        assertEquals(View.GONE, view(R.id.link_URL).getVisibility());

        // Text that is only a URL moves into the link field and leaves the post empty. With no
        // selection and no stored preference, Weibo is chosen here.
        open(share("http://example.com/story", null));
        assertEquals("Weibo", text(R.id.compose_service_name));
        assertEquals("", text(R.id.compose_post));
        assertEquals("http://example.com/story", text(R.id.link_URL));
        assertEquals(View.VISIBLE, view(R.id.link_URL).getVisibility());

        // A stored pref_compose_account_id decides the account when the intent names none.
        FlipboardManager.getSharedPrefs().edit().putString("pref_compose_account_id", "twitter").commit();
        open(share("hi", null));
        assertEquals("Twitter", text(R.id.compose_service_name));
    }

    @Test
    public void countsTwitterLinksShortAndWeiboAsciiAsHalf() {
        user("twitter", "weibo");
        String link = "http://example.com/a/very/long/article/path";
        // Reference extras prefill the post as title, a space and the link.
        open(new Intent().putExtra(SELECTED, "twitter").putExtra("flipboard.extra.reference", "i1")
                .putExtra("flipboard.extra.reference.link", link).putExtra("flipboard.extra.reference.title", "Title"));
        assertEquals("Title " + link, text(R.id.compose_post));
        // 140 minus 6 for "Title " minus the configured shortened-URL length: on Twitter the link
        // costs that fixed count however long it is.
        assertEquals(String.valueOf(140 - 6 - ConfigProvider.getSettings().ShortenedURLCharacterCount), text(R.id.compose_chars_left));
        // 141 plain letters leave -1, which turns the counter red and disables send.
        view(R.id.compose_post).setText(new String(new char[141]).replace('\0', 'a'));
        assertEquals("-1", text(R.id.compose_chars_left));
        assertEquals(activity.getResources().getColor(R.color.red), view(R.id.compose_chars_left).getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.compose_send).isEnabled());

        // On Weibo, "abc" plus one CJK character costs 3 of 140: four characters, three of them
        // ASCII.
        open(share("abc\u4e2d", "weibo"));
        assertEquals("137", text(R.id.compose_chars_left));
    }

    @Test
    public void sharedStreamsAreReadAttachedOrRefused() throws IOException {
        user("weibo");
        // A 12000-character text file is read into the post cut to exactly 10000 characters,
        // ending in "x...".
        open(stream(file(folder.getRoot(), "note.txt", new String(new char[12000]).replace('\0', 'x')), "weibo"));
        assertEquals(10000, text(R.id.compose_post).length());
        assertTrue(text(R.id.compose_post).endsWith("x..."));

        // A .jpg stream is uploaded, and the URL shown in the link field is the key the server
        // stored the image under.
        open(stream(file(folder.getRoot(), "pic.jpg", "jpeg"), "weibo"));
        attached();
        assertTrue(rule.server.compose.images.containsKey(text(R.id.link_URL)));

        // A file inside the app's own data directory is refused with upload_bad_image, and the
        // server still holds just the one earlier image.
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        open(stream(file(data, "secret.jpg", "jpeg"), "weibo"));
        assertEquals(activity.getString(R.string.upload_bad_image), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rule.server.compose.images.size());
    }

    @Test
    public void withoutUserIdTheLaunchScreenComesBack() {
        // ServerRule left no stored user id, so the launch screen is brought to front with
        // REORDER_TO_FRONT and compose finishes.
        open(new Intent());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAccountThePickerOpensAndSendRefuses() {
        // A user whose only account is nytimes has nothing to compose with, so the account picker
        // opens and send only shows the login toast.
        user("nytimes");
        open(new Intent());
        assertEquals(ChooseAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.compose_send).performClick();
        assertEquals(activity.getString(R.string.login_alert_compose_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultShareTargetsAreFetched() {
        user("facebook", "flipboard");
        // Two of the three Facebook targets are defaults, so the name reads "Facebook · 2 pages"
        // and send is enabled once loading ends.
        rule.server.compose.addTarget("7", "facebook", "p1", "Page 1", true);
        rule.server.compose.addTarget("7", "facebook", "p2", "Page 2", false);
        rule.server.compose.addTarget("7", "facebook", "p3", "Page 3", true);
        open(share("hello", "facebook"));
        ServerRule.await(() -> activity.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals("Facebook · 2 pages", text(R.id.compose_service_name));
        assertTrue(activity.findViewById(R.id.compose_send).isEnabled());

        // For the flipboard service the label is "Reader" plus one title: with m2 and m3 both
        // default it shows Mag 2, the first default.
        rule.server.compose.addTarget("7", "flipboard", "m1", "Mag 1", false);
        rule.server.compose.addTarget("7", "flipboard", "m2", "Mag 2", true);
        rule.server.compose.addTarget("7", "flipboard", "m3", "Mag 3", true);
        open(share("hello", "flipboard"));
        ServerRule.await(() -> activity.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals("Reader · Mag 2", text(R.id.compose_service_name));
    }

    @Test
    public void withoutDefaultTheFirstTargetAndWithoutAnyThePlainName() {
        user("flipboard");
        // With no default target the first one, Mag 1, is shown.
        rule.server.compose.addTarget("7", "flipboard", "m1", "Mag 1", false);
        rule.server.compose.addTarget("7", "flipboard", "m2", "Mag 2", false);
        open(share("hello", "flipboard"));
        ServerRule.await(() -> activity.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals("Reader · Mag 1", text(R.id.compose_service_name));

        // After the server's user records are cleared, only the plain service name is shown.
        rule.server.users.clear();
        open(share("hello", "flipboard"));
        ServerRule.await(() -> activity.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals("Reader", text(R.id.compose_service_name));

        // The handler blocks the server thread on the latch, so the screen can be seen
        // mid-request. The counter shows how often the targets are fetched.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        rule.server.on("shareTargets", request -> {
            calls.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new JsonObject();
        });
        open(share("hello", "flipboard"));
        // While the request is pending, the busy indicator shows and send stays disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.busy).getVisibility());
        assertFalse(activity.findViewById(R.id.compose_send).isEnabled());
        // Releasing the latch makes the handler return an empty object, which leaves the plain
        // name. The fetch ran exactly once for this open.
        release.countDown();
        ServerRule.await(() -> activity.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals("Reader", text(R.id.compose_service_name));
        assertEquals(1, calls.get());
    }

    @Test
    public void changingTheAccountRebindsWithTheNewDefaultText() {
        user("twitter", "facebook");
        rule.server.compose.addTarget("7", "facebook", "p1", "Page 1", true);
        String link = "http://example.com/story";
        open(new Intent().putExtra(SELECTED, "facebook").putExtra("flipboard.extra.reference", "i1")
                .putExtra("flipboard.extra.reference.link", link).putExtra("flipboard.extra.reference.title", "Title"));
        // Taps the account control, builds the picker from the intent it started, and taps its
        // first row.
        activity.findViewById(R.id.account).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ChooseAccountActivity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, picker.intent).setup().get();
        ((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Feeding the picker's result back switches to Twitter and resets the post to the default
        // reference text.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("Twitter", text(R.id.compose_service_name));
        assertEquals("Title " + link, text(R.id.compose_post));
    }

    @Test
    public void menuAttachesPhotosShortensAndClears() throws IOException {
        user("weibo");
        open(share("See http://example.com/a-long-article-path and more", "weibo"));
        ShadowActivity shadow = shadowOf(activity);
        // Take photo starts a camera intent with an EXTRA_OUTPUT. The test writes sharePhoto.jpg
        // into the external cache before returning RESULT_OK with no data, and that file is then
        // uploaded.
        shadow.clickMenuItem(R.id.compose_take_photo);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        file(activity.getExternalCacheDir(), "sharePhoto.jpg", "jpeg");
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        attached();

        shadow.clickMenuItem(R.id.compose_from_library);
        Intent library = shadow.getNextStartedActivityForResult().intent;
        assertEquals("image/*", library.getType());
        File data = new File(activity.getApplicationInfo().dataDir);
        shadow.receiveResult(library, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(data, "own.jpg", "x"))));
        assertEquals(activity.getString(R.string.upload_bad_image), ShadowToast.getTextOfLatestToast());

        // Shortening replaces the long link with the server's short URL, its base URL plus s/1,
        // and keeps the words around it.
        shadow.clickMenuItem(R.id.compose_shorten_links);
        ServerRule.await(() -> text(R.id.compose_post).contains("/s/"));
        assertEquals("See " + rule.server.url() + "s/1 and more", text(R.id.compose_post));

        // Clear first asks for confirmation. The looper is idled to show the dialog and again
        // after the positive tap, so that the post and link field are emptied before the checks.
        shadow.clickMenuItem(R.id.compose_clear);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.compose_post));
        assertEquals(View.GONE, view(R.id.link_URL).getVisibility());
    }

    @Test
    public void sendUploadsThenPostsAndFinishes() throws IOException {
        // Send uploads the attached image, then posts exactly this JSON with the link. It stores
        // weibo as the preferred account, submits a compose usage event, shows the success toast
        // and finishes.
        user("weibo");
        open(stream(file(folder.getRoot(), "pic.jpg", "jpeg"), "weibo"));
        attached();
        view(R.id.compose_post).setText("Look");
        activity.findViewById(R.id.compose_send).performClick();
        ServerRule.await(activity::isFinishing);
        String url = text(R.id.link_URL);
        assertTrue(rule.server.compose.images.get(url).length > 0);
        assertEquals("{\"userid\":\"7\",\"text\":\"Look\",\"service\":\"weibo\",\"targetIds\":[\"weibo\"],\"link\":\"" + url + "\"}",
                rule.server.compose.posts.get(0).toString());
        assertEquals("weibo", FlipboardManager.getSharedPrefs().getString("pref_compose_account_id", null));
        UsageEvent event = UsageEvent.submitted.get(UsageEvent.submitted.size() - 1);
        assertEquals(UsageEvent.EventAction.compose, event.action);
        assertEquals(activity.getString(R.string.fl_account_progress_stop_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirDialogsAndPostNothing() throws IOException {
        user("weibo");
        open(stream(file(folder.getRoot(), "pic.jpg", "jpeg"), "weibo"));
        attached();
        // Clearing the server's images makes the upload fail at send, which shows the error
        // fragment with the upload-failed message.
        rule.server.compose.images.clear();
        activity.findViewById(R.id.compose_send).performClick();
        ServerRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        assertEquals(activity.getString(R.string.compose_upload_failed_message), dialogMessage());

        open(share("hello", "weibo"));
        // Starting and stopping a server yields a base URL with no listener, and the active
        // network is cleared as well. Sending then fails with the offline message.
        FlapServer dead = new FlapServer().start(0);
        dead.stop();
        ConfigProvider.getSettings().FlapBaseURL = dead.url();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.compose_send).performClick();
        ServerRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        // The base URL is restored right after the error appears, before the checks run.
        ConfigProvider.getSettings().FlapBaseURL = rule.server.url();
        assertEquals(activity.getString(R.string.compose_error_offline), dialogMessage());
        // No uploading dialog is left, nothing was posted, and the screen stays open.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("uploading"));
        assertTrue(rule.server.compose.posts.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
