package flipboard.model;

/** A section as the server lists it in the user's table of contents. */
public class TocSection {
    public String remoteid;
    public String title;
    public String service;
    public String type;
    public String imageURL;
    /** The topic a board was made of, if any. */
    public String rootTopic;

    public String getRemoteid() {
        return remoteid;
    }
}
