package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.TopicInfo;
import flipboard.model.TocSection;

/** One of the user's sections: its table-of-contents entry and the items fetched for it. */
public class Section {
    public final TocSection tocSection;
    public final List<FeedItem> items = new ArrayList<>();

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    /** The cover section, first of every user's sections. */
    public static final String DEFAULT_ID = "auth/flipboard/coverstories";
    public static final String TYPE_BOARD = "board";

    /** What the section's page keeps about follow discovery. */
    public static class Meta {
        public String rootTopic;
        /** System.currentTimeMillis of the last showing of followDiscoveryItems. */
        public long lastShownFollowDiscoveryTimeMillis;
    }

    /** A source suggested for following from the section. */
    public static class DiscoveryItem {
        public final TopicInfo topic;

        public DiscoveryItem(TopicInfo topic) {
            this.topic = topic;
        }
    }

    private Meta meta;
    public List<DiscoveryItem> followDiscoveryItems = new ArrayList<>();
    /** SystemClock.elapsedRealtime of the last fetch of items; 0 before the first. */
    public long lastFetchTime;
    public boolean justCreated;
    /** Made on the device and not yet on the user's list on the server. */
    boolean localOnly;

    /** A section made on the device; synced tells whether the server already lists it. */
    public Section(String remoteId, String type, String title, String service, String imageURL, boolean synced) {
        this(new TocSection());
        tocSection.remoteid = remoteId;
        tocSection.type = type;
        tocSection.title = title;
        tocSection.service = service;
        tocSection.imageURL = imageURL;
        localOnly = !synced;
    }

    public Meta meta() {
        if (meta == null) {
            meta = new Meta();
            meta.rootTopic = tocSection.rootTopic;
        }
        return meta;
    }

    public boolean isSameAs(Section other) {
        return tocSection.remoteid.equals(other.tocSection.remoteid);
    }

    public boolean needsSync() {
        return localOnly;
    }

    public String getTitle() {
        return tocSection.title;
    }

    public FeedItem findItemById(String id) {
        for (FeedItem item : items) {
            if (item.id != null && item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
