package flipboard.model;

/** A topic or source that a board can be made of (the content guide's entries). */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String service;
    /** "topic" or "source". */
    public String feedType;
    /** "none" when a board of it can't be personalized. */
    public String customizationType;

    public boolean isTopic() {
        return "topic".equals(feedType);
    }
}
