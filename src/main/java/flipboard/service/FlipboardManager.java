package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.LinkedHashSet;
import java.util.Set;

import flipboard.app.R;
import flipboard.io.SectionStore;
import flipboard.model.ConfigService;
import flipboard.model.FirstRunSection;
import flipboard.util.Log;

/**
 * The app's singleton: its context, the one preference store, the signed-in user, the server
 * client, the network state and the service settings. Created by the Application.
 */
public class FlipboardManager {
    /** How a server request ended (UpdateObserverAdapter). */
    public enum ResultStatus { SUCCEEDED, FAILED_WITH_MESSAGE, FAILED }

    public static FlipboardManager instance;
    /** True on the Nook build, whose update link goes through the B&N shop. */
    public static boolean isNook;

    public final Context appContext;
    public final FlapClient flapClient;
    /** Compose's callback-style server calls. */
    public final Flap flap = new Flap(this);
    public final Log log = Log.main;
    /** Relogin dialog pending (AlertHelper). */
    public boolean isReloggingIn;
    /** While true, screens ignore actions that change the account (UpdateAccountActivity). */
    public boolean actionBlocked;
    /** The resumed FlipboardActivity, if any. */
    public android.app.Activity currentActivity;
    private final NetworkManager networkManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Analytics analytics = new Analytics();
    private User user;

    /** First launch: when set, it goes straight to the main screen without the login screen. */
    public boolean needsLogin;
    /** First launch: the categories picked, in tap order; they become the user's first sections. */
    public final Set<FirstRunSection> selectedSections = new LinkedHashSet<>();
    /** Saved sign-in details; the category picker clears them. */
    public Object credentials;

    public FlipboardManager(Context context) {
        appContext = context.getApplicationContext();
        instance = this;
        flapClient = new FlapClient(this);
        networkManager = new NetworkManager(appContext);
        SharedPreferences prefs = getSharedPrefs();
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
        user = User.load();
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    /** The app's one preference store. */
    public static SharedPreferences getSharedPrefs() {
        return GlobalPrefs.getGlobalSharedPrefs();
    }

    public SharedPreferences getPrefs() {
        return getSharedPrefs();
    }

    public Context getAppContext() {
        return appContext;
    }

    /** The user as loaded when the app (re)started or last reloaded it. */
    public User getUser() {
        return user;
    }

    /** Reads the user back from the preference store, taking in any sign-in made since. */
    public User reloadUser() {
        user.takeStored();
        return user;
    }

    /** Takes in what the store holds now, as a restart does (a sign-in made since, say). */
    public void resetState() {
        reloadUser();
    }

    /** Drops the user, in memory and in the store, for a fresh first launch. */
    public void clearUser() {
        getSharedPrefs().edit().remove(User.PREF_KEY).remove(SectionStore.KEY).apply();
        reloadUser().sections().clear();
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public int getLaunchCount() {
        return getSharedPrefs().getInt("launch_count", 0);
    }

    public String getAppVersion() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /** "4.2.10" becomes 4_002_010; missing or unreadable parts count as 0. */
    public long parseVersionCode(String version) {
        long code = 0;
        String[] parts = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                try {
                    part = Long.parseLong(parts[i].replaceAll("[^0-9].*", ""));
                } catch (NumberFormatException ignored) {
                }
            }
            code = code * 1000 + part;
        }
        return code;
    }

    public ConfigService getService(String serviceId) {
        for (ConfigService service : ConfigProvider.getConfig().services) {
            if (service.id.equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }

    /** Asks the server for a URL to upload an image to; the observer gets {"result": url}. */
    public void reserveUrl(Flap.ReserveUrlObserver observer) {
        flap.reserveUrl(observer);
    }

    /** The signed-in profile on the app's own service; null before sign-in. */
    public Account.Info getProfile() {
        Account account = user.getCurrentAccount();
        return account == null ? null : account.info;
    }

    /** The colour the app's title is shown in. */
    public int getTitleColor() {
        return ContextCompat.getColor(appContext, R.color.title_color);
    }

    /** The user and the settings are loaded. */
    public boolean isReady() {
        return user != null && ConfigProvider.getConfig() != null;
    }

    public boolean isActionBlocked() {
        return actionBlocked;
    }

    /** The URL with the app's version added as the "ver" query parameter. */
    public String prepareUrl(String url) {
        return android.net.Uri.parse(url).buildUpon().appendQueryParameter("ver", getAppVersion()).build().toString();
    }
}
