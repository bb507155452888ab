/*
 * Taps the cover of an issue on the shelf, then builds the See Inside activity from the intent the
 * shelf started for a result. It checks the screen's title, description, screenshot row and action
 * button. The result SeeInside sets is handed back to main with receiveResult, so what the shelf
 * does next, a download or the collection offer, follows from that result.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.download.ShelfAppTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 4: a cover of an issue not yet downloaded opens See Inside; its action button does what it says. */
public class SeeInsideTest extends ShelfAppTest {

    @Test
    public void coverOpensSeeInsideWhoseButtonDownloadsTheIssue() throws Exception {
        startApp();
        settleUntil(() -> cell(101) != null);
        cover(101).performClick();
        IntentForResult request = started(SeeInside.class);
        // setup runs the screen through its creation lifecycle so its views are filled in.
        SeeInside screen = Robolectric.buildActivity(SeeInside.class, request.intent).setup().get();

        assertEquals("Issue 101", text(screen, R.id.seeInsideIssueTitle));
        assertTrue(text(screen, R.id.seeInsideIssueDescription).contains("free, whole-issue package"));
        HorizontalScrollView shots = screen.findViewById(R.id.seeInsideHorizontalScrollView);
        // The screenshots arrive later; the row's first child has two children once they are in.
        settleUntil(() -> shots.getChildCount() > 0 && ((ViewGroup) shots.getChildAt(0)).getChildCount() == 2);

        TextView action = screen.findViewById(R.id.seeInsideIssueButton);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(main.getString(R.string.btn_txt_download), action.getText().toString());
        action.performClick();
        // Pressing the button sets the result and finishes the screen.
        assertTrue(screen.isFinishing());

        // The test passes SeeInside's result code and intent to main itself, since the two
        // activities were built separately.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(label(101)) && issue(101).getDownloaded());
    }

    /** Buy for an issue not owned; the collection button leads to the Complete Your Collection offer. */
    @Test
    public void paidIssueOffersBuyAndTheCollectionOffer() throws Exception {
        startApp();
        settleUntil(() -> cell(103) != null);
        cover(103).performClick();
        IntentForResult request = started(SeeInside.class);
        SeeInside screen = Robolectric.buildActivity(SeeInside.class, request.intent).setup().get();
        // For paid issue 103 the button starts with the Buy text; more text may follow it.
        assertTrue(text(screen, R.id.seeInsideIssueButton).startsWith(main.getString(R.string.btn_txt_buy)));

        screen.findViewById(R.id.btn_complete_your_collection_open).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle(300);
        // The offer appears as a fragment tagged complete_your_collection.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("complete_your_collection"));
    }

    private static String text(SeeInside screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
