package flipboard.activities;

import android.os.Bundle;
import android.widget.Button;

import com.google.gson.JsonObject;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;

/**
 * Sign-in to one service (extra "service") through the server's sign-in, on the app's sign-in
 * form; the account is saved to the user and the result is RESULT_OK.
 */
public class ServiceLoginActivity extends AccountLoginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serviceId = getIntent().getStringExtra("service");
        ConfigService service = flipboardManager.getService(serviceId);
        setTitle(service != null ? service.getName() : serviceId);
        ((Button) findViewById(R.id.account_login_submit)).setText(R.string.login_button);
    }

    @Override
    protected void onSignedIn(JsonObject reply) {
        Account account = new Account(getIntent().getStringExtra("service"), reply.get("userid").getAsString(), reply.get("name").getAsString());
        account.info.setScreenname(reply.get("username").getAsString());
        flipboardManager.getUser().saveAccount(account);
        setResult(RESULT_OK);
        finish();
    }
}
