package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's purchase-registration server (IFS, "RVS"), host rvs.publisher.example
 * (R.string.rvs_url). JDK only; called by {@link StubServer#handle} for that host.
 *
 * <p>The products it knows are in its data folder, stubs/server/rvs/products.properties (-Dstub.rvs):
 * {@code issue.<sku> = <issue id>} and {@code subscription.<sku> = <months>}. What it records at run time
 * goes to &lt;-Dstub.work&gt;/rvs/: users.txt (one user id a line) and purchases.txt (user, magazine, product,
 * token, purchase time in ms; tab-separated). Every answer is read back from those files.
 * <ul>
 *   <li>POST api/Authentication/RegisterAnonymousUser: registers a new user, answers its id as a JSON string.
 *   <li>GET api/Purchase/GetUserIdForSellerReceipt?sellerReceipt=TOKEN: the user that registered a purchase
 *       with that token (JSON string), 404 if none did.
 *   <li>POST api/Purchase/StoreGooglePurchase, JSON {UserId, MagazineId, ProductId, PurchaseToken,
 *       PurchaseDate "yyyy/MM/dd'T'HH:mm:ss"}: records the purchase of a known user and product;
 *       answers {"SubscriptionEndDate": ms} for a subscription (purchase date + its months), {} otherwise;
 *       404 for an unknown user or product.
 *   <li>GET api/ContentAccess/MergedFromAllSellers/USER/MAGAZINE: {"AllowedIssuesIds": issues of the user's
 *       issue purchases, "LastSubscriptionStartDate"/"LastSubscriptionEndDate": window of the user's latest
 *       subscription purchase, yyyy-MM-dd'T'HH:mm:ss'Z' in UTC}; 404 for an unknown user.
 * </ul>
 */
final class Rvs {
    static final String HOST = "rvs.publisher.example";

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\d.]+))");

    private Rvs() {}

    static synchronized StubServer.Route answer(String method, String path, String query, byte[] body) throws IOException {
        if (method.equals("POST") && path.equals("/api/Authentication/RegisterAnonymousUser")) {
            String user = UUID.randomUUID().toString();
            append("users.txt", user);
            return json("\"" + user + "\"");
        }
        if (method.equals("GET") && path.equals("/api/Purchase/GetUserIdForSellerReceipt") && query != null
                && query.startsWith("sellerReceipt=")) {
            String token = query.substring("sellerReceipt=".length());
            for (String[] p : purchases()) {
                if (p[3].equals(token)) return json("\"" + p[0] + "\"");
            }
            return notFound("no purchase with token " + token);
        }
        if (method.equals("POST") && path.equals("/api/Purchase/StoreGooglePurchase")) {
            return storePurchase(new String(body, StandardCharsets.UTF_8));
        }
        String merged = "/api/ContentAccess/MergedFromAllSellers/";
        if (method.equals("GET") && path.startsWith(merged) && path.split("/").length == 6) {
            String[] ids = path.substring(merged.length()).split("/");
            return entitlements(ids[0], ids[1]);
        }
        return notFound("no such method " + method + " " + path);
    }

    private static StubServer.Route storePurchase(String body) throws IOException {
        Properties f = new Properties();
        Matcher m = FIELD.matcher(body);
        while (m.find()) f.setProperty(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String user = f.getProperty("UserId", "");
        String product = f.getProperty("ProductId", "");
        if (!users().contains(user)) return notFound("unknown user " + user);
        Properties products = products();
        if (products.getProperty("issue." + product) == null && products.getProperty("subscription." + product) == null) {
            return notFound("unknown product " + product);
        }
        long purchaseTime;
        try {
            // the app sends the device's local time
            purchaseTime = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.ENGLISH).parse(f.getProperty("PurchaseDate", "")).getTime();
        } catch (ParseException e) {
            return new StubServer.Route(400, "text/plain", ("bad PurchaseDate in " + body).getBytes(StandardCharsets.UTF_8));
        }
        append("purchases.txt", String.join("\t", user, f.getProperty("MagazineId", ""), product,
                f.getProperty("PurchaseToken", ""), String.valueOf(purchaseTime)));
        String months = products.getProperty("subscription." + product);
        return json(months == null ? "{}" : "{\"SubscriptionEndDate\":" + endOf(purchaseTime, months) + "}");
    }

    private static StubServer.Route entitlements(String user, String magazine) throws IOException {
        if (!users().contains(user)) return notFound("unknown user " + user);
        Properties products = products();
        List<String> issueIds = new ArrayList<>();
        String[] lastSubscription = null;
        for (String[] p : purchases()) {
            if (!p[0].equals(user) || !p[1].equals(magazine)) continue;
            String issueId = products.getProperty("issue." + p[2]);
            if (issueId != null && !issueIds.contains(issueId)) issueIds.add(issueId);
            if (products.getProperty("subscription." + p[2]) != null
                    && (lastSubscription == null || Long.parseLong(p[4]) >= Long.parseLong(lastSubscription[4]))) {
                lastSubscription = p;
            }
        }
        StringBuilder out = new StringBuilder("{\"AllowedIssuesIds\":[").append(String.join(",", issueIds)).append("]");
        if (lastSubscription != null) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long start = Long.parseLong(lastSubscription[4]);
            long end = endOf(start, products.getProperty("subscription." + lastSubscription[2]));
            out.append(",\"LastSubscriptionStartDate\":\"").append(utc.format(new Date(start)))
                    .append("\",\"LastSubscriptionEndDate\":\"").append(utc.format(new Date(end))).append("\"");
        }
        return json(out.append("}").toString());
    }

    private static long endOf(long start, String months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.add(Calendar.MONTH, Integer.parseInt(months.trim()));
        return c.getTimeInMillis();
    }

    private static Properties products() throws IOException {
        Properties p = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(Paths.get(System.getProperty("stub.rvs", "stubs/server/rvs"), "products.properties"))) {
            p.load(r);
        }
        return p;
    }

    private static List<String> users() throws IOException {
        return lines("users.txt");
    }

    private static List<String[]> purchases() throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : lines("purchases.txt")) out.add(line.split("\t", -1));
        return out;
    }

    private static Path work(String name) throws IOException {
        Path dir = Paths.get(System.getProperty("stub.work", "target/stub"), "rvs");
        Files.createDirectories(dir);
        return dir.resolve(name);
    }

    private static List<String> lines(String name) throws IOException {
        Path f = work(name);
        return Files.exists(f) ? Files.readAllLines(f, StandardCharsets.UTF_8) : new ArrayList<>();
    }

    private static void append(String name, String line) throws IOException {
        Files.write(work(name), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static StubServer.Route json(String body) {
        return new StubServer.Route(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer.Route notFound(String why) {
        return new StubServer.Route(404, "text/plain", why.getBytes(StandardCharsets.UTF_8));
    }
}
