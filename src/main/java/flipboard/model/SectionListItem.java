package flipboard.model;

/** One share target (a magazine, a page): its id, title and whether it is a default. */
public class SectionListItem {
    public Object remoteid;
    public String title;
    public boolean _default;

    public String getName() {
        return title;
    }

    @Override
    public String toString() {
        return remoteid + "=" + title;
    }
}
