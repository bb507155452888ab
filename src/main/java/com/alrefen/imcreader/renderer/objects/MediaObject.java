/*
 * Reads a media object's playback settings from its JSON on top of the standard properties and
 * resolves where the media is stored. It also holds a small task that writes an elapsed-time
 * label.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.widget.TextView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.lang.ref.SoftReference;

public class MediaObject extends InteractiveObject {
    public boolean showControls;
    public boolean isFullScreen;
    public boolean loop;
    public boolean autoPlay;
    public boolean isUrl;
    public String path;

    public MediaObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // showControls takes priority; inPlayer is read only when showControls is absent or null.
        // Each flag here is 0 for false and any other number for true, and a missing key leaves it
        // false.
        if (objectJson.get("showControls") != null && !objectJson.get("showControls").isJsonNull()) {
            showControls = objectJson.get("showControls").getAsInt() == 0 ? false : true;
        } else if (objectJson.get("inPlayer") != null && !objectJson.get("inPlayer").isJsonNull()) {
            showControls = objectJson.get("inPlayer").getAsInt() == 0 ? false : true;
        }

        if (objectJson.get("loop") != null && !objectJson.get("loop").isJsonNull()) {
            loop = objectJson.get("loop").getAsInt() == 0 ? false : true;
        }

        if (objectJson.get("autoPlay") != null && !objectJson.get("autoPlay").isJsonNull()) {
            autoPlay = objectJson.get("autoPlay").getAsInt() == 0 ? false : true;
        }

        // isUrl must be read before path, which depends on it.
        if (objectJson.get("isUrl") != null && !objectJson.get("isUrl").isJsonNull()) {
            isUrl = objectJson.get("isUrl").getAsInt() == 0 ? false : true;
        }

        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull() && IssuePDF.getInstance() != null)
            path = isUrl ? objectJson.get("path").getAsString() : "file://" + FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + "/" + objectJson.get("path").getAsString();

        if (objectJson.get("forceFullScreen") != null && !objectJson.get("forceFullScreen").isJsonNull()) {
            isFullScreen = objectJson.get("forceFullScreen").getAsInt() == 0 ? false : true;
        }
    }

    /**
     * Writes a time string into a label held by a soft reference, so the task does not keep the
     * label alive.
     */
    public static class ChangeElapsedTime implements Runnable {

        private SoftReference<TextView> textTimeElapsed;
        private String time;

        public ChangeElapsedTime(String time, SoftReference<TextView> time_elapsed) {
            this.time = time;
            this.textTimeElapsed = time_elapsed;
        }

        @Override
        public void run() {
            // "0:00" is never written, and nothing happens once the label has been collected.
            if (!this.time.equals("0:00") && textTimeElapsed.get() != null) {
                this.textTimeElapsed.get().setText(this.time);
            }
        }
    }
}
