package flipboard.service;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import flipboard.model.BoardsResponse;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import flipboard.model.UserInfo;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.util.ImageUploadRequest;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The client of the app's server (Flap): each call is a POST of a JSON object to
 * settings.FlapBaseURL + "v1/" + method, answered with JSON. A refusal (4xx) carries "errormessage".
 */
public class FlapClient {
    /** A call the server refused, or that could not reach it. */
    public static class FlapException extends IOException {
        /** The server's own message, or null when it gave none. */
        public final String serverMessage;

        public FlapException(String message, String serverMessage) {
            super(message);
            this.serverMessage = serverMessage;
        }
    }

    final Gson gson = new Gson();
    private final FlipboardManager manager;

    FlapClient(FlipboardManager manager) {
        this.manager = manager;
    }

    /** Builds the JSON body from name/value pairs, with the user's id when there is one. */
    JsonObject body(Object... namesAndValues) {
        JsonObject body = new JsonObject();
        String uid = manager.getUser().uid;
        if (uid != null) {
            body.addProperty("userid", uid);
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
        }
        return body;
    }

    /** Runs the call on this thread. */
    JsonElement call(String method, JsonObject body) throws FlapException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ConfigProvider.getSettings().FlapBaseURL + "v1/" + method);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            JsonElement reply = bytes.size() == 0 ? new JsonObject() : JsonParser.parseString(bytes.toString("UTF-8"));
            if (status >= 400) {
                JsonElement message = status < 500 && reply.isJsonObject() ? reply.getAsJsonObject().get("errormessage") : null;
                String text = message == null || message.isJsonNull() ? null : message.getAsString();
                throw new FlapException(method + " refused (" + status + ")", text);
            }
            return reply;
        } catch (FlapException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new FlapException(method + " failed: " + e, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The call as an Observable of the reply read as the given type; it runs when subscribed. */
    public <T> Observable<T> request(String method, Class<T> type, Object... namesAndValues) {
        return Observable.fromCallable(() -> gson.fromJson(call(method, body(namesAndValues)), type));
    }

    /** Sends the prepared image to the URL the server reserved for it and emits that URL; runs on an io thread. */
    public Observable<String> uploadImage(ImageUploadRequest upload) {
        return Observable.fromCallable(() -> {
            File file = new File(upload.path);
            byte[] image = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(image);
            }
            String encoded = Base64.encodeToString(image, Base64.NO_WRAP);
            return call("uploadImage", body("url", upload.url, "image", encoded)).getAsJsonObject().get("result").getAsString();
        }).subscribeOn(Schedulers.io());
    }

    public Observable<ShortenURLResponse> shortenURL(String url) {
        return request("shortenURL", ShortenURLResponse.class, "url", url);
    }

    /** The long URL a short link of the app's server stands for. */
    public Observable<LengthenURLResponse> lengthenURL(String url) {
        return request("lengthenURL", LengthenURLResponse.class, "url", url);
    }

    /** Result of an UpdateAccountRequest. */
    public interface UpdateCallback {
        void success();

        /** The server's message, or null when it gave none. */
        void failure(String message);
    }

    /**
     * Sends the profile fields; the observer hears of the outcome on the main thread, and on success
     * the user is saved once the observer has updated its account.
     */
    public class UpdateAccountRequest {
        public UpdateCallback observer;
        public String name;
        public String avatarUrl;
        public String description;
        public String username;
        private final User user;

        public UpdateAccountRequest(User user) {
            this.user = user;
        }

        public void execute() {
            request("updateAccount", JsonObject.class, "name", name, "username", username, "description", description, "avatarUrl", avatarUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(reply -> {
                        observer.success();
                        // The observer takes the values into the account from the main thread's
                        // queue; the user is saved after that.
                        manager.post(user::save);
                    }, e -> observer.failure(e instanceof FlapException ? ((FlapException) e).serverMessage : null));
        }
    }

    /** Sets the user's profile private or public; the reply holds the server's value. */
    public Observable<UserInfo> updateUserProfilePrivacy(boolean privateProfile) {
        return request("updateProfilePrivacy", UserInfo.class, "privateProfile", privateProfile);
    }

    /** Sets the user's e-mail address; the server sends it a confirmation mail. */
    @SuppressWarnings("unchecked")
    public Observable<FlapObjectResult<String>> updateEmail(String email) {
        return (Observable<FlapObjectResult<String>>) (Observable<?>) request("updateEmail", FlapObjectResult.class, "email", email);
    }

    /** The user's sections as the server lists them. */
    public Observable<TocSection[]> sections() {
        return request("sections", TocSection[].class);
    }

    /** The topics and sources offered under a section or topic; "" for the whole guide. */
    public Observable<ContentGuideResponse> getContentGuide(String remoteId) {
        return request("contentGuide", ContentGuideResponse.class, "section", remoteId);
    }

    /** Makes a board; a title the user already has is refused as BoardExistsException. */
    public Observable<BoardsResponse> createBoard(String title, String topicId, List<String> topicIds) {
        return request("createBoard", BoardsResponse.class, "title", title, "topicid", topicId, "topics", topicIds)
                .onErrorResumeNext(e -> Observable.error(e instanceof FlapException
                        && "board_exists".equals(((FlapException) e).serverMessage) ? new BoardExistsException(title) : e));
    }

    /** Puts a section made on the device on the user's list on the server. */
    public Observable<TocSection> syncSection(Section section) {
        return request("syncSection", TocSection.class, "section", section.tocSection).doOnNext(toc -> section.localOnly = false);
    }

    public Observable<FeedItem[]> sectionFeed(String remoteId) {
        return request("sectionFeed", FeedItem[].class, "section", remoteId);
    }

    public Observable<String[]> notifications() {
        return request("notifications", String[].class);
    }

    /** Topics and sources whose title holds the text. */
    public Observable<TopicInfo[]> search(String text) {
        return request("search", TopicInfo[].class, "q", text);
    }
}
