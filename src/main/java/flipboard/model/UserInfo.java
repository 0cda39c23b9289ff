package flipboard.model;

/** The server's reply to a profile-privacy change: whether it took, and the stored flag. */
public class UserInfo {
    public boolean success;
    public boolean privateProfile;
}
