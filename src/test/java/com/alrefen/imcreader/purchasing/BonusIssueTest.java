/*
 * Tests of the bonus issue screen, with a feed set up before each test that holds issue 103 and
 * bonus issue 501. shown() waits for a visible BonusIssueFragment whose view exists and whose
 * routeForBonusIssue is set, and the tests check which REQUEST_CODE_ROUTE constant it chose. The
 * route follows state kept between runs: the bonus issue's bought flag and the preference flags in
 * OrmLitePreferenceDAO. reopenApp destroys MainActivity and builds a new one so the start checks
 * run again. requests(FORM) counts the form posts, and formPosted waits until they have been
 * answered.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.storefront.BonusIssueFragment;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import stub.Stub;

/** Job 14: the bonus issue screen, shown when its checks say so; each route does its job and closes it. */
public class BonusIssueTest extends StoreTest {
    /**
     * The issue id of the bonus issue in the feed.
     */
    static final long BONUS = 501;
    /**
     * The form request in the "METHOD url" form that requests() matches against.
     */
    static final String FORM = "POST https://myapps.publisher.example/datacapture420758_v3.php";

    @Before
    public void catalogueWithABonusIssue() {
        // Dates are in seconds since the epoch: issue 103 is 30 days back and the bonus issue 10
        // days back, and only the bonus entry has the last flag set.
        long now = System.currentTimeMillis() / 1000;
        serveFeed(Arrays.asList(issue(103, "com.alrefen.imcreader.issue103", now - 30 * DAY, false, false),
                issue(BONUS, "com.alrefen.imcreader.bonus501", now - 10 * DAY, false, true)), Collections.emptyList());
    }

    private BonusIssueFragment bonusScreen() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a fragment that is added and not hidden counts, so a removed or hidden screen
            // reads as closed (null).
            if (f instanceof BonusIssueFragment && f.isAdded() && !f.isHidden()) return (BonusIssueFragment) f;
        }
        return null;
    }

    private BonusIssueFragment shown() throws Exception {
        // A non-empty route shows the screen has made its choice; reading it earlier could find it
        // still empty.
        settleUntil(() -> bonusScreen() != null && bonusScreen().getView() != null && !bonusScreen().routeForBonusIssue.isEmpty());
        return bonusScreen();
    }

    /** The reader leaves the app and opens it again. */
    private void reopenApp() throws Exception {
        settle(3000); // the purchases restored at start have answered
        // The whole lifecycle is torn down, and main is reassigned so that cellButton, bonusScreen
        // and the other helpers see the new activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @Test
    public void shownAtStartItClosesAndFromABuyButtonItBuys() throws Exception {
        startApp();
        BonusIssueFragment screen = shown();
        // On a first start the screen takes route 1 and labels its image with the no-price text.
        assertEquals(BonusIssueFragment.REQUEST_CODE_ROUTE_1, screen.routeForBonusIssue);
        assertEquals(main.getString(R.string.bonus_issue_image1_no_price),
                ((TextView) screen.getView().findViewById(R.id.bonusIssueTextLabel1)).getText().toString());
        screen.bonusCancelButtonContainer.performClick();
        settleUntil(() -> bonusScreen() == null);

        // buying the bonus issue offers the screen (once) with its Buy
        main.buyIssue(OrmLiteIssueDAO.getInstance().getIssue(BONUS));
        screen = shown();
        assertEquals(BonusIssueFragment.REQUEST_CODE_ROUTE_1B, screen.routeForBonusIssue);
        screen.bonusIssueBuyButton.performClick();
        settleUntil(() -> bonusScreen() == null && latestDialogMessage() != null);
        assertEquals("There was a problem trying to complete your purchase. Please try again later.", latestDialogMessage());
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(BONUS).isIssueBought());
    }

    @Test
    public void itsRoutesRemindClaimAndSubscribe() throws Exception {
        startApp();
        // Remind Me only closes the screen, so the next start offers route 1 again.
        shown().bonusIssueRemindMeButton.performClick();
        settleUntil(() -> bonusScreen() == null);

        reopenApp();
        BonusIssueFragment screen = shown();
        assertEquals(BonusIssueFragment.REQUEST_CODE_ROUTE_1, screen.routeForBonusIssue);
        ((EditText) screen.getView().findViewById(R.id.bonusIssueFirstName)).setText("Ann");
        ((EditText) screen.getView().findViewById(R.id.bonusIssueLastName)).setText("Reader");
        ((EditText) screen.getView().findViewById(R.id.bonusIssueEmailAddress)).setText("ann@reader.example");
        // Registering with all three fields filled marks the bonus issue bought and then posts the
        // form.
        screen.bonusIssueRegisterButton.performClick();
        settleUntil(() -> bonusScreen() == null);
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(BONUS).isIssueBought());
        settleUntil(() -> !requests(FORM).isEmpty());

        // an owned bonus issue is not offered again
        int feeds = requests("GET http://feeds.publisher.example/feed.json").size();
        reopenApp();
        settleUntil(() -> requests("GET http://feeds.publisher.example/feed.json").size() > feeds);
        settle(1000);
        assertNull(bonusScreen());

        // not subscribed, email known: the screen sends the reader to subscribe
        Issue bonus = OrmLiteIssueDAO.getInstance().getIssueFresh(BONUS);
        // Clearing the bought flag and setting datacapturesent is the state that leads to route 4.
        bonus.setIssueBought(false);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(bonus);
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("datacapturesent", true);
        reopenApp();
        screen = shown();
        assertEquals(BonusIssueFragment.REQUEST_CODE_ROUTE_4, screen.routeForBonusIssue);
        screen.bonusIssueRegisterButton.performClick();
        // The looper is idled for one second, and the screen must then be gone with the pager on
        // the subscribe tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(bonusScreen());
        assertEquals(MainActivity.TAB_SUBSCRIBE, ((ViewPager) main.findViewById(R.id.mainViewPager)).getCurrentItem());
    }

    private static boolean pref(String name) {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(name);
    }

    /** Posts of the form that have had their answer. */
    private void formPosted(int count) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        settleUntil(() -> requests(FORM).size() >= count && pool.getActiveCount() == 0);
        settle(100);
    }

    @Test
    public void detailsThatFailToGoAreSentAgainToASubscriberWithTheEntitlement() throws Exception {
        list("com.alrefen.imcreader.bonus501", "US$2.99", 2990000);
        Stub.put("https://myapps.publisher.example/datacapture420758_v3.php", 503, "text/plain", new byte[0]);
        startApp();
        BonusIssueFragment screen = shown();
        ((EditText) screen.getView().findViewById(R.id.bonusIssueFirstName)).setText("Ann");
        ((EditText) screen.getView().findViewById(R.id.bonusIssueLastName)).setText("Reader");
        ((EditText) screen.getView().findViewById(R.id.bonusIssueEmailAddress)).setText("ann@reader.example");
        screen.bonusIssueRegisterButton.performClick();
        formPosted(1);
        // After the failed post, neither sent flag is set, but dataformcaptured records that the
        // details were kept.
        assertFalse(pref("datacapturesent") || pref("bonusissuesent"));
        assertTrue(pref("dataformcaptured"));

        // the newsletter form has sent them since; the reader subscribes: the screen sends the stored details
        for (String p : new String[] {"datacapturesent", "usetestsubscriber", "testsubscriberstatus"}) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(p, true);
        }
        Issue bonus = OrmLiteIssueDAO.getInstance().getIssueFresh(BONUS);
        bonus.setIssueBought(false);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(bonus);
        int posts = requests(FORM).size();
        reopenApp();
        screen = shown();
        assertEquals(BonusIssueFragment.REQUEST_CODE_ROUTE_3, screen.routeForBonusIssue);
        assertEquals(main.getString(R.string.bonus_issue_image3, "US$17.94"),
                ((TextView) screen.getView().findViewById(R.id.bonusIssueTextLabel1)).getText().toString());
        // Showing route 3 posts the stored details once more on its own; the post still gets 503,
        // so bonusissuesent stays false.
        formPosted(posts + 1);
        assertFalse(pref("bonusissuesent"));

        // With the stub answering 200, the next start's post succeeds and sets bonusissuesent.
        Stub.put("https://myapps.publisher.example/datacapture420758_v3.php", 200, "text/plain", new byte[0]);
        reopenApp();
        shown();
        settleUntil(() -> pref("bonusissuesent"));
        String last = requests(FORM).get(requests(FORM).size() - 1);
        // The last post must carry the bonus issue entitlement id as its publication field.
        assertTrue(last, last.contains("publication=" + main.getString(R.string.bonus_issue_entitlement_id)));
    }
}
