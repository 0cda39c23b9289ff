/*
 * Runs the compose screen: it picks a posting account, prefills the text from intent extras, a
 * shared text file or a reference, and posts through FlipboardManager's flap client. onCreate
 * resolves the accounts and extras first, then onCreateView binds them to the views. bindAccount
 * is the hub that account switches and share-target results return to, and it ends by refreshing
 * the character count, link preview and send button. Images go through attachImage, which reserves
 * a URL; the follow-up task stores it as linkUrl and imageUpload, and the upload itself waits
 * until send. Helper classes in this package read and write its package-private fields and post
 * their follow-up work through FlipboardManager.post.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.FLLabelView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.ProgressDialogFragment;
import flipboard.model.ConfigService;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Account;
import flipboard.service.ConfigProvider;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.LinkFinder;
import flipboard.toolbox.MimeTypeUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.LifecycleTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.ComposeUtil;
import flipboard.util.FileUtil;
import flipboard.util.ImageLoader;
import flipboard.util.ImageUploadRequest;
import flipboard.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComposeFragment extends FlipboardFragment {
    static Log log = Log.getLog("compose");

    /**
     * Account that posts go out through. It is null until onCreate picks one, and bindAccount
     * replaces it whenever the user switches accounts.
     */
    Account account;
    /**
     * Selected share targets, keyed by target id; the keys become the target ids sent with a post.
     * For services without share targets, bindAccount fills it with a single entry that maps the
     * service id to itself.
     */
    Map<String, Object> shareTargets;
    /**
     * Camera output file in the external cache dir. It stays null when there is no external cache,
     * and the take-photo menu item then reports a missing SD card.
     */
    private String photoPath;
    FlipboardManager flipboardManager;
    private String postServiceId; // service ID that was passed by extra argument
    private String sharedText;
    /**
     * Link of the referenced item. For the "twitter" service it is appended to the text, counted
     * at shortened length, and removed whole by the text watcher when partly deleted.
     */
    String referenceLink;
    /**
     * Link sent with the post and shown in the preview. It starts as referenceLink, can be
     * replaced by the first URL in shared text, and later by a reserved image URL from
     * attachImage.
     */
    String linkUrl;
    String reference;
    private String referenceTitle;
    private String referenceAuthor;
    String referenceType;
    String referenceService;
    String service; // the type of service we're currently posting to, i.e. 'twitter'
    boolean prefilled = false; // Whether text has entered in composer
    private List<Account> accounts;
    /**
     * Set when fetching share targets failed or returned none, so bindAccount stops requesting
     * them again for the same account; it is cleared on an account switch.
     */
    boolean shareTargetsFailed;
    private Bundle arguments;
    String navFrom;

    /**
     * Pending image upload, set once a URL was reserved for an attached image.
     */
    ImageUploadRequest imageUpload;

    /**
     * Share-target request in flight. While it is non-null, the busy spinner shows, the send
     * button stays disabled, and bindAccount starts no second request.
     */
    Flap.Request pendingRequest;
    /**
     * Section the composer was opened from, passed to the post and to usage events; it stays null
     * when no section id extra is given.
     */
    Section section;

    public ComposeFragment() {
        this.flipboardManager = FlipboardManager.getInstance();
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.arguments = getArguments();
        // Lets the rest of onCreate read extras without null checks; a missing argument bundle
        // behaves like an empty one.
        if (this.arguments == null) {
            this.arguments = new Bundle();
        }
        this.navFrom = this.arguments.getString("extra_nav_from");
        boolean launchedByFlipboard = this.arguments.getBoolean("launched_by_flipboard_activity", false);
        String sectionId = this.arguments.getString("extra_section_id");
        if (sectionId != null) {
            this.section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
        }
        // Without a user id nothing can be posted, so the user is cleared, the launch screen is
        // brought to the front and the activity finishes; no accounts are loaded in this case.
        if (!this.flipboardManager.getUser().hasUserId()) {
            log.error("User id not exist because user has not built TOC yet, no way to compose anything. Cancelling compose");
            FlipboardActivity activity = (FlipboardActivity) getActivity();
            if (activity != null) {
                FlipboardManager.getInstance().clearUser();
                Intent intent = LaunchActivity.createIntent(getActivity(), navFrom);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                activity.finish();
            }
        } else {
            this.accounts = loadAccounts();
            // With no composable account, the keyboard is hidden and the account picker opens; its
            // answer arrives in onActivityResult with request code 7801.
            if (this.accounts == null || this.accounts.isEmpty()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                launchAccountPicker();
            }
            // Builds "<external cache>/sharePhoto.jpg", adding a slash only when the directory
            // path lacks one.
            File externalCacheDir = getActivity().getExternalCacheDir();
            if (externalCacheDir != null) {
                this.photoPath = externalCacheDir.getAbsolutePath();
                if (!this.photoPath.endsWith("/")) {
                    this.photoPath = this.photoPath + "/";
                }
                this.photoPath = this.photoPath + "sharePhoto.jpg";
            }
            // Accounts are chosen in this order: an explicit selected-account extra, then the
            // service id PostSuccessTask saved after the last post, then the first entry of
            // accounts. An explicit extra that matches no account leaves account null.
            if (this.account == null && !this.accounts.isEmpty()) {
                String selectedAccountId = this.arguments.getString("flipboard.extra.selectedAccount");
                if (selectedAccountId != null) {
                    this.account = this.flipboardManager.getUser().getAccount(selectedAccountId);
                } else {
                    String savedAccountId = FlipboardManager.getSharedPrefs().getString("pref_compose_account_id", null);
                    if (savedAccountId != null) {
                        this.account = this.flipboardManager.getUser().getAccount(savedAccountId);
                    }
                    if (this.account == null) {
                        this.account = this.accounts.get(0);
                    }
                }
            }
            if (this.arguments != null) {
                this.reference = this.arguments.getString("flipboard.extra.reference");
                this.referenceTitle = this.arguments.getString("flipboard.extra.reference.title");
                this.referenceAuthor = this.arguments.getString("flipboard.extra.reference.author");
                this.referenceLink = this.arguments.getString("flipboard.extra.reference.link");
                this.referenceService = this.arguments.getString("flipboard.extra.reference.service");
                this.postServiceId = this.arguments.getString("flipboard.extra.post.service.id");
                this.referenceType = this.arguments.getString("flipboard.extra.reference.type");
                // linkUrl starts as the reference link; shared text below may replace it.
                this.linkUrl = referenceLink;

                sharedText = this.arguments.getString("android.intent.extra.TEXT");
                log.info("User wants to share this text: " + sharedText);
            }
            // The first URL the set yields becomes linkUrl. For accounts other than "twitter", a
            // text that is exactly that URL is emptied, because the link then shows as a preview.
            // Text left non-empty counts as prefilled unless an in-app activity launched the
            // composer.
            if (sharedText != null) {
                Set<String> urls = LinkFinder.findUrls(sharedText, 0);
                if (urls.size() > 0) {
                    String url = urls.iterator().next();
                    this.linkUrl = url;
                    if (this.account != null && !this.account.getService().equals("twitter") && url.equals(sharedText)) {
                        sharedText = "";
                    }
                }
                if (sharedText.length() > 0) {
                    this.prefilled = !launchedByFlipboard;
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Uri uri;
        Account account;
        int index;
        final View rootView = layoutInflater.inflate(R.layout.compose_screen, viewGroup, false);
        final EditText editText = (EditText) rootView.findViewById(R.id.compose_post);
        editText.setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        // This first bind uses the account from onCreate. The text watcher is not attached yet, so
        // text set here does not mark the composer as prefilled.
        bindAccount(rootView, this.account, this.shareTargets);
        if (this.linkUrl != null) {
            updateCharCount(rootView);
            updateLinkPreview(rootView);
        }
        File file = null;
        if (this.arguments != null) {
            uri = (Uri) this.arguments.get("android.intent.extra.STREAM");
        } else {
            uri = null;
        }
        if (uri != null) {
            log.info("User wants to share this URI: %s", uri);
            String path = FileUtil.getPath(uri, getActivity());
            // Paths that cannot be resolved, or that point into the app's own data directory, are
            // refused with an error toast and nothing is attached.
            if (path == null || isAppPrivatePath(path)) {
                FlipboardActivity activity = (FlipboardActivity) getActivity();
                FLToast.showError(activity, activity.getString(R.string.upload_bad_image));
            } else {
                file = new File(path);
                String mimeType = MimeTypeUtil.getMimeType(file);
                // Anything not reported as text/plain, including an unknown type, is treated as an
                // image.
                if (mimeType == null || !mimeType.equalsIgnoreCase("text/plain")) {
                    log.info("User wants to share this image: %s", path);
                    attachImage(path);
                } else {
                    try {
                        log.info("User wants to share a text file, trying to read it: %s", path);
                        FileReader fileReader = new FileReader(file);
                        BufferedReader bufferedReader = new BufferedReader(fileReader);
                        try {
                            StringBuilder sb = new StringBuilder();
                            String readLine = bufferedReader.readLine();
                            // Reads whole lines until about 10000 characters. A line that would
                            // cross the cap is cut so the text reaches 9997 characters, then "..."
                            // is added. For example, with 9990 characters read and a 20-character
                            // line, 7 characters are kept. A newline is added only when another
                            // line follows.
                            while (sb.length() < 10000 && readLine != null) {
                                if (sb.length() + readLine.length() > 10000) {
                                    sb.append(readLine.substring(0, Math.max(0, 9997 - sb.length())));
                                    sb.append("...");
                                } else {
                                    sb.append(readLine);
                                }
                                readLine = bufferedReader.readLine();
                                if (readLine != null) {
                                    sb.append("\n");
                                }
                            }
                            log.info("File read successfully");
                            sharedText = sb.toString();
                        } catch (IOException e) {
                            // A read failure leaves sharedText unchanged; the readers are still
                            // closed in the finally block.
                            Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, e);
                        } finally {
                            fileReader.close();
                            bufferedReader.close();
                        }
                    } catch (IOException e2) {
                        Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, e2);
                    }
                }
            }
        }
        // An account named by the post-service-id extra takes priority. Otherwise the accounts
        // list is searched from its end for an account on the reference's service.
        if (this.postServiceId != null) {
            account = this.flipboardManager.getUser().getAccount(this.postServiceId);
        } else {
            account = null;
        }
        if (account == null && this.referenceService != null) {
            int size = this.accounts.size();
            // Walks indices from size-1 down to 0 and stops at the first match; with 3 accounts it
            // checks 2, 1, 0.
            while (true) {
                index = size - 1;
                if (size <= 0) {
                    break;
                }
                Account candidate = this.accounts.get(index);
                if (this.referenceService.equals(candidate.getService())) {
                    account = candidate;
                    break;
                }
                size = index;
            }
        }
        if (account != null) {
            // Rebinds with the targets saved on that account, which restores its last selection.
            bindAccount(rootView, account, account.meta.selectedShareTargets);
        }
        // Clearing and then appending leaves the cursor after the shared text.
        if (sharedText != null) {
            editText.setText("");
            editText.append(sharedText);
            updateCharCount(rootView);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isTwitter = ComposeFragment.this.account != null
                        && "twitter".equals(ComposeFragment.this.account.getService());
                String text = editText.getText().toString();

                // Strip a trailing partial reference link from a tweet
                if (isTwitter && ComposeFragment.this.referenceLink != null
                        && text.endsWith(ComposeFragment.this.referenceLink.substring(0, ComposeFragment.this.referenceLink.length() - 1))) {
                    String newText = text.substring(0, text.length()
                            - (ComposeFragment.this.referenceLink.length() - 1));
                    editText.setText(newText);
                    editText.setSelection(newText.length());
                } else {
                    updateCharCount(rootView);
                    // Any other change, including setText calls from code, marks the text as
                    // prefilled; bindAccount and ClearComposeTask reset the flag after their own
                    // setText.
                    ComposeFragment.this.prefilled = true;
                }
            }
        });

        rootView.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComposeFragment.this.launchAccountPicker();
            }
        });

        rootView.findViewById(R.id.compose_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> targetIds = null;
                String text;
                ComposeFragment.log.debug("Send pressed");

                ShareCallback callback;
                FlipboardActivity activity = ComposeFragment.this.getFlipboardActivity();
                if (activity != null) {
                    // Hides the keyboard before sending.
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        View currentFocus = activity.getCurrentFocus();
                        if (currentFocus != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }

                // Without an account nothing is sent; the toast appears only when an activity is
                // attached.
                if (ComposeFragment.this.account == null) {
                    ComposeFragment.log.error("No services logged in, no way to compose anything. Cancelling compose");
                    if (activity != null) {
                        FLToast.showError(activity, activity.getString(R.string.login_alert_compose_msg));
                        return;
                    }
                    return;
                }
                View fragmentView = ComposeFragment.this.getView();
                TextView textView;
                // text stays null if the fragment view or the text field is gone.
                if (fragmentView == null || (textView = (TextView) fragmentView.findViewById(R.id.compose_post)) == null) {
                    text = null;
                } else {
                    text = String.valueOf(textView.getText());
                }
                // Only the target ids (the map keys) are sent; the display names are not.
                if (ComposeFragment.this.shareTargets != null) {
                    targetIds = new ArrayList<>(ComposeFragment.this.shareTargets.keySet());
                }
                callback = new ShareCallback(ComposeFragment.this);
                ProgressDialogFragment progressDialog = new ProgressDialogFragment();
                progressDialog.setMessage(R.string.sending);

                progressDialog.listener = new ProgressDismisser(ComposeFragment.this);

                // The dialog is shown under the tag "uploading", which ShareCallback and
                // PostSuccessTask look up to dismiss it.
                progressDialog.show(ComposeFragment.this.getFragmentManager(), "uploading");
                // With an attached image, the reserved URL is uploaded first. ImageUploadObserver
                // makes the post once the upload emits, and shows its own error dialog if the
                // upload fails.
                if (ComposeFragment.this.imageUpload != null) {
                    FlipboardManager.getInstance().flapClient.uploadImage(ComposeFragment.this.imageUpload)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ImageUploadObserver(ComposeFragment.this, progressDialog, text, targetIds, callback));
                    return;
                }
                // Text-only post; ShareCallback handles both success and failure.
                FlipboardManager.getInstance().flap.post(ComposeFragment.this.reference, text, ComposeFragment.this.service, targetIds, ComposeFragment.this.linkUrl, ComposeFragment.this.section, callback);
            }
        });

        return rootView;
    }

    @Override
    public final void onDestroy() {
        // This only drops the reference; nothing here cancels the request. Late results are
        // filtered by the account check in the share-target tasks.
        if (this.pendingRequest != null) {
            this.pendingRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.compose_screen, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * The picker receives the current account's service id and targets; onActivityResult matches
     * its answer against service ids.
     */
    final void launchAccountPicker() {
        Intent intent = new Intent(getActivity(), ChooseAccountActivity.class);
        if (this.account != null) {
            intent.putExtra("flipboard.extra.selectedAccount", this.account.getService());
        }
        if (this.shareTargets != null) {
            ComposeUtil.putShareTargets(intent, this.shareTargets);
        }
        startActivityForResult(intent, 7801);
    }

    /**
     * Collects the accounts of configured services that the user is logged into and that allow
     * composing, then reverses config order. As a result, accounts.get(0) in onCreate is the last
     * such service in config order.
     */
    private List<Account> loadAccounts() {
        List<Account> accountList = new ArrayList<>();
        for (ConfigService configService : ConfigProvider.getConfig().services) {
            Account serviceAccount = this.flipboardManager.getUser().getAccount(configService.id);
            if (serviceAccount != null && configService.canCompose) {
                accountList.add(serviceAccount);
            }
        }
        Collections.reverse(accountList);
        return accountList;
    }

    /**
     * True when the service supports share targets and none are chosen yet (null or empty). That
     * is when default targets should be fetched and applied.
     */
    final boolean canUseShareTargets(ConfigService configService) {
        return configService.supportsShareTargets && (this.shareTargets == null || this.shareTargets.isEmpty());
    }

    /**
     * Binds an account to the header and text field, saves its share targets, starts a
     * share-target fetch when needed, and refreshes the counter, preview and send button.
     * ShareTargetsLoadedTask and ShareTargetsFailedTask call it again with their outcome.
     */
    final void bindAccount(View view, Account account, Map<String, Object> toTarget) {
        String targetsLabel;
        // A null account only shows the placeholder avatar and the prompt; the fields and the text
        // keep their values.
        if (account == null) {
            view.findViewById(R.id.compose_avatar).setBackgroundResource(R.drawable.avatar_default);
            ((FLLabelView) view.findViewById(R.id.compose_service_name)).setText(this.getResources().getString(R.string.compose_select_an_account));
            return;
        }
        this.service = account.getService();
        ConfigService configService = this.flipboardManager.getService(String.valueOf(this.service));
        // Targets are discarded for services that cannot use them.
        if (!configService.supportsShareTargets) {
            toTarget = null;
        }
        // Switching accounts forgets the old request and the failure flag, so the new account can
        // fetch its own targets. A late answer for the old account is ignored by the account check
        // in the tasks.
        if (this.account != account) {
            if (this.pendingRequest != null) {
                this.pendingRequest = null;
            }
            this.shareTargetsFailed = false;
        }
        this.account = account;
        this.shareTargets = toTarget;
        Account selectedAccount = this.account;
        Map<String, Object> selectedTargets = this.shareTargets;
        Log.main.debug("saving selected targets for %s - %s", selectedAccount.getService(), selectedTargets);
        // Targets are saved on the account before the single-target fallback below, so a service
        // without share targets stores null.
        selectedAccount.meta.selectedShareTargets = selectedTargets;
        selectedAccount.save();
        // Fetches default targets one request at a time, and not after a failure. The failure
        // paths rebind with null or empty targets, which would otherwise make canUseShareTargets
        // true and start the fetch again.
        if (canUseShareTargets(configService) && this.pendingRequest == null && !this.shareTargetsFailed) {
            this.pendingRequest = this.flipboardManager.flap.getShareTargets(this.flipboardManager.getUser(), configService, new ShareTargetCallback(this, this.account, configService));
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.compose_avatar);
        ImageLoader.with(this.getFlipboardActivity()).asCircle().load(account.info.getProfileImageUrl()).placeholder(R.drawable.avatar_default).into(imageView);
        ((FLLabelView) view.findViewById(R.id.compose_username)).setText(account.getName());
        ((FLLabelView) view.findViewById(R.id.compose_service_name)).setText(account.getService());

        String name = configService.getName();
        // With chosen targets, the label becomes the service name, a separator, and either the
        // single target's name or a count; three targets give "3 " plus the plural display name.
        if (configService.supportsShareTargets) {
            if (!canUseShareTargets(configService)) {
                if (this.shareTargets.size() == 1) {
                    targetsLabel = this.shareTargets.entrySet().iterator().next().getValue().toString();
                } else {
                    targetsLabel = StringUtil.format("%d %s", Integer.valueOf(this.shareTargets.size()), configService.pluralShareTargetDisplayName());
                }
                assert targetsLabel != null;
                name = name + StringUtil.format("%s%s", this.getResources().getString(R.string.list_tags_separator), targetsLabel);
            }
        } else {
            // The send path then passes the service id as the only target id.
            Map<String, Object> singleTarget = new ArrayMap<>();
            singleTarget.put(configService.id, configService.id);
            this.shareTargets = singleTarget;
        }
        ((FLLabelView) view.findViewById(R.id.compose_service_name)).setText(name);
        // 0 and 8 are View.VISIBLE and View.GONE; the spinner shows while a share-target request
        // is pending.
        view.findViewById(R.id.busy).setVisibility(this.pendingRequest != null ? 0 : 8);
        View charsLeftView = view.findViewById(R.id.compose_chars_left);
        // Only these four services get the character counter; it fades in or out over 700 ms when
        // its visibility changes.
        if ("twitter".equals(account.getService()) || "weibo".equals(account.getService()) || "tcweibo".equals(account.getService()) || "qzone".equals(account.getService())) {
            if (charsLeftView.getVisibility() == 8) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(700L);
                alphaAnimation.setFillAfter(true);
                charsLeftView.startAnimation(alphaAnimation);
                charsLeftView.setVisibility(0);
            }
        } else if (charsLeftView.getVisibility() == 0) {
            AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation2.setDuration(700L);
            alphaAnimation2.setFillAfter(true);
            charsLeftView.startAnimation(alphaAnimation2);
            charsLeftView.setVisibility(8);
        }
        TextView textView = (TextView) view.findViewById(R.id.compose_post);
        // Text the user has not written is replaced with a default for the service: the reference
        // text or link for "twitter", a formatted title for "weibo", or the shared text otherwise.
        if (!this.prefilled) {
            if ("twitter".equals(account.getService())) {
                if (this.reference != null) {
                    textView.setText(defaultText());
                } else if (this.linkUrl != null) {
                    textView.setText(this.linkUrl);
                }
            } else if ("weibo".equals(account.getService())) {
                String title = "";
                if (referenceTitle != null) {
                    title = referenceTitle;
                }
                textView.setText(StringUtil.format(getResources().getString(R.string.weibo_share_default_format), title));
            } else {
                textView.setText(sharedText);
            }
            // Once the watcher is attached, the setText calls above fire it and set prefilled.
            // Resetting the flag here keeps generated text replaceable on the next account switch.
            this.prefilled = false;
        } else {
            // User text is kept. For "twitter", the reference link or linkUrl is appended when the
            // text has no link yet, with a space added only when needed.
            String currentText = String.valueOf(textView.getText());
            if (this.reference != null) {
                if ("twitter".equals(account.getService())) {
                    if (currentText.length() == 0) {
                        textView.setText(defaultText());
                    } else if (this.referenceLink != null && !currentText.contains("http://") && !currentText.contains("https://")) {
                        textView.setText(StringUtil.format(currentText.endsWith(" ") ? "%s%s" : "%s %s", textView.getText(), this.referenceLink));
                    }
                }
            } else if (this.linkUrl != null && "twitter".equals(account.getService()) && !currentText.contains(linkUrl)) {
                if (!currentText.endsWith(" ")) {
                    textView.append(" ");
                }
                textView.append(linkUrl);
            }
        }
        // The hint comes from the service's placeholder string.
        textView.setHint(this.flipboardManager.getService(String.valueOf(account.getService())).shareItemPlaceholderString());
        updateCharCount(view);
        updateLinkPreview(view);
    }

    /**
     * Builds the default tweet text for a reference: a retweet form for twitter-sourced items with
     * an author and a title, else the title plus the link, else the link alone, else an empty
     * string.
     */
    private String defaultText() {
        assert this.reference != null;
        if ("twitter".equals(this.referenceService) && this.referenceAuthor != null && this.referenceTitle != null) {
            return StringUtil.format("RT @%s: %s", this.referenceAuthor, this.referenceTitle);
        }
        if (this.referenceTitle != null && this.referenceLink != null) {
            String title = this.referenceTitle;
            return !title.contains(this.referenceLink) ? StringUtil.format(title.endsWith(" ") ? "%s%s" : "%s %s", title, this.referenceLink) : title;
        } else if (this.referenceLink != null) {
            return this.referenceLink;
        } else {
            return "";
        }
    }

    private void updateSendButton(View view) {
        boolean enabled = true;
        Button button = (Button) view.findViewById(R.id.compose_send);
        TextView textView = (TextView) view.findViewById(R.id.compose_post);
        int length = textView.getText().length();
        // The "twitter" length counts a contained reference link at its shortened size.
        if (this.account != null && "twitter".equals(this.account.getService())) {
            length = countTwitterChars(textView.getText().toString());
        }
        if (this.account == null || this.account.getService() == null) {
            enabled = false;
        } else if (this.account.getService().equals("twitter") || this.account.getService().equals("tcweibo") || this.account.getService().equals("qzone")) {
            enabled = length > 0 && length <= 140;
        } else if (this.account.getService().equals("weibo")) {
            int weiboLength = weiboLength(textView.getText());
            enabled = (weiboLength > 0 && weiboLength <= 140) || this.linkUrl != null;
        } else if (this.linkUrl == null && length <= 0) {
            enabled = false;
        }

        // A pending share-target request disables sending regardless of the text.
        button.setEnabled(enabled && this.pendingRequest == null);
    }

    /**
     * Shows 140 minus the counted length, so a negative value means the limit is exceeded and is
     * shown in red; it then refreshes the send button. The counter is updated for every service
     * but is visible only for the four limited ones.
     */
    final void updateCharCount(View view) {
        CharSequence text = ((TextView) view.findViewById(R.id.compose_post)).getText();
        int length = text.length();

        TextView textView = (TextView) view.findViewById(R.id.compose_chars_left);
        if (this.account != null && "twitter".equals(this.account.getService())) {
            length = countTwitterChars(text.toString());
        }

        if (this.account != null && "weibo".equals(this.account.getService())) {
            length = weiboLength(text);
        }

        // For example, a 150-character all-ASCII "weibo" text weighs 75 and shows 65.
        textView.setText(String.valueOf(140 - length));
        if (length > 140) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightgray));
        }
        updateSendButton(view);
    }

    final void updateLinkPreview(View view) {
        final FLTextView fLTextView = (FLTextView) view.findViewById(R.id.link_URL);
        ImageView imageView = (ImageView) view.findViewById(R.id.compose_link_icon);
        // "twitter" posts carry the link in the text, so the preview is hidden for them as well as
        // when there is no link.
        if (this.linkUrl == null || (this.account != null && this.account.getService().equals("twitter"))) {
            if (fLTextView.getVisibility() == 0) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(700L);
                alphaAnimation.setFillAfter(true);
                fLTextView.startAnimation(alphaAnimation);
                fLTextView.setVisibility(8);
                imageView.startAnimation(alphaAnimation);
                imageView.setVisibility(8);
            }
        } else if (fLTextView.getVisibility() == 8) {
            AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation2.setDuration(700L);
            alphaAnimation2.setFillAfter(true);
            fLTextView.setText(this.linkUrl);
            fLTextView.startAnimation(alphaAnimation2);
            fLTextView.setVisibility(0);
            imageView.startAnimation(alphaAnimation2);
            imageView.setVisibility(0);

        } else if (!this.linkUrl.equals(fLTextView.getText())) {
            FLTextView linkView = (FLTextView) view.findViewById(R.id.link_URL);
            AlphaAnimation alphaAnimation3 = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation3.setDuration(700L);
            alphaAnimation3.setFillAfter(true);
            alphaAnimation3.setAnimationListener(new LinkFadeListener(this, linkView, this.linkUrl));
            linkView.startAnimation(alphaAnimation3);
        }
        updateSendButton(view);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String path;
        // Cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // 7802 is the camera request from the menu, whose output was written to photoPath.
            if (requestCode == 7802) {
                log.info("Picture taken, using path %s", photoPath);
                path = this.photoPath;
            } else if (requestCode == 7803) {
                path = FileUtil.getPath(intent.getData(), getActivity());
                log.info("Selected image with path: " + path);
                if (path == null || isAppPrivatePath(path)) {
                    FlipboardActivity activity = (FlipboardActivity) getActivity();
                    if (activity != null) {
                        FLToast.showError(activity, activity.getString(R.string.upload_bad_image));
                        return;
                    }
                    return;
                }
            } else {
                path = null;
            }
            if (path != null) {
                attachImage(path);
            }
            // 7801 is the account picker. Its extra holds a service id, which is matched against
            // each account's service; no match leaves the current binding as it is.
            if (requestCode == 7801 && intent != null) {
                String selectedAccountId = intent.getStringExtra("flipboard.extra.selectedAccount");
                Map<String, Object> targets = ComposeUtil.getShareTargets(intent);
                if (selectedAccountId != null) {
                    this.accounts = loadAccounts();
                    Iterator<Account> iterator = this.accounts.iterator();
                    while (iterator.hasNext()) {
                        Account next = iterator.next();
                        if (next.getService().equals(selectedAccountId)) {
                            bindAccount(this.getView(), next, targets);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator suffix
     * stops a sibling directory whose name merely starts with the data dir path from matching. If
     * canonicalization fails, the path is treated as private and refused.
     */
    private boolean isAppPrivatePath(String path) {
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Shows the busy spinner while the image is prepared and a URL is reserved; a null result from
     * prepareImage just hides the spinner. The upload itself happens only on send, through the
     * imageUpload that UrlReservedTask sets.
     */
    private void attachImage(String path) {
        View view = this.getView();
        if (view != null) {
            view.findViewById(R.id.compose_link_busy).setVisibility(0);
        }
        final String preparedPath = ComposeUtil.prepareImage(getActivity(), path);
        if (preparedPath == null) {
            if (view != null) {
                view.findViewById(R.id.compose_link_busy).setVisibility(8);
            }
        } else {
            this.flipboardManager.reserveUrl(new UrlReserveCallback(this, preparedPath));
        }
    }

    /**
     * True only when the view exists, the text is non-empty and the text is marked prefilled,
     * meaning the user typed it or it came from outside.
     */
    final boolean canSend() {
        boolean result = false;
        View view = this.getView();
        if (view == null) {
            return false;
        }
        CharSequence text = ((TextView) view.findViewById(R.id.compose_post)).getText();
        if (text != null && text.length() > 0 && this.prefilled) {
            result = true;
        }

        return result;
    }

    // A contained reference link counts with the length of a shortened URL
    private int countTwitterChars(String text) {
        int length = text.length();
        if (this.referenceLink == null || !text.contains(this.referenceLink)) {
            return length;
        }
        // For example, 100 characters containing a 40-character reference link, with a shortened
        // count of 23, give 100 - 40 + 23 = 83.
        return (length - this.referenceLink.length()) + ConfigProvider.getSettings().ShortenedURLCharacterCount;
    }

    // ASCII characters count as half a character
    private static int weiboLength(CharSequence charSequence) {
        double d = 0.0d;
        for (int index = 0; index < charSequence.length(); index++) {
            char charAt = charSequence.charAt(index);
            d = (charAt <= 0 || charAt >= 127) ? d + 1.0d : d + 0.5d;
        }
        // Rounds the half-character total: "ab" weighs 1, and "abc" weighs 1.5, which rounds to 2.
        // Characters from 127 up count fully.
        return (int) Math.round(d);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        if (menuItem.getItemId() == R.id.compose_change_service) {
            launchAccountPicker();
        } else if (menuItem.getItemId() == R.id.compose_take_photo) {
            // No external cache dir means no photo path, which is reported with the SD-card error.
            if (this.photoPath == null) {
                FlipboardActivity activity = (FlipboardActivity) getActivity();
                if (activity != null) {
                    FLToast.showError(activity, activity.getString(R.string.compose_need_sd_card));
                }
            } else {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                log.info("Starting camera with output path %s", photoPath);
                File file = new File(photoPath);
                // Removes an earlier capture so the camera writes a fresh file at the same path,
                // which is shared as the output through the FileProvider URI.
                if (file.exists()) {
                    file.delete();
                }
                intent.putExtra("output", FileProvider.getUriForFile(getContext(), "flipboard.app.fileprovider", file));
                startActivityForResult(intent, 7802);
            }
        } else if (menuItem.getItemId() == R.id.compose_from_library) {
            Intent intent2 = new Intent();
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent2.setType("image/*");
            intent2.setAction("android.intent.action.GET_CONTENT");
            startActivityForResult(intent2, 7803);
        } else if (menuItem.getItemId() == R.id.compose_shorten_links) {
            // Collects the URLs in the text plus linkUrl and shortens each one in parallel on the
            // io scheduler. All replacements are applied to the text as it was when the menu item
            // was picked, and the result replaces the field's text, so edits made in the meantime
            // are overwritten.
            final TextView textView = (TextView) this.getView().findViewById(R.id.compose_post);
            Set<String> urls = LinkFinder.findUrls(String.valueOf(textView.getText()), 21);
            if (this.linkUrl != null) {
                urls.add(this.linkUrl);
            }
            if (!urls.isEmpty()) {
                final String originalText = textView.getText().toString();
                Observable<String> trackedObservable = Observable.from(urls).subscribeOn(Schedulers.io()).flatMap(new Func1<String, Observable<ShortenURLResponse>>() {
                    @Override
                    public Observable<ShortenURLResponse> call(String url) {
                        return FlipboardManager.getInstance().flapClient.shortenURL(url);
                    }
                }).toList().map(new Func1<List<ShortenURLResponse>, String>() {
                    @Override
                    public String call(List<ShortenURLResponse> responses) {
                        String shortenedText = originalText;
                        for (ShortenURLResponse shortenURLResponse : responses) {
                            // Responses without a long URL leave the text unchanged; each long URL
                            // is replaced everywhere it occurs.
                            shortenedText = shortenURLResponse.getLongUrl() != null ? shortenedText.replace(shortenURLResponse.getLongUrl(), shortenURLResponse.result) : shortenedText;
                        }
                        return shortenedText;
                    }
                }).compose(LifecycleTransformer.<String>forActivity(getActivity())).observeOn(AndroidSchedulers.mainThread());
                FlipboardActivity.LoadingIndicator indicator = getFlipboardActivity().createLoadingIndicator();
                indicator.cancelable = true;
                // A failed shortening shows an error toast; success replaces the text.
                trackedObservable.compose(indicator.<String>transformer()).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        FlipboardActivity activity = (FlipboardActivity) ComposeFragment.this.getActivity();
                        if (activity != null) {
                            FLToast.showError(activity, activity.getString(R.string.compose_url_shorten_error));
                        }
                    }
                }).doOnNext(new Action1<String>() {
                    @Override
                    public void call(String shortenedText) {
                        textView.setText(shortenedText);
                    }
                }).subscribe(new SubscriberAdapter<String>());
            }
        } else if (menuItem.getItemId() == R.id.compose_clear) {
            ((ComposeActivity) getActivity()).confirmClear(new Runnable() {
                @Override
                public void run() {
                    TextView textView = ComposeFragment.this.getView().findViewById(R.id.compose_post);
                    // Runs after the activity confirms the clear; the reset itself is done by
                    // ClearComposeTask through FlipboardManager.post.
                    ComposeFragment.this.flipboardManager.post(new ClearComposeTask(ComposeFragment.this, textView));
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }
}
