/*
 * Drives the magazine reader end to end, starting from the shelf. Each test downloads an issue
 * through its shelf cell and opens RendererActivity with the intent the shelf started. It waits
 * until the pager is visible and the current page is drawn in high quality. It then acts through
 * clicks, synthetic touches, goToPage or goToLink, and checks pages, the scrubber, started
 * intents, activity results and the stored last page index. The fields reader, readerController
 * and readerIntent are set by openReader and viewFromShelf and then shared by every helper. Tests
 * change issue or guarded before opening to pick the plain PDF or the parent guard.
 */
package com.alrefen.imcreader.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.alrefen.imcreader.AppTest;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.objects.ObservableScroller;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.RendererWebView;
import com.alrefen.imcreader.storefront.ErrorFeedbackHandler;
import com.alrefen.imcreader.storefront.SimpleWebView;
import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 8 and 10: issue 101 (stubs/server/www/.../issues/101/101: a spread section of three pages, a
 * vertically paged two-page stack, a scrolled two-page stack) downloaded on the shelf and opened with View;
 * likewise issue 104, a plain PDF of three pages whose first page links to a web page, an email address
 * and page 3.
 */
public class RendererTest extends AppTest {
    /**
     * The intent the shelf started for the reader, kept so backToShelf can deliver the reader's
     * result to the shelf under that same request.
     */
    private Intent readerIntent;
    /**
     * Drives the reader's lifecycle after opening, for pause and resume, the leave-and-return trip
     * and the final destroy.
     */
    private ActivityController<RendererActivity> readerController;
    private RendererActivity reader;
    /**
     * When true, openReader turns on RendererActivity.parentGuardEnabled after create and before
     * start.
     */
    private boolean guarded;
    /**
     * Issue id used by every shelf helper; tests set it to 104 before opening to read the plain
     * PDF instead of issue 101.
     */
    private long issue = 101;

    @Test
    public void readsAnIssueFromTheShelfAndReopensOnTheLastPage() throws Exception {
        openIssueFromShelf();
        // In portrait each page of the three-page spread section is its own item and each two-page
        // stack takes one item, so 3 + 1 + 1 = 5.
        assertEquals(5, reader.viewPager.getAdapter().getCount());
        assertHQ(page(0));
        // objects of the cover: the box shows the scrubber and the action bar
        View image = reader.findViewById(102);
        assertTrue(((ViewGroup) image).getChildCount() > 0);
        reader.findViewById(101).performClick();
        // The scrubber is not asserted at once after the click; the test waits until the strip is
        // shown.
        settleUntil(() -> scrubberShown());
        assertTrue(reader.findViewById(R.id.rendererActionBarWrapper).isShown());

        ViewGroup strip = reader.findViewById(R.id.scrubberInnerLinearLayout);
        // The strip holds one thumbnail per portrait pager item, matching the five items above.
        assertEquals(5, strip.getChildCount());
        strip.getChildAt(2).performClick();
        // The wait also needs the scrubber to hide again, so choosing a thumbnail both moves the
        // pager and closes the scrubber.
        settleUntil(() -> reader.viewPager.getCurrentItem() == 2 && !scrubberShown() && hasHQ(page(2)));
        assertHQ(page(2));
        // The page reached is stored as the issue's last page index, read back from the DAO.
        assertEquals(2, OrmLiteIssueDAO.getInstance().getIssueFresh(101L).getLastPageIndex());
        // the cover page went out of the pager's reach and took its objects down with it
        assertNull(page(0));
        // The container view still exists but holds no children, so the objects were removed
        // rather than only hidden.
        assertEquals(0, ((ViewGroup) image).getChildCount());

        reader.onBackPressed();
        assertTrue("Back returns to the shelf", reader.isFinishing());
        // Finishing alone does not return to the shelf in the test, so backToShelf destroys the
        // reader and delivers its result by hand.
        backToShelf();
        viewFromShelf();
        // The reopened reader starts at the stored index 2 instead of the cover.
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void linksOnPagesLeadOutOfTheReader() throws Exception {
        openIssueFromShelf();
        ShadowActivity shadow = shadowOf(reader);

        // touch sends a down and an up at (5, 5) in the view's own coordinates, so the object's
        // handler sees a tap without a window-level dispatch.
        touch(reader.findViewById(104));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Object 201 on the second page is a web link; the reader opens it in SimpleWebView with
        // the address in the "url" extra.
        touch(page(1).findViewById(201));
        Intent web = shadow.getNextStartedActivity();
        assertEquals(SimpleWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("http://feeds.publisher.example/about.html", web.getStringExtra("url"));

        touch(reader.findViewById(103));
        // The pager's move is checked only after 100 ms of settling; item 2 is page 3 in
        // zero-based numbering.
        settle(100);
        assertEquals("the navigation link goes to page 3", 2, reader.viewPager.getCurrentItem());

        // Object 203 ends the reader with result code 201 and a subscription product id extra; the
        // shelf turns to the subscribe tab only once backToShelf hands that result over.
        touch(page(1).findViewById(203));
        assertTrue(reader.isFinishing());
        assertEquals(201, shadow.getResultCode());
        assertEquals("com.alrefen.imcreader.sub.1year",
                shadow.getResultIntent().getStringExtra("com.alrefen.imcreader.data.subscription"));
        backToShelf();
        assertEquals("the shelf turns to the subscribe tab", MainActivity.TAB_SUBSCRIBE,
                ((ViewPager) main.findViewById(R.id.mainViewPager)).getCurrentItem());
    }

    @Test
    public void stacksShowAsAVerticalPagerOrAScrolledPage() throws Exception {
        openIssueFromShelf();
        // goToPage takes a portrait page index; 4 is the scrolled stack. The wait needs that
        // stack's high-quality container to hold both pages and both to have drawables.
        reader.goToPage(4);
        settleUntil(() -> reader.viewPager.getCurrentItem() == 4 && scrolledPage() != null
                && ((ViewGroup) scrolledPage().findViewById(R.id.hqContainer)).getChildCount() == 2
                && hqDrawn(scrolledPage(), 0) && hqDrawn(scrolledPage(), 1));
        ViewGroup lowRes = scrolledPage().findViewById(R.id.lowResContainer);
        // Once the high-quality images are drawn, both low-res images of the stack are hidden.
        assertEquals(View.INVISIBLE, lowRes.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, lowRes.getChildAt(1).getVisibility());
        // The vertical stack is found by its tag inside the main pager, and its own adapter pages
        // through the two stacked pages.
        VerticalViewPager stack = reader.viewPager.findViewWithTag("VerticalViewPager");
        assertEquals(2, stack.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void landscapeShowsSpreadsAndKeepsThePortraitPage() throws Exception {
        openIssueFromShelf();
        // Pages 2 and 3 share one landscape screen, so the five portrait items become four.
        assertEquals(4, reader.viewPager.getAdapter().getCount());
        Bitmap cover = ((BitmapDrawable) ((ImageView) page(0).findViewById(R.id.hqView)).getDrawable()).getBitmap();
        // A bitmap taller than wide shows that the cover is drawn as one page, not paired.
        assertTrue("the cover stands alone", cover.getWidth() < cover.getHeight());

        reader.goToPage(2);
        // Portrait page index 2 (page 3) lands on item 1, the spread of pages 2 and 3.
        settleUntil(() -> reader.viewPager.getCurrentItem() == 1 && hasHQ(page(1)));
        Bitmap spread = ((BitmapDrawable) ((ImageView) page(1).findViewById(R.id.hqView)).getDrawable()).getBitmap();
        assertTrue("pages 2 and 3 side by side", spread.getWidth() > spread.getHeight());
        // count walks the whole page tree, so exactly one view with id 201 shows the spread's
        // objects were added once.
        assertEquals(1, count(page(1), 201));
        // The pause and resume would show a second copy of object 201 if the objects were added
        // again on resume.
        readerController.pause().resume();
        assertEquals("objects of a spread once, also after a pause", 1, count(page(1), 201));
        assertEquals("kept in portrait numbering: the left-hand page", 1,
                OrmLiteIssueDAO.getInstance().getIssueFresh(101L).getLastPageIndex());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void landscapeScrubberShowsTheScreensFirstPage() throws Exception {
        openIssueFromShelf();
        reader.goToPage(4);
        // Portrait index 4 becomes landscape item 3 because the spread folds two pages into one
        // item.
        settleUntil(() -> reader.viewPager.getCurrentItem() == 3);
        reader.toggleRendererScrubber();
        settleUntil(() -> scrubberShown());
        // The strip's scroll position is read only after a further second of settling.
        settle(1000);
        View strip = reader.findViewById(R.id.scrubberHorizontalScrollView);
        // Thumbnails stay one per portrait page in landscape, so child 4 is page 5's thumbnail.
        View thumb = ((ViewGroup) reader.findViewById(R.id.scrubberInnerLinearLayout)).getChildAt(4);
        // The screen is 640 dp wide at xhdpi (2x), so 1280 px, whose middle is 640 px: the
        // thumbnail's centre minus the strip's scroll offset must land there.
        assertEquals("page 5's thumbnail in the middle", 640, thumb.getLeft() + thumb.getWidth() / 2 - strip.getScrollX());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void landscapeStacksAfterTheSpreadsShowTheirOwnStack() throws Exception {
        openIssueFromShelf();
        reader.goToPage(3);
        // screen(2) finds the fragment whose page is 2, which in landscape holds the stack after
        // the spread.
        settleUntil(() -> reader.viewPager.getCurrentItem() == 2 && screen(2) != null);
        assertTrue("the two-page stack 4a/4b, scrolled", screen(2) instanceof ObservableScroller);
        // One low-res image per page of the scrolled stack.
        assertEquals(2, ((ViewGroup) screen(2).findViewById(R.id.lowResContainer)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aSpreadTakesItsObjectsDownWhenItLeaves() throws Exception {
        openIssueFromShelf();
        View image = reader.findViewById(102);
        assertTrue(((ViewGroup) image).getChildCount() > 0);
        reader.goToPage(4);
        // The cover leaves the pager's reach when it is far enough from page 5, and then its view
        // is gone.
        settleUntil(() -> page(0) == null);
        assertEquals(0, ((ViewGroup) image).getChildCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void objectsOnASpreadAnswerTaps() throws Exception {
        openIssueFromShelf();
        // View 101 also answers taps on a spread; it opens the scrubber, and object 102 is then
        // hidden.
        reader.findViewById(101).performClick();
        settleUntil(() -> scrubberShown());
        assertEquals(View.INVISIBLE, reader.findViewById(102).getVisibility());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aSpreadIsDrawnAtItsSizeWithItsObjectsOnIt() throws Exception {
        openIssueFromShelf();
        // 768 x 1024 pages fit the 720 px high screen at 540 px wide
        ImageView cover = page(0).findViewById(R.id.hqView);
        // The drawable's bounds are mapped through the image matrix to get the size at which the
        // cover is drawn on screen, in pixels.
        RectF drawn = new RectF(cover.getDrawable().getBounds());
        cover.getImageMatrix().mapRect(drawn);
        assertEquals("the cover alone, one page wide", 540, Math.round(drawn.width()));
        reader.goToPage(2);
        settleUntil(() -> reader.viewPager.getCurrentItem() == 1 && hasHQ(page(1)));
        View hq = page(1).findViewById(R.id.hqView);
        // Two 540 px pages side by side give 2 × 540 = 1080.
        assertEquals("pages 2 and 3", 1080, hq.getWidth());
        int[] pageAt = new int[2], objectAt = new int[2];
        hq.getLocationOnScreen(pageAt);
        page(1).findViewById(201).getLocationOnScreen(objectAt);
        // 40 page units scaled by 540/768 is 21600 / 768 = 28 in integer arithmetic, so the object
        // sits 28 px right of the page's left edge.
        assertEquals("object 201 at 40 page units from the left page's edge", pageAt[0] + 40 * 540 / 768, objectAt[0]);
    }

    @Test
    public void linksInsideAPlainPDFLeadOut() throws Exception {
        // Issue 104 is the plain PDF, whose links sit in the PDF itself rather than as objects
        // with view ids.
        issue = 104;
        openIssueFromShelf();
        ShadowActivity shadow = shadowOf(reader);
        View layer = page(0).findViewById(R.id.interactiveContainer);
        // tapAt takes page units of the 1024-high page; (190, 80) is the web link and (578, 80) is
        // the email link.
        tapAt(layer, 190, 80);
        assertEquals("http://feeds.publisher.example/about.html", shadow.getNextStartedActivity().getStringExtra("url"));
        tapAt(layer, 578, 80);
        // Here the started intent carries the mail intent as its EXTRA_INTENT extra instead of
        // being the mail intent itself.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aLinkInsideAPlainPDFGoesToItsPage() throws Exception {
        issue = 104;
        openIssueFromShelf();
        // the cover stands alone in the middle of the two-page layer
        tapAt(page(0).findViewById(R.id.interactiveContainer), 768 / 2 + 190, 944);
        settle(100);
        // Page 3 is on the spread of pages 2 and 3, which is item 1 in landscape.
        assertEquals("page 3, on the spread of pages 2 and 3", 1, reader.viewPager.getCurrentItem());
    }

    @Test
    public void aTapOnAPlainPDFPageShowsTheScrubber() throws Exception {
        issue = 104;
        openIssueFromShelf();
        // (384, 512) is the middle of a 768 × 1024 page.
        tapAt(page(0).findViewById(R.id.interactiveContainer), 384, 512);
        settleUntil(() -> scrubberShown());
        assertTrue(reader.findViewById(R.id.rendererActionBarWrapper).isShown());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aPlainPDFInLandscapeHasNoBlankScreen() throws Exception {
        issue = 104;
        openIssueFromShelf();
        // Three pages give the cover alone plus one spread, two items, with no empty screen for a
        // missing fourth page.
        assertEquals("page 1, then pages 2 and 3", 2, reader.viewPager.getAdapter().getCount());
    }

    @Test
    public void otherLinksGoToTheStoreOrEndTheReader() throws Exception {
        openIssueFromShelf();
        // A store link starts an ACTION_VIEW intent carrying the same address as its data.
        reader.goToLink("market://details?id=com.alrefen.imcreader");
        Intent store = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.alrefen.imcreader", store.getDataString());

        // This internal subscribe link ends the reader with the same result code 201 as object
        // 203.
        reader.goToLink("showinternal://subscribe");
        assertTrue(reader.isFinishing());
        assertEquals(201, shadowOf(reader).getResultCode());
    }

    @Test
    public void aWebPageThatCannotLoadShowsTheErrorScreen() throws Exception {
        openIssueFromShelf();
        touch(page(1).findViewById(204));
        Intent webPage = shadowOf(reader).getNextStartedActivity();
        // The web screen is built from the intent object 204 started, so it gets the same "url"
        // extra.
        RendererWebView web = Robolectric.buildActivity(RendererWebView.class, webPage).setup().get();
        // the page fails to load, as the WebView would report it
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The client's error callback is invoked directly with a host lookup failure, as the
        // WebView would report it.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", webPage.getStringExtra("url"));
        assertErrorScreen(shadowOf(web).getNextStartedActivity(), "The page could not be loaded. Please try again later.");

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next web screen shows the connection message while it is
        // being set up, before any page loads.
        shadowOf(cm).setActiveNetworkInfo(null);
        web = Robolectric.buildActivity(RendererWebView.class, webPage).setup().get();
        assertErrorScreen(shadowOf(web).getNextStartedActivity(),
                "There is a problem connecting to the internet. Please try again later.");
    }

    @Test
    public void theParentGuardHoldsBackTheExit() throws Exception {
        guarded = true;
        openIssueFromShelf();
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        EditText answer = reader.findViewById(R.id.parent_guard_text);
        assertTrue(answer.isShown());
        // The answer is submitted through the editor's done action instead of a button.
        answer.setText("January");
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void backBeforeThePagesLoadWaitsForTheGuard() throws Exception {
        downloadFromShelf();
        cellButton(issue).performClick();
        // The reader is only created here, not started, so its pages have not loaded when back is
        // pressed.
        readerController = Robolectric.buildActivity(RendererActivity.class, shadowOf(main).getNextStartedActivity()).create();
        reader = readerController.get();
        // The guard is enabled after create, the same order openReader uses.
        RendererActivity.parentGuardEnabled = true;
        reader.onBackPressed();
        // Back before the pages load must not finish the reader.
        assertFalse(reader.isFinishing());
        readerController.start().resume().visible();
        // The wait lasts until the guard's answer field exists before back is pressed again.
        settleUntil(() -> reader.findViewById(R.id.parent_guard_text) != null);
        reader.onBackPressed();
        assertTrue(reader.findViewById(R.id.parent_guard_text).isShown());
    }

    @Test
    public void aReaderGivenNoIssueTurns() throws Exception {
        startApp();
        // The intent names no issue; the test passes if setup, recreate and half a second of
        // settling raise nothing.
        Robolectric.buildActivity(RendererActivity.class, new Intent(main, RendererActivity.class)).setup().recreate();
        settle(500);
    }

    @Test
    public void aClosedAudioPlayerStaysClosedOnReturn() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so the audio
        // object can start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openIssueFromShelf();
        // Audio object 106 opens the overlay player fragment.
        touch(reader.findViewById(106));
        settle(100);
        leaveAndReturn();
        OverlayAudioObject overlay = (OverlayAudioObject) reader.getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        assertNotNull("the player comes back", overlay);
        // The stop control closes the player, so after the next leave and return no overlay
        // fragment is restored.
        overlay.getView().findViewById(R.id.media_controller_stop).performClick();
        settle(100);
        leaveAndReturn();
        assertNull(reader.getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
    }

    private void leaveAndReturn() throws Exception {
        // Full trip through the background with saved state, as when the user leaves the app and
        // comes back.
        readerController.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        settle(100);
    }

    /** Issue 101 (or the one set in issue) downloaded from the shelf, then View. */
    private void openIssueFromShelf() throws Exception {
        downloadFromShelf();
        viewFromShelf();
    }

    private void downloadFromShelf() throws Exception {
        startApp();
        // The issue's shelf cell appears only once the shelf has loaded, so the test waits for it
        // before clicking.
        settleUntil(() -> cellButton(issue) != null);
        download(issue);
        // The cell's button shows the view label only when the download has finished.
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(cellButton(issue).getText().toString()));
    }

    private void viewFromShelf() throws Exception {
        cellButton(issue).performClick();
        // The started intent is kept so backToShelf can return the reader's result under it.
        readerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(RendererActivity.class.getName(), readerIntent.getComponent().getClassName());
        openReader();
    }

    /** The finished reader goes away and the shelf gets its result, as Android would do. */
    private void backToShelf() throws Exception {
        readerController.pause().stop().destroy();
        // Hands the reader's result code and intent to the shelf against the request that opened
        // the reader.
        shadowOf(main).receiveResult(readerIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        settle(100);
    }

    private void download(long id) throws Exception {
        cellButton(id).performClick();
        // Polls the stored issue until its downloaded flag is set.
        settleUntil(() -> OrmLiteIssueDAO.getInstance().getIssueFresh(id).getDownloaded());
    }

    private void openReader() throws Exception {
        // The reader is created separately so that parentGuardEnabled can be set before start.
        readerController = Robolectric.buildActivity(RendererActivity.class, readerIntent).create();
        // as R.bool.parent_guard_enabled would set it
        if (guarded) RendererActivity.parentGuardEnabled = true;
        readerController.start().postCreate(null).resume().visible();
        reader = readerController.get();
        // Opening counts as done only when the pager is visible and its current page has a
        // high-quality drawable.
        settleUntil(() -> reader.viewPager.getVisibility() == View.VISIBLE
                && hasHQ(page(reader.viewPager.getCurrentItem())));
    }

    private View page(int index) {
        // Page views carry the tag "page_" plus their index, so a page out of the pager's reach
        // gives null.
        return reader.viewPager.findViewWithTag("page_" + index);
    }

    /** The view of the pager's screen of that index. */
    private View screen(int index) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            // Matches on the fragment's page field, so landscape items are found by pager index.
            if (f instanceof PDFFragment && ((PDFFragment) f).page == index) return f.getView();
        }
        return null;
    }

    private View scrolledPage() {
        for (int i = 0; i < reader.viewPager.getChildCount(); i++) {
            // Returns the first pager child that is a scrolled stack, or null while none is
            // attached.
            if (reader.viewPager.getChildAt(i) instanceof ObservableScroller) return reader.viewPager.getChildAt(i);
        }
        return null;
    }

    private static boolean hqDrawn(View scrolledPage, int index) {
        View hq = ((ViewGroup) scrolledPage.findViewById(R.id.hqContainer)).getChildAt(index);
        return ((ImageView) hq).getDrawable() != null;
    }

    private static int count(View v, int id) {
        // Counts v itself, then adds the counts of all children recursively, so duplicates
        // anywhere in the tree show up.
        int n = v.getId() == id ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), id);
        }
        return n;
    }

    private static boolean hasHQ(View page) {
        // A page not yet in the pager counts as not drawn instead of failing.
        return page != null && ((ImageView) page.findViewById(R.id.hqView)).getDrawable() != null;
    }

    /** The page drawn in high quality has replaced its low-res image. */
    private static void assertHQ(View page) {
        assertTrue("high-quality page drawn", hasHQ(page));
        // The low-res pdfImage must also be hidden, not only the high-quality drawable present.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.pdfImage).getVisibility());
    }

    private boolean scrubberShown() {
        View strip = reader.findViewById(R.id.scrubberHorizontalScrollView);
        return strip != null && strip.isShown();
    }

    private static void assertErrorScreen(Intent intent, String message) {
        assertEquals(ErrorFeedbackHandler.class.getName(), intent.getComponent().getClassName());
        ErrorFeedbackHandler screen = Robolectric.buildActivity(ErrorFeedbackHandler.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The message is the first child of the first view in the error screen's content.
        assertEquals(message, ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /** A finger down and up at (x, y) in units of the 1024 high page on the layer, sent to the window. */
    private void tapAt(View layer, float x, float y) throws Exception {
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        // Page units become pixels by the layer's height over 1024: a 720 px high layer gives
        // 0.703125, so x 190 lands 133.6 px from its left edge.
        float scale = layer.getHeight() / 1024f;
        long t = SystemClock.uptimeMillis();
        View root = layer.getRootView();
        // Sent to the root view in window coordinates, so normal touch dispatch picks the view
        // under that point.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x * scale, at[1] + y * scale, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x * scale, at[1] + y * scale, 0));
        settle(100);
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // (5, 5) lies just inside the view's top-left corner in its own coordinates.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        v.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        v.dispatchTouchEvent(up);
    }

    private TextView cellButton(long issueId) {
        // Shelf cells are tagged with the issue id as a string; null until the shelf shows that
        // cell.
        View cell = main.allIssuesFragment.getView().findViewWithTag(String.valueOf(issueId));
        return cell == null ? null : (TextView) cell.findViewById(R.id.gridItemButton);
    }
}
