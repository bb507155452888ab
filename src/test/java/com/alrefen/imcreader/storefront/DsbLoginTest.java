package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.purchasing.StoreUtilities;
import com.alrefen.imcreader.util.APSConfigurator;
import com.alrefen.imcreader.util.DSBUtilities;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stub.Stub;

/**
 * Jobs 20 and 30: the subscriber (DSB) login from the subscribe page, its entitlements and status, token
 * renewal; the APS configuration deciding whether the page's login link leads there.
 */
public class DsbLoginTest extends AccountsAppTest {

    @Test
    public void subscriberLogsInFromTheSubscribePageAndOwnsTheEntitledIssues() throws Exception {
        startApp();
        // The test waits for the APS configuration to read as DSB before clicking, because the
        // link leads to the login only under that type.
        settleUntil(() -> main.apsConfigurator.getExternalSubscriptionType() == APSConfigurator.ExternalSubscriptionType.DSB);
        // Issue 103 is paid, so before the login it must not be bought.
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());

        clickSubscribePageLink("login://xxxx");
        logIn("reader@publisher.example", "print-subscriber");

        // The entitlements unlock both a regular issue and a special.
        settleUntil(() -> OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought()
                && OrmLiteIssueDAO.getInstance().getIssueFresh(201L).isIssueBought());
        settleUntil(StoreUtilities::isDsbSubscriber);
        assertEquals(main.getString(R.string.main_dsb_login_done), ShadowToast.getTextOfLatestToast());
        assertEquals("reader@publisher.example", DSBUtilities.getDsbUsername());
    }

    /** The reader leaves the storefront before the login's answer: the answer leaves the gone storefront be. */
    @Test
    public void aLoginAnsweringAfterTheStorefrontIsLeftEndsWell() throws Exception {
        startApp();
        main.showDsbLoginScreen();
        logIn("reader@publisher.example", "print-subscriber");
        // The storefront is finished and destroyed while the login request is still out. The toast
        // then proves the answer arrived and was handled without the activity.
        main.finish();
        controller.pause().stop().destroy();
        settleUntil(() -> main.getString(R.string.main_dsb_login_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordOpensTheDsbPage() throws Exception {
        startApp();
        main.showDsbLoginScreen();
        // The neutral button is forgot password; it starts a browser intent for the fixed
        // endpoint.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(50);
        Intent browser = startedAction(Intent.ACTION_VIEW);
        assertEquals(DSBUtilities.DSB_FORGOT_PASSWORD_ENDPOINT, browser.getDataString());
    }

    @Test
    public void aWrongPasswordLogsNobodyIn() throws Exception {
        startApp();
        main.showDsbLoginScreen();
        logIn("reader@publisher.example", "guess");
        settleUntil(() -> main.getString(R.string.main_dsb_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed login stores no token and unlocks nothing.
        assertFalse(DSBUtilities.hasDsbToken());
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
    }

    @Test
    public void anExpiredTokenIsRenewedOnceWhenTheStorefrontRefreshes() throws Exception {
        startApp();
        main.showDsbLoginScreen();
        logIn("lapsed@publisher.example", "lapsed-subscriber"); // its tokens last a second
        settleUntil(() -> main.getString(R.string.main_dsb_login_done).equals(ShadowToast.getTextOfLatestToast()));
        // The lapsed account logs in and gets a token to renew, but it is not a subscriber.
        assertFalse(StoreUtilities.isDsbSubscriber());
        String firstToken = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("dsbToken");
        // Sleeping 1.1 s lets that token lapse before the refresh.
        Thread.sleep(1100);

        // Setting the flag and then cycling pause and resume is how the storefront is made to
        // refresh.
        MainActivity.needsStorefrontRefresh = true;
        controller.pause().resume();
        // A subscription check that carries any token other than the first shows the renewal has
        // already run.
        settleUntil(() -> Stub.requests().stream().anyMatch(r -> r.startsWith("GET https://dsb-api.example/")
                && r.contains("/checkuserissubscribed?") && !r.contains(firstToken)));
        String newToken = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("dsbToken");
        assertNotEquals(firstToken, newToken);
        // The old token goes to renewauthtoken exactly once. Entitlements are then fetched with
        // the new token, which is what unlocks 103.
        assertEquals(1, Stub.requests().stream().filter(r -> r.contains("/renewauthtoken?") && r.contains("authToken=" + firstToken)).count());
        assertTrue(Stub.requests().stream().anyMatch(r -> r.contains("/entitlements?") && r.contains("authToken=" + newToken)));
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
    }

    @Test
    public void withoutDsbInTheApsConfigTheLoginLinkDoesNothingAndCredentialsGo() throws Exception {
        // The stub replaces the APS config before startApp, so the app reads service none from its
        // first fetch.
        Stub.put("https://config.example/live/apps/aps/common/config.json", "application/json",
                "{\"subscriptions\": {\"service\": \"none\"}}");
        startApp();
        settleUntil(() -> main.apsConfigurator.getExternalSubscriptionType() == APSConfigurator.ExternalSubscriptionType.NONE);
        clickSubscribePageLink("login://xxxx");
        // No AlertDialog was shown, so the link was ignored.
        assertTrue("no login prompt", ShadowAlertDialog.getLatestAlertDialog() == null);

        // A token planted after startup is removed by the next config refresh, because the config
        // names no service.
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("dsbToken", "t");
        main.apsConfigurator.refreshConfig();
        assertFalse(DSBUtilities.hasDsbToken());
    }

    private void clickSubscribePageLink(String url) {
        // Searches the attached fragments for the subscribe tab and fails if there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscribeFragment) {
                WebView page = findWebView(f.getView());
                assertNotNull(page);
                // Calls the client directly with the URL, as the WebView would when navigating; no
                // page is loaded.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
                return;
            }
        }
        throw new AssertionError("no subscribe tab");
    }

    /**
     * Depth-first search of the view tree; returns the first WebView met, or null.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static void logIn(String email, String password) {
        AlertDialog prompt = latestDialog();
        assertEquals(prompt.getContext().getString(R.string.main_dsb_login_title), String.valueOf(shadowOf(prompt).getTitle()));
        ((EditText) prompt.findViewById(R.id.mainDsbLoginEmail)).setText(email);
        ((EditText) prompt.findViewById(R.id.mainDsbLoginPassword)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
