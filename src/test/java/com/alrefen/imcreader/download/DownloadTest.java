package com.alrefen.imcreader.download;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stub.Downloads;
import stub.FullDownloadManagerShadow;
import stub.Stub;

/** Job 5: an issue downloads from the shelf, as a whole zip or streamed page by page, and ends in View. */
public class DownloadTest extends ShelfAppTest {

    @Test
    public void wholeZipIssueDownloadsFromTheShelfToView() throws Exception {
        startApp();
        tapButton(101);
        assertEquals(main.getString(R.string.btn_txt_downloading), label(101));
        download(101);
        assertTrue(new File(issuePackage(101).getDownloadedPath(), "manifest.json").isFile());
        assertEquals(issuePackage(101).getUrlTimestamp(), issuePackage(101).getDownloadedTimestamp());
    }

    /** A zip that lists its files but not their folders unpacks all the same. */
    @Test
    public void wholeZipIssueWhoseZipListsNoFoldersEndsInView() throws Exception {
        startApp();
        Stub.put("http://feeds.publisher.example/issues/101/101.zip", 200, "application/zip", zipOfFilesOnly(101));
        download(101);
        assertTrue(new File(issuePackage(101).getDownloadedPath(), "sections/p1/page.pdf").isFile());
    }

    /** The issue's folder zipped as the server does it, less the entries of its folders. */
    public static byte[] zipOfFilesOnly(long issueId) throws IOException {
        Path folder = Paths.get("stubs/server/www/feeds.publisher.example/issues/" + issueId + "/" + issueId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The system's download id may be another issue's number: the receivers still work on the downloaded issue. */
    @Test
    public void downloadWhoseIdIsAnotherIssuesNumberEndsInView() throws Exception {
        startApp();
        long last = ReflectionHelpers.getStaticField(FullDownloadManagerShadow.class, "lastId");
        ReflectionHelpers.setStaticField(FullDownloadManagerShadow.class, "lastId", 103L); // the next id: 104
        download(101);
        ReflectionHelpers.setStaticField(FullDownloadManagerShadow.class, "lastId", Math.max(last, 104L));
    }

    /** A zip that fails to download offers Download again, and its monitor ends. */
    @Test
    public void wholeZipIssueWhoseZipFailsOffersDownloadAgain() throws Exception {
        startApp();
        Stub.put("http://feeds.publisher.example/issues/101/101.zip", 404, "text/plain", new byte[0]);
        tapButton(101);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        settleUntil(() -> main.getString(R.string.btn_txt_download).equals(label(101)) && pool.getActiveCount() == 0);
    }

    @Test
    public void plainPdfIssueGetsLowResPagesMade() throws Exception {
        startApp();
        download(104);
        assertTrue(new File(issuePackage(104).getDownloadedPath(), "lowres/3.png").isFile());
    }

    @Test
    public void streamingIssueDownloadsPagePackagesToView() throws Exception {
        startApp();
        download(102);
        String dir = issuePackage(102).getDownloadedPath();
        assertTrue(new File(dir, "manifest.json").isFile());
        assertTrue(new File(dir, "sections/p3/page.png").isFile());
        assertTrue(new File(dir, "thumbs/p1.png").isFile());
        assertFalse("packages are deleted once unzipped", new File(dir, "sections/s1.zip").exists());
    }

    @Test
    public void streamingIssueWhosePackageFailsOffersDownloadAgain() throws Exception {
        startApp();
        Stub.put("http://feeds.publisher.example/issues/102/sections/s2.zip", 404, "text/plain", new byte[0]);
        tapButton(102);
        settleUntil(() -> main.getString(R.string.btn_txt_download).equals(label(102)));
        assertFalse(issue(102).getDownloaded());
        assertFalse(issue(102).isDownloading());
    }

    @Test
    public void streamingIssueWhoseManifestFailsOffersDownloadAgain() throws Exception {
        startApp();
        Stub.put("http://feeds.publisher.example/issues/102/manifest.json", 404, "text/plain", new byte[0]);
        tapButton(102);
        settleUntil(() -> main.getString(R.string.btn_txt_download).equals(label(102)) && !issue(102).isDownloading());
        assertTrue(ShadowToast.showedToast("Download failed for Issue 102"));

        // a manifest that is no JSON, then one that cannot be reached (nothing listens on port 81)
        Stub.put("http://feeds.publisher.example/issues/102/manifest.json", "text/html", "<html>Error</html>");
        int toasts = ShadowToast.shownToastCount();
        tapButton(102);
        settleUntil(() -> ShadowToast.shownToastCount() > toasts && main.getString(R.string.btn_txt_download).equals(label(102)));
        Download manifest = issuePackage(102);
        manifest.setUrlPath("http://feeds.publisher.example:81/issues/102/manifest.json");
        OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(manifest);
        int moreToasts = ShadowToast.shownToastCount();
        tapButton(102);
        settleUntil(() -> ShadowToast.shownToastCount() > moreToasts && main.getString(R.string.btn_txt_download).equals(label(102)));
    }

    /** Page 1 of the streamed issue without its size, and with a navigation object (objects.json) without its stackorder. */
    @Test
    public void streamedIssueWithoutOptionalManifestKeysIsRead() throws Exception {
        startApp();
        String manifest = new String(Files.readAllBytes(Paths.get("stubs/server/www/feeds.publisher.example/issues/102/manifest.json")), UTF_8);
        Stub.put("http://feeds.publisher.example/issues/102/manifest.json", "application/json",
                manifest.replaceFirst("\"width\": 768, \"height\": 1024,", "\"objectPath\": \"sections/p1/obj/objects.json\","));
        download(102);
        assertEquals(3, IssuePDF.getInstance(main, 102).countPages(false));
    }

    /** The app's process ends during downloads: at its next start they are handed on, not left Downloading. */
    @Test
    public void downloadsLeftByAnEndedProcessAreHandedOnAtTheNextStart() throws Exception {
        startApp();
        tapButton(101);
        Issue streamed = issue(102); // as Back during its streamed download leaves it
        streamed.setDownloading(true);
        streamed.setDownloadId(102L);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(streamed);

        // the process ends, its receivers with it, and the system finishes the zip meanwhile
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(main.getApplication()).getRegisteredReceivers())) {
            main.getApplication().unregisterReceiver(w.broadcastReceiver);
        }
        Downloads.completeAll(main);
        letBackgroundWorkEnd();
        settle(100);
        // an ended process destroys none of its screens: the old activity is only left
        controller.pause().stop();

        startApp();
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(label(101))
                && main.getString(R.string.btn_txt_download).equals(label(102)));
    }

    /** Back ends the app during a whole-zip download: its monitor leaves the gone shelf be, the next start shows View. */
    @Test
    public void wholeZipDownloadOutlivesTheShelfThatStartedIt() throws Exception {
        startApp();
        tapButton(101);
        while (!main.isFinishing()) main.onBackPressed();
        controller.pause().stop().destroy();
        Downloads.completeAll(main);
        letBackgroundWorkEnd();
        settle(100);

        startApp();
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(label(101)));
    }

    /** A download left waiting to retry for over two minutes is removed and the shelf says so. */
    @Test
    @Config(instrumentedPackages = "com.alrefen.imcreader.tasks") // its clock is the test's
    public void downloadWaitingTooLongToRetryShowsTheDownloadError() throws Exception {
        startApp();
        tapButton(101);
        FullDownloadManagerShadow.hold(issue(101).getDownloadId(), DownloadManager.PAUSED_WAITING_TO_RETRY);
        settle(100);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There was a problem with the download. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The reader comes back with 105; covers open it again, and its 201 leads to the subscribe tab. */
    @Test
    public void coverOpensTheReaderAgainAfterItReturns() throws Exception {
        startApp();
        download(101);
        cover(101).performClick();
        IntentForResult reader = started(RendererActivity.class);
        shadowOf(main).receiveResult(reader.intent, Activity.RESULT_CANCELED, null);

        cover(101).performClick();
        reader = started(RendererActivity.class);
        assertNotNull("a cover opens the reader again", reader);
        shadowOf(main).receiveResult(reader.intent, 201,
                new Intent().putExtra(Subscription.SUBSCRIBE_SKU, "com.alrefen.imcreader.sub.1year"));
        settle(500);
        assertEquals(MainActivity.TAB_SUBSCRIBE, ((ViewPager) main.findViewById(R.id.mainViewPager)).getCurrentItem());
    }
}
