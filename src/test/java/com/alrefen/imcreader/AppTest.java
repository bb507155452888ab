package com.alrefen.imcreader;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import com.alrefen.imcreader.data.DatabaseHelper;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDataCaptureFormDataDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteIssueScreenshotsDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.RefreshTimer;
import com.alrefen.imcreader.util.SplashscreenTimer;
import com.alrefen.imcreader.util.TimerHelper;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import stub.Device;

/**
 * Base of the tests that run the app from its start, as the launcher does, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    /** The host's part for every test, whether or not it starts the app: mounted storage, no ad-id service. */
    @Before
    public void giveTheHostPart() throws Exception {
        Device.mountStorage();
        Device.withoutAdIdService(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity on mounted storage and waits until the feed is processed and its issues shown. */
    protected MainActivity startApp() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return startApp(() -> OrmLiteIssueDAO.getInstance().getIssueCount() > 0 && pool.getActiveCount() == 0
                && main.allIssuesFragment != null && main.allIssuesFragment.getView() != null);
    }

    /** As startApp, waiting until started says the start is done (a build without the storefront). */
    protected MainActivity startApp(BooleanSupplier started) throws Exception {
        // a new process: no singletons of an earlier test (its database, caches, timers)
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(FileHelper.class, "STORAGE_LOCATION", null);
        for (Class<?> singleton : new Class<?>[] {OrmLiteIssueDAO.class, OrmLiteDownloadDAO.class,
                OrmLitePreferenceDAO.class, OrmLiteSubscriptionDAO.class, OrmLitePurchasedReceiptDAO.class,
                OrmLiteTransactionDAO.class, OrmLiteIssueScreenshotsDAO.class, OrmLiteCarouselMediaDAO.class,
                OrmLiteDataCaptureFormDataDAO.class, RefreshTimer.class, SplashscreenTimer.class, TimerHelper.class,
                IssuePDF.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settleUntil(started);
        return main;
    }

    /** The app's background work of this test ends before the next test's app starts. */
    @After
    public void letBackgroundWorkEnd() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (main != null) Device.settleUntil(main, () -> pool.getActiveCount() == 0, 5000);
    }

    /** Lets the app work (main looper, background threads, downloads) until done, 20 s at most. */
    protected void settleUntil(BooleanSupplier done) throws Exception {
        assertTrue("the app did not get there in time", Device.settleUntil(main, done, 20000));
    }

    protected void settle(long millis) throws Exception {
        Device.settle(main, millis);
    }
}
