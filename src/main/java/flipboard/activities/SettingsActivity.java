/*
 * Shows one line built from a format string with the current account's name, or the not-signed-in
 * text when there is none, and the app version.
 */
package flipboard.activities;

import android.os.Bundle;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.Account;

/** The settings screen: the signed-in account and the app's version. */
public class SettingsActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = flipboardManager.getUser().getCurrentAccount();
        TextView summary = new TextView(this);
        summary.setText(getString(R.string.settings_summary_format,
                account != null ? account.getName() : getString(R.string.not_signed_in), flipboardManager.getAppVersion()));
        setContentView(summary);
    }
}
