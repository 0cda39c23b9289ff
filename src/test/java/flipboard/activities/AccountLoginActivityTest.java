/*
 * Robolectric tests that drive the sign-in screen against the local server set up by ServerRule,
 * which empties the preference store before each test. They check the activity result, what is
 * stored for the user and what the loaded user shows, and the toast shown on refusal.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import flipboard.ServerRule;
import flipboard.app.R;
import flipboard.service.FlipboardManager;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Opens the screen in login mode, fills both fields and submits, then runs the main looper
     * until the screen finishes or a toast appears, so that success and refusal both end the wait.
     */
    private ShadowActivity signIn(String username, String password) {
        Intent intent = new Intent().putExtra(AccountLoginActivity.EXTRA_LOGIN_MODE, true);
        ActivityController<AccountLoginActivity> controller = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup();
        AccountLoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.account_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.account_login_password)).setText(password);
        activity.findViewById(R.id.account_login_submit).performClick();
        ServerRule.await(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return Shadows.shadowOf(activity);
    }

    @Test
    public void signInIsStoredWithTheServersProfileButTheLoadedUserWaitsForAReload() {
        ShadowActivity shadow = signIn("ann", "secret");
        // A first sign-in for this username succeeds with EXTRA_EXISTING_ACCOUNT false. The
        // in-memory user still has no account, and only reloadUser reads the stored one with the
        // server's screen name.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertFalse(shadow.getResultIntent().getBooleanExtra(AccountLoginActivity.EXTRA_EXISTING_ACCOUNT, true));
        assertFalse(FlipboardManager.getInstance().getUser().hasAccount());
        assertTrue(FlipboardManager.getInstance().reloadUser().hasAccount());
        assertEquals("ann", FlipboardManager.getInstance().getUser().getAccount("flipboard").info.getScreenname());

        // Changes the profile on the server, then signs in again. The result now reports an
        // existing account, and after a reload the update screen shows the server's "Bio".
        server.server.users.values().iterator().next().description = "Bio";
        assertTrue(signIn("ann", "secret").getResultIntent().getBooleanExtra(AccountLoginActivity.EXTRA_EXISTING_ACCOUNT, false));
        FlipboardManager.getInstance().reloadUser();
        assertEquals("Bio", Robolectric.setupActivity(UpdateAccountActivity.class).bioEdit.getText().toString());
    }

    @Test
    public void emptyPasswordIsRefused() {
        // An empty password gives the error toast and RESULT_CANCELED, and nothing is stored, so a
        // reload still finds no current account.
        ShadowActivity shadow = signIn("ann", "");
        assertEquals("Could not sign in. Check your username and password.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertNull(FlipboardManager.getInstance().reloadUser().getCurrentAccount());
    }
}
