package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.download.ShelfAppTest;
import org.junit.Test;

/** Job 2: the shelf shows the feed's issues with the button of their state; the filter tabs change the list. */
public class ShelfTest extends ShelfAppTest {

    @Test
    public void filterTabsChangeTheIssuesShown() throws Exception {
        startApp();
        settleUntil(() -> cell(101) != null && cell(104) != null);
        assertEquals(main.getString(R.string.btn_txt_buy), label(103));
        assertEquals(main.getString(R.string.btn_txt_download), label(101));
        ImageView banner = main.allIssuesFragment.getView().findViewById(R.id.subscriptionBanner);
        settleUntil(() -> banner.getDrawable() != null);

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
        assertEquals(View.VISIBLE, overlay.getVisibility());

        tab(R.id.issueTabAll);
        download(101);
        tab(R.id.issueTabOwned);
        assertNotNull(cell(101));
        assertNull(cell(102));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    private void tab(int id) throws Exception {
        main.allIssuesFragment.getView().findViewById(id).performClick();
        settle(300);
    }
}
