package flipboard.model;

import java.util.List;

/** The server's list of share targets for one service. */
public class SectionListResult {
    public List<SectionListItem> results;

    @Override
    public String toString() {
        return "SectionListResult" + results;
    }
}
