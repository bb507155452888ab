package com.alrefen.imcreader.data;

/**
 * One downloadable zip package of a streaming issue: where it is fetched from and where it is
 * written, relative to the issue's download directory. Not persisted.
 */
public class PagePackage {

    private Long packageId;
    private Long issueId;
    private String localPath;
    private String downloadPath;

    public PagePackage(Long packageId, Long issueId, String localPath, String downloadPath) {
        this.packageId = packageId;
        this.issueId = issueId;
        this.localPath = localPath;
        this.downloadPath = downloadPath;
    }

    public Long getPackageId() {
        return packageId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
