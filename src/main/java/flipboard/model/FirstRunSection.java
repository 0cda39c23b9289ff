package flipboard.model;

/** A category offered at first launch; the tile images are drawables named by the settings. */
public class FirstRunSection {
    /** The section it stands for on the server. */
    public String remoteid;
    public String title;
    public boolean preselected;
    public String maskImageName;
    public String selectedImageName;
}
