/*
 * Drives a started storefront with the parent guard switched on, and checks that each guarded
 * action only goes ahead once a password is accepted. The guarded actions are a shelf purchase,
 * the page bridge's subscription buy, restore, refresh, the newsletter and privacy screens, and
 * the back press. guard() reads the guard view from the current activity each time. answer() types
 * into its text box, submits with the done action and lets queued work run. The steps share one
 * activity and run in sequence, so each dialog is dismissed before the next guarded action starts.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.storefront.DataCapture;
import com.alrefen.imcreader.storefront.SimpleWebView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stub.WebViews;

/** Job 17: with the parent guard on, purchases, store links, restore, refresh, newsletter, privacy and exit wait for the password. */
public class ParentGuardTest extends StoreTest {

    private View guard() {
        return main.getParentGuard().getView();
    }

    /**
     * The entry is submitted through onEditorAction with IME_ACTION_DONE, as the keyboard's done
     * key would do. The 200 ms settle gives the password check, and any dialog or toast it raises,
     * time to appear before the caller asserts.
     */
    private void answer(String password) throws Exception {
        EditText box = guard().findViewById(R.id.parent_guard_text);
        box.setText(password);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(200);
    }

    @Test
    public void guardedActionsWaitForThePassword() throws Exception {
        startApp();
        // the build's parent_guard_enabled, as a guarded build sets it
        MainActivity.parentGuardEnabled = true;
        settleUntil(() -> main.allIssuesFragment.getView().findViewWithTag("103") != null);
        // Drains every activity start recorded so far. This way the later assertNull checks on
        // getNextStartedActivity only see starts caused by the guarded menu items.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened (the welcome screen)
        }

        gridButton(103).performClick();
        settle(500);
        // The guard is showing and no purchase dialog has appeared yet, so the buy is held back
        // until a password is given.
        assertEquals(View.VISIBLE, guard().getVisibility());
        assertNull(latestDialogMessage());
        // The wrong password brings up the retry dialog. "January" here and "january" below are
        // both accepted, so the test relies on the check ignoring letter case.
        answer("march");
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid Password", String.valueOf(shadowOf(retry).getTitle()));
        assertEquals("Please try again", String.valueOf(shadowOf(retry).getMessage()));
        retry.dismiss();
        answer("January");
        assertEquals(View.INVISIBLE, guard().getVisibility());
        // After the password the purchase goes ahead. StoreTest leaves storeCompletesPurchases
        // false, so the purchase ends in the generic failure message.
        settleUntil(() -> latestDialogMessage() != null);
        assertEquals("There was a problem trying to complete your purchase. Please try again later.", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The page's bridge call is guarded in the same way as the shelf button.
        WebViews.callJs(WebViews.jsInterface("JSInterface"), "buySubscription", 0);
        assertEquals(View.VISIBLE, guard().getVisibility());
        answer("january");
        settleUntil(() -> latestDialogMessage() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        selectMenuItem("Restore Purchases");
        assertEquals(View.VISIBLE, guard().getVisibility());
        answer("january");
        assertEquals("Purchases will be restored.", ShadowToast.getTextOfLatestToast());

        selectMenuItem("Refresh prices");
        assertEquals(View.VISIBLE, guard().getVisibility());
        // The close button hides the guard without a password, so the refresh is dropped rather
        // than carried out.
        guard().findViewById(R.id.parentguardclose).performClick();
        assertEquals(View.INVISIBLE, guard().getVisibility());

        selectMenuItem("Newsletter");
        // Nothing is started until the password is given.
        assertNull(shadowOf(main).getNextStartedActivity());
        answer("january");
        assertEquals(DataCapture.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        selectMenuItem("Privacy policy");
        assertNull(shadowOf(main).getNextStartedActivity());
        answer("january");
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleWebView.class.getName(), privacy.getComponent().getClassName());
        assertEquals(main.getString(R.string.privacy_policy_url), privacy.getStringExtra("url"));

        // The back press only shows the guard; the activity is still running until the password is
        // accepted.
        main.onBackPressed();
        assertEquals(View.VISIBLE, guard().getVisibility());
        assertTrue(!main.isFinishing());
        answer("january");
        assertTrue(main.isFinishing());
    }
}
