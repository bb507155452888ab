package stub;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowDownloadManager whose ids start at 1 and whose query() cursor has every DownloadManager column with real
 * values (stock 4.18.1: local_filename = "local file name not implemented", getString(title) NPEs
 * when no title was set, getInt(total_size) = 0, reason/media_type missing, status filter ignored).
 * Use with @Config(shadows = FullDownloadManagerShadow.class) or robolectric.properties shadows=.
 */
@Implements(DownloadManager.class)
public class FullDownloadManagerShadow extends ShadowDownloadManager {
    private static final String[] COLUMNS = {
        DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
        DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
        DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS,
        DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
        DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.COLUMN_MEDIAPROVIDER_URI,
    };

    /** The last id given; the provider's row ids never repeat, not even from one test to the next. */
    private static long lastId;

    /** Reasons of the downloads held paused by hold(), by id (ids never repeat). */
    private static final Map<Long, Integer> reasons = new HashMap<>();

    /** Holds a download paused for reason (a DownloadManager.PAUSED_ constant), as the service does. */
    public static void hold(long id, int reason) {
        DownloadManager.Request request = ReflectionHelpers.<Map<Long, DownloadManager.Request>>getStaticField(
                ShadowDownloadManager.class, "requestMap").get(id);
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PAUSED);
        reasons.put(id, reason);
    }

    /** Ids as the system's download provider gives them: row ids from 1 (the stock shadow starts at 0). */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", lastId);
        lastId = super.enqueue(request);
        return lastId;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        List<Long> ids = new ArrayList<>();
        try (Cursor stock = super.query(query)) {      // stock: filters by id only
            int idCol = stock.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            while (stock.moveToNext()) ids.add(stock.getLong(idCol));
        }
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor out = new MatrixCursor(COLUMNS);
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) continue;   // removed (DownloadManager.remove) since the stock query
            ShadowRequest r = Shadow.extract(request);
            int status = r.getStatus() == 0 ? DownloadManager.STATUS_PENDING : r.getStatus();
            if (statusFlags != null && (statusFlags & status) == 0) continue;
            Uri dest = r.getDestination();
            out.addRow(new Object[] {
                id, str(r.getTitle()), str(r.getDescription()), r.getUri().toString(), str(r.getMimeType()),
                r.getTotalSize() > 0 ? r.getTotalSize() : -1,
                dest == null ? null : dest.toString(),
                dest != null && "file".equals(dest.getScheme()) ? dest.getPath() : null,
                status, status == DownloadManager.STATUS_PAUSED ? reasons.getOrDefault(id, 0) : 0, r.getBytesSoFar(), System.currentTimeMillis(), null,
            });
        }
        return out;
    }

    private static String str(CharSequence s) { return s == null ? null : s.toString(); }
}
