package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.service.User;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sign-in to the app's own service, or creation of an account there. A success is saved to the
 * preference store only: the manager's user takes it when the app reloads it. The result says
 * whether the account already existed ("logged_into_existing_account").
 */
public class AccountLoginActivity extends FlipboardActivity {
    public static final String EXTRA_LOGIN_MODE = "extra_login_mode";
    public static final String EXTRA_EXISTING_ACCOUNT = "logged_into_existing_account";

    /**
     * Opens the screen for a result that reaches onResult(resultCode, data) through the caller.
     * loginMode only sets the button's label (the server signs in a known username and creates an
     * unknown one); firstLaunch, navFrom and skipWelcome are not used by this screen.
     */
    public static void launch(FlipboardActivity activity, boolean loginMode, boolean firstLaunch, String navFrom,
                              int requestCode, boolean skipWelcome, Function2<? super Integer, ? super Intent, Unit> onResult) {
        Intent intent = new Intent(activity, AccountLoginActivity.class)
                .putExtra(EXTRA_LOGIN_MODE, loginMode);
        activity.startActivityForResult(intent, requestCode, new ActivityResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onResult.invoke(resultCode, data);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login);
        boolean loginMode = getIntent().getBooleanExtra(EXTRA_LOGIN_MODE, false);
        EditText username = findViewById(R.id.account_login_username);
        EditText password = findViewById(R.id.account_login_password);
        Button submit = findViewById(R.id.account_login_submit);
        submit.setText(loginMode ? R.string.login_button : R.string.create_account_button);
        submit.setOnClickListener(v -> flipboardManager.flapClient
                .request("login", JsonObject.class, "username", username.getText().toString().trim(),
                        "password", password.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSignedIn, e -> FLToast.showError(this, getString(R.string.login_failed))));
    }

    protected void onSignedIn(JsonObject reply) {
        JsonElement avatarUrl = reply.get("avatarUrl");
        User.saveSignIn(reply.get("userid").getAsString(), reply.get("name").getAsString(), reply.get("username").getAsString(),
                reply.get("privateProfile").getAsBoolean(), reply.get("description").getAsString(), avatarUrl == null ? null : avatarUrl.getAsString());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EXISTING_ACCOUNT, !reply.get("created").getAsBoolean()));
        finish();
    }
}
