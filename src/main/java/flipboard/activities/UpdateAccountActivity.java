/*
 * Provides the screen where the signed-in user edits their display name, username, bio and profile
 * privacy, and submits the avatar URL held by the avatar loader. onCreate binds the views, fills
 * them from the stored "flipboard" account and wires listeners; each edit re-runs
 * refreshUpdateButton, which enables the update button only while every field passes validation.
 * Flipping the privacy switch asks for confirmation, then sends a privacy update off the main
 * thread and either keeps the server's value or flips the switch back. The update button sends the
 * trimmed fields in an account update request; the result comes back through an observer, and
 * success copies the values into the local account, broadcasts them and finishes with RESULT_OK.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.R;
import flipboard.gui.AvatarLoader;
import flipboard.gui.FLEditText;
import flipboard.gui.FLToast;
import flipboard.gui.SimpleTextWatcher;
import flipboard.gui.UsernameEditText;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLProgressDialog;
import flipboard.model.UserInfo;
import flipboard.service.Account;
import flipboard.service.User;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigProvider;
import flipboard.service.UpdateObserverAdapter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.AccountHelper;
import flipboard.util.Log;
import flipboard.util.WebUtil;

public class UpdateAccountActivity extends FlipboardActivity {

    Log log = Log.getLog("update account");

    FLEditText nameEdit;
    UsernameEditText usernameEdit;
    FLEditText bioEdit;
    SwitchCompat privateToggle;
    /**
     * Read from resources in onCreate; the name and bio validators compare against these limits
     * each time they run.
     */
    int nameMaxLength;
    int bioMaxLength;
    AvatarLoader avatarLoader;
    private Button updateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before inflating the layout when the activity is already finishing, for example if
        // the superclass called finish().
        if (isFinishing()) return;
        setContentView(R.layout.updateaccount);

        ImageView avatarView = (ImageView) findViewById(R.id.update_account_avatar);
        this.nameEdit = (FLEditText) findViewById(R.id.update_account_name_edittext);
        this.usernameEdit = (UsernameEditText) findViewById(R.id.update_account_edit_username);
        this.bioEdit = (FLEditText) findViewById(R.id.update_account_edit_bio);
        this.privateToggle = (SwitchCompat) findViewById(R.id.update_account_toggle_private);
        // Also fires for setChecked and for the toggles that undo a change, so the equality check
        // below is what keeps those from opening a second confirmation dialog.
        this.privateToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (FlipboardManager.getInstance().getUser().privateProfile == isChecked) {
                // no change, don't do anything
                return;
            }
            // Title, body and button text depend on the direction: going private and going public
            // each have their own title and message.
            int confirmTitle = isChecked ? R.string.private_account_confirm_alert_title : R.string.public_account_confirm_alert_title;
            int confirmBody = isChecked ? R.string.private_account_confirm_alert_message : R.string.public_account_confirm_alert_message;
            int confirmButton = isChecked ? R.string.private_account_confirm_button : R.string.ok_button;
            // Confirming runs the privacy request on the io scheduler and delivers the result on
            // the main thread, so the switch and toast can be touched safely in the callbacks.
            FLAlertDialog.Builder builder = new FLAlertDialog.Builder(UpdateAccountActivity.this).setTitle(confirmTitle).setMessage(confirmBody).setPositiveButton(confirmButton, (dialog, which) -> FlipboardManager.getInstance().flapClient.updateUserProfilePrivacy(isChecked)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new SubscriberAdapter<UserInfo>() {
                        @Override
                        public void onNext(UserInfo userInfoPrivacy) {
                            // On success only the stored flag is updated and saved; the switch is
                            // left as the user set it even if the server returned a different
                            // value.
                            if (userInfoPrivacy.success) {
                                // take server's word on what this bool should be
                                FlipboardManager.getInstance().getUser().privateProfile = userInfoPrivacy.privateProfile;
                                FlipboardManager.getInstance().getUser().save();
                            } else {
                                revertToggle();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            revertToggle();
                        }

                        // Because the stored privateProfile was not changed, flipping the switch
                        // back makes isChecked equal it again, so the listener returns early
                        // instead of asking again.
                        private void revertToggle() {
                            UpdateAccountActivity.this.privateToggle.toggle();
                            FLToast.showError(UpdateAccountActivity.this, UpdateAccountActivity.this.getResources().getString(R.string.generic_social_error_message_generic));
                        }
                    })).setNegativeButton(R.string.cancel_button, (dialog, which) -> dialog.cancel());
            // cancelling the confirmation restores the previous switch state
            builder.setOnCancelListener(dialog -> privateToggle.toggle());
            builder.show();
        });
        this.updateButton = (Button) findViewById(R.id.update_button);
        this.updateButton.setOnClickListener(v -> {
            // A blocked action simply ignores the tap without any message.
            if(flipboardManager.isActionBlocked()) {
                return;
            }

            // The same trimmed values go into the request and, on success, into the local account,
            // so both end up identical.
            final String name = nameEdit.getText().toString().trim();
            final String description = bioEdit.getText().toString().trim();
            final String username = usernameEdit.getText().toString().trim();
            // The avatar URL is taken at tap time, so it reflects whatever the avatar loader holds
            // then.
            final String avatarUrl = avatarLoader.avatarUrl;
            final FLProgressDialog dialog = new FLProgressDialog(UpdateAccountActivity.this, R.string.updating_account);
            // Cancelling the progress dialog only dismisses it; the request keeps running and a
            // later success still updates the account and finishes.
            dialog.setOnCancelListener(dialog1 -> UpdateAccountActivity.this.dismissSafely(dialog1));
            // The dialog is shown only while the activity is active, and an exception from show()
            // is logged rather than thrown so the request below is still sent.
            if (UpdateAccountActivity.this.isActive) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    Log.main.error(e);
                }
            }
            // The sender is cast to FlipboardManager, and its post() runs the status handling as a
            // Runnable.
            Observer observer = new Observer() {
                @Override
                public void onEvent(Object sender, final Object message, final Object data) {
                    ((FlipboardManager) sender).post(new Runnable() {
                        @Override
                        public void run() {
                            // message is a ResultStatus. Any status other than the three handled
                            // cases is ignored.
                            FlipboardManager.ResultStatus status = (FlipboardManager.ResultStatus) message;
                            switch (status) {
                                case SUCCEEDED:
                                    // update the local account with the submitted values
                                    Account account = FlipboardManager.getInstance().getUser().getAccount("flipboard");
                                    account.info.setScreenname(username);
                                    account.setName(name);
                                    account.info.setDescription(description);
                                    account.setAvatarUrl(avatarUrl);
                                    UpdateAccountActivity.this.dismissSafely(dialog);
                                    // The same intent is both broadcast with the given permission
                                    // string and returned as the activity result, so callers
                                    // receive the new name and avatar URL.
                                    Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                                    intent.putExtra("name", name);
                                    intent.putExtra("profile", avatarUrl);
                                    FlipboardManager.getInstance().appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    finishTransition();
                                    break;

                                case FAILED_WITH_MESSAGE:
                                case FAILED:
                                    // data is cast to a String and may be null; a null message
                                    // falls through to the generic failure text.
                                    String msg = (String) data;
                                    UpdateAccountActivity.this.dismissSafely(dialog);
                                    log.warning("failed to update account: %s", msg);
                                    // The connectivity check runs first, so when offline the
                                    // network message is shown even if the server sent its own
                                    // text; a message is used only for FAILED_WITH_MESSAGE, while
                                    // plain FAILED always gets the generic text.
                                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                        FLToast.showError(UpdateAccountActivity.this, getResources().getString(R.string.network_not_available));

                                    } else if (msg != null && status == FlipboardManager.ResultStatus.FAILED_WITH_MESSAGE) {
                                        FLToast.showError(UpdateAccountActivity.this, msg);

                                    } else {
                                        FLToast.showError(UpdateAccountActivity.this, getResources().getString(R.string.updateaccount_failed_title));
                                    }
                                    break;
                            }
                        }
                    });
                }
            };

            FlipboardManager manager = flipboardManager;

            final FlapClient flapClient = manager.flapClient;
            User user = manager.getUser();
            // The adapter links the request's callback to the observer above, with the manager as
            // the sender it uses.
            FlapClient.UpdateCallback updateAccountRequestListener = new UpdateObserverAdapter(manager, observer);
            // All fields are assigned before execute(), which sends the request with the values
            // captured at tap time.
            FlapClient.UpdateAccountRequest request = flapClient.new UpdateAccountRequest(user);
            request.observer = updateAccountRequestListener;
            request.name = name;
            request.avatarUrl = avatarUrl;
            request.description = description;
            request.username = username;
            request.execute();

        });

        this.nameMaxLength = getResources().getInteger(R.integer.user_full_name_max_length);
        this.bioMaxLength = getResources().getInteger(R.integer.user_bio_max_length);

        View privateToggleContainer = findViewById(R.id.update_account_toggle_private_container);
        // Tapping the container flips the switch, which runs the same confirmation listener as
        // tapping the switch itself.
        privateToggleContainer.setOnClickListener( v -> UpdateAccountActivity.this.privateToggle.toggle());

        Account account = FlipboardManager.getInstance().getUser().getAccount("flipboard");
        // Without a flipboard account the screen closes and the missing-account handler runs;
        // returning here leaves the fields unfilled and the avatar loader unset.
        if (account == null) {
            finish();
            AccountHelper.handleMissingAccount(null, null, "flipboard", true);
            return;
        }

        this.avatarLoader = new AvatarLoader(this, avatarView, () -> null);

        // A null name becomes an empty string, which the name validator below rejects as required.
        this.nameEdit.setText(account.getName() == null ? "" : account.getName());
        this.nameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshUpdateButton();
            }
        });
        // Example: with a limit of 40, an empty name fails with the "required" message, 41
        // characters fail with "too long", and 1 to 40 characters pass.
        this.nameEdit.addValidator(new METValidator("") {
            @Override
            public boolean isValid(CharSequence text, boolean isEmpty) {
                int len = text.length();
                if (len == 0) {
                    this.errorMessage = getString(R.string.fl_account_reason_required);
                    return false;
                } else if (len > nameMaxLength) {
                    this.errorMessage = getString(R.string.fl_account_reason_too_long);
                    return false;
                } else {
                    return true;
                }
            }
        });

        String username =  account.info.getScreenname() == null ? "" : account.info.getScreenname();
        this.usernameEdit.setText(username);
        // The username field reports its own validity through the valid flag read in
        // refreshUpdateButton; this callback just re-runs that check.
        this.usernameEdit.setOnStateChanged(() -> {refreshUpdateButton(); return null;});
        this.bioEdit.setText(account.info.getDescription() == null ? "" : account.info.getDescription());
        this.bioEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshUpdateButton();
            }
        });
        // Only an upper bound is checked, so an empty bio is accepted; no error message is set, so
        // a too-long bio only disables the button.
        this.bioEdit.addValidator(new METValidator("") {
            @Override
            public boolean isValid(CharSequence text, boolean isEmpty) {
                final int maxBioLength = bioMaxLength;

                // only need to validate length
                if (text.length() > maxBioLength) {
                    return false;
                }
                return true;
            }
        });
        // Done after the listener is attached; since the value equals the stored flag, the
        // listener returns without a dialog.
        this.privateToggle.setChecked(FlipboardManager.getInstance().getUser().privateProfile);

        findViewById(R.id.update_account_more).setOnClickListener(v -> {
            // A null help URL makes the link do nothing; otherwise the URL is passed through
            // prepareUrl before opening.
            String helpURL = ConfigProvider.getSettings().AccountHelpURLString;
            if (helpURL == null) {
                return;
            }
            WebUtil.openUrl(UpdateAccountActivity.this, null, flipboardManager.prepareUrl(helpURL), "profile");
        });
    }

    final void refreshUpdateButton() {
        // The && chain stops at the first failure, so when the name is invalid the username flag
        // and the bio validator are not checked on that pass.
        boolean isValid = this.nameEdit.validate()
            && this.usernameEdit.valid
            && this.bioEdit.validate();
        // Enabled state and text color always move together: white when every field is valid,
        // light gray otherwise.
        this.updateButton.setEnabled(isValid);
        // set color
        if (isValid) {
            this.updateButton.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        } else {
            this.updateButton.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray));
        }
    }

    @Override
    public final String getPageName() {
        // Constant name for this screen, returned to whatever asks the activity for its page name.
        return "account_update";
    }

}
