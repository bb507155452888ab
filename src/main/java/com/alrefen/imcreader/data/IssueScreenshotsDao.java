package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Preview screenshots of an issue, keyed by issue id and position (delta).
 */
public interface IssueScreenshotsDao {
    public IssueScreenshot getIssueScreenshot(Long issueId, int delta);

    public List<IssueScreenshot> getAllIssueScreenshots(Long issueId);

    public void saveIssueScreenshotToDB(IssueScreenshot sc);

    public void saveIssueScreenshotsToDB(List<IssueScreenshot> scrs, Long issueId);

    public void deleteIssueScreenshotsForIssue(Long issueId);
}
