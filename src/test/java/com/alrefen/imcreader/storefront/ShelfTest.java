/*
 * Checks the storefront's issue grid: the button label each issue state gets, the Special, All and
 * Owned filter tabs, and the subscription banner. It also covers the loading overlay on an empty
 * Owned list, the shelf after a landscape rotation, the broadcast receivers left once the activity
 * is gone, and an issue whose feed entry asks for a newer app version. Cells are found by the
 * issue id used as a tag, through helpers inherited from ShelfAppTest. tab clicks a tab and
 * settles 300 ms so the list can redraw.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.download.ShelfAppTest;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.Stub;

/** Job 2: the shelf shows the feed's issues with the button of their state; the filter tabs change the list. */
public class ShelfTest extends ShelfAppTest {

    @Test
    public void filterTabsChangeTheIssuesShown() throws Exception {
        startApp();
        settleUntil(() -> cell(101) != null && cell(104) != null);
        // 103 is paid and not owned, so its label is Buy; 101 is free, so its label is Download.
        assertEquals(main.getString(R.string.btn_txt_buy), label(103));
        assertEquals(main.getString(R.string.btn_txt_download), label(101));
        ImageView banner = main.allIssuesFragment.getView().findViewById(R.id.subscriptionBanner);
        // The banner image loads later, so the test waits for its drawable.
        settleUntil(() -> banner.getDrawable() != null);

        // Special keeps 201 and drops the regular 101; All brings both back.
        tab(R.id.issueTabSpecial);
        assertNotNull(cell(201));
        assertNull(cell(101));

        tab(R.id.issueTabAll);
        assertNotNull(cell(101));
        assertNotNull(cell(201));
    }

    /** Owned lists bought and downloaded issues; with none the loading overlay stands in for the empty list. */
    @Test
    public void ownedTabListsDownloadedIssues() throws Exception {
        startApp();
        View overlay = main.allIssuesFragment.getView().findViewById(R.id.transparentLoadingView);
        tab(R.id.issueTabOwned);
        assertNull(cell(101));
        // With no owned issue, the overlay is visible in place of an empty grid.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        tab(R.id.issueTabAll);
        // Downloading 101 puts it in Owned; 102 stays out and the overlay is hidden.
        download(101);
        tab(R.id.issueTabOwned);
        assertNotNull(cell(101));
        assertNull(cell(102));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    /** After a rotation the shelf shown is the one the storefront drives: filter tabs, one carousel, feed changes. */
    @Test
    public void theShelfShownAfterARotationWorks() throws Exception {
        startApp();
        // Recreating in landscape makes a new activity. main is replaced so the test drives the
        // new one, not the destroyed one.
        RuntimeEnvironment.setQualifiers("+land");
        main = controller.recreate().get();
        settleUntil(() -> main.findViewById(R.id.gridIssues).findViewWithTag("201") != null);
        // A single child in the carousel wrapper shows the recreation did not add a second
        // carousel.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.carouselFragmentWrapper)).getChildCount());

        main.findViewById(R.id.issueTabSpecial).performClick();
        settle(300);
        assertNull(main.findViewById(R.id.gridIssues).findViewWithTag("101"));

        // Reads the stub server's own copy of the feed and serves an edited version, with one
        // number raised and the special renamed.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/www/feeds.publisher.example/feed.json")), "UTF-8");
        Stub.put("http://feeds.publisher.example/feed.json", "application/json",
                feed.replace("1765900000", "1765990000").replace("\"Special 201\"", "\"Special 201 revised\""));
        // The refresh flag plus pause and resume makes the storefront read the feed again. The new
        // title in the rotated grid's cell proves that grid is the one updated.
        MainActivity.needsStorefrontRefresh = true;
        controller.pause().resume();
        settleUntil(() -> "Special 201 revised".equals(((TextView) main.findViewById(R.id.gridIssues)
                .findViewWithTag("201").findViewById(R.id.gridItemTitle)).getText().toString()));
    }

    private void tab(int id) throws Exception {
        main.allIssuesFragment.getView().findViewById(id).performClick();
        settle(300);
    }

    /** A storefront that is gone takes no more downloads, unzips or low-res images. */
    @Test
    public void aClosedStorefrontLeavesNoReceiversBehind() throws Exception {
        startApp();
        // Once the activity is destroyed, no receiver may remain for any of its three actions.
        controller.pause().stop().destroy();
        for (String action : new String[] {DownloadManager.ACTION_DOWNLOAD_COMPLETE, IssuesGridFragment.INTENT_UNZIP_COMPLETE,
                IssuesGridFragment.INTENT_LOWRES_COMPLETE}) {
            assertEquals(action, 0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size());
        }
    }

    /** An issue that needs a later version of the app asks for it; the other covers still open their issues. */
    @Test
    public void aCoverThatAsksForAnUpgradeLeavesTheOtherCoversWorking() throws Exception {
        JsonObject feed = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/www/feeds.publisher.example/feed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement issue : feed.getAsJsonArray("issues")) {
            // Only issue 102 gets issueversion 99.0, so only its cover should ask for an upgrade.
            if (issue.getAsJsonObject().get("issueid").getAsLong() == 102) issue.getAsJsonObject().addProperty("issueversion", "99.0");
        }
        Stub.put("http://feeds.publisher.example/feed.json", "application/json", feed.toString());
        startApp();
        download(102);
        download(101);
        cover(102).performClick();
        // The dialog names the required version exactly as the feed gives it.
        assertEquals("This issue requires version 99.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the dialog dismissed, another downloaded cover must still start the reader.
        cover(101).performClick();
        assertNotNull(started(RendererActivity.class));
    }
}
