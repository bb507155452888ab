/*
 * Completes an issue after image creation, using the success flag and issue id from the broadcast
 * extras. It reloads the issue from the database, not from a cache. On success it updates the
 * issue's Download record with the local directory and timestamp and marks the issue downloaded.
 * On failure it clears the image and downloaded flags. Both paths zero the download id, save the
 * issue and then refresh its display.
 */
package com.alrefen.imcreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.util.FileHelper;

import java.io.File;

/**
 * Notified when the image creation step of the processing finishes.
 * <p/>
 * It takes the issueId of the relevant issue, then updates the issue's state.
 */
public class LowResReceiver extends BroadcastReceiver {

    private IssueDisplayInterface issueDisplayInterface;

    public LowResReceiver(IssueDisplayInterface issueDisplayInterface){
        this.issueDisplayInterface = issueDisplayInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if(extras != null){
            // Absent keys read as false and 0, so a broadcast without the flag is handled as a
            // failure.
            boolean imageCreationSuccessful = extras.getBoolean("imageCreateSuccess");
            Long issueId = extras.getLong("issueId");

            // fresh from the database: the cached copy may predate DownloadReceiver clearing "downloading"
            Issue issue = OrmLiteIssueDAO.getInstance().getIssueFresh(issueId);
            if(issue != null){
                if(imageCreationSuccessful){
                    // The directory comes from the issue id and the global proofing flag, the same
                    // inputs UnzipReceiver uses for the unzipped files.
                    File downloadDir = new File(FileHelper.getDownloadDirectory(issue.getIssueId().toString(),
                            MainActivity.proofingEnabled));
                    Download download = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
                    download.setDownloadedPath(downloadDir.getAbsolutePath());
                    // Copying the URL timestamp into the downloaded timestamp records that the
                    // version at the URL is now stored locally.
                    download.setDownloadedTimestamp(download.getUrlTimestamp());
                    download.setToDownload(false);

                    OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);

                    issue.setCreatedImages(true);
                    issue.setCreatingImages(false);
                    issue.setDownloaded(true);
                    // Zeroing the id stops findIssueByDownloadId from matching this issue for
                    // later broadcasts; 0 is also the value DownloadReceiver treats as no
                    // download.
                    issue.setDownloadId(0L);
                    Toast.makeText(context, issue.getTitle() +" is ready to view.", Toast.LENGTH_LONG).show();
                }
                else {
                    issue.setCreatedImages(false);
                    issue.setCreatingImages(false);
                    issue.setDownloaded(false);
                    issue.setDownloadId(0L);
                    Toast.makeText(context, "There was an error creating images for " + issue.getTitle(), Toast.LENGTH_LONG).show();
                }

                // Saved before the display update in both branches, so the stored flags match what
                // is shown.
                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                issueDisplayInterface.updateDisplayForIssue(issue);
            }
        }
    }
}
