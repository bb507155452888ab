/*
 * Drives the shelf through updating and archiving. Each test starts the app, downloads issues
 * through the ShelfAppTest helpers, acts on the grid and its dialogs, then waits until the stored
 * issue and package records and the button labels agree. An update is provoked in two steps that
 * must run in this order. First, publish POSTs a new package to the stub server. Then
 * refreshFeedAfterItsTimer lets the refresh timer run out and brings the activity back, so the
 * reloaded feed carries the new package timestamp. Archiving starts with a long click on a cover
 * and is confirmed or cancelled through answer.
 */
package com.alrefen.imcreader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 and 7: a downloaded issue is updated when its package changes on the server, and archived. */
public class UpdateArchiveTest extends ShelfAppTest {

    @Test
    public void issueWhosePackageChangedOffersUpdateAndDownloadsAgain() throws Exception {
        startApp();
        download(101);
        // Kept so the wait below can tell when the refreshed feed has recorded a newer package
        // timestamp than the one just downloaded.
        long downloaded = issuePackage(101).getDownloadedTimestamp();

        publish(101);
        refreshFeedAfterItsTimer();
        // The shelf offers an update only once the package's URL timestamp has moved past the
        // downloaded one, so the test clicks only after this.
        settleUntil(() -> issuePackage(101).getUrlTimestamp() > downloaded);

        button(101).performClick();
        assertEquals("Update Issue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(YES);
        // The update has finished only when the issue is downloaded again and the recorded
        // download timestamp has caught up with the new URL timestamp.
        settleUntil(() -> issue(101).getDownloaded()
                && issuePackage(101).getUrlTimestamp().equals(issuePackage(101).getDownloadedTimestamp()));
        assertTrue(new File(issuePackage(101).getDownloadedPath(), "manifest.json").isFile());
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(label(101)));
    }

    /** Up to date: the View button opens the reader; a changed package (timestamp) or streaming manifest asks first. */
    @Test
    public void updateIsOfferedOnlyWhenThePackageChanged() throws Exception {
        startApp();
        download(101);
        download(102);
        button(101).performClick();
        // started drains every start queued so far and keeps the last RendererActivity, so the
        // check at 139 sees only what the second click started.
        assertNotNull(started(RendererActivity.class));
        button(102).performClick();
        assertNotNull(started(RendererActivity.class));

        publish(101);
        refreshFeedAfterItsTimer();
        settleUntil(() -> !issuePackage(101).getUrlTimestamp().equals(issuePackage(101).getDownloadedTimestamp()));
        button(101).performClick();
        // A null here means the click started no reader, because the timestamps differ and the
        // dialog is shown instead.
        assertNull(started(RendererActivity.class));
        assertEquals("Update Issue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void archivedIssueLosesItsFilesAndCanBeDownloadedAgain() throws Exception {
        startApp();
        download(101);
        File dir = new File(issuePackage(101).getDownloadedPath());

        // A long click on a downloaded issue's cover switches the shelf into archiving mode, so
        // the button label becomes Archive.
        assertTrue(cover(101).performLongClick());
        settle(100);
        assertEquals(main.getString(R.string.btn_txt_archive), label(101));
        button(101).performClick();
        answer(YES);
        // Archiving removes the package directory asynchronously, so the flags and labels are
        // checked only after it is gone.
        settleUntil(() -> !dir.exists());

        assertFalse(issue(101).getDownloaded());
        assertNull(issuePackage(101).getDownloadedPath());
        assertEquals(main.getString(R.string.btn_txt_download), label(101));
        download(101);
        assertTrue(new File(issuePackage(101).getDownloadedPath(), "manifest.json").isFile());
    }

    /** Archiving mode: only downloaded issues offer Archive; a cover tap or Cancel leaves the mode. */
    @Test
    public void archivingModeMarksOnlyDownloadedIssues() throws Exception {
        startApp();
        download(101);
        // A long click on issue 102, which is not downloaded, leaves issue 101 labelled View, so
        // the mode was not entered.
        assertTrue(cover(102).performLongClick());
        assertEquals(main.getString(R.string.btn_txt_view), label(101));

        cover(101).performLongClick();
        settle(100);
        assertEquals(main.getString(R.string.btn_txt_archive), label(101));
        assertEquals(main.getString(R.string.btn_txt_download), label(102));
        // A plain cover tap in archiving mode only restores the labels and does not open the
        // reader.
        cover(101).performClick();
        settle(100);
        assertEquals(main.getString(R.string.btn_txt_view), label(101));
        assertNull("the tap only left the mode", started(RendererActivity.class));

        cover(101).performLongClick();
        button(101).performClick();
        // Cancelling the archive dialog ends the mode and leaves the issue and its files
        // downloaded.
        answer(NO);
        assertEquals(main.getString(R.string.btn_txt_view), label(101));
        assertTrue(issue(101).getDownloaded());
    }

    /** The publisher puts a new package of the issue on the server. */
    private static void publish(long issueId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://feeds.publisher.example/publish?issue=" + issueId).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        // Without this pause, a package republished within the same second could carry the same
        // timestamp as the one downloaded.
        Thread.sleep(1100);   // timestamps are in seconds
    }

    /** The storefront's refresh timer runs out (15 minutes) and the user comes back to the app. */
    private void refreshFeedAfterItsTimer() throws Exception {
        // Sixteen minutes on the main looper is past the 15-minute refresh timer, and pause then
        // resume returns the user to the app so the feed reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        controller.pause().resume();
        settle(200);
    }
}
