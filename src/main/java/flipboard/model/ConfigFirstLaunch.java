package flipboard.model;

import java.util.List;

/** The first-launch part of the settings: the categories a new user picks from. */
public class ConfigFirstLaunch {
    public List<FirstRunSection> SectionsToChooseFrom;
}
