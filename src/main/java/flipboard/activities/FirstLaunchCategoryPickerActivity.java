/*
 * Builds the first-launch category picker, once the shared FlipboardManager is ready. It loads the
 * first-launch config, adds the flagged sections to the manager's shared selectedSections set, and
 * lays all sections out as tile grids on the pages of a FirstRunView. Tile taps toggle membership
 * in that set, and the next step is enabled once at least minSelectedSections are chosen. The done
 * and login buttons both open AccountLoginActivity, and loginResultListener either restarts the
 * app through LaunchActivity or opens the main screen. Lifecycle callbacks log enter and exit
 * usage events while exited is false, and onDestroy reschedules a reminder unless reminderHandled
 * is set.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import flipboard.config.FirstLaunchConfig;
import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.gui.firstrun.FirstRunView.PageType;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.LifecycleTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;
import flipboard.toolbox.usage.UsageEvent.MethodEventData;
import flipboard.util.Log;
import flipboard.util.Navigator;
import flipboard.util.ReferralHandler;
import flipboard.util.SessionTracker;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {

    /**
     * Minimum number of selected sections before the pager's next step is enabled; it is checked
     * after the pages are built and again after every tile toggle.
     */
    private static int minSelectedSections = 1;
    private FirstRunView pager;
    /**
     * Result callback shared by the done and login buttons. A failed or cancelled login, or a user
     * who already has an account, clears exited so onResume and onPause keep logging. Any other
     * outcome sets exited and leaves this screen, either by restarting through LaunchActivity or
     * by opening the main screen.
     */
    Function2<Integer, Intent, Unit> loginResultListener = new Function2<Integer, Intent, Unit>() {
        @Override
        public Unit invoke(Integer resultCode, Intent data) {
            boolean existingAccount = true;
            if (resultCode != RESULT_OK || FlipboardManager.getInstance().getUser().hasAccount()) {
                FirstLaunchCategoryPickerActivity.this.exited = false;
            } else {
                FirstLaunchCategoryPickerActivity.this.exited = true;
                // True only when the result data says an existing account was used. Null data
                // counts as a new account.
                if (data == null || !data.getBooleanExtra("logged_into_existing_account", false)) {
                    existingAccount = false;
                }
                if (existingAccount) {
                    // Existing account: reset the manager's state, drop the stored flip-it
                    // redirect and restart from LaunchActivity; NEW_TASK with CLEAR_TASK removes
                    // this activity and everything under it from the task.
                    FlipboardManager.getInstance().resetState();
                    FlipboardManager.getInstance().needsLogin = false;
                    FlipboardManager.getInstance().getPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                    Intent launchIntent = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    FirstLaunchCategoryPickerActivity.this.startActivity(launchIntent);
                } else {
                    // New account: the main screen is opened through a task posted to the manager
                    // rather than directly inside the result callback.
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.openMain(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                }
            }
            // Function2 is typed to return Unit, but null is returned.
            return null;
        }
    };
    /**
     * Static, so it is shared across instances. The login button sets it, onPause reads it to mark
     * the exit event as successful, and onResume clears it.
     */
    static boolean loginChosen;
    /**
     * Set once the user leaves through done or a completed login; while it is true, onResume and
     * onPause log no usage events.
     */
    boolean exited;
    String navFrom;
    String partnerId;
    private long lastClickTime = 0L;
    private int clickCount = 0;
    /**
     * When true, onDestroy does not schedule the reminder. Only the done path that opens the main
     * screen directly sets it, and onResume clears it.
     */
    private boolean reminderHandled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a ready manager there is no user or config to build from, so the else branch
        // just finishes.
        if (FlipboardManager.getInstance().isReady()) {
            final ConfigFirstLaunch firstLaunchConfig = FirstLaunchConfig.getFirstLaunch();
            if (firstLaunchConfig == null) {
                Log.main.error("Exception loading first launch config, can't create a new flipboard now");
                finish();
                return;
            }
            skipSplash = false;
            // A user who isn't logged in is cleared, and needsLogin is reset, so the picker starts
            // from an empty user.
            if (!flipboardManager.getUser().isLoggedIn()) {
                flipboardManager.clearUser();
                flipboardManager.needsLogin = false;
            }
            // Preselected sections go into the shared set before the tiles are built, so that
            // bindTile below draws them as selected.
            for (final FirstRunSection section : firstLaunchConfig.SectionsToChooseFrom) {
                if (section.preselected) {
                    FlipboardManager.getInstance().selectedSections.add(section);
                }
            }
            final Intent intent = getIntent();
            navFrom = intent.getStringExtra("flipboard_nav_from");
            partnerId = intent.getStringExtra("usage_partner_id");
            // With this extra, the activity waits for the Play Store referral lookup, run on an IO
            // thread and delivered on the main thread, and bound to this activity's lifecycle. A
            // result that arrives more than 2000 ms after subscribing is only logged; an earlier
            // one goes to ReferralHandler and this activity finishes.
            if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
                final long startTime = SystemClock.elapsedRealtime();
                Observable<LengthenURLResponse> referral = FirstLaunchConfig.referralObservable.compose(LifecycleTransformer.forActivity(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                referral.subscribe(new SubscriberAdapter<LengthenURLResponse>() {
                    @Override
                    public void onNext(LengthenURLResponse response) {
                        if (SystemClock.elapsedRealtime() - startTime > 2000L) {
                            Log.main.debug("FirstLaunchCategoryPickerActivity handle timeout");
                        } else {
                            Log.main.debug("FirstLaunchCategoryPickerActivity handling flipit referral");
                            ReferralHandler.handle(FirstLaunchCategoryPickerActivity.this, response.result, "firstlaunch", null);
                            FirstLaunchCategoryPickerActivity.this.finish();
                        }
                    }

                    // Referral errors are swallowed, and the picker stays as it is.
                    @Override
                    public void onError(Throwable e) {
                    }
                });
            }
            pager = new FirstRunView(this);
            setFlipView(pager);

            OnClickListener onTileClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirstLaunchCategoryPickerActivity.this.onTileClicked(view);
                }
            };
            // Done logs a successful exit and sets exited. With needsLogin it also sets
            // reminderHandled and opens the main screen; otherwise it starts account creation with
            // request code 1337 and loginResultListener.
            OnClickListener done = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirstLaunchCategoryPickerActivity activity = FirstLaunchCategoryPickerActivity.this;
                    UsageEvent event = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch);
                    event.set(CommonEventData.nav_from, activity.navFrom);
                    event.set(CommonEventData.partner_id, activity.partnerId);
                    event.set(CommonEventData.type, PageType.category_selector);
                    event.set(CommonEventData.method, MethodEventData.new_user);
                    event.set(CommonEventData.success, 1);
                    event.submit();
                    activity.exited = true;
                    if (FlipboardManager.getInstance().needsLogin) {
                        activity.reminderHandled = true;
                        Navigator.openMain(activity);
                    } else {
                        AccountLoginActivity.launch(activity, false, true, "firstlaunch", 1337, false, activity.loginResultListener);
                    }
                }
            };
            FirstRunView firstRunView = pager;
            Set<? extends FirstRunSection> selectedSections = FlipboardManager.getInstance().selectedSections;
            if (firstLaunchConfig != null) {
                SelectCategoriesGrid grid = null;
                // Pages hold 18 tiles each, rounded up; for example, 40 sections give ceil(40 /
                // 18.0) = 3 pages.
                int pageCount = (int) Math.ceil(firstLaunchConfig.SectionsToChooseFrom.size() / 18.0);
                int sectionIndex = 0;
                for (FirstRunSection section : firstLaunchConfig.SectionsToChooseFrom) {
                    // each page holds up to 18 category tiles
                    if (sectionIndex % 18.0 == 0.0) {
                        // A new page starts at index 0, 18, 36 and so on. grid then points at that
                        // page's grid until the next boundary, so the following tiles land on it.
                        View page = FirstRunView.inflate(firstRunView.getContext(), R.layout.first_run_pick_categories, null);
                        grid = (SelectCategoriesGrid) page.findViewById(R.id.first_run_categories_grid);
                        View flipHint = page.findViewById(R.id.flip_hint);
                        // This is the 1-based number of the page being built, and every page
                        // except the last shows the flip hint. With 3 pages, index 36 gives
                        // (int)(2.0 + 1.0) = 3, which is not below 3, so that page gets the done
                        // button and becomes lastPage.
                        if ((int) (sectionIndex / 18.0 + 1.0) < pageCount) {
                            flipHint.setVisibility(View.VISIBLE);
                        } else {
                            firstRunView.doneButton = (Button) page.findViewById(R.id.first_run_done_button);
                            firstRunView.doneButton.setOnClickListener(done);
                            // With no profile, the done button is labelled as a next step instead.
                            if (FlipboardManager.getInstance().getProfile() == null) {
                                firstRunView.doneButton.setText(R.string.next_button);
                            }
                            firstRunView.doneButton.setVisibility(View.VISIBLE);
                            firstRunView.lastPage = page;
                            firstRunView.refreshDoneButton();
                        }
                        firstRunView.addPage(page);
                    }
                    sectionIndex++;
                    // The selection state comes from the shared set, which already holds the
                    // preselected sections.
                    boolean selected = selectedSections.contains(section);
                    View tile = SelectCategoriesGrid.inflate(grid.getContext(), R.layout.first_run_category_tile, null);
                    tile.setTag(section);
                    tile.setOnClickListener(onTileClick);
                    // A missing selected-image name is derived from the mask name by replacing
                    // "mask" with "active"; this changes the section object itself.
                    if (section.selectedImageName == null && section.maskImageName != null) {
                        section.selectedImageName = section.maskImageName.replace("mask", "active");
                    }
                    FLStaticTextView title = (FLStaticTextView) tile.findViewById(R.id.first_run_tile_title);
                    title.setText(section.title);
                    grid.addView(tile);
                    // Grids with hideOverlay set hide each tile's overlay image.
                    if (grid.hideOverlay) {
                        ((ImageView) tile.findViewById(R.id.first_run_tile_overlay)).setVisibility(View.GONE);
                    }
                    SelectCategoriesGrid.bindTile(grid.getContext(), tile, title, section, selected);
                }
            }
            // The start page from the intent is applied first, and a saved flip position from a
            // recreated instance then overrides it.
            pager.setCurrentViewIndex(intent.getIntExtra("extra_first_launch_start_page", 0));
            if (savedInstanceState != null) {
                int index = savedInstanceState.getInt("flip_position");
                pager.setCurrentViewIndex(index);
            }
            setContentView(pager);
            // Next starts enabled only if the preselected sections already meet the minimum.
            boolean nextEnabled = FlipboardManager.getInstance().selectedSections.size() >= minSelectedSections;
            pager.setNextEnabled(nextEnabled);
            // The reminder notification that opened this screen is dismissed, and the extra is
            // removed so a later recreation from the same intent doesn't dismiss it again.
            if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
                FirstLaunchReminderReceiver.dismissNotification();
                intent.removeExtra("extra_from_reminder_notification");
            }
            this.pager.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirstLaunchCategoryPickerActivity.onPagerClicked();
                }
            });
            // The login button sets loginChosen so the exit event logs success, clears the stored
            // credentials, and opens the login screen with its first flag true, unlike done, but
            // with the same listener.
            this.pager.setLoginClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirstLaunchCategoryPickerActivity activity = FirstLaunchCategoryPickerActivity.this;
                    FirstLaunchCategoryPickerActivity.loginChosen = true;
                    FlipboardManager.getInstance().credentials = null;
                    AccountLoginActivity.launch(activity, true, true, "firstlaunch", 1337, false, activity.loginResultListener);
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming cancels any pending reminder and resets both flags, so onDestroy reschedules
        // unless reminderHandled is set again.
        SessionTracker.start(this);
        FirstLaunchReminderReceiver.cancel(this);
        reminderHandled = false;
        loginChosen = false;
        boolean newUser = !FlipboardManager.getInstance().getUser().isLoggedIn();
        // Enter events are logged only before exit, and only for the category selector or, for a
        // new user, the cover page.
        if (!exited) {
            PageType pageType = pager.getCurrentPageType();
            if ((newUser && PageType.cover == pageType) || PageType.category_selector == pageType) {
                UsageEvent e = UsageEvent.create(EventAction.enter, EventCategory.firstlaunch);
                e.set(CommonEventData.nav_from, navFrom);
                e.set(CommonEventData.partner_id, partnerId);
                e.set(CommonEventData.type, pageType);
                if (newUser && PageType.cover == pageType) {
                    // Each cover view by a new user increments the stored app_view_count (for
                    // example from 2 to 3) and logs the new value.
                    int viewCount = prefs.getInt("app_view_count", 0) + 1;
                    prefs.edit().putInt("app_view_count", viewCount).apply();
                    e.set(CommonEventData.view_count, viewCount);
                }
                if (newUser) {
                    e.set(CommonEventData.method, MethodEventData.new_user);
                } else {
                    e.set(CommonEventData.method, MethodEventData.existing_user);
                }
                e.submit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean newUser = !FlipboardManager.getInstance().getUser().isLoggedIn();
        // Exit events are logged only for new users; success is 1 when the login button was used
        // since the last resume.
        if (!exited && newUser) {
            UsageEvent usageEvent = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch);
            usageEvent.set(CommonEventData.nav_from, navFrom);
            usageEvent.set(CommonEventData.partner_id, partnerId);
            usageEvent.set(CommonEventData.type, pager.getCurrentPageType());
            if (!loginChosen) {
                usageEvent.set(CommonEventData.success, 0);
            } else {
                usageEvent.set(CommonEventData.success, 1);
            }
            usageEvent.set(CommonEventData.method, MethodEventData.new_user).submit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The first-launch reminder is rescheduled on destroy unless reminderHandled is set (done
        // with needsLogin opened the main screen). onResume resets it and cancels any pending reminder.
        if (!reminderHandled && FlipboardManager.getInstance().isReady()) {
            FirstLaunchReminderReceiver.schedule(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page so that onCreate can restore it after recreation.
        outState.putInt("flip_position", pager.getCurrentViewIndex());
    }

    // Clicks on the pager itself do nothing
    public static void onPagerClicked() {
    }

    @Override
    public final String getPageName() {
        return "firstlaunch";
    }

    /**
     * Toggles the tapped section. remove returns true when the section was already selected, so
     * selected is its new selection state.
     */
    public void onTileClicked(View v) {
        boolean selected;
        FirstRunSection section = (FirstRunSection) v.getTag();
        if (FlipboardManager.getInstance().selectedSections.remove(section)) {
            selected = false;
        } else {
            FlipboardManager.getInstance().selectedSections.add(section);
            selected = true;
        }
        // The minimum is checked again after every toggle, so removing the last selected tile
        // disables next again when the minimum is 1.
        boolean nextEnabled = FlipboardManager.getInstance().selectedSections.size() >= minSelectedSections;
        this.pager.setNextEnabled(nextEnabled);
        // Redraws only the tapped tile with its new state.
        SelectCategoriesGrid.bindTile(this, v, (FLStaticTextView) v.findViewById(R.id.first_run_tile_title), section, selected);
    }

}
