/*
 * Sends JSON requests to the server on a shared thread pool and hands each result or failure to a
 * callback on the main thread. The verb helpers and call all go through execute. When the session
 * token is missing or invalid, execute signs in first. If the server still answers with an
 * invalid-token status, it signs in once more and repeats the request. request builds the URL from
 * the base URL, path and query pairs, sets the headers and writes the body as JSON. It turns codes
 * of 400 and above into StatusCodeException. deliver posts the outcome to the main looper.
 */
package com.drarivio.sdk.services;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.drarivio.sdk.entities.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the platform server over HTTP with JSON on a background thread and delivers the result to a
 * {@link Callback} on the main thread. Requests carry the API key, and the session's token when authenticated.
 */
final class ServiceClient {

    /**
     * A cached pool reuses idle threads and starts a new one when none is free, so several
     * requests can run at once, with no order between them.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker finished the
     * request.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ServiceClient() {
    }

    /**
     * The query varargs are name and value pairs, for example ("page", "2", "size", "10").
     */
    static <T> void get(String path, Type resultType, Callback<T> callback, String... query) {
        call("GET", path, null, resultType, true, callback, query);
    }

    static <T> void post(String path, Object body, Type resultType, Callback<T> callback, String... query) {
        call("POST", path, body, resultType, true, callback, query);
    }

    static <T> void put(String path, Object body, Type resultType, Callback<T> callback, String... query) {
        call("PUT", path, body, resultType, true, callback, query);
    }

    /**
     * Void.class makes request return null without reading the body as a result.
     */
    static <T> void delete(String path, Callback<T> callback, String... query) {
        call("DELETE", path, null, Void.class, true, callback, query);
    }

    /**
     * Run a request in the background.
     *
     * @param query name and value pairs; a pair whose value is null is left out
     */
    static <T> void call(final String method, final String path, final Object body, final Type resultType,
                         final boolean authenticated, final Callback<T> callback, final String... query) {
        // request does blocking network I/O on the calling thread, so the whole exchange runs on
        // the pool.
        inBackground(() -> {
            try {
                T result = execute(method, path, body, resultType, authenticated, query);
                deliver(callback, result, null);
            } catch (Exception e) {
                Drarivio.log(method + " " + path + " failed: " + e);
                deliver(callback, null, e);
            }
        });
    }

    static void inBackground(Runnable task) {
        sExecutor.execute(task);
    }

    /**
     * Run a request on this thread, authenticating first when the session has no valid token.
     */
    @SuppressWarnings("unchecked")
    static <T> T execute(String method, String path, Object body, Type resultType, boolean authenticated, String... query)
            throws Exception {
        // authenticateNow runs on this same thread before the request, so the Authorization header
        // below can use the token it leaves.
        if (authenticated && (Drarivio.getToken() == null || !Drarivio.getToken().isValid()))
            AuthenticationService.authenticateNow();
        try {
            return (T) request(method, path, body, resultType, authenticated, query);
        } catch (StatusCodeException e) {
            // Only an authenticated request whose error body parsed to INVALID_TOKEN is retried.
            // If the second attempt fails too, its exception propagates, so there is never a loop.
            if (!authenticated || e.getStatus() == null || e.getStatus().getStatusType() != Status.StatusType.INVALID_TOKEN)
                throw e;
            // the token expired on the server: sign in again once
            AuthenticationService.authenticateNow();
            return (T) request(method, path, body, resultType, true, query);
        }
    }

    private static Object request(String method, String path, Object body, Type resultType, boolean authenticated,
                                  String... query) throws IOException, StatusCodeException {
        Uri.Builder uri = Uri.parse(Drarivio.getBaseUrl() + path).buildUpon();
        // The loop reads pairs, so a trailing name without a value is ignored. For example
        // ("token", null, "a", "1") sends only a=1.
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null)
                uri.appendQueryParameter(query[i], query[i + 1]);
        }
        Drarivio.log(method + " " + uri);

        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            // A connect over 15 s or a read over 30 s throws a SocketTimeoutException, which
            // reaches the callback as a failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Api-Key", Drarivio.getApiKey());
            // The client code header is sent only when one is set.
            if (Drarivio.getClientCode() != null)
                connection.setRequestProperty("X-Client-Code", Drarivio.getClientCode());
            if (authenticated && Drarivio.getToken() != null)
                connection.setRequestProperty("Authorization", "Bearer " + Drarivio.getToken().getToken());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(Drarivio.getGson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }

            // getResponseCode sends the request. For codes of 400 and above the body comes from
            // the error stream, because getInputStream throws for those.
            int code = connection.getResponseCode();
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400) {
                Status status = null;
                // Non-JSON error bodies make Gson throw. status then stays null and the exception
                // message falls back to "HTTP " plus the code.
                try {
                    status = Drarivio.getGson().fromJson(text, Status.class);
                } catch (RuntimeException ignored) {
                    // not a status body
                }
                throw new StatusCodeException(code, status);
            }
            // An empty body gives null for any result type, not only Void.
            if (resultType == Void.class || text.isEmpty())
                return null;
            // A JSON string body such as "abc" in quotes is unwrapped to abc without the quotes.
            if (resultType == String.class)
                return Drarivio.getGson().fromJson(text, com.google.gson.JsonElement.class).getAsString();
            return Drarivio.getGson().fromJson(text, resultType);
        } finally {
            // Runs on every path, including thrown status errors.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body; that becomes an empty string.
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // buffer reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }

    /**
     * Hand a result or failure to the callback on the main thread.
     */
    static <T> void deliver(final Callback<T> callback, final T result, final Throwable failure) {
        // With no callback the request is fire and forget, and its outcome is only logged.
        if (callback == null)
            return;
        sMainHandler.post(() -> {
            // The failure is checked first; on failure the result is always null.
            if (failure != null)
                callback.onFailure(failure);
            else
                callback.onSuccess(result);
        });
    }
}
