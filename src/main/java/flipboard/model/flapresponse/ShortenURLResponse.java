package flipboard.model.flapresponse;

/** The server's short URL (result) for a long one. */
public class ShortenURLResponse {
    public String result;
    public String longUrl;

    public String getLongUrl() {
        return longUrl;
    }
}
