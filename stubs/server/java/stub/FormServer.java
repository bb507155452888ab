package stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the newsletter (data-capture) form handlers https://forms.example/datacapture_v3.php and
 * https://myapps.publisher.example/datacapture420758_v3.php: records every post and answers 200 when the form is
 * complete (the reader's names and email, the publication and device type filled in, submit=1), 400 otherwise.
 */
final class FormServer {
    private static final String[] FIELDS = {"firstname", "lastname", "email", "publication", "devicetype"};
    private static final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

    private FormServer() {}

    static StubServer.Route answer(String host, String method, String path, byte[] body) {
        if (!path.matches("/datacapture\\d*_v3\\.php") || !"POST".equals(method)) return null;
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        form.put("host", host);
        posts.add(form);
        for (String field : FIELDS) {
            if (form.getOrDefault(field, "").trim().isEmpty()) {
                return new StubServer.Route(400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean complete = "1".equals(form.get("submit"));
        return new StubServer.Route(complete ? 200 : 400, "text/plain", (complete ? "OK" : "not submitted").getBytes(StandardCharsets.UTF_8));
    }
}
