/*
 * Singleton data access for stored data-capture form entries, using the DatabaseHelper given to
 * init, which has to run before the other methods. Entries are looked up through the emailaddress
 * column, and saveFormDataToDB uses that lookup to choose between creating and updating a row. SQL
 * errors are caught and printed, leaving each method's starting result: null, false or an empty
 * list.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteDataCaptureFormDataDAO implements DataCaptureFormDataDao {
    private static OrmLiteDataCaptureFormDataDAO instance = null;
    private DatabaseHelper databaseHelper;

    public static synchronized OrmLiteDataCaptureFormDataDAO getInstance() {
        if (instance == null) {
            instance = new OrmLiteDataCaptureFormDataDAO();
        }
        return instance;
    }

    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    @Override
    public DataCaptureFormData getDataCaptureFormData(String emailAddress) {
        DataCaptureFormData dataCaptureFormData = null;

        try {
            Dao<DataCaptureFormData, Long> dataCaptureFormDataDao = databaseHelper.getDataCaptureFormDataDao();
            List<DataCaptureFormData> formDataResult = dataCaptureFormDataDao.queryForEq("emailaddress", emailAddress);

            for (int i = 0; i < formDataResult.size(); i++) {
                if (i != 1) {
                    dataCaptureFormData = formDataResult.get(i);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dataCaptureFormData;
    }

    public boolean getIfUserHasGivenDataCaptureEmail() {
        // The result is true exactly when queryForAll returns at least one row, whatever its
        // email; an empty table or a failed query gives false.
        boolean hasGivenEmail = false;
        try {
            Dao<DataCaptureFormData, Long> dataCaptureFormDataDao = databaseHelper.getDataCaptureFormDataDao();
            List<DataCaptureFormData> formDataResult = dataCaptureFormDataDao.queryForAll();

            for (int i = 0; i < formDataResult.size(); i++) {
                hasGivenEmail = true;
            }
        } catch (SQLException s) {
            s.printStackTrace();
        }
        return hasGivenEmail;
    }

    @Override
    public void saveFormDataToDB(DataCaptureFormData formData) {
        try {
            // First name, last name and email must all be non-empty for anything to be written. A
            // null object passes the first test harmlessly, but a null among those three fields
            // throws a NullPointerException, which is caught below and printed, so the call then
            // saves nothing.
            if (formData != null && !formData.getFirstName().isEmpty() && !formData.getLastName().isEmpty() && !formData.getEmailAddress().isEmpty()) {
                Dao<DataCaptureFormData, Long> dataCaptureFormDataDao = databaseHelper.getDataCaptureFormDataDao();
                // If a stored row already matches the email, the object is written with update,
                // which ORMLite keys on its id field; otherwise a new row is created.
                DataCaptureFormData savedDataCaptureFormData = getDataCaptureFormData(formData.getEmailAddress());
                if (savedDataCaptureFormData == null) {
                    dataCaptureFormDataDao.create(formData);
                } else {
                    dataCaptureFormDataDao.update(formData);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SQLException s) {
            s.printStackTrace();
        }
    }

    @Override
    public List<DataCaptureFormData> getFormData() {
        // Starts as an empty list, so a failed query still returns a non-null result.
        List<DataCaptureFormData> formData = new ArrayList<>();
        try
        {
            Dao<DataCaptureFormData, Long> dataCaptureFormDataDao = databaseHelper.getDataCaptureFormDataDao();
            formData = dataCaptureFormDataDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return formData;
    }

}
