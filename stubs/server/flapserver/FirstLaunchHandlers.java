/*
 * Stand-in server calls for first launch: lengthenURL answers the long URL a short link of this
 * server stands for (the link a Play-Store referral hands the app). Short links are minted by
 * shorten(longUrl), the one table of them.
 */
package flapserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirstLaunchHandlers {
    /** Long URLs by short link. */
    static final Map<String, String> links = new ConcurrentHashMap<>();

    public static void register(FlapServer server) {
        server.on("lengthenURL", FirstLaunchHandlers::lengthen);
    }

    /** Mints the short link of a long URL (the same one each time). */
    public static synchronized String shorten(String longUrl) {
        for (Map.Entry<String, String> link : links.entrySet()) {
            if (link.getValue().equals(longUrl)) {
                return link.getKey();
            }
        }
        String shortUrl = "https://flip.it/" + Integer.toString(1000 + links.size(), 36);
        links.put(shortUrl, longUrl);
        return shortUrl;
    }

    private static Object lengthen(JsonObject request) throws FlapServer.Refused {
        String longUrl = links.get(String.valueOf(FlapServer.string(request, "url")));
        if (longUrl == null) {
            throw new FlapServer.Refused("Unknown link");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", longUrl);
        return reply;
    }
}
