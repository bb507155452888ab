/*
 * Runs the app as its proofing or standalone build by shadowing Resources, so that the one boolean
 * resource named in BuildSwitch.on reads true. The proofing test expects every issue without a buy
 * button. It downloads 103 into the proof folder on external storage and opens it, while
 * collecting any exception a background thread throws. The standalone tests start with no
 * storefront: the app downloads issue 101 and opens the reader, or shows a download error dialog
 * when the feed names no issue. They also cover an issue zip that lists files but has no folder
 * entries.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.download.DownloadTest;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stub.Stub;

/**
 * Jobs 28 and 29, the proofing and standalone builds, each started with its build switch (proofing_enabled,
 * standalone_app in res/values/bools.xml) turned on where the app reads it.
 */
public class ProofingStandaloneTest extends AccountsAppTest {

    /** The app's resources, with the build switch that a test names turned on. */
    @Implements(Resources.class)
    public static class BuildSwitch extends ShadowResources {
        /**
         * The resource id forced to true. It is static because Robolectric creates the shadow
         * instance itself, so each test sets it before startApp.
         */
        static int on;
        /**
         * The real Resources object behind this shadow, needed to pass other ids on.
         */
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Every other id goes through the Bools reflector, which reaches the real getBoolean
            // instead of this shadow again.
            return id == on || reflector(Bools.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Bools {
            /**
             * Direct makes this call skip the shadow and run the real implementation.
             */
            @Direct boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = BuildSwitch.class)
    public void aProofingBuildStartsWithEveryIssueFreeAndDownloadsIntoTheProofFolder() throws Exception {
        BuildSwitch.on = R.bool.proofing_enabled;
        // on a device a background thread's uncaught exception ends the app
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread so the test can assert there were none. The
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            startApp();
            settleUntil(() -> texts(main.allIssuesFragment.getView()).contains("Issue 103"));
            // No cell label reads Buy, so paid issue 103 is offered as free in this build.
            assertFalse(texts(main.allIssuesFragment.getView()).contains(main.getString(R.string.btn_txt_buy)));

            button(103).performClick();
            // The proofing build keeps issues under IMCReader/proof/<issue id> on external
            // storage.
            File issueFolder = new File(Environment.getExternalStorageDirectory(), "IMCReader/proof/103");
            // The label turns to View once the download is done; the manifest.json file confirms
            // the issue was unpacked.
            settleUntil(() -> main.getString(R.string.btn_txt_view).equals(button(103).getText().toString()));
            assertTrue(new File(issueFolder, "manifest.json").isFile());
            button(103).performClick();
            assertEquals(103L, started(RendererActivity.class).getLongExtra("issueId", 0));
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private TextView button(long issueId) {
        return main.allIssuesFragment.getView().findViewWithTag(String.valueOf(issueId)).findViewById(R.id.gridItemButton);
    }

    @Test
    @Config(shadows = BuildSwitch.class)
    public void aStandaloneBuildStartsByDownloadingItsOneIssueAndOpeningIt() throws Exception {
        BuildSwitch.on = R.bool.standalone_app;
        // The condition passed to startApp is that main has started some activity, since the
        // standalone build opens its issue with no tap.
        startApp(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertNull("no storefront", main.allIssuesFragment);
        assertEquals(101L, started(RendererActivity.class).getLongExtra("issueId", 0));
        // Here the issue folder comes from the storage location recorded in the database.
        File issueFolder = new File(Environment.getExternalStorageDirectory(), FileHelper.getStorageLocationFromDatabase(false) + "/101");
        assertTrue(new File(issueFolder, "manifest.json").isFile());
    }

    /** A feed that names no issue yet is a failed download; the issue's zip may list files but not their folders. */
    @Test
    @Config(shadows = BuildSwitch.class)
    public void aStandaloneBuildSaysWhenItsFeedNamesNoIssueAndUnpacksAZipWithoutFolderEntries() throws Exception {
        BuildSwitch.on = R.bool.standalone_app;
        // An empty JSON object for the standalone feed leaves no issue to fetch.
        Stub.put("http://feeds.publisher.example/standalone.json", "application/json", "{}");
        // The condition is an AlertDialog that is not the ProgressDialog, i.e. the error message.
        startApp(() -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog));
        assertEquals("There was a problem with the download. Please try again later.", dialogMessage());

        // The first run's activity is destroyed before the second start, so the two runs do not
        // overlap.
        controller.pause().stop().destroy();
        Stub.clear();
        // Serves a 200 zip built by DownloadTest.zipOfFilesOnly, which has no directory entries.
        // The reader opening shows the issue was still usable.
        Stub.put("http://feeds.publisher.example/issues/101/101.zip", 200, "application/zip", DownloadTest.zipOfFilesOnly(101));
        startApp(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(101L, started(RendererActivity.class).getLongExtra("issueId", 0));
    }
}
