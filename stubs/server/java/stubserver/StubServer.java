// Stand-in for the platform server: a small HTTP/JSON server on loopback for the app's SDK, its data in
// memory, seeded from stubs/server/seed.json. It is not the real service; see README.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes requests "/{environment}/{path}" to the endpoints of each area, checking the API key of the environment
 * and, for routes that need it, the session token; logs one line per request.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8765;
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A route's work: returns the answer to serialize, or null for an empty answer. */
    public interface Handler {
        Object handle(Request request) throws ApiError;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean needsToken;
        final Handler handler;

        Route(String method, String path, boolean needsToken, Handler handler) {
            this.method = method;
            this.needsToken = needsToken;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private static StubServer sShared;

    private final List<Route> routes = new ArrayList<>();
    private final File seedFile;
    private Store store;
    private HttpServer http;

    public StubServer(File seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
        Endpoints.register(this);
    }

    /** The server of this JVM on the default port and the project's seed, started at the first call. */
    public static synchronized StubServer shared() throws IOException {
        if (sShared == null) {
            sShared = new StubServer(new File("stubs/server/seed.json"));
            sShared.start(DEFAULT_PORT);
        }
        return sShared;
    }

    /** Reload the data from the seed, forgetting what requests changed. */
    public synchronized void reset() throws IOException {
        store = new Store(JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(seedFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public Store store() {
        return store;
    }

    public void route(String method, String path, boolean needsToken, Handler handler) {
        routes.add(new Route(method, path, needsToken, handler));
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.createContext("/files/", this::serveFile);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        System.out.println("[server] listening on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        String uriPath = exchange.getRequestURI().getRawPath();
        try {
            answer = dispatch(exchange, uriPath);
        } catch (ApiError e) {
            code = e.code;
            answer = GSON.toJson(e.toStatus());
        } catch (RuntimeException e) {
            code = 500;
            answer = GSON.toJson(new ApiError(500, "UNKNOWN", String.valueOf(e)).toStatus());
            e.printStackTrace();
        }
        respond(exchange, code, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The files that media, pages and images point at, from stubs/server/files. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(new File(seedFile.getParentFile(), "files"),
                new File(exchange.getRequestURI().getPath()).getName());
        byte[] bytes = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
        String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=" + file.getName());
        respond(exchange, file.isFile() ? 200 : 404, type != null ? type : "application/octet-stream", bytes);
    }

    /** Send the answer and log the request's line. */
    private static void respond(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String dispatch(HttpExchange exchange, String uriPath) throws ApiError, IOException {
        String[] parts = uriPath.replaceFirst("^/", "").split("/", 2);
        if (parts.length < 2)
            throw new ApiError(404, "NOT_FOUND", "No such path");
        String environment = parts[0];
        String path = parts[1];
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches())
                continue;
            Request request = new Request();
            request.environment = environment;
            for (int i = 0; i < route.names.size(); i++)
                request.params.put(route.names.get(i), decode(m.group(i + 1)));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            request.clientCode = exchange.getRequestHeaders().getFirst("X-Client-Code");
            String body = read(exchange.getRequestBody());
            request.body = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            synchronized (this) {
                request.store = store;
                store.checkApiKey(environment, exchange.getRequestHeaders().getFirst("X-Api-Key"));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : request.query.get("token");
                request.session = store.session(token);
                if (route.needsToken && request.session == null)
                    throw new ApiError(401, "INVALID_TOKEN", "Missing or expired token");
                Object result = route.handler.handle(request);
                return result == null ? "" : GSON.toJson(result);
            }
        }
        throw new ApiError(404, "NOT_FOUND", "No route for " + exchange.getRequestMethod() + " " + path);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A request as the endpoints see it. */
    public static class Request {
        public String environment;
        public String clientCode;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public JsonElement body;
        public Store.Session session;
        public Store store;

        public JsonObject bodyObject() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        /** The signed-in user's record; fails for a session of the application alone. */
        public JsonObject user() throws ApiError {
            if (session == null || session.username == null)
                throw new ApiError(401, "INVALID_USER", "No user is signed in");
            JsonObject user = store.user(session.username);
            if (user == null)
                throw new ApiError(401, "INVALID_TOKEN", "The user no longer exists");
            return user;
        }

        public long idParam(String name) throws ApiError {
            try {
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "INVALID_REQUEST", "Not an id: " + params.get(name));
            }
        }
    }

    /** An error answer: HTTP code and status. */
    public static class ApiError extends Exception {
        final int code;
        final String statusType;

        public ApiError(int code, String statusType, String message) {
            super(message);
            this.code = code;
            this.statusType = statusType;
        }

        JsonObject toStatus() {
            JsonObject status = new JsonObject();
            status.addProperty("statusType", statusType);
            status.addProperty("message", getMessage());
            return status;
        }
    }

    /** Run the server alone: {@code StubServer [port] [seed.json]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer(new File(args.length > 1 ? args[1] : "stubs/server/seed.json")).start(port);
    }
}
