/*
 * Counts one issue's pages in the background. doInBackground asks the issue's IssuePDF for its
 * page count in the current orientation. onPostExecute then passes the number to the callback on
 * the main thread.
 */
package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.SupportUtilities;

public class CreateManifestTask extends AsyncTask<Long, Void, Integer> {

    private Context context;

    private CreateManifestCallback callback;

    public CreateManifestTask(Context context, CreateManifestCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Long... params) {
        Log.v("IMCReader", "<><>CreateManifestTask");
        // params[0] must be the issue id. The landscape flag is read when the task runs, so the
        // count matches the orientation at that moment.
        return IssuePDF.getInstance(context, params[0]).countPages(SupportUtilities.isLandscape(context));
    }

    @Override
    protected void onPostExecute(Integer numPages) {
        Log.v("IMCReader", "<><>CreateManifestTask finished");
        callback.finishedCreatingManifest(numPages);
    }
}
