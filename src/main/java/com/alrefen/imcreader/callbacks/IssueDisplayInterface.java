package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.Issue;

/**
 * The screen showing issues, told about their download, unzip and image creation.
 * Progress runs from 0 to 360.
 */
public interface IssueDisplayInterface {
	public void updateDisplayForIssue(Issue issue);

	public void updateProgress(long downloadId, int progress);

	public void updateProgress(Issue issue, int progress);

	public void pausedProgress(long downloadId);

	public void downloadError(long downloadId);

	public void resetDownload();

	public void errorMessageToast();
}
