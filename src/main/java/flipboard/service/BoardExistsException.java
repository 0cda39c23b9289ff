package flipboard.service;

/** The server refused a new board because the user already has one with that title. */
public class BoardExistsException extends Exception {
    public BoardExistsException(String title) {
        super("Board exists: " + title);
    }
}
