package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host-side stand-in for the system download service. Robolectric's ShadowDownloadManager only
 * records enqueue()d requests (state is static: every DownloadManager instance shares it, reset
 * between tests); this performs them against the stand-in server, writes the destination file,
 * marks them successful and sends ACTION_DOWNLOAD_COMPLETE like the real service.
 */
public final class Downloads {
    private Downloads() {}

    /** Completes every request not yet SUCCESSFUL/FAILED nor held PAUSED; returns their ids. */
    public static List<Long> completeAll(Context context) throws IOException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = dm.query(new DownloadManager.Query())) {   // no filter: all requests
            int idCol = c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            while (c.moveToNext()) ids.add(c.getLong(idCol));
        }
        List<Long> done = new ArrayList<>();
        for (long id : ids) if (complete(context, id)) done.add(id);
        return done;
    }

    /** Downloads request id to its destination, marks it successful, broadcasts, idles the main looper. */
    public static boolean complete(Context context, long id) throws IOException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        DownloadManager.Request request = sdm.getRequest(id);
        if (request == null) return false;
        ShadowDownloadManager.ShadowRequest r = shadowOf(request);
        if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED
                || r.getStatus() == DownloadManager.STATUS_PAUSED) return false;

        Uri dest = r.getDestination();
        File file = dest != null && "file".equals(dest.getScheme())
                ? new File(dest.getPath())
                : new File(context.getCacheDir(), "downloads/" + id + "-" + r.getUri().getLastPathSegment());
        HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        for (android.util.Pair<String, String> h : r.getRequestHeaders()) c.addRequestProperty(h.first, h.second);
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            r.setStatus(DownloadManager.STATUS_FAILED);
        } else {
            file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream()) { Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            r.setTotalSize(file.length());
            r.setBytesSoFar(file.length());
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();   // deliver to registered receivers
        return true;
    }
}
