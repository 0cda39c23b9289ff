/*
 * Holds one service's entry from the config.json services list, filled in by Gson through
 * ConfigProvider; the three getters return the stored name, plural share-target name and item
 * placeholder unchanged.
 */
package flipboard.model;

/** One service the app knows (config.json "services"). */
public class ConfigService {
    public String id;
    public String name;
    public boolean fromServer;
    public boolean isSubscriptionService;
    public boolean canCompose;
    public boolean supportsShareTargets;
    public boolean supportsMultipleSelectedShareTargets;
    public String shareTargetDisplayNamePlural;
    public String shareItemPlaceholder;

    public String getName() {
        return name;
    }

    public String pluralShareTargetDisplayName() {
        return shareTargetDisplayNamePlural;
    }

    public CharSequence shareItemPlaceholderString() {
        return shareItemPlaceholder;
    }
}
