package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared DAO over the downloads table. init must run before any query, because every method
 * uses databaseHelper without a null check, and only SQLException is caught.
 */
public class OrmLiteDownloadDAO implements DownloadDao {

    private DatabaseHelper databaseHelper;

    private static OrmLiteDownloadDAO instance = null;

    /**
     * Method for returning an instance of this class.
     *
     * @return OrmLiteDownloadDAO instance
     */
    public static synchronized OrmLiteDownloadDAO getInstance() {
        // Lazy creation. The method is synchronized so concurrent first calls cannot build two
        // instances.
        if (instance == null) {
            instance = new OrmLiteDownloadDAO();
        }
        return instance;
    }

    /**
     * Initializes the DatabaseHelper.
     *
     * @param databaseHelper An instance of the DatabaseHelper.
     */
    public void init(DatabaseHelper databaseHelper) {
        // This replaces the helper for every caller, since all callers share this one instance.
        this.databaseHelper = databaseHelper;
    }

    @Override
    public List getAllFiles() {
        // This stays null if the query throws, so callers must check for null. The other list
        // methods here return an empty list instead.
        List<Download> allFiles = null;
        try {
            Dao<Download, Long> fileDao = databaseHelper.getDownloadDao();
            allFiles = fileDao.queryForAll();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return allFiles;
    }

    /**
     * Checks the UrlPath field in the Downloads table and returns value
     * of the UrlPath for the matching ID.
     *
     * @param downloadId The ID for the target download.
     * @return The URL for the file.
     */
    @Override
    public String getURLPathForDownload(Long downloadId) {
        String resultUrl = null;
        // A null ID returns null without touching the database. An unknown ID also gives null.
        if (downloadId != null) {
            try {
                Dao<Download, Long> fileDao = databaseHelper.getDownloadDao();
                Download download = fileDao.queryForId(downloadId);
                if (download != null)
                    resultUrl = download.getUrlPath();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
        return resultUrl;
    }

    /**
     * Checks the LocalPath field in the Downloads table and returns the
     * local file path for the matching ID.
     *
     * @param downloadId The ID for the target download.
     * @return The local file path for the file.
     */
    @Override
    public String getLocalPathForDownload(Long downloadId) {
        String resultLocalPath = null;
        if (downloadId != null) {
            try {
                Dao<Download, Long> fileDao = databaseHelper.getDownloadDao();
                Download download = fileDao.queryForId(downloadId);
                if (download != null)
                    resultLocalPath = download.getDownloadedPath();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
        return resultLocalPath;
    }

    /**
     * Checks for the download for the given ID and returns
     * the download if it exists.
     *
     * @param downloadId The ID for the target download.
     * @return The Download or null if not found.
     */
    @Override
    public Download getDownload(Long downloadId) {
        Download d = null;
        // A null ID is never passed to queryForId. Null is returned for it, the same as for an
        // unknown ID or a failed query.
        if (downloadId == null) {
            d = null;
        } else {
            // check if the download is already in the database
            try {
                Dao<Download, Long> fileDao = databaseHelper
                        .getDownloadDao();
                d = fileDao.queryForId(downloadId);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Inserts a download into the downloads table, or updates it if it already exists.
     *
     * @param d The download to be saved.
     * @return The ID of the saved download, or 0 if nothing was saved.
     */
    @Override
    public Long saveDownloadToDatabase(Download d) {
        // 0 stays the result when d is null or when any database call throws, because resultId is
        // only set after the writes succeed.
        Long resultId = 0L;
        try {
            Dao<Download, Long> fileDao = databaseHelper
                    .getDownloadDao();
            Download download = null;
            if (d != null) {
                // Whether to update or create depends on whether a row with this download ID
                // already exists. A null ID always leads to create.
                download = getDownload(d.getDownloadId());
                if (download != null) {
                    fileDao.update(d);
                } else {
                    fileDao.create(d);
                }
                download = getDownload(d.getDownloadId());
                if (download != null) {
                    fileDao.update(d);
                } else {
                    fileDao.create(d);
                }
                resultId = d.getDownloadId();
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return resultId;
    }

    /**
     * Deletes a download from the downloads table.
     *
     * @param downloadId The ID of the download to be deleted.
     */
    @Override
    public void deleteDownloadFromDatabase(Long downloadId) {
        try {
            Dao<Download, Long> fileDao = databaseHelper.getDownloadDao();
            // The row is looked up first, so a null or unknown ID deletes nothing and raises no
            // error.
            Download download = getDownload(downloadId);
            if (download != null)
                fileDao.delete(download);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Saves a list of Downloads to the database. Will check if Download is
     * already in the table and updates the existing record if exists.
     *
     * @param ds The downloads to be saved.
     */
    @Override
    public void saveDownloadsDatabase(List<Download> ds) {
        // A null or empty list is a no-op. Each item is saved on its own, so one failing item does
        // not stop the rest.
        if (ds != null && ds.size() > 0) {
            for (Download d : ds) {
                saveDownloadToDatabase(d);
            }
        }
    }

    /**
     * Returns all the downloads in the database marked as missing.
     *
     * @return List of all missing Downloads in database.
     */
    @Override
    public List<Download> getAllMissingFiles() {
        List<Download> downloadList = new ArrayList<Download>();
        try {
            Dao<Download, Long> fileDao = databaseHelper
                    .getDownloadDao();
            // "isMissing" must match the column name mapped on Download, or the query throws and
            // the empty list is returned.
            downloadList = fileDao.queryBuilder().where().eq("isMissing", true).query();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return downloadList;
    }

    /**
     * Returns true if there are any missing Downloads, false if not.
     *
     * @return True if there are any missing Downloads, false if not.
     */
    @Override
    public boolean areThereMissingFiles() {
        // getAllMissingFiles returns an empty list rather than null on failure, so a database
        // error reads as false here.
        List<Download> downloadList = getAllMissingFiles();
        return downloadList.size() > 0;
    }

}
