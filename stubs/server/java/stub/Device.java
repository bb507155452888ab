package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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
        // its size as the host's disk reports it (StatFs under Robolectric knows no path by itself)
        java.io.File root = sd.toFile();
        ShadowStatFs.registerStats(root, (int) Math.min(Integer.MAX_VALUE, root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) Math.min(Integer.MAX_VALUE, root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) Math.min(Integer.MAX_VALUE, root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /**
     * No Google Play advertising-id service on this device: binding to it fails, as on a device without Play
     * services. The Facebook SDK binds to it from its start and waits for its binder; a wait begun before this
     * call is answered with an empty binder, which gives it no id.
     */
    public static void withoutAdIdService(Application app) {
        ShadowApplication shadow = shadowOf(app);
        shadow.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // a copy: the app's libraries bind from their own threads meanwhile
        for (ServiceConnection connection : new ArrayList<>(shadow.getBoundServiceConnections())) {
            connection.onServiceConnected(new ComponentName("com.google.android.gms", "ads.identifier"), new Binder());
        }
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
            // the main looper's clock moves on with the time that passes, so delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Downloads.completeAll(context);
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
