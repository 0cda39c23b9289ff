/*
 * Stand-in for the app's own server (Flap), which can't be had here: a small working replacement
 * on the JDK's HTTP server, with its state in memory. Each call is a POST of a JSON object to
 * /v1/<method>, answered with JSON; a refusal is a 400 with {"errormessage": ...}. One handler for
 * each call the app makes. Sign-in is not rebuilt: any non-empty credentials sign in.
 * Start: new FlapServer().start(port) (port 0 picks a free one), then point the app's FlapBaseURL
 * setting at url().
 */
package flapserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlapServer {
    /** Answers one call; returns what is sent back as JSON. */
    public interface Handler {
        Object handle(JsonObject request) throws Refused;
    }

    /** The server says no, with a message the app may show. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** A user of the server. */
    public static class UserRecord {
        public String uid;
        public String username;
        public String name;
        public String description = "";
        public String avatarUrl;
        public boolean privateProfile;
    }

    final Gson gson = new Gson();
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    public final Map<String, UserRecord> users = new ConcurrentHashMap<>();
    private HttpServer http;
    public final ComposeHandlers compose;

    public FlapServer() {
        on("login", this::login);
        compose = new ComposeHandlers(this);
        new AccountHandlers(this);
        HomeHandlers.register(this);
    }

    public void on(String method, Handler handler) {
        handlers.put(method, handler);
    }

    public FlapServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The user a request names by "userid"; refused when there is none. */
    public UserRecord user(JsonObject request) throws Refused {
        UserRecord user = request.has("userid") ? users.get(request.get("userid").getAsString()) : null;
        if (user == null) {
            throw new Refused("Not signed in");
        }
        return user;
    }

    public static String string(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Plain stand-in sign-in: a known username signs in, an unknown one is created. */
    private Object login(JsonObject request) throws Refused {
        String username = string(request, "username");
        String password = string(request, "password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new Refused("Enter a username and a password");
        }
        UserRecord user = null;
        for (UserRecord known : users.values()) {
            if (known.username.equalsIgnoreCase(username)) {
                user = known;
            }
        }
        boolean created = user == null;
        if (created) {
            user = new UserRecord();
            user.uid = String.valueOf(1000 + users.size());
            user.username = username;
            user.name = username;
            users.put(user.uid, user);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("userid", user.uid);
        reply.addProperty("name", user.name);
        reply.addProperty("username", user.username);
        reply.addProperty("created", created);
        reply.addProperty("privateProfile", user.privateProfile);
        reply.addProperty("description", user.description);
        reply.addProperty("avatarUrl", user.avatarUrl);
        return reply;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/v1/".length());
        Handler handler = handlers.get(method);
        int status;
        Object reply;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            if (handler == null) {
                status = 404;
                reply = error("No such call: " + method);
            } else {
                JsonElement request = JsonParser.parseReader(body);
                reply = handler.handle(request.isJsonObject() ? request.getAsJsonObject() : new JsonObject());
                status = 200;
            }
        } catch (Refused e) {
            status = 400;
            reply = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(String.valueOf(e));
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errormessage", message);
        return error;
    }
}
