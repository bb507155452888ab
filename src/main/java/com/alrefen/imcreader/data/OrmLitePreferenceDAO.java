package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * Single shared DAO for key/value preferences stored as strings. Unlike the other DAOs, reads
 * return null (or false) when init has not run yet, instead of throwing.
 */
public class OrmLitePreferenceDAO implements PreferenceDao {

    private DatabaseHelper databaseHelper;

    private static OrmLitePreferenceDAO instance = null;

    /**
     * Returns singleton instance of this class.
     *
     * @return OrmLitePreferenceDAO instance
     */
    public static synchronized OrmLitePreferenceDAO getInstance() {
        if (instance == null) {
            instance = new OrmLitePreferenceDAO();
        }
        return instance;
    }

    /**
     * Sets the instance of DatabaseHelper for the context/app.
     *
     * @param databaseHelper The instance of DatabaseHelper to be used.
     */
    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns a single preference based upon a given key string.
     *
     * @param key The key string used to find the preference in the database.
     * @return Preference object who's key matches the one passed in
     */
    @Override
    public Preference getPreference(String key) {
        List<Preference> prefsResult = null;
        Preference pref = null;

        // A missing helper or a null or empty key gives null without querying.
        if (databaseHelper == null || key == null || key.isEmpty()) {
            pref = null;
        } else {
            try {
                Dao<Preference, Long> prefsDao = databaseHelper
                        .getPreferenceDao();

                prefsResult = prefsDao.queryForEq("key", key);

                for (int i = 0; i < prefsResult.size(); i++) {
                    if (i != 1)
                    {
                        pref = prefsResult.get(i);
                    }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return pref;
    }

    /**
     * Returns the value for the associated key.
     *
     * @param fieldName The key string corresponding to the desired preference value.
     * @return String value of a preference that matches the key
     */
    @Override
    public String prefsFieldStringValue(String fieldName) {
        String fieldValue = null;

        if (databaseHelper == null || fieldName == null || fieldName.isEmpty()) {
            fieldValue = null;
        } else {
            try {
                Dao<Preference, Long> prefsDao = databaseHelper
                        .getPreferenceDao();

                List<Preference> prefsResult = prefsDao.queryForEq("key", fieldName);
                for (int i = 0; i < prefsResult.size(); i++) {
                    if (i != 1)
                    {
                        fieldValue = prefsResult.get(i).getPrefsValue();
                    }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return fieldValue;
    }

    /**
     * Returns the value for the associated key as an integer.
     *
     * @param fieldName The key string corresponding to the desired preference value.
     * @return Integer value of a preference that matches the key
     */
    @Override
    public Integer prefsFieldIntegerValue(String fieldName) {
        // The result stays null for a missing key, an uninitialised helper, or a value that is not
        // a valid int. For example, "42" gives 42, while "abc" or "null" gives null after the
        // parse error is logged.
        Integer fieldValue = null;

        if (databaseHelper == null || fieldName == null || fieldName.isEmpty()) {
            fieldValue = null;
        } else {
            try {
                Dao<Preference, Long> prefsDao = databaseHelper
                        .getPreferenceDao();

                List<Preference> prefsResult = prefsDao.queryForEq("key", fieldName);
                for (int i = 0; i < prefsResult.size(); i++) {
                    if (i != 1)
                    {
                        try {
                            fieldValue = Integer.parseInt(prefsResult.get(i).getPrefsValue());
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return fieldValue;
    }

    /**
     * Returns the value for the associated key as a long.
     *
     * @param fieldName The key string corresponding to the desired preference value.
     * @return Long value of a preference that matches the key
     */
    @Override
    public Long prefsFieldLongValue(String fieldName) {
        // Same rules as the integer read, but with Long.parseLong. "9000000000" parses here,
        // though it would fail as an int.
        Long fieldValue = null;

        if (databaseHelper == null || fieldName == null || fieldName.isEmpty()) {
            fieldValue = null;
        } else {
            try {
                Dao<Preference, Long> prefsDao = databaseHelper
                        .getPreferenceDao();

                List<Preference> prefsResult = prefsDao.queryForEq("key", fieldName);
                for (int i = 0; i < prefsResult.size(); i++) {
                    if (i != 1)
                    {
                        try {
                            fieldValue = Long.parseLong(prefsResult.get(i).getPrefsValue());
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return fieldValue;
    }

    /**
     * Returns the value for the associated key as a boolean.
     *
     * @param fieldName The key string corresponding to the desired preference value.
     * @return Boolean value of a preference that matches the key
     */
    @Override
    public Boolean prefsFieldBooleanValue(String fieldName) {
        // Starts at false, so the result is never null. Boolean.parseBoolean never throws: only a
        // case-insensitive "true" gives true, and "" or null give false.
        Boolean fieldValue = false;

        if (databaseHelper == null || fieldName == null || fieldName.isEmpty()) {
            fieldValue = false;
        } else {
            try {
                Dao<Preference, Long> prefsDao = databaseHelper
                        .getPreferenceDao();

                List<Preference> prefsResult = prefsDao.queryForEq("key", fieldName);

                for (int i = 0; i < prefsResult.size(); i++) {
                    if (i != 1)
                    {
                        try {
                            fieldValue = Boolean.parseBoolean(prefsResult.get(i).getPrefsValue());
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }
                    }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return fieldValue;
    }

    /**
     * Inserts a new string preference into the database, or updates the existing one.
     *
     * @param key      The key string associated with the preference.
     * @param value The value of the preference.
     */
    @Override
    public void insertPrefsFieldStringValue(String key, String value) {
        try {

            // Writes are skipped silently without a helper or a non-empty key. A null value is
            // stored as given.
            if (databaseHelper != null && key != null && !key.isEmpty()) {
                Preference prefsField = new Preference();
                try {

                    prefsField.setPrefsKey(key);
                    prefsField.setPrefsValue(value);

                    Dao<Preference, Long> prefsDao = databaseHelper
                            .getPreferenceDao();

                    Preference sp = null;
                    if (prefsField.getPrefsKey() != null) {
                        // The key is looked up first, so a second write for the same key updates
                        // that row instead of adding another.
                        sp = getPreference(prefsField.getPrefsKey());

                        if (sp == null) {
                            prefsDao.create(prefsField);
                        } else {
                            // The loaded row is changed rather than prefsField because update
                            // targets the row by its ID, which only the loaded row carries.
                            sp.setPrefsValue(value);
                            prefsDao.update(sp);
                        }
                    }

                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    /**
     * Inserts a new integer preference into the database.
     *
     * @param key      The key string associated with the preference.
     * @param value The value of the preference.
     */
    @Override
    public void insertPrefsFieldIntegerValue(String key, Integer value) {
        try {
            if (key != null && !key.isEmpty()) {

                try {
                    // A null Integer becomes the string "null". Reading it back with
                    // prefsFieldIntegerValue then gives null.
                    insertPrefsFieldStringValue(key, String.valueOf(value));
                } catch (IllegalFormatException ife) {
                    ife.printStackTrace();
                }

            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Inserts a new long preference into the database.
     *
     * @param key      The key string associated with the preference.
     * @param value The value of the preference.
     */
    @Override
    public void insertPrefsFieldLongValue(String key, Long value) {
        try {
            if (key != null && !key.isEmpty()) {

                try {
                    // As with the integer write, a null Long is stored as "null" and reads back as
                    // null.
                    insertPrefsFieldStringValue(key, String.valueOf(value));
                } catch (IllegalFormatException ife) {
                    ife.printStackTrace();
                }

            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Inserts a new boolean preference into the database.
     * A false value is stored as an empty string.
     *
     * @param key      The key string associated with the preference.
     * @param value The value of the preference.
     */
    @Override
    public void insertPrefsFieldBooleanValue(String key, Boolean value) {
        try {
            if (key != null && !key.isEmpty()) {

                // false is stored as "" and true as "true". Both read back correctly through
                // prefsFieldBooleanValue, since "" parses to false.
                String fieldValueString = "";
                try {
                    // A null value throws NullPointerException on unboxing. The outer catch logs
                    // it, and nothing is stored.
                    if (value) {
                        fieldValueString = String.valueOf(value);
                    }
                    insertPrefsFieldStringValue(key, fieldValueString);
                } catch (IllegalFormatException ife) {
                    ife.printStackTrace();
                }

            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

}
