package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.AuthenticationToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Signs the session in with the server: the user's credentials (or social token) and the client code give a token.
 * With no user the token belongs to the application alone.
 */
public class AuthenticationService {

    /**
     * Hands the SDK the token of a social network's sign-in.
     */
    public interface SocialTokenHandler {
        String getToken(Drarivio.SocialType socialType);
    }

    private static SocialTokenHandler sSocialTokenHandler;

    public static void setSocialTokenHandler(SocialTokenHandler handler) {
        sSocialTokenHandler = handler;
    }

    /**
     * Get a token for the session.
     *
     * @param force sign in again even if the session holds a valid token
     */
    public static void authenticate(final boolean force, final Callback<Void> callback) {
        ServiceClient.inBackground(() -> {
            try {
                if (force || Drarivio.getToken() == null || !Drarivio.getToken().isValid())
                    authenticateNow();
                ServiceClient.deliver(callback, null, null);
            } catch (Exception e) {
                ServiceClient.deliver(callback, null, e);
            }
        });
    }

    static synchronized void authenticateNow() throws Exception {
        String username = Drarivio.getUsername();
        String clientCode = Drarivio.getClientCode();
        Map<String, String> credentials = new HashMap<>();
        credentials.put("username", username);
        credentials.put("password", Drarivio.getPassword());
        credentials.put("socialType", Drarivio.getSocialType().name());
        if (Drarivio.getSocialType() != Drarivio.SocialType.NONE && sSocialTokenHandler != null)
            credentials.put("socialToken", sSocialTokenHandler.getToken(Drarivio.getSocialType()));
        AuthenticationToken token = ServiceClient.execute("POST", "authenticate", credentials, AuthenticationToken.class, false);
        // keep the token only if the session did not change (another user or client code) meanwhile
        if (Objects.equals(username, Drarivio.getUsername()) && Objects.equals(clientCode, Drarivio.getClientCode()))
            Drarivio.setToken(token);
    }
}
