package stub;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's side of the feed host: {@code POST /publish?issue=<id>} records that a new package
 * of that issue went up now. From then on every feed.json is answered as a feed generator would after such an
 * upload: the issue's "lastmodified" and its package's (filedownload) "timestamp" are that time in seconds, and the
 * feed's own "lastmodified" is no older. Forgotten on {@link StubServer#clear()}. JDK only.
 */
final class Publish {
    private static final Map<String, Long> published = new ConcurrentHashMap<>();

    private Publish() {}

    /** The answer to a request: the publish call itself, a feed with the published times, or served unchanged. */
    static StubServer.Route handle(String method, String path, String query, StubServer.Route served) {
        if ("POST".equals(method) && path.endsWith("/publish") && query != null && query.matches("issue=\\d+")) {
            published.put(query.substring("issue=".length()), System.currentTimeMillis() / 1000);
            return new StubServer.Route(200, "text/plain", "published".getBytes(StandardCharsets.UTF_8));
        }
        if (served == null || served.status != 200 || !path.endsWith("/feed.json") || published.isEmpty()) return served;
        String feed = new String(served.body, StandardCharsets.UTF_8);
        for (Map.Entry<String, Long> e : published.entrySet()) feed = stamp(feed, e.getKey(), e.getValue());
        return new StubServer.Route(200, served.contentType, feed.getBytes(StandardCharsets.UTF_8));
    }

    static void clear() { published.clear(); }

    /** Fields of an issue run from its "issueid" to the next issue's; the feed's own lastmodified comes first. */
    private static String stamp(String feed, String issueId, long time) {
        Matcher id = Pattern.compile("\"issueid\":\\s*" + issueId + "\\b").matcher(feed);
        if (!id.find()) return feed;
        int end = feed.indexOf("\"issueid\"", id.end());
        if (end < 0) end = feed.length();
        String issue = feed.substring(id.start(), end)
                .replaceFirst("(\"lastmodified\":\\s*)\\d+", "$1" + time)
                .replaceFirst("(\"filedownload\":\\s*\\[\\s*\\{[^}]*\"timestamp\":\\s*)\\d+", "$1" + time);
        feed = feed.substring(0, id.start()) + issue + feed.substring(end);
        Matcher top = Pattern.compile("\"lastmodified\":\\s*(\\d+)").matcher(feed);
        if (top.find() && Long.parseLong(top.group(1)) < time) {
            feed = feed.substring(0, top.start(1)) + time + feed.substring(top.end(1));
        }
        return feed;
    }
}
