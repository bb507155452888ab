package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.renderer.RendererActivity;
import org.junit.Test;

/** Job 24: MainActivity.openDeepLink, as the carousel calls it, routes every DeepLinkHelper code to its screen. */
public class DeepLinkTest extends AccountsAppTest {

    @Test
    public void everyCodeOpensItsScreen() throws Exception {
        startApp();
        ViewPager tabs = (ViewPager) main.findViewById(R.id.mainViewPager);
        // subs, mfs and ms each move the pager to one of MainActivity's tab constants.
        link("subs");
        assertEquals(MainActivity.TAB_SUBSCRIBE, tabs.getCurrentItem());
        link("mfs");
        assertEquals(MainActivity.TAB_MORE_FROM_US, tabs.getCurrentItem());
        link("ms");
        assertEquals(MainActivity.TAB_ISSUES, tabs.getCurrentItem());
        link("se");
        // se filters the list to specials: the regular Issue 101 leaves while Special 201 stays.
        settleUntil(() -> !texts(main.allIssuesFragment.getView()).contains("Issue 101"));
        assertTrue(texts(main.allIssuesFragment.getView()).contains("Special 201"));

        link("backissues");
        link("cyse");
        link("1yearbundle");
        // Three codes are sent before a single check, so each must set its own showing flag
        // without clearing the others.
        assertTrue(main.showingCompleteYourCollectionDialog && main.showingCompleteYourSpecialsDialog && main.showingAnnualBundleDialog);

        link("dc");
        assertNotNull(started(DataCapture.class));
        link("rate");
        // rate opens the store's details page for this package through an ACTION_VIEW intent.
        assertEquals("market://details?id=" + main.getPackageName(), startedAction(Intent.ACTION_VIEW).getDataString());
        link("inc");
        // The bonus fragment goes through the fragment manager, hence the short settle before
        // looking for it.
        settle(50);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BonusIssueFragment));
    }

    @Test
    public void goToPageOpensTheDownloadedIssueAtThatPage() throws Exception {
        startApp();
        settleUntil(() -> cellButton(101) != null);
        cellButton(101).performClick();
        settleUntil(() -> OrmLiteIssueDAO.getInstance().getIssueFresh(101L).getDownloaded());

        // pginissue/101/2 names an issue and a page. The reader is started for 101, and the
        // issue's saved last page index becomes 2.
        main.openDeepLink(Uri.parse("imcreader://pginissue/101/2"));
        Intent reader = started(RendererActivity.class);
        assertEquals(101L, reader.getLongExtra("issueId", 0));
        assertEquals(2, OrmLiteIssueDAO.getInstance().getIssueFresh(101L).getLastPageIndex());
    }

    private void link(String code) {
        main.openDeepLink(Uri.parse("imcreader://" + code));
    }

    /**
     * Cells are tagged with the issue id as a string; this returns null until the grid has that
     * cell.
     */
    private TextView cellButton(long issueId) {
        android.view.View cell = main.allIssuesFragment.getView().findViewWithTag(String.valueOf(issueId));
        return cell == null ? null : (TextView) cell.findViewById(R.id.gridItemButton);
    }
}
