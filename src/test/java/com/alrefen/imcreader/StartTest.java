package com.alrefen.imcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alrefen.imcreader.data.DatabaseHelper;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.Foreground;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import stub.Stub;

/** Job 1: the app starts, sets up its database and preferences, fetches and stores the feed, builds the storefront. */
public class StartTest extends AppTest {

    /**
     * Checks a whole first start. All five issues must be stored, including 201, and
     * application_name must hold the app's name. feed_last_modified must hold the feed's
     * lastmodified. The shelf must show every title and both Buy and Download labels.
     */
    @Test
    public void startFetchesTheFeedAndShowsTheShelf() throws Exception {
        startApp();
        // startApp only waits for the fragment's view to exist. The titles can appear later, so
        // the test waits for one of them.
        settleUntil(() -> shownTexts(main.allIssuesFragment.getView()).contains("Issue 101"));

        List<Issue> issues = OrmLiteIssueDAO.getInstance().getAllIssues(false);
        assertEquals(5, issues.size());
        assertNotNull(OrmLiteIssueDAO.getInstance().getIssue(201L));
        assertEquals(main.getString(R.string.app_name),
                OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("application_name"));
        assertEquals("1765900000", OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("feed_last_modified"));

        List<String> shown = shownTexts(main.allIssuesFragment.getView());
        for (String title : new String[] {"Issue 101", "Issue 102", "Issue 103", "Issue 104", "Special 201"}) {
            assertTrue(title + " on the shelf", shown.contains(title));
        }
        assertTrue("a paid issue offers Buy", shown.contains(main.getString(R.string.btn_txt_buy)));
        assertTrue("a free issue offers Download", shown.contains(main.getString(R.string.btn_txt_download)));
        // Carousel media can still be arriving after the start counts as done, so the test waits
        // for them instead of asserting at once.
        settleUntil(() -> !OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia().isEmpty());
    }

    /** Job 27: the refresh timer's end makes the next resume fetch the feed again. */
    @Test
    public void refreshTimerFetchesTheFeedAgainOnResume() throws Exception {
        startApp();
        // The count is taken first so that the wait below can tell a new fetch from the start's
        // own fetch.
        int fetches = feedFetches();
        // Idling the main looper fifteen minutes ahead runs the refresh timer's callback, which
        // sets needsStorefrontRefresh.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertTrue(MainActivity.needsStorefrontRefresh);
        // Pause then resume goes through onResume, where the set flag causes the fetch and is
        // cleared.
        controller.pause().resume();
        settleUntil(() -> feedFetches() > fetches);
        assertFalse(MainActivity.needsStorefrontRefresh);
    }

    /** Job 26: Google Analytics tracks the storefront; AppsFlyer is started with the dev key of the resources. */
    @Test
    public void analyticsAreStartedWithTheApp() throws Exception {
        startApp();
        // The tracker is checked through its GAv3 log line, which names the started activity's
        // class.
        assertTrue(ShadowLog.getLogsForTag("GAv3").stream().anyMatch(l -> l.msg.startsWith("activityStart " + MainActivity.class.getName())));
        assertEquals(main.getString(R.string.appsflyer_dev_key), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertNotNull("the SDK tracks the app's launches", Foreground.listener);
    }

    /** The feed parser's rules: which entries it skips, and when a stored issue is rebuilt. */
    @Test
    public void feedEntriesAreSkippedOrRebuiltByTheirKeys() throws Exception {
        startApp();
        JsonHelper json = new JsonHelper();
        // Three entries that must change nothing: issueid 0, a streaming issue with no url, and
        // 101 with the lastmodified already stored. The count therefore stays 5, and 101 keeps its
        // title.
        json.processIssuesJSON(JsonParser.parseString("{\"issues\": ["
                + "{\"issueid\": 0, \"issuetitle\": \"no id\", \"description\": \"\"},"
                + "{\"issueid\": 301, \"saledate\": 1765000000, \"issuetitle\": \"streaming, no url\", \"description\": \"\", \"hasstreamingissu\": 1},"
                + "{\"issueid\": 101, \"lastmodified\": 1765900000, \"issuetitle\": \"same timestamp\", \"description\": \"\"}"
                + "]}").getAsJsonObject());
        assertEquals(5, OrmLiteIssueDAO.getInstance().getIssueCount());
        assertEquals("Issue 101", OrmLiteIssueDAO.getInstance().getIssue(101L).getTitle());

        // A later lastmodified rebuilds 101. Its HTML description is stored as text, so
        // "<p>new</p>" reads "new" once trimmed.
        json.processIssuesJSON(JsonParser.parseString("{\"issues\": [{\"issueid\": 101, \"lastmodified\": 1765999999, \"saledate\": 1765000000,"
                + " \"issuetitle\": \"Issue 101 republished\", \"description\": \"<p>new</p>\"}]}").getAsJsonObject());
        Issue republished = OrmLiteIssueDAO.getInstance().getIssue(101L);
        assertEquals("Issue 101 republished", republished.getTitle());
        assertEquals("new", republished.getDescription().trim());
        // kept in the last-modified column, where queries by it look
        assertEquals(1, DatabaseHelper.getInstance(main).getIssueDao().queryBuilder()
                .where().eq(Issue.FIELD_LAST_MODIFIED, 1765999999L).countOf());
    }

    /** A database of version 4, whose issue table has no lastPageIndex yet, is upgraded and takes the feed. */
    @Test
    public void aVersion4DatabaseIsUpgradedAndTakesTheFeed() throws Exception {
        // Creates the current schema, then drops lastPageIndex and sets version 4, so the next
        // open runs the upgrade from 4. Closing it first lets startApp open the database afresh.
        DatabaseHelper older = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = older.getWritableDatabase();
        db.execSQL("ALTER TABLE issue DROP COLUMN lastPageIndex");
        db.setVersion(4);
        older.close();
        startApp();
        assertEquals(5, OrmLiteIssueDAO.getInstance().getAllIssues(false).size());
    }

    /** A feed without its lastmodified, an issue without a description, a carousel entry without an action. */
    @Test
    public void feedWithoutOptionalKeysBuildsTheStorefront() throws Exception {
        String www = "stubs/server/www/feeds.publisher.example/";
        // Put before startApp so that the first fetch already gets the edited feed. The top
        // lastmodified and issue 103's description are removed, and one carousel entry keeps its
        // link but loses its action.
        Stub.put("http://feeds.publisher.example/feed.json", "application/json", read(www + "feed.json")
                .replaceFirst("\"lastmodified\": 1765900000,", "").replaceFirst("\"description\": \"<p>Issue 103[^\"]*\",", ""));
        Stub.put("http://feeds.publisher.example/interface.json", "application/json", read(www + "interface.json")
                .replace("\"action\": \"url\", \"link\": \"backissues\",", "\"link\": \"backissues\","));
        startApp();
        assertEquals(5, OrmLiteIssueDAO.getInstance().getIssueCount());
        // A missing description is stored as an empty string.
        assertEquals("", OrmLiteIssueDAO.getInstance().getIssue(103L).getDescription());
        assertNotNull(OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file"));
        // All seven carousel entries are still stored, including the one without an action.
        settleUntil(() -> OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia().size() == 7);
    }

    /** A feed image that could not be fetched is fetched when the interface feed is read again. */
    @Test
    public void feedImageThatFailedIsFetchedAgain() throws Exception {
        // The 404 is put before the start, so the first read of the interface feed cannot save the
        // splash image.
        Stub.put("http://feeds.publisher.example/interface/splash.png", 404, "text/plain", new byte[0]);
        startApp();
        File splash = new File(FileHelper.getDownloadDirectory("assets", false), "splash_screen_image.png");
        assertFalse(splash.exists());
        // Once the override is cleared, the image can be fetched, so reading the same interface
        // JSON again saves it.
        Stub.clear();
        new JsonHelper().processInterfaceJSON(JsonParser.parseString(read("stubs/server/www/feeds.publisher.example/interface.json")).getAsJsonObject());
        assertTrue(splash.isFile());
    }

    @After
    public void forgetServerChanges() {
        // Responses put with Stub.put would otherwise carry over into the next test.
        Stub.clear();
    }

    /**
     * The path is relative to the working directory the tests run in.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static int feedFetches() {
        int n = 0;
        // Counts feed requests among all the requests Stub recorded. The prefix match also counts
        // requests whose URL goes on past the feed path.
        for (String request : Stub.requests()) if (request.startsWith("GET http://feeds.publisher.example/feed.json")) n++;
        return n;
    }

    /**
     * Walks depth-first in child order. Buttons are TextViews, so their labels are gathered too,
     * which is how the Buy and Download labels are found.
     */
    static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
