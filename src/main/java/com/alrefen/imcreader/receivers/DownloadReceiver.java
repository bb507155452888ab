/*
 * Handles a DownloadManager broadcast by looking up the issue tied to the broadcast's download id
 * and querying DownloadManager for that id's status. On success it moves the issue from
 * downloading to processing and starts an UnzipTask on the downloaded file. On failure it clears
 * the downloading flag and shows the reason. When DownloadManager has no row for the id, it treats
 * the download as cancelled. In each branch the issue is saved before the display callback is told
 * about it.
 */
package com.alrefen.imcreader.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.tasks.UnzipTask;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Display callback supplied at construction; it is called without a null check, so it must not
     * be null.
     */
    private IssueDisplayInterface issueDisplayInterface;


    public DownloadReceiver(IssueDisplayInterface issueDisplayInterface) {
        this.issueDisplayInterface = issueDisplayInterface;
    }

    /**
     * Called when the download completes or when the user cancels the download.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // A missing extra yields 0, which the check below treats as having no download, although
        // the issue lookup still runs with 0.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        Issue issue = OrmLiteIssueDAO.getInstance().findIssueByDownloadId(downloadId);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor downloadCursor = dm.query(query);

        //There is a download for the one we just got
        if(downloadCursor.moveToFirst() && downloadId != 0){

            // Statuses other than successful or failed, such as pending, running or paused, match
            // neither branch and leave everything unchanged.
            int status = (downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));

            //Download finished successfully
            if(status == DownloadManager.STATUS_SUCCESSFUL){
                if(issue != null){
                    issue.setDownloading(false);
                    // Processing stays true until UnzipReceiver clears it, and UnzipReceiver
                    // reports a failure if it finds the flag unset.
                    issue.setProcessing(true);
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

                    issueDisplayInterface.updateDisplayForIssue(issue);
                    issueDisplayInterface.resetDownload();
                }

                String pathname =
                        downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                // Keeps the directory part with its trailing slash, then turns underscores into
                // spaces, so "/a/Issue_12/f.zip" becomes "/a/Issue 12/".
                String exportPath = pathname.substring(0, pathname.lastIndexOf("/")+1);
                exportPath = exportPath.replaceAll("_", " ");

                UnzipTask unzipTask = new UnzipTask(context);
                // The unzip runs even when no issue matched the id; the download id is passed as a
                // string after the source and destination paths.
                unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathname, exportPath, downloadId + "");

            } else if(status == DownloadManager.STATUS_FAILED){

                if(issue != null){
                    issue.setDownloading(false);
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

                    issueDisplayInterface.updateDisplayForIssue(issue);
                    issueDisplayInterface.resetDownload();
                }

                // COLUMN_REASON holds an integer code, so getString gives its number as text.
                String reason = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                Toast.makeText(context, "Download failed: " + reason, Toast.LENGTH_LONG).show();
            }
        }
        else {
            if (issue != null) {
                issue.setDownloading(false);
                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                issueDisplayInterface.updateDisplayForIssue(issue);
                Toast.makeText(context, "Download cancelled for " + issue.getTitle(), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context, "Could not find the issue download information.", Toast.LENGTH_LONG).show();
            }
        }
        // Closed on every path that returns normally, including the cancelled and unmatched cases.
        downloadCursor.close();
    }
}
