/*
 * Polls the system DownloadManager for one download id in a background loop and reports progress,
 * pauses and retry timeouts to an IssueDisplayInterface. Each pass reads the size, bytes done,
 * status and reason from a query cursor. A change in progress is published with PROGRESS_UPDATE
 * and the first pause with PROGRESS_PAUSE. onProgressUpdate routes these on the main thread to
 * updateProgress or pausedProgress. After the loop, both references are cleared.
 */
package com.alrefen.imcreader.tasks;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.alrefen.imcreader.callbacks.IssueDisplayInterface;

public class MonitorDownloadTask extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Sent as the second value of each publishProgress pair, so onProgressUpdate knows which
	 * callback to call.
	 */
	private static final int PROGRESS_PAUSE = 1;
	private static final int PROGRESS_UPDATE = 2;
	
	private IssueDisplayInterface issueDisplayInterface;
	private DownloadManager manager;
	private Long downloadId;

	public MonitorDownloadTask(IssueDisplayInterface issueDisplayInterface, Long downloadId, Context context) {
		this.issueDisplayInterface = issueDisplayInterface;
		this.downloadId = downloadId;
		this.manager =  (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		DownloadManager.Query q = new DownloadManager.Query();

		q.setFilterById(downloadId);
		boolean downloading = true;
		boolean paused = false;
		int currentProgress = 0;
		Long time = System.currentTimeMillis();
		// Polls the download manager until the download succeeds or fails, its row disappears, or
		// a retry wait times out.
		while (downloading) {
			Cursor c = manager.query(q);
			if (c.moveToFirst()) {
				int totalSize = c
						.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				int bytesDone = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

				// progress is expressed in steps of 1/360 of the total size
				double prog = totalSize / 360;
				// totalSize / 360 is integer division. A total of 720000 bytes gives prog 2000, so
				// 180000 bytes done gives progress 90 of 360.
				int progress = (int) (bytesDone / prog);
				if (progress != currentProgress) {
					currentProgress = progress;
					// Any change in progress clears the paused flag, so a later pause is reported
					// again.
					paused = false;
					publishProgress(progress, PROGRESS_UPDATE);
				}
				int dlStatus = c
						.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

				// Reason for a paused download, checked in the next block
				int reason = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_REASON));

				switch (dlStatus) {
				case DownloadManager.STATUS_SUCCESSFUL:
				case DownloadManager.STATUS_FAILED:
					downloading = false;
					break;
				case DownloadManager.STATUS_PAUSED:
					switch (reason) {
					case DownloadManager.PAUSED_WAITING_TO_RETRY:
						// If more than 120000 ms pass while the download waits to retry, it is
						// removed from the manager and reported through downloadError.
						if ((System.currentTimeMillis() - time) > 120000) {
							downloading = false;
							manager
									.remove(downloadId);
							issueDisplayInterface.downloadError(downloadId);
						}
						break;
					default:
						if(!paused) {
							// Notify paused!
							paused = true;
							publishProgress(progress, PROGRESS_PAUSE);
						}
						break;
					}
					break;
				default:
					// Every pass that is neither finished nor paused resets the timer, so the
					// retry timeout counts from the last such pass.
					time = System.currentTimeMillis();
					break;
				}

			} else {
				// cursor is empty so we can assume that it's completed
				downloading = false;
			}
			c.close();
		}
		// The result is always true, and onPostExecute does not read it.
		return true;
	}

	@Override
	public void onProgressUpdate(Integer...progresses) {
		// progresses[0] carries the value and progresses[1] carries the kind.
		if (progresses[1] == PROGRESS_PAUSE) {
			issueDisplayInterface.pausedProgress(downloadId);
		} else {
			issueDisplayInterface.updateProgress(downloadId, progresses[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean results) {
		manager = null;
		issueDisplayInterface = null;
	}

}
