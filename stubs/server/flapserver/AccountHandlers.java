/*
 * Part of the server stand-in (see FlapServer): the account calls of the edit-profile screen and
 * the e-mail confirmation. State in memory, on the FlapServer's users.
 */
package flapserver;

import com.google.gson.JsonObject;

public class AccountHandlers {
    private final FlapServer server;

    public AccountHandlers(FlapServer server) {
        this.server = server;
        server.on("updateAccount", this::updateAccount);
        server.on("updateProfilePrivacy", this::updatePrivacy);
        server.on("updateEmail", this::updateEmail);
    }

    /** Name, username, bio and avatar; a username another user holds is refused. */
    private Object updateAccount(JsonObject request) throws FlapServer.Refused {
        FlapServer.UserRecord user = server.user(request);
        String name = FlapServer.string(request, "name");
        String username = FlapServer.string(request, "username");
        for (FlapServer.UserRecord other : server.users.values()) {
            if (other != user && username.equalsIgnoreCase(other.username)) {
                throw new FlapServer.Refused("The username " + username + " is taken");
            }
        }
        user.name = name;
        user.username = username;
        String description = FlapServer.string(request, "description");
        user.description = description == null ? "" : description;
        user.avatarUrl = FlapServer.string(request, "avatarUrl");
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return reply;
    }

    private Object updatePrivacy(JsonObject request) throws FlapServer.Refused {
        FlapServer.UserRecord user = server.user(request);
        user.privateProfile = request.get("privateProfile").getAsBoolean();
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("privateProfile", user.privateProfile);
        return reply;
    }

    /** Takes the address to confirm; one that is no e-mail address is answered with success false. */
    private Object updateEmail(JsonObject request) throws FlapServer.Refused {
        server.user(request);
        String email = FlapServer.string(request, "email");
        JsonObject reply = new JsonObject();
        boolean valid = email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        reply.addProperty("success", valid);
        if (valid) {
            reply.addProperty("result", email);
        } else {
            reply.addProperty("errormessage", "Not an e-mail address: " + email);
        }
        return reply;
    }
}
