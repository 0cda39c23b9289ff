package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.TocSection;

/** One of the user's sections: its table-of-contents entry and the items fetched for it. */
public class Section {
    public final TocSection tocSection;
    public final List<FeedItem> items = new ArrayList<>();

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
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
