/*
 * The home carousel's calls on the server stand-in (see FlapServer): the user's sections, the
 * content guide of topics and their sources, boards (a title the user already has is refused with
 * "board_exists"), syncing a section made on the device, section feeds, notifications and search.
 */
package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeHandlers {
    /** The topics: id, title, customization ("none": a board of it can't be personalized), its sources. */
    static final String[][] TOPICS = {
            {"news", "News", "sources", "nytimes.com", "bbc.co.uk"},
            {"technology", "Technology", "sources", "theverge.com", "arstechnica.com"},
            {"travel", "Travel", "none", "lonelyplanet.com", "cntraveler.com"},
            {"photography", "Photography", "sources", "petapixel.com"},
    };
    private final FlapServer server;
    private final Map<String, List<JsonObject>> sections = new ConcurrentHashMap<>();
    private final Map<String, List<String>> notifications = new ConcurrentHashMap<>();

    public static void register(FlapServer server) {
        HomeHandlers home = new HomeHandlers(server);
        server.on("sections", request -> home.sectionsOf(server.user(request).uid));
        server.on("contentGuide", home::contentGuide);
        server.on("createBoard", home::createBoard);
        server.on("syncSection", home::syncSection);
        server.on("sectionFeed", home::sectionFeed);
        server.on("notifications", request -> home.notificationsOf(server.user(request).uid));
        server.on("search", home::search);
    }

    private HomeHandlers(FlapServer server) {
        this.server = server;
    }

    private List<JsonObject> sectionsOf(String uid) {
        return sections.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
    }

    private List<String> notificationsOf(String uid) {
        return notifications.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
    }

    private static JsonObject entry(String remoteid, String title, String feedType, String customization) {
        JsonObject entry = new JsonObject();
        entry.addProperty("remoteid", remoteid);
        entry.addProperty("title", title);
        entry.addProperty("service", "flipboard");
        entry.addProperty("feedType", feedType);
        entry.addProperty("customizationType", customization);
        return entry;
    }

    private static JsonObject group(String groupid, List<JsonObject> entries) {
        JsonObject group = new JsonObject();
        group.addProperty("groupid", groupid);
        group.add("sections", array(entries));
        return group;
    }

    private static JsonArray array(List<JsonObject> entries) {
        JsonArray array = new JsonArray();
        entries.forEach(array::add);
        return array;
    }

    /** The topic a section id stands for: a topic's own id, or the root topic of one of the user's boards. */
    private String[] topicOf(JsonObject request) {
        String id = FlapServer.string(request, "section");
        String uid = FlapServer.string(request, "userid");
        for (JsonObject board : uid == null ? List.<JsonObject>of() : sectionsOf(uid)) {
            if (board.get("remoteid").getAsString().equals(id) && board.has("rootTopic")) {
                id = FlapServer.string(board, "rootTopic");
            }
        }
        for (String[] topic : TOPICS) {
            if (topic[0].equals(id)) {
                return topic;
            }
        }
        return null;
    }

    private static List<JsonObject> sourcesOf(String[] topic) {
        List<JsonObject> sources = new ArrayList<>();
        for (int i = 3; i < topic.length; i++) {
            sources.add(entry("site/" + topic[i], topic[i], "source", "none"));
        }
        return sources;
    }

    /** "" gives every topic and source; a topic or a board made of one gives that topic's sources. */
    private Object contentGuide(JsonObject request) {
        JsonObject guide = new JsonObject();
        JsonArray groups = new JsonArray();
        String[] sectionTopic = topicOf(request);
        if ("".equals(FlapServer.string(request, "section"))) {
            List<JsonObject> topics = new ArrayList<>();
            List<JsonObject> sources = new ArrayList<>();
            for (String[] topic : TOPICS) {
                topics.add(entry(topic[0], topic[1], "topic", topic[2]));
                sources.addAll(sourcesOf(topic));
            }
            groups.add(group("topics", topics));
            groups.add(group("publishers", sources));
        } else if (sectionTopic != null) {
            groups.add(group("publishers", sourcesOf(sectionTopic)));
        }
        guide.add("groups", groups);
        return guide;
    }

    private Object createBoard(JsonObject request) throws FlapServer.Refused {
        FlapServer.UserRecord user = server.user(request);
        String title = FlapServer.string(request, "title");
        if (title == null || title.trim().isEmpty()) {
            throw new FlapServer.Refused("A board needs a title");
        }
        List<JsonObject> list = sectionsOf(user.uid);
        synchronized (list) {
            for (JsonObject section : list) {
                if (title.trim().equalsIgnoreCase(FlapServer.string(section, "title"))) {
                    throw new FlapServer.Refused("board_exists");
                }
            }
            JsonObject board = new JsonObject();
            board.addProperty("remoteid", "board/" + user.uid + "/" + (list.size() + 1));
            board.addProperty("title", title.trim());
            board.addProperty("service", "flipboard");
            board.addProperty("type", "board");
            board.addProperty("rootTopic", FlapServer.string(request, "topicid"));
            list.add(board);
            notificationsOf(user.uid).add("Your board " + title.trim() + " is ready");
            JsonObject reply = new JsonObject();
            reply.add("results", array(List.of(board)));
            return reply;
        }
    }

    /** Puts the section on the user's list, in place of one with the same id. */
    private Object syncSection(JsonObject request) throws FlapServer.Refused {
        FlapServer.UserRecord user = server.user(request);
        JsonObject section = request.getAsJsonObject("section");
        List<JsonObject> list = sectionsOf(user.uid);
        synchronized (list) {
            list.removeIf(known -> known.get("remoteid").equals(section.get("remoteid")));
            list.add(section);
        }
        return section;
    }

    /** One item from each source of the section: a source, a topic's, or on the cover every topic's. */
    private Object sectionFeed(JsonObject request) {
        String id = FlapServer.string(request, "section");
        String[] sectionTopic = topicOf(request);
        List<JsonObject> items = new ArrayList<>();
        for (String[] topic : TOPICS) {
            for (int i = 3; i < topic.length; i++) {
                if (topic == sectionTopic || "auth/flipboard/coverstories".equals(id) || ("site/" + topic[i]).equals(id)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", id + "/" + topic[i]);
                    item.addProperty("title", topic[1] + " from " + topic[i]);
                    item.addProperty("sourceDomain", topic[i]);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** The topics and sources whose title holds the text. */
    private Object search(JsonObject request) {
        String text = String.valueOf(FlapServer.string(request, "q")).toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (String[] topic : TOPICS) {
            List<JsonObject> candidates = sourcesOf(topic);
            candidates.add(0, entry(topic[0], topic[1], "topic", topic[2]));
            candidates.removeIf(candidate -> text.isEmpty() || !FlapServer.string(candidate, "title").toLowerCase(Locale.ROOT).contains(text));
            found.addAll(candidates);
        }
        return found;
    }
}
