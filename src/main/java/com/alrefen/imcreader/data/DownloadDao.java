package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Files the app downloads: where each comes from and where it is stored.
 */
public interface DownloadDao {
    public List getAllFiles();

    public String getURLPathForDownload(Long downloadId);

    public String getLocalPathForDownload(Long downloadId);

    public Download getDownload(Long downloadId);

    public Long saveDownloadToDatabase(Download d);

    public void deleteDownloadFromDatabase(Long downloadId);

    public void saveDownloadsDatabase(List<Download> ds);

    public List<Download> getAllMissingFiles();

    public boolean areThereMissingFiles();
}
