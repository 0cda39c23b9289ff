/*
 * Part of the server stand-in (see FlapServer): the calls of the compose screen. Posts are kept,
 * share targets are answered per user and service from what was added for them, long URLs get short
 * ones on this server (and short ones their long URL back, as a referral link needs), and images are
 * accepted at the URLs reserved for them.
 */
package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComposeHandlers {
    /** Every post received, as sent. */
    public final List<JsonObject> posts = new ArrayList<>();
    /** Share targets by "uid/service". */
    private final Map<String, List<JsonObject>> targets = new LinkedHashMap<>();
    /** Reserved image URLs and the bytes uploaded to them (null until then). */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, String> shortUrls = new LinkedHashMap<>();
    private final FlapServer server;

    ComposeHandlers(FlapServer server) {
        this.server = server;
        server.on("share", this::share);
        server.on("shareTargets", this::shareTargets);
        server.on("shortenURL", this::shortenURL);
        server.on("lengthenURL", this::lengthenURL);
        server.on("reserveURL", this::reserveURL);
        server.on("uploadImage", this::uploadImage);
    }

    /** Adds a share target for the user on the service. */
    public synchronized void addTarget(String uid, String service, String id, String title, boolean isDefault) {
        JsonObject target = new JsonObject();
        target.addProperty("remoteid", id);
        target.addProperty("title", title);
        target.addProperty("_default", isDefault);
        targets.computeIfAbsent(uid + "/" + service, key -> new ArrayList<>()).add(target);
    }

    private synchronized Object share(JsonObject request) throws FlapServer.Refused {
        server.user(request);
        posts.add(request);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", posts.size());
        return reply;
    }

    private synchronized Object shareTargets(JsonObject request) throws FlapServer.Refused {
        FlapServer.UserRecord user = server.user(request);
        JsonArray results = new JsonArray();
        for (JsonObject target : targets.getOrDefault(user.uid + "/" + FlapServer.string(request, "service"), new ArrayList<>())) {
            results.add(target);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        return reply;
    }

    private synchronized Object shortenURL(JsonObject request) throws FlapServer.Refused {
        String url = FlapServer.string(request, "url");
        if (url == null || !url.matches("https?://\\S+")) {
            throw new FlapServer.Refused("Not a web link: " + url);
        }
        String shortUrl = shortUrls.computeIfAbsent(url, key -> server.url() + "s/" + Integer.toString(shortUrls.size() + 1, 36));
        JsonObject reply = new JsonObject();
        reply.addProperty("result", shortUrl);
        reply.addProperty("longUrl", url);
        return reply;
    }

    private synchronized Object lengthenURL(JsonObject request) throws FlapServer.Refused {
        String url = FlapServer.string(request, "url");
        for (Map.Entry<String, String> link : shortUrls.entrySet()) {
            if (link.getValue().equals(url)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("result", link.getKey());
                return reply;
            }
        }
        throw new FlapServer.Refused("Unknown link: " + url);
    }

    private synchronized Object reserveURL(JsonObject request) throws FlapServer.Refused {
        FlapServer.UserRecord user = server.user(request);
        String url = server.url() + "images/" + user.uid + "-" + (images.size() + 1) + ".jpg";
        images.put(url, null);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", url);
        return reply;
    }

    private synchronized Object uploadImage(JsonObject request) throws FlapServer.Refused {
        server.user(request);
        String url = FlapServer.string(request, "url");
        if (!images.containsKey(url) || images.get(url) != null) {
            throw new FlapServer.Refused("No upload reserved at " + url);
        }
        images.put(url, Base64.getDecoder().decode(FlapServer.string(request, "image")));
        JsonObject reply = new JsonObject();
        reply.addProperty("result", url);
        return reply;
    }
}
