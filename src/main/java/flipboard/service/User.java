package flipboard.service;

import com.google.gson.Gson;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.FeedItem;
import flipboard.toolbox.EventBus;

/**
 * The app's user: its id on the server, its accounts by service id and its sections. Persisted as
 * JSON in the one preference store; FlipboardManager holds the copy loaded at start.
 */
public class User {
    static final String PREF_KEY = "user";

    public enum EventType { DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    public static class Event {
        public final EventType type;
        public final FeedItem item;

        public Event(EventType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }
    }

    /** The user's id on the server; null for a user who never signed in. */
    public String uid;
    public boolean privateProfile;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    public transient EventBus<Event> eventBus = new EventBus<>();
    transient List<Section> sections = new CopyOnWriteArrayList<>();
    /** Domains whose items the user hid. */
    public List<String> mutedSources = new CopyOnWriteArrayList<>();

    static User load() {
        String json = FlipboardManager.getSharedPrefs().getString(PREF_KEY, null);
        return json == null ? new User() : new Gson().fromJson(json, User.class);
    }

    /** Takes what the store holds now into this object, whose event bus and sections stay. */
    void takeStored() {
        User stored = load();
        uid = stored.uid;
        privateProfile = stored.privateProfile;
        accounts.clear();
        accounts.putAll(stored.accounts);
        mutedSources = stored.mutedSources;
    }

    /** Stores a sign-in to the app's own service in the preference store, not in the loaded user. */
    public static void saveSignIn(String uid, String name, String username, boolean privateProfile, String description, String avatarUrl) {
        User stored = load();
        stored.uid = uid;
        stored.privateProfile = privateProfile;
        Account account = new Account("flipboard", uid, name);
        account.info.screenname = username;
        account.info.description = description;
        account.setAvatarUrl(avatarUrl);
        stored.saveAccount(account);
    }

    public void save() {
        FlipboardManager.getSharedPrefs().edit().putString(PREF_KEY, new Gson().toJson(this)).apply();
    }

    public boolean hasUserId() {
        return uid != null;
    }

    /** Signed in to the app's own service. */
    public boolean hasAccount() {
        return getAccount("flipboard") != null;
    }

    public boolean isLoggedIn() {
        return hasAccount();
    }

    public boolean isAnonymous() {
        return !hasAccount();
    }

    public Account getAccount(String serviceId) {
        return serviceId == null ? null : accounts.get(serviceId);
    }

    public Account getCurrentAccount() {
        return getAccount("flipboard");
    }

    public void saveAccount(Account account) {
        if (account != null) {
            accounts.put(account.getService(), account);
            save();
        }
    }

    /** Another user signed in on that service: what was kept for the old one goes. */
    public void onAccountChanged(String serviceId) {
        Account account = accounts.get(serviceId);
        if (account != null) {
            account.meta = new Account.Meta();
        }
        save();
    }

    public List<Section> sections() {
        return sections;
    }

    public void unmuteSources(List<String> domains) {
        mutedSources.removeAll(domains);
        save();
    }

    public Section getSectionById(String remoteId) {
        for (Section section : sections) {
            if (section.tocSection.remoteid.equals(remoteId)) {
                return section;
            }
        }
        return null;
    }
}
