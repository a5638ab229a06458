/*
 * Stand-in for the GraphQL video API server that SyncbakAPIHelper talks to, which can't be had
 * here. It is not that server: it checks the two signed tokens and answers only the two
 * operations the helper sends, from its own channel data in stubs/channels.tsv.
 *
 *   java stubs/GraphQLApiStub.java PORT
 *
 * then point the app at it with -Dsyncbak.url=http://127.0.0.1:PORT/graphql. Tests start it
 * in-process (stubs/ is a test source root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GraphQLApiStub {

    /** The placeholder key and secret of src/main/res/values/strings.xml. */
    public static final String API_KEY = "placeholder-api-key";
    public static final String SECRET = "placeholder-secret-of-at-least-32-bytes";

    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");
    private static final Pattern GRAPHQL_ARGUMENT = Pattern.compile("(\\w+)\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[\\w.-]+)");
    private static final Pattern LIVE_CHANNEL = Pattern.compile("liveChannel\\s*\\(([^)]*)\\)");
    private static final Pattern STREAM_URL = Pattern.compile("streamUrl\\s*\\(([^)]*)\\)");
    private static final Pattern AD_CONTEXT = Pattern.compile("updateLiveChannelAdContext\\s*\\(([^)]*)\\)");

    /** Every ad context received, in order: its arguments and the api-token's deviceId and deviceType. */
    public final List<Map<String, String>> adContexts = new CopyOnWriteArrayList<>();

    private final String secret;
    private final Map<String, String[]> channels = new HashMap<>();
    private final HttpServer server;

    /** port 0 takes a free one; secret signs tokens whose kid is API_KEY. */
    public GraphQLApiStub(int port, String secret) throws IOException {
        this.secret = secret;
        for (String line : Files.readAllLines(Paths.get("stubs", "channels.tsv"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] fields = line.split("\t");
                channels.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/graphql", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GraphQLApiStub stub = new GraphQLApiStub(Integer.parseInt(args[0]), SECRET);
        System.out.println("GraphQL API stand-in on http://127.0.0.1:" + stub.port() + "/graphql");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> api = verify(exchange.getRequestHeaders().getFirst("api-token"));
        Map<String, String> signature = verify(exchange.getRequestHeaders().getFirst("query-signature-token"));
        if (!"POST".equals(exchange.getRequestMethod()) || api == null || signature == null
                || !md5Hex(body).equals(signature.get("hash"))
                || !Objects.equals(api.get("deviceId"), signature.get("deviceId"))) {
            respond(exchange, 401, "{\"errors\":[{\"message\":\"invalid or expired token\"}]}");
            return;
        }
        String query = jsonFields(new String(body, StandardCharsets.UTF_8)).getOrDefault("query", "");
        Matcher channelQuery = LIVE_CHANNEL.matcher(query);
        Matcher adContext = AD_CONTEXT.matcher(query);
        if (query.trim().startsWith("mutation") && adContext.find()) {
            Map<String, String> context = arguments(adContext.group(1));
            context.put("deviceId", api.get("deviceId"));
            context.put("deviceType", api.get("deviceType"));
            adContexts.add(context);
            System.out.println("ad context: " + context);
            boolean known = channels.containsKey(context.get("liveChannelId"));
            respond(exchange, 200, "{\"data\":{\"updateLiveChannelAdContext\":{\"code\":" + (known ? 200 : 404)
                    + ",\"success\":" + known + ",\"message\":\"" + (known ? "ad context updated" : "unknown live channel") + "\"}}}");
        } else if (channelQuery.find()) {
            String[] channel = channels.get(arguments(channelQuery.group(1)).get("id"));
            Matcher streamUrl = STREAM_URL.matcher(query);
            String expiresIn = streamUrl.find() ? arguments(streamUrl.group(1)).getOrDefault("expiresIn", "300") : "300";
            String liveChannel = channel == null ? "null" : "{\"id\":\"" + channel[0] + "\",\"title\":\"" + channel[1]
                    + "\",\"callsign\":\"" + channel[2] + "\",\"streamUrl\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/live/" + channel[0] + "/" + channel[2].toLowerCase() + ".m3u8?expiresIn=" + expiresIn + "\"}";
            respond(exchange, 200, "{\"data\":{\"liveChannel\":" + liveChannel + "}}");
        } else {
            respond(exchange, 400, "{\"errors\":[{\"message\":\"unsupported query\"}]}");
        }
    }

    /** The claims of an HS256 JWT signed with the secret of its kid and not expired, else null. */
    private Map<String, String> verify(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            Map<String, String> header = jsonFields(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            if (!"HS256".equals(header.get("alg")) || !API_KEY.equals(header.get("kid"))) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            Map<String, String> claims = jsonFields(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            return Long.parseLong(claims.getOrDefault("exp", "0")) > now ? claims : null;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top-level fields of a flat JSON object, strings unquoted, others as written. */
    private static Map<String, String> jsonFields(String json) {
        return fields(JSON_FIELD.matcher(json));
    }

    /** The arguments of a GraphQL field, such as id:"101", expiresIn:300. */
    private static Map<String, String> arguments(String text) {
        return fields(GRAPHQL_ARGUMENT.matcher(text));
    }

    private static Map<String, String> fields(Matcher matcher) {
        Map<String, String> fields = new LinkedHashMap<>();
        while (matcher.find()) {
            String value = matcher.group(2);
            fields.putIfAbsent(matcher.group(1), value.startsWith("\"") ? unescape(value.substring(1, value.length() - 1)) : value);
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
