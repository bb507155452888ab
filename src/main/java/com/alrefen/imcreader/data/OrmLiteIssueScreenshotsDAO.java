package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared DAO over the issue screenshots table. init must run before use.
 */
public class OrmLiteIssueScreenshotsDAO implements IssueScreenshotsDao {

    private DatabaseHelper databaseHelper;

    private static OrmLiteIssueScreenshotsDAO instance = null;

    /**
     * Method for returning an instance of this class.
     *
     * @return OrmLiteIssueScreenshotsDAO instance
     */
    public static synchronized OrmLiteIssueScreenshotsDAO getInstance() {
        if (instance == null) {
            instance = new OrmLiteIssueScreenshotsDAO();
        }
        return instance;
    }

    /**
     * Initializes the DatabaseHelper.
     *
     * @param databaseHelper An instance of the DatabaseHelper.
     */
    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns the IssueScreenshot with the given imagedelta and
     * issueid from the database.
     *
     * @param issueId The ID of the issue for the screenshot to be obtained.
     * @param delta   The image delta of the screenshot.
     * @return IssueScreenshot
     */
    @Override
    public IssueScreenshot getIssueScreenshot(Long issueId, int delta) {
        IssueScreenshot sc = null;
        // A null issue ID or a negative delta returns null without querying.
        if (issueId != null && delta >= 0) {
            try {
                Dao<IssueScreenshot, Long> screenshotDao = databaseHelper
                        .getIssueScreenshotsDao();

                QueryBuilder<IssueScreenshot, Long> queryBuilder = screenshotDao
                        .queryBuilder();

                queryBuilder.where().eq("issueid", issueId).and().eq("imagedelta", delta);
                queryBuilder.orderBy("imagedelta", true);
                queryBuilder.prepare();

                List<IssueScreenshot> screenshotList = queryBuilder.query();

                for (int i = 0; i < screenshotList.size(); i++) {
                    if (i != 1)
                    {
                        sc = screenshotList.get(i);
                    }
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        } else {
            sc = null;
        }
        return sc;

    }

    /**
     * Returns the IssueScreenshots for the given issue ID from the database,
     * ordered by image delta.
     *
     * @param issueId The ID of the issue for which the screenshots are requested.
     * @return A list of IssueScreenshots
     */
    @Override
    public List<IssueScreenshot> getAllIssueScreenshots(Long issueId) {
        // Empty on failure, so callers can call size() without a null check.
        List<IssueScreenshot> screenshotList = new ArrayList<IssueScreenshot>();

        try {

            Dao<IssueScreenshot, Long> screenshotDao = databaseHelper
                    .getIssueScreenshotsDao();

            screenshotList = screenshotDao.queryForEq("issueid", issueId);

            QueryBuilder<IssueScreenshot, Long> queryBuilder = screenshotDao.queryBuilder();
            queryBuilder.where().eq("issueid", issueId);
            queryBuilder.orderBy("imagedelta", true);
            queryBuilder.prepare();

            screenshotList = queryBuilder.query();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return screenshotList;
    }

    public boolean areThereIssueScreenshots(Long issueId) {
        List<IssueScreenshot> screenshotList = getAllIssueScreenshots(issueId);
        // A database error gives an empty list, which reads as false.
        return screenshotList.size() > 0;
    }

    /**
     * Inserts an IssueScreenshot into the issue screenshots table, or updates it if it already exists.
     *
     * @param sc The screenshot to be saved.
     */
    @Override
    public void saveIssueScreenshotToDB(IssueScreenshot sc) {


        try {

            Dao<IssueScreenshot, Long> screenshotDao = databaseHelper
                    .getIssueScreenshotsDao();

            IssueScreenshot screenshot = null;

            if (sc != null) {

                // Existence is judged by the issue ID and image delta pair, not by the row's
                // primary key.
                screenshot = getIssueScreenshot(sc.getIssueID(),
                        sc.getImageDelta());
                if (screenshot == null)
                    screenshotDao.create(sc);
                else {
                    // the update finds the stored row by its key
                    sc.setScreenshotID(screenshot.getScreenshotID());
                    screenshotDao.update(sc);
                }
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }


    /**
     * Replaces the screenshot records of an issue in the issue screenshots table.
     *
     * @param scrs    The screenshots to be saved.
     * @param issueId The ID of the issue the screenshots belong to.
     */
    @Override
    public void saveIssueScreenshotsToDB(List<IssueScreenshot> scrs,
                                         Long issueId) {

        // A null or empty list leaves the stored screenshots untouched. The old rows are only
        // cleared when there is something to replace them with.
        if (scrs != null && scrs.size() > 0) {

            if(areThereIssueScreenshots(issueId)) {
                // Rows for this issue are removed first, so the table ends up holding exactly the
                // given list. Each item is then written under its own issue ID, not under the
                // issueId argument.
                deleteIssueScreenshotsForIssue(issueId);
            }

            for (IssueScreenshot sc : scrs) {

                saveIssueScreenshotToDB(sc);
            }
        }

    }

    /**
     * Deletes the screenshots for an Issue from the issuescreenshots table.
     *
     * @param issueId The ID of the issue whose screenshots are deleted.
     */
    @Override
    public void deleteIssueScreenshotsForIssue(Long issueId) {

        try {
            Dao<IssueScreenshot, Long> screenshotDao = databaseHelper
                    .getIssueScreenshotsDao();

            DeleteBuilder<IssueScreenshot, Long> screenshotDeleteBuilder = screenshotDao
                    .deleteBuilder();

            // All screenshots of the issue are removed in one statement. No match deletes nothing.
            screenshotDeleteBuilder.where().eq("issueid", issueId);
            screenshotDeleteBuilder.delete();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

}
