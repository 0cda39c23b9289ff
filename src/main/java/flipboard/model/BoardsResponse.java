package flipboard.model;

import java.util.List;

/** The server's reply to a board creation: the new board's section. */
public class BoardsResponse {
    public List<TocSection> results;
}
