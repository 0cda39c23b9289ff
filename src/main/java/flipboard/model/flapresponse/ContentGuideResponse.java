package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/** The content guide of a section or topic: groups of topics and sources ("topics", "publishers"). */
public class ContentGuideResponse {
    public static class Group {
        public String groupid;
        public List<TopicInfo> sections;
    }

    public List<Group> groups;
}
