package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host-side part of the device that Robolectric lacks (used by the launcher and the tests): mounted external
 * storage, and time passing while the app's background work (AsyncTasks, downloads) finishes.
 */
public final class Device {
    private Device() {}

    /** External storage as on a device: mounted, with the public Download folder under its root. */
    public static void mountStorage() throws IOException {
        Path sd = Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Lets the app run for up to millis of real time: the main looper runs what is posted to it, background
     * threads get time, and the download service completes what the app enqueued.
     */
    public static void settle(Context context, long millis) throws Exception {
        settleUntil(context, () -> false, millis);
    }

    /** As settle, but returns as soon as done says so; false when millis ran out first. */
    public static boolean settleUntil(Context context, BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Downloads.completeAll(context);
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
