package flipboard.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sign-in to one service (extra "service") through the server's sign-in; the account is saved to
 * the user and the result is RESULT_OK.
 */
public class ServiceLoginActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login);
        String serviceId = getIntent().getStringExtra("service");
        ConfigService service = flipboardManager.getService(serviceId);
        setTitle(service != null ? service.getName() : serviceId);
        EditText username = findViewById(R.id.account_login_username);
        EditText password = findViewById(R.id.account_login_password);
        Button submit = findViewById(R.id.account_login_submit);
        submit.setText(R.string.login_button);
        submit.setOnClickListener(v -> flipboardManager.flapClient
                .request("login", JsonObject.class, "username", username.getText().toString().trim(),
                        "password", password.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    Account account = new Account(serviceId, reply.get("userid").getAsString(), reply.get("name").getAsString());
                    account.info.setScreenname(reply.get("username").getAsString());
                    flipboardManager.getUser().saveAccount(account);
                    setResult(RESULT_OK);
                    finish();
                }, e -> FLToast.showError(this, getString(R.string.login_failed))));
    }
}
