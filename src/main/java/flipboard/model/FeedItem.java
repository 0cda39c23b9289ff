package flipboard.model;

/** One item of a section's feed. */
public class FeedItem {
    public String id;
    public String title;
    public String sourceDomain;
}
