package stub;

import com.google.gson.Gson;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the voucher server (https://services.apps.publisher.example/voucher/?vouchercode=..&publicationid=..
 * [&email=..]): checks the code against stubs/server/vouchers/vouchers.json (-Dstub.vouchers) for that
 * publication, counts and records each redemption (in memory) and answers {"status", "message"}.
 */
final class VoucherServer {
    private static final Map<String, Integer> used = new ConcurrentHashMap<>();
    private static final List<String> redemptions = new CopyOnWriteArrayList<>();

    private VoucherServer() {}

    @SuppressWarnings("unchecked")
    static StubServer.Route answer(String host, String path, String query) throws IOException {
        if (!"services.apps.publisher.example".equals(host) || !path.startsWith("/voucher")) return null;
        Map<String, String> q = DsbServer.query(query);
        String code = String.valueOf(q.get("vouchercode"));
        String file = System.getProperty("stub.vouchers", "stubs/server/vouchers") + "/vouchers.json";
        Map<String, Object> data = (Map<String, Object>) new Gson().fromJson(Files.readString(Paths.get(file)), Map.class);
        for (Object o : (List<Object>) data.get("vouchers")) {
            Map<String, Object> v = (Map<String, Object>) o;
            if (!v.get("code").equals(code) || !String.valueOf(((Double) v.get("publicationid")).longValue()).equals(q.get("publicationid"))) {
                continue;
            }
            int uses = used.merge(code, 1, Integer::sum);
            if (uses > ((Double) v.get("uses")).intValue()) {
                used.merge(code, -1, Integer::sum);
                return answer("used", "This voucher has already been redeemed.");
            }
            redemptions.add(code + " " + q.getOrDefault("email", "") + " " + System.currentTimeMillis());
            return answer("ok", String.valueOf(v.get("message")));
        }
        return answer("invalid", "This voucher code is not valid.");
    }

    private static StubServer.Route answer(String status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        return DsbServer.json(200, m);
    }
}
