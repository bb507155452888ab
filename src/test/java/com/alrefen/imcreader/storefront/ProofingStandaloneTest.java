package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import stub.Stub;

/**
 * Jobs 28 and 29, the proofing and standalone builds. Their flags are build resources (proofing_enabled,
 * standalone_app) that a test cannot flip: the proofing test sets MainActivity.proofingEnabled, the static
 * MainActivity.onCreate sets from the flag and the feed code reads; the standalone test calls what
 * MainActivity.onCreate calls when standalone_app is set.
 */
public class ProofingStandaloneTest extends AccountsAppTest {

    @Test
    public void aProofingBuildMakesEveryIssueFree() throws Exception {
        startApp();
        assertTrue(texts(main.allIssuesFragment.getView()).contains(main.getString(R.string.btn_txt_buy)));
        MainActivity.proofingEnabled = true;
        try {
            // the publisher changes the feed; the refresh timer has run out
            String feed = new String(Files.readAllBytes(Paths.get("stubs/server/www/feeds.publisher.example/feed.json")), "UTF-8");
            Stub.put("http://feeds.publisher.example/feed.json", "application/json", feed.replace("1765900000", "1765990000"));
            MainActivity.needsStorefrontRefresh = true;
            controller.pause().resume();

            settleUntil(() -> OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isFreeIssue()
                    && OrmLiteIssueDAO.getInstance().getIssueFresh(201L).isFreeIssue());
            settleUntil(() -> !texts(main.allIssuesFragment.getView()).contains(main.getString(R.string.btn_txt_buy)));
        } finally {
            MainActivity.proofingEnabled = false;
        }
    }

    @Test
    public void aStandaloneBuildDownloadsItsOneIssueAndOpensIt() throws Exception {
        startApp();
        main.openStandaloneIssue();
        settleUntil(() -> OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("STANDALONE_DOWNLOADED"));

        assertEquals(Long.valueOf(101), OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("STANDALONE_ISSUE"));
        File issueFolder = new File(Environment.getExternalStorageDirectory(), FileHelper.getStorageLocationFromDatabase(false) + "/101");
        assertTrue(new File(issueFolder, "manifest.json").isFile());
        Intent reader = started(RendererActivity.class);
        assertEquals(101L, reader.getLongExtra("issueId", 0));
    }
}
