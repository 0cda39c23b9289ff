/*
 * Shows the first-launch cover screen: a FirstLaunchView on tablets, or a phone layout with a
 * panning cover image and a tagline. The continue button runs onGetStarted, which either opens the
 * main screen or, for a user with an account or pending details and no needsLogin, opens
 * AccountLoginActivity. A successful login there restarts the app through LaunchActivity. The
 * started, loginStarted and usageSuppressed flags link onGetStarted with onPause and onResume so
 * the enter and exit events skip the visit that returns from the login screen. Referral handling
 * and reminder handling follow the same pattern as the category picker.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import flipboard.app.flavor.Flavor;
import flipboard.config.FirstLaunchConfig;
import flipboard.core.R;
import flipboard.gui.FirstLaunchView;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.rx.LifecycleTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;
import flipboard.toolbox.usage.UsageEvent.MethodEventData;
import flipboard.util.Log;
import flipboard.util.Navigator;
import flipboard.util.AppPrefs;
import flipboard.util.ReferralHandler;
import flipboard.util.SessionTracker;
import flipboard.util.TextStyler;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FirstLaunchCoverActivity extends FlipboardActivity {

    private PanningImageView coverImage;
    private IconButton continueButton;
    /**
     * Set by onGetStarted and cleared on every pause; onPause sends it as the exit event's success
     * flag.
     */
    private boolean started;
    /**
     * While true, onResume and onPause skip usage logging. onPause sets it when a login was
     * started, and the login callback clears it when the login doesn't restart the app.
     */
    private boolean usageSuppressed;
    /**
     * Set when onGetStarted opens the login screen; onPause copies it into usageSuppressed and
     * then clears it.
     */
    private boolean loginStarted;
    private String navFrom;
    private String partnerId;
    private long lastClickTime = 0L;
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipSplash = false;
        FlipboardManager.getInstance().needsLogin = false;
        View tapTarget;
        // Tablets get their continue button and logo from FirstLaunchView. Only phones set
        // coverImage, so it stays null on tablets, and onResume and onPause check it before
        // animating.
        if (Flavor.isTablet()) {
            FirstLaunchView view = new FirstLaunchView(this);
            setContentView(view);
            continueButton = view.getContinueButton();
            tapTarget = view.getLogoView();
        } else {
            setContentView(R.layout.first_launch_cover);
            coverImage = (PanningImageView) findViewById(R.id.first_launch_cover_image);
            continueButton = (IconButton) findViewById(R.id.first_launch_cover_continue);
            tapTarget = findViewById(R.id.first_launch_cover_tap_target);
        }
        tapTarget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchCoverActivity.onLogoClicked();
            }
        });
        this.continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchCoverActivity.this.onGetStarted();
            }
        });
        if (!Flavor.isTablet()) {
            // The phone tagline is the app title styled in the manager's title color, then a line
            // break, then the value-prop line, both in upper case.
            SpannableStringBuilder t = new SpannableStringBuilder();
            TextStyler.apply(t, getString(R.string.flipboard_app_title).toUpperCase(), FlipboardManager.getInstance().getTitleColor());
            t.append("\n");
            t.append(getString(R.string.first_launch_cover_value_prop_title_news_for_every_passion).toUpperCase());
            ((TextView) findViewById(R.id.first_launch_cover_tagline)).setText(t);
        }
        // When this activity's own created event arrives, one cover view is added to
        // app_view_count; events for other activities are ignored, and the subscription ends with
        // the activity's lifecycle.
        AppStateHelper.getEvents().compose(LifecycleTransformer.forActivity(this)).subscribe(new Action1<AppStateHelper.Event>() {
            @Override
            public void call(AppStateHelper.Event event) {
                if ((event instanceof AppStateHelper.Event.ActivityCreated) && event.activity == FirstLaunchCoverActivity.this) {
                    int viewCount = FlipboardManager.getInstance().getPrefs().getInt("app_view_count", 0) + 1;
                    FlipboardManager.getInstance().getPrefs().edit().putInt("app_view_count", viewCount).apply();
                }
            }
        });
        Intent intent = getIntent();
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.dismissNotification();
            intent.removeExtra("extra_from_reminder_notification");
        }
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");
        // A referral result within 2000 ms of subscribing goes to ReferralHandler and finishes the
        // cover; later results are only logged, and errors are ignored.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            Observable<LengthenURLResponse> referral = FirstLaunchConfig.referralObservable.compose(LifecycleTransformer.forActivity(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            referral.subscribe(new SubscriberAdapter<LengthenURLResponse>() {
                @Override
                public void onNext(LengthenURLResponse response) {
                    if (SystemClock.elapsedRealtime() - startTime > 2000L) {
                        Log.main.debug("FirstLaunchCoverActivity handle timeout");
                    } else {
                        ReferralHandler.handle(FirstLaunchCoverActivity.this, response.result, "firstlaunch", null);
                        FirstLaunchCoverActivity.this.finish();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
        // The get_started extra runs the continue action at once, without waiting for a tap.
        if (getIntent().getBooleanExtra("get_started", false)) {
            onGetStarted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTracker.start(this);
        FirstLaunchReminderReceiver.cancel(this);
        // Pending account details turn the button into a prompt to finish account setup.
        if (FlipboardManager.getInstance().getPrefs().getBoolean("pref_pending_account_details", false)) {
            this.continueButton.setText(R.string.finish_account_setup);
        } else {
            this.continueButton.setText(R.string.first_launch_get_started_button);
        }
        if (this.coverImage != null) {
            this.coverImage.startAnimation();
        }
        if (!this.usageSuppressed) {
            // This path only reads the view count; the increment is done by the created-event
            // subscriber in onCreate.
            int viewCount = FlipboardManager.getInstance().getPrefs().getInt("app_view_count", 0);
            UsageEvent.create(EventAction.enter, EventCategory.firstlaunch).set(CommonEventData.type, "cover").set(CommonEventData.method, MethodEventData.unknown).set(CommonEventData.nav_from, this.navFrom).set(CommonEventData.partner_id, this.partnerId).set(CommonEventData.view_count, viewCount).submit();
            Bundle extras = new Bundle();
            extras.putString("source", this.navFrom);
            extras.putInt("quantity", viewCount);
            FlipboardManager.getInstance().getAnalytics().logEvent("first_launch_cover", extras);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.coverImage != null) {
            this.coverImage.stopAnimation();
        }
        if (!this.usageSuppressed) {
            UsageEvent.create(EventAction.exit, EventCategory.firstlaunch).set(CommonEventData.type, "cover").set(CommonEventData.success, this.started ? 1 : 0).set(CommonEventData.method, MethodEventData.unknown).set(CommonEventData.nav_from, this.navFrom).set(CommonEventData.partner_id, this.partnerId).submit();
        }
        // A login started during this visit suppresses logging on the next resume and pause, so
        // coming back from the login screen isn't counted as a new cover visit.
        this.usageSuppressed = this.loginStarted;
        // Reset after every pause so the exit event's success flag reflects only one visit (a
        // get-started run from onCreate counts for the first).
        this.started = false;
        this.loginStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike the picker, the cover reschedules the reminder on every destroy while the manager
        // is ready.
        if (FlipboardManager.getInstance().isReady()) {
            FirstLaunchReminderReceiver.schedule(this);
        }
    }

    // Clicks on the logo do nothing
    public static void onLogoClicked() {
    }

    @Override
    public final String getPageName() {
        return "firstlaunch_cover";
    }

    public final void onGetStarted() {
        this.started = true;
        boolean hasDetails;
        if (FlipboardManager.getInstance().getUser().hasAccount()) {
            hasDetails = true;
        } else {
            hasDetails = FlipboardManager.getInstance().getPrefs().getBoolean("pref_pending_account_details", false);
        }
        // The login screen comes first only when needsLogin is off and the user has an account or
        // pending account details; otherwise the main screen opens directly.
        if (!FlipboardManager.getInstance().needsLogin && hasDetails) {
            this.loginStarted = true;
            AccountLoginActivity.launch(this, false, true, "firstlaunch", 1338, false, new Function2<Integer, Intent, Unit>() {
                @Override
                public Unit invoke(Integer resultCode, Intent data) {
                    boolean logged_into_existing_account;
                    // Success means RESULT_OK for a user who has no account yet. A new account
                    // (null data, or the extra false) sets onboarding state 2 and stops the
                    // session first. Either way the state is reset and the app restarts from
                    // LaunchActivity in a cleared task.
                    if (resultCode == RESULT_OK && !FlipboardManager.getInstance().getUser().hasAccount()) {
                        logged_into_existing_account = true;
                        if (data == null || !data.getBooleanExtra("logged_into_existing_account", false)) {
                            logged_into_existing_account = false;
                        }
                        if (!logged_into_existing_account) {
                            AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
                            SessionTracker.stop();
                        }
                        FlipboardManager.getInstance().resetState();
                        FlipboardManager.getInstance().needsLogin = false;
                        FlipboardManager.getInstance().getPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                        Intent launchIntent = LaunchActivity.createIntent(FirstLaunchCoverActivity.this, "firstlaunch");
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        FirstLaunchCoverActivity.this.startActivity(launchIntent);
                    } else {
                        // Any other result turns usage logging back on for this cover.
                        FirstLaunchCoverActivity.this.usageSuppressed = false;
                    }
                    return null;
                }
            });
            return;
        }
        Navigator.openMain(this);
    }
}
