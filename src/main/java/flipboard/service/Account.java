/*
 * Records a user's sign-in on one service. It holds the service id, user id, display name and
 * flags, plus two mutable holders: Info for the profile and Meta for compose's chosen share
 * targets. save() stores the whole current user from FlipboardManager, so changes made to info or
 * meta persist only after it is called.
 */
package flipboard.service;

import java.util.Map;

/** The user's sign-in on one service, with its profile and what compose keeps for it. */
public class Account {
    /** The profile on the service. */
    public static class Info {
        public String screenname;
        public String description;
        public String profileImageUrl;

        public String getScreenname() {
            return screenname;
        }

        public void setScreenname(String screenname) {
            this.screenname = screenname;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getProfileImageUrl() {
            return profileImageUrl;
        }
    }

    public static class Meta {
        /** Chosen share targets, id to name. */
        public Map<String, Object> selectedShareTargets;
    }

    private String service;
    private String userId;
    private String name;
    /**
     * Starts true for every account built here, and no method in this class clears it.
     */
    private boolean loggedIn = true;
    private boolean subscriber;
    /**
     * Both holders are created with the account, so callers can write fields such as
     * info.profileImageUrl without a null check unless the public field is replaced.
     */
    public Info info = new Info();
    public Meta meta = new Meta();

    public Account(String service, String userId, String name) {
        this.service = service;
        this.userId = userId;
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes into info, so getProfileImageUrl and FlipboardManager.getProfile see the new URL; it
     * is stored only once save() runs.
     */
    public void setAvatarUrl(String url) {
        info.profileImageUrl = url;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isSubscriber() {
        return subscriber;
    }

    /** Saves the user that holds this account. */
    public void save() {
        FlipboardManager.getInstance().getUser().save();
    }

    @Override
    public String toString() {
        return "Account{" + service + ", " + userId + ", " + name + "}";
    }
}
