package flipboard.model;

/** The server's answer to lengthenURL: the long URL of a short link. */
public class LengthenURLResponse {
    public String result;
}
