package flipboard.model;

import java.util.List;

/** The settings part of config.json; names are the server's. */
public class ConfigSetting {
    /** Base URL of the app's server. */
    public String FlapBaseURL;
    public int MaxUpdateAlerts;
    public int MinLaunchesToDisplayUpdate;
    public String AppLatestVersion;
    public String AppMinimumVersion;
    public String AppDownloadURL;
    public String AppRatingURL;
    public int MaxTimesToDisplayRateMe;
    /** Seconds. */
    public long MinTimeToDisplayRateMeAfterRateLater;
    /** Seconds. */
    public long MinTimeToDisplayRateMe;
    public int MinLaunchesToDisplayRateMe;
    public String AccountHelpURLString;
    public int ShortenedURLCharacterCount;
    public int MaxStateRestoreAgeSeconds;
    public List<String> FollowDiscoveryTopicWhiteList;
    /** Seconds. */
    public long FollowDiscoveryInjectionMinimumRefreshInterval;
}
