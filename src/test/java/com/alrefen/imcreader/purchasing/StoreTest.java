/*
 * Base class for the purchase tests. Before and after every test it resets the static billing
 * inventory, the flag whose false value keeps purchases from completing, and the stubbed HTTP
 * responses. Its helpers list product prices, find a shelf button, pick an options-menu item, read
 * the showing dialog, filter recorded requests, call the purchase server directly and build a
 * catalogue feed. main, controller, startApp and settle come from AppTest, and the helpers that
 * read main must run after startApp.
 */
package com.alrefen.imcreader.purchasing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import com.alrefen.imcreader.AppTest;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.Inventory;
import com.alrefen.imcreader.purchasing.util.SkuDetails;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.Stub;

/** Base of the purchase tests: the billing stand-in starts empty and unpaid; test code lists prices and lets purchases pay. */
abstract class StoreTest extends AppTest {
    /**
     * Tests append paths to this base and match recorded requests by the prefix "METHOD " + RVS +
     * path.
     */
    static final String RVS = "https://rvs.publisher.example/";
    /**
     * DAY is in seconds, so callers multiply by 1000 for milliseconds: 10 * DAY * 1000 =
     * 864,000,000 ms.
     */
    static final long DAY = 24L * 60 * 60;

    /**
     * Running both before and after means static state left by one test, whether it passes or
     * fails, is cleared before the next one.
     */
    @Before
    @After
    public void emptyStore() {
        IabHelper.store = new Inventory();
        IabHelper.storeCompletesPurchases = false;
        Stub.clear();
    }

    /**
     * Micros are stored as a string in GBP, for example £2.49 as 2490000.
     */
    static void list(String sku, String price, long micros) {
        IabHelper.store.addSkuDetails(new SkuDetails(sku, price, String.valueOf(micros), "GBP"));
    }

    /**
     * Shelf items are tagged with their issue id as a string. An issue not yet on the shelf gives
     * a null here, which is why callers first settleUntil the tag is found.
     */
    View gridButton(long issueId) {
        return main.allIssuesFragment.getView().findViewWithTag(String.valueOf(issueId)).findViewById(R.id.gridItemButton);
    }

    /** Opens the options menu and selects the item with that title, as a user would. */
    void selectMenuItem(String title) {
        // A fresh menu is built on every call, so the items reflect the activity's current state.
        // The first item whose title matches exactly is selected.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                main.onOptionsItemSelected(item);
                return;
            }
        }
        // Fails the test when no item has that title, such as a menu item hidden in this state.
        throw new AssertionError("no menu item " + title);
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null for no dialog or a dismissed one, so settleUntil(latestDialogMessage() !=
        // null) waits for a dialog that is actually showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static List<String> requests(String start) {
        List<String> out = new ArrayList<>();
        // Each recorded request is a "METHOD URL" line, so a prefix also matches query strings and
        // longer paths.
        for (String r : Stub.requests()) if (r.startsWith(start)) out.add(r);
        return out;
    }

    /** Calls the stand-in purchase-registration server as another device of the same reader would. */
    static String rvs(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(RVS + path).openConnection();
        c.setRequestMethod(method);
        // With a body, the JSON is written as UTF-8 under a JSON content type.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        } else if (method.equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // getInputStream throws an IOException on an error status, so a failed server call fails
        // the test.
        try (InputStream in = c.getInputStream()) { in.transferTo(b); }
        return b.toString("UTF-8");
    }

    /** A catalogue issue as the feed gives it; saledate in seconds. */
    static String issue(long id, String productId, long saleDate, boolean free, boolean bonus) {
        // Only the id, product id, sale date and the free and subscriber flags vary. The flags are
        // sent as "1"/"0" strings, and the modified time, file and cover URLs are the same for
        // every issue.
        return "{\"issueid\": " + id + ", \"lastmodified\": 1765900000, \"saledate\": " + saleDate
                + ", \"productid\": \"" + productId + "\", \"issuetitle\": \"Issue " + id + "\", \"description\": \"<p>Issue " + id + "</p>\""
                + ", \"freeissue\": \"" + (free ? 1 : 0) + "\", \"freetosubscribers\": \"" + (bonus ? 1 : 0) + "\", \"hideissue\": \"0\", \"hidden\": 0"
                + ", \"pinchzoom\": \"1\", \"issueorientation\": 0, \"issueversion\": \"1.0\", \"backgroundcolour\": \"#FFFFFF\", \"hasstreamingissu\": 0"
                + ", \"filedownload\": [{\"filepath\": \"http://feeds.publisher.example/issues/103/103.zip\", \"filesize\": \"0\", \"timestamp\": 1765900000}]"
                + ", \"coverimage\": [{\"filepath\": \"http://feeds.publisher.example/covers/103.png\", \"filesize\": \"3402\", \"timestamp\": 1765900000}]"
                + ", \"issuescreenshots\": []}";
    }

    /** Serves a catalogue of the given issues and specials (JSON objects) in place of the sample one. */
    static void serveFeed(List<String> issues, List<String> specials) {
        // The feed points at the subscribe page and lists one subscription product. The issue and
        // special objects are joined with commas into their two arrays.
        Stub.put("http://feeds.publisher.example/feed.json", "application/json", "{\"lastmodified\": 1765900000,"
                + " \"interfacefeed\": \"http://feeds.publisher.example/interface.json\","
                + " \"morefromus\": \"http://feeds.publisher.example/morefromus.html?app=imcreader\","
                + " \"subscribepage\": \"http://feeds.publisher.example/subscribe.html\","
                + " \"androidsubslist\": [{\"productid\": \"com.alrefen.imcreader.sub.1month\", \"buttontitle\": \"1 month\"}],"
                + " \"issues\": [" + String.join(",", issues) + "], \"specialissues\": [" + String.join(",", specials) + "]}");
    }
}
