/*
 * Checks the shelf's carousel, whose pages are built from the carouselmedia entries of the
 * interface feed. Each page view is tagged with its CarouselMedia id. The helpers look an entry up
 * in the DAO by link or action, swipe the carousel pager to it, and find its image and button
 * through the page's parent view. Tests click these and check the main tab, started activities,
 * added fragments, recorded purchases, and images and buttons after the carousel's view is made
 * again. The static IabHelper store settings are reset after each test.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.download.ShelfAppTest;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.Inventory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import stub.Stub;

/** Job 3: the carousel's pages come from the interface feed, and each action reaches the screen it names. */
public class CarouselTest extends ShelfAppTest {

    @Test
    public void carouselActionsReachTheirScreens() throws Exception {
        startApp();
        // Entry 103 appearing shows the feed has been read and the carousel built.
        settleUntil(() -> page("103") != null);
        ViewPager tabs = main.findViewById(R.id.mainViewPager);

        show("subscribe");
        button("subscribe").performClick();
        settle(300);
        assertEquals(MainActivity.TAB_SUBSCRIBE, tabs.getCurrentItem());
        // The main pager goes back to the issues tab without animation before the next carousel
        // page is shown.
        tabs.setCurrentItem(MainActivity.TAB_ISSUES, false);

        show("url");
        image("url").performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("http://feeds.publisher.example/about.html", web.getStringExtra("url"));

        show("backissues");
        image("backissues").performClick();
        show("cyse");
        image("cyse").performClick();
        show("1yearbundle");
        image("1yearbundle").performClick();
        settle(300);
        // Each of the three actions adds its own fragment, found by tag once all three have been
        // clicked.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("complete_your_collection"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("complete_your_specials"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("annual_bundle"));
    }

    /** "buy" buys the issue it names, "subscribePage" with a product id buys that subscription (the store completes them). */
    @Test
    public void buyAndSubscribeActionsStartTheirPurchases() throws Exception {
        // The store then completes purchases itself; unpaidStoreAgain turns this off after the
        // test.
        IabHelper.storeCompletesPurchases = true;
        startApp();
        settleUntil(() -> page("103") != null);
        // The button of entry 103 starts that issue's purchase.
        button("103").performClick();
        show("com.alrefen.imcreader.sub.1year");
        image("com.alrefen.imcreader.sub.1year").performClick();
        settle(500);
        // Both purchases appear in the static store under their product ids.
        assertNotNull(IabHelper.store.getPurchase("com.alrefen.imcreader.issue103"));
        assertNotNull(IabHelper.store.getPurchase("com.alrefen.imcreader.sub.1year"));
    }

    @After
    public void unpaidStoreAgain() {
        IabHelper.storeCompletesPurchases = false;
        // A fresh Inventory keeps this test's purchases from reaching the tests that follow.
        IabHelper.store = new Inventory();
    }

    /** "info" opens See Inside for the issue; its result comes back to the shelf through the carousel. */
    @Test
    public void infoOpensSeeInsideWhoseResultReachesTheShelf() throws Exception {
        startApp();
        settleUntil(() -> page("101") != null);
        image("101").performClick();
        IntentForResult request = started(SeeInside.class);
        // See Inside is started for a result and receives the issue id 101.
        assertEquals(101L, request.intent.getLongExtra("issueId", 0));
        SeeInside screen = Robolectric.buildActivity(SeeInside.class, request.intent).setup().get();
        screen.findViewById(R.id.seeInsideIssueButton).performClick();
        // The See Inside result is handed to the shelf by hand; the shelf then downloads issue
        // 101.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settleUntil(() -> issue(101).getDownloaded());
    }

    /** An image that does not come, then a subscribe item with no link; the carousel's view made again keeps them. */
    @Test
    public void pagesKeepTheirOwnImagesInAViewMadeAgain() throws Exception {
        // With invalid image data refused, an image that cannot be fetched leaves no drawable
        // instead of a blank bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/www/feeds.publisher.example/interface.json")), StandardCharsets.UTF_8);
        // Keeps the feed up to its carouselmedia key and replaces that list with three entries: a
        // url entry with an unreachable image, info for issue 101, and subscribe with no link.
        Stub.put("http://feeds.publisher.example/interface.json", "application/json", feed.substring(0, feed.indexOf("\"carouselmedia\""))
                + "\"carouselmedia\": [{\"action\": \"url\", \"link\": \"about\", \"filepath\": \"http://feeds.publisher.example/carousel/gone.png\"},"
                + " {\"action\": \"info\", \"link\": \"101\", \"filepath\": \"http://feeds.publisher.example/carousel/2.png\"},"
                + " {\"action\": \"subscribe\", \"filepath\": \"http://feeds.publisher.example/carousel/3.png\"}]}");
        startApp();
        settleUntil(() -> page("101") != null && ((ImageView) image("101")).getDrawable() != null);
        assertNull(((ImageView) image("about")).getDrawable());
        IssuesCarousel carousel = (IssuesCarousel) main.getSupportFragmentManager().findFragmentById(R.id.carouselFragmentWrapper);
        // Detaching and attaching the carousel fragment makes its view again from the stored
        // entries.
        main.getSupportFragmentManager().beginTransaction().detach(carousel).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(carousel).commitNow();
        settleUntil(() -> page("101") != null);
        assertNull(((ImageView) image("about")).getDrawable());
        assertNotNull(((ImageView) image("101")).getDrawable());
        ViewPager pager = main.findViewById(R.id.carouselViewPager);
        pager.setCurrentItem(2, false);
        // The subscribe entry has no link, so media() cannot find it; its id comes from its
        // position, 2, in the DAO list instead.
        long subscribeId = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia().get(2).getId();
        settleUntil(() -> pager.findViewWithTag(subscribeId) != null);
        // The tag sits on the page's image, so the button is found through the parent.
        TextView subscribe = ((View) pager.findViewWithTag(subscribeId).getParent()).findViewById(R.id.carouselButton);
        assertEquals(main.getString(R.string.btn_txt_subscribe), subscribe.getText().toString());
        subscribe.performClick();
        settle(300);
        assertEquals(MainActivity.TAB_SUBSCRIBE, ((ViewPager) main.findViewById(R.id.mainViewPager)).getCurrentItem());
    }

    private CarouselMedia media(String link) {
        List<CarouselMedia> all = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();
        for (CarouselMedia m : all) {
            // Entries with a null link are skipped even when their action would match.
            if (m.getLink() != null && (m.getLink().equals(link) || m.getAction().equals(link))) return m;
        }
        return null;
    }

    private View page(String link) {
        CarouselMedia m = media(link);
        View carousel = main.findViewById(R.id.carouselViewPager);
        // Null when the entry is unknown or the carousel is not yet in the layout.
        return m == null || carousel == null ? null : carousel.findViewWithTag(m.getId());
    }

    /** Swipes the carousel to the page of that link. */
    private void show(String link) throws Exception {
        ViewPager pager = main.findViewById(R.id.carouselViewPager);
        List<CarouselMedia> all = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();
        for (int i = 0; i < all.size(); i++) {
            // The pager position is taken to be the entry's index in the DAO list.
            if (all.get(i).getId().equals(media(link).getId())) pager.setCurrentItem(i, false);
        }
        // The swipe does not create the page at once, so the test waits for it to appear.
        settleUntil(() -> page(link) != null);
    }

    private View image(String link) {
        return ((View) page(link).getParent()).findViewById(R.id.carouselImageView);
    }

    private View button(String link) {
        return ((View) page(link).getParent()).findViewById(R.id.carouselButton);
    }
}
