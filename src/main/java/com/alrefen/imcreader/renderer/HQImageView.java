package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.tasks.LoadHQViewTask;

/**
 * A restrained ImageView that renders high resolution patches of a page.
 */
public class HQImageView extends ImageView {

    private ImageDelegate imageDelegate;
    public boolean isDrawing = false;
    private AsyncTask<PDFPatch, Void, Bitmap> currentTask;
    private String backgroundColor;

    //Position of the page being drawn, passed to the delegate when cleaning up
    private int position = 0;

    //Layout handed to the render task
    private RelativeLayout underPage;

    public HQImageView(Context context) {
        super(context);
    }

    public HQImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(ImageDelegate imageDelegate, String backgroundColor, RelativeLayout underPage) {
        this.setClickable(false);
        // Disabled and not clickable, so it does not take touches.
        this.setEnabled(false);
        this.imageDelegate = imageDelegate;
        this.backgroundColor = backgroundColor;
        this.underPage = underPage;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null || backgroundColor == null) {
            this.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
        super.setImageBitmap(bitmap);
    }

    /**
     * Needs at least one patch, since an empty call throws on patches[0]; the first patch supplies
     * position and orientation for the whole batch.
     */
    public void renderPatches(PDFPatch... patches) {
        isDrawing = true;
        // At most one render task runs, and the previous one is cancelled before the next starts.
        cancelAllTasks();

        //Assign the position in case have to update callback
        position = patches[0].position;

        // Plain execute runs on AsyncTask's default executor.
        currentTask = new LoadHQViewTask(this, patches[0].orientation, this.underPage).execute(patches);
    }

    public void clearPatch() {
        cancelAllTasks();
        this.invalidate();
        // Cleared after cancelling; only renderPatches sets it back to true.
        isDrawing = false;
    }

    public void cancelAllTasks() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Cancels any running task and tells the imageDelegate that the image
     * for this position has been loaded.
     */
    public void cleanUp() {
        cancelAllTasks();

        //Call the delegate and close up
        if (imageDelegate != null) {
            // Reports the position from the last renderPatches call, or 0 if there was none.
            imageDelegate.imageLoaded(position);
        }
    }

    public void destroy() {
        cancelAllTasks();

        // Clears both the bitmap and the drawable references held by the view.
        setImageBitmap(null);
        setImageDrawable(null);
        destroyDrawingCache();
    }
}
