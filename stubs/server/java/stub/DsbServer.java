package stub;

import com.google.gson.Gson;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DSB subscriber API (https://dsb-api.example/apps-subscriptions-fabricmobile-v1/...):
 * sign in, token renewal, entitlements and subscription status. Users, their entitled SKUs, subscription and
 * token lifetime come from stubs/server/dsb/users.json (-Dstub.dsb); tokens are issued here and kept in memory.
 * A token past its lifetime is refused (401) until it is renewed; renewal swaps a known token for a new one.
 */
final class DsbServer {
    private static final String HOST = "dsb-api.example";
    private static final String BASE = "/apps-subscriptions-fabricmobile-v1/";

    private static final class Token {
        final String email; final long expires;
        Token(String email, long expires) { this.email = email; this.expires = expires; }
    }

    private static final Map<String, Token> tokens = new ConcurrentHashMap<>();

    private DsbServer() {}

    /** The answer for a DSB request, or null when the request is not one. */
    static StubServer.Route answer(String host, String path, String query, byte[] body) throws IOException {
        if (!HOST.equals(host) || !path.startsWith(BASE)) return null;
        Map<String, String> q = query(query);
        String op = path.substring(BASE.length());
        switch (op) {
            case "signinwithcredentials": {
                String text = new String(body, StandardCharsets.UTF_8);
                @SuppressWarnings("unchecked")
                Map<String, Object> credentials = (Map<String, Object>) new Gson().fromJson(text, Map.class).get("credentials");
                Map<String, Object> user = user(String.valueOf(credentials.get("emailAddress")));
                if (user == null) return json(404, map("error", "No such user"));
                if (!String.valueOf(user.get("password")).equals(credentials.get("password"))) return json(401, map("error", "Wrong password"));
                return json(200, map("authToken", issue(user)));
            }
            case "renewauthtoken": {
                Token old = tokens.remove(String.valueOf(q.get("authToken")));
                if (old == null) return json(401, map("error", "Unknown token"));
                return json(200, map("authToken", issue(user(old.email))));
            }
            case "entitlements":
            case "checkuserissubscribed": {
                Token t = tokens.get(String.valueOf(q.get("authToken")));
                if (t == null || t.expires < System.currentTimeMillis()) return json(401, map("error", "Token expired or unknown"));
                Map<String, Object> user = user(t.email);
                if (op.equals("checkuserissubscribed")) return json(200, map("subscribed", Boolean.TRUE.equals(user.get("subscribed"))));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("entitlements", user.get("entitlements"));
                out.put("promotions", user.containsKey("promotions") ? user.get("promotions") : new LinkedHashMap<>());
                return json(200, out);
            }
            default:
                return null;
        }
    }

    private static String issue(Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long seconds = ((Double) user.getOrDefault("tokenSeconds", 3600.0)).longValue();
        tokens.put(token, new Token(String.valueOf(user.get("email")), System.currentTimeMillis() + seconds * 1000));
        return token;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> user(String email) throws IOException {
        String file = System.getProperty("stub.dsb", "stubs/server/dsb") + "/users.json";
        Map<String, Object> data = (Map<String, Object>) new Gson().fromJson(Files.readString(Paths.get(file)), Map.class);
        for (Object u : (List<Object>) data.get("users")) {
            if (((Map<String, Object>) u).get("email").equals(email)) return (Map<String, Object>) u;
        }
        return null;
    }

    static Map<String, String> query(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    static StubServer.Route json(int status, Object body) {
        return new StubServer.Route(status, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
