/*
 * Exercises the account editing screen: loading the signed-in user's fields, validating edits,
 * saving them to the server and to the local user, reporting failures with toasts, and confirming
 * privacy changes through dialogs. Users are put into the server's user map and also saved locally
 * as the signed-in user, so the server and the app agree before the screen is built. Robolectric
 * shadows expose the dialogs, toasts, broadcasts and started intents, and await polls until
 * asynchronous server calls have settled.
 */
package flipboard.activities;

import static android.content.DialogInterface.*;
import static flipboard.ServerRule.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import flapserver.FlapServer;
import flipboard.ServerRule;
import flipboard.app.R;
import flipboard.service.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateAccountActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Registers the record on the server first and then saves the same uid locally, so later
     * server calls find a matching user. The local display name is always Ann whatever username is
     * passed, and the name assertions below rely on that.
     */
    public static User signIn(FlapServer server, String uid, String username) {
        FlapServer.UserRecord record = new FlapServer.UserRecord();
        record.uid = uid;
        record.username = username;
        server.users.put(uid, record);
        User.saveSignIn(uid, "Ann", username, false, null, null);
        return FlipboardManager.getInstance().reloadUser();
    }

    /**
     * Every test that uses this starts signed in as uid 1 with username ann.
     */
    private UpdateAccountActivity open() {
        signIn(rule.server, "1", "ann");
        return Robolectric.setupActivity(UpdateAccountActivity.class);
    }

    /**
     * which takes DialogInterface button constants such as BUTTON_POSITIVE; the cast fails if the
     * newest dialog is not an AlertDialog.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static String x(int length) {
        // A new char array is filled with '\0', and replacing each with 'x' gives a run of that
        // length, so x(3) is "xxx".
        return new String(new char[length]).replace('\0', 'x');
    }

    @Test
    public void showsTheAccountAndItsHelpOrRestartsWithoutOne() {
        // With no signed-in account, the screen finishes at once and restarts the launcher from
        // the application context.
        UpdateAccountActivity activity = Robolectric.setupActivity(UpdateAccountActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(LaunchActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        User user = signIn(rule.server, "1", "ann");
        // Bio, avatar and privacy are set on the local user only, before the screen is built, so
        // the checks below show the screen reading them from that user.
        user.getAccount("flipboard").info.setDescription("Reader");
        user.getAccount("flipboard").setAvatarUrl(rule.server.url() + "ann.png");
        user.privateProfile = true;
        activity = Robolectric.setupActivity(UpdateAccountActivity.class);
        assertEquals("Ann", activity.nameEdit.getText().toString());
        assertEquals("ann", activity.usernameEdit.getText().toString());
        assertEquals("Reader", activity.bioEdit.getText().toString());
        assertEquals(rule.server.url() + "ann.png", activity.avatarLoader.avatarUrl);
        assertTrue(activity.privateToggle.isChecked());
        // Privacy is on, yet no dialog appears at setup, so filling the toggle from saved state
        // does not raise the confirmation.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.update_account_more).performClick();
        // The help link opens the configured help URL with a ver query parameter.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://example.com/help/?ver="));
        String url = ConfigProvider.getSettings().AccountHelpURLString;
        // The settings object is shared, so the URL is saved and put back around this check; with
        // no help URL configured, tapping help starts nothing.
        ConfigProvider.getSettings().AccountHelpURLString = null;
        activity.findViewById(R.id.update_account_more).performClick();
        ConfigProvider.getSettings().AccountHelpURLString = url;
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validationDrivesTheUpdateButton() {
        UpdateAccountActivity activity = open();
        Button button = activity.findViewById(R.id.update_button);
        // An empty name disables the update button, shows Required and greys the button text.
        activity.nameEdit.setText("");
        assertFalse(button.isEnabled());
        assertEquals("Required", activity.nameEdit.getError().toString());
        assertEquals(activity.getColor(R.color.text_lightgray), button.getCurrentTextColor());
        // nameMaxLength + 1 characters gives Too long, and exactly nameMaxLength passes, so the
        // limit is inclusive.
        activity.nameEdit.setText(x(activity.nameMaxLength + 1));
        assertEquals("Too long", activity.nameEdit.getError().toString());
        activity.nameEdit.setText(x(activity.nameMaxLength));
        assertTrue(button.isEnabled());
        // An overlong bio also disables the button; clearing it restores validity, because an
        // empty bio is accepted.
        activity.bioEdit.setText(x(activity.bioMaxLength + 1));
        assertFalse(button.isEnabled());
        activity.bioEdit.setText("");
        // A username with a space and an exclamation mark is rejected, while ann_2 is accepted and
        // turns the button text white again.
        activity.usernameEdit.setText("not valid!");
        assertFalse(button.isEnabled());
        activity.usernameEdit.setText("ann_2");
        assertTrue(button.isEnabled());
        assertEquals(activity.getColor(R.color.text_white), button.getCurrentTextColor());
    }

    @Test
    public void updateSendsTheTrimmedFieldsAndKeepsThem() {
        UpdateAccountActivity activity = open();
        // Surrounding spaces are trimmed before sending, so " Ann Lee " arrives as "Ann Lee" both
        // locally and on the server.
        activity.nameEdit.setText(" Ann Lee ");
        activity.usernameEdit.setText("annlee");
        activity.bioEdit.setText("Reads a lot ");
        activity.findViewById(R.id.update_button).performClick();
        await(activity::isFinishing);
        Account account = FlipboardManager.getInstance().reloadUser().getAccount("flipboard");
        assertEquals("Ann Lee", account.getName());
        assertEquals("annlee", account.info.getScreenname());
        assertEquals("Reads a lot", account.info.getDescription());
        FlapServer.UserRecord onServer = rule.server.users.get("1");
        assertEquals("Ann Lee annlee Reads a lot", onServer.name + " " + onServer.username + " " + onServer.description);
        // On success the screen returns RESULT_OK with the new name and broadcasts a sync intent
        // that carries it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Ann Lee", shadowOf(activity).getResultIntent().getStringExtra("name"));
        // get(0) assumes the sync intent is the first broadcast sent in this test.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("flipboard.app.broadcast.SYNC_USER_UPDATE", sent.getAction());
        assertEquals("Ann Lee", sent.getStringExtra("name"));
    }

    private static void updateAndExpect(UpdateAccountActivity activity, String message) {
        // Old toasts are cleared first so the wait ends only on the toast from this click; the
        // screen must still be open afterwards.
        ShadowToast.reset();
        activity.findViewById(R.id.update_button).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedUpdatesSayWhy() throws Exception {
        // Bob differs from the existing user bob only in letter case, yet the server reports the
        // name as taken. open() then signs in ann on top.
        signIn(rule.server, "2", "bob");
        UpdateAccountActivity activity = open();
        activity.usernameEdit.setText("Bob");
        // While actionBlocked is set, the click raises no dialog.
        activity.flipboardManager.actionBlocked = true;
        activity.findViewById(R.id.update_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        activity.flipboardManager.actionBlocked = false;

        updateAndExpect(activity, "The username Bob is taken");
        // The rejected update leaves ann's username unchanged on the server.
        assertEquals("ann", rule.server.users.get("1").username);
        // Port 0 takes any free port; stopping the server at once leaves a URL where nothing
        // listens, so the next update fails with the generic failure title.
        FlapServer unreachable = new FlapServer().start(0);
        unreachable.stop();
        ConfigProvider.getSettings().FlapBaseURL = unreachable.url();
        updateAndExpect(activity, activity.getString(R.string.updateaccount_failed_title));
        // With no active network, the screen reports the network message rather than the server
        // failure.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        updateAndExpect(activity, activity.getString(R.string.network_not_available));
    }

    @Test
    public void privacySwitchConfirmsThenTakesTheServersWord() {
        UpdateAccountActivity activity = open();
        User user = FlipboardManager.getInstance().getUser();
        // Turning the toggle on opens a confirmation; the local flag flips only after the server
        // has accepted the change.
        activity.privateToggle.setChecked(true);
        assertEquals("Make private", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).getText().toString());
        click(BUTTON_POSITIVE);
        await(() -> user.privateProfile);
        assertTrue(rule.server.users.get("1").privateProfile);
        assertTrue(FlipboardManager.getInstance().reloadUser().privateProfile);

        // Tapping the container opens the confirmation again, and declining with the negative
        // button leaves the toggle checked.
        activity.findViewById(R.id.update_account_toggle_private_container).performClick();
        click(BUTTON_NEGATIVE);
        await(activity.privateToggle::isChecked);

        // With the server's users cleared, the change fails, the toggle reverts to checked and a
        // generic error toast is shown.
        rule.server.users.clear();
        activity.privateToggle.setChecked(false);
        click(BUTTON_POSITIVE);
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(activity.privateToggle.isChecked());
        assertEquals(activity.getString(R.string.generic_social_error_message_generic), ShadowToast.getTextOfLatestToast());
    }
}
