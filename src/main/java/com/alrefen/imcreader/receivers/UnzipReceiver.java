/*
 * Runs after a downloaded issue is unzipped, finding the issue by the broadcast's download id. It
 * continues only if DownloadReceiver left the issue in the processing state; otherwise it reports
 * failure. For an unpacked directory that is not a manifest package, it marks the issue as
 * creating images and starts an ImageCreationTask with the issue id. LowResReceiver later finishes
 * that step by issue id. A manifest package skips image creation and is marked ready straight
 * away.
 */
package com.alrefen.imcreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.tasks.ImageCreationTask;
import com.alrefen.imcreader.util.FileHelper;

import java.io.File;

/**
 * Notified when a downloaded issue has been unzipped; either starts image creation
 * or marks a manifest package as ready to view.
 */
public class UnzipReceiver extends BroadcastReceiver{
    private static String TAG = "IMCReader.Unzip";
    private IssueDisplayInterface issueDisplayInterface;

    public UnzipReceiver(IssueDisplayInterface issueDisplayInterface){
        this.issueDisplayInterface = issueDisplayInterface;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        //Get the download id
        Bundle extras = intent.getExtras();
        if(extras != null){
            // A missing key reads as 0, which matches no active download in the lookup below.
            long downloadId = extras.getLong("downloadId");
            Issue issue = OrmLiteIssueDAO.getInstance().findIssueByDownloadId(downloadId);


            if(issue != null){

                // This path does not save the issue, so its stored flags stay as they were.
                if(!issue.isProcessing()){
                    Toast.makeText(context, "Processing failed for " + issue.getTitle(),Toast.LENGTH_LONG).show();
                    issueDisplayInterface.updateDisplayForIssue(issue);
                    return;
                }

                Log.v(TAG, "Finished downloading issue");

                File downloadDir = new File(FileHelper.getDownloadDirectory(issue.getIssueId().toString(),
                        MainActivity.proofingEnabled));
                // These flag changes are stored only by the save in whichever branch runs below.
                issue.setProcessing(false);
                issue.setProcessed(true);

                if(!FileHelper.isManifestPackage(downloadDir.getAbsolutePath())){
                    issue.setCreatingImages(true);
                    // Saved before the task starts, so the creating-images state is already stored
                    // when LowResReceiver reloads the issue fresh.
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                    issueDisplayInterface.updateDisplayForIssue(issue);
                    new ImageCreationTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue.getIssueId());
                }
                else {
                    Download download = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
                    // Unlike LowResReceiver, a missing Download record is allowed here; the issue
                    // is still marked ready.
                    if(download != null) {
                        download.setDownloadedPath(downloadDir.getAbsolutePath());
                        download.setDownloadedTimestamp(download.getUrlTimestamp());
                        download.setToDownload(false);

                        OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);
                    }
                    issue.setDownloaded(true);
                    // The download id is left set here, while LowResReceiver zeroes it on its
                    // path.
                    issue.setDownloading(false);
                    issue.setCreatedImages(true);

                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                    Toast.makeText(context, issue.getTitle() +" is ready to view.", Toast.LENGTH_LONG).show();
                    issueDisplayInterface.updateDisplayForIssue(issue);
                }
            }
        }
    }
}
