/*
 * Declares a raw lookup that returns the Preference record, plus matching typed readers and
 * writers for String, Integer, Long and Boolean values. Readers and writers for the same type are
 * paired through the same key.
 */
package com.alrefen.imcreader.data;

/**
 * Key/value preferences stored as strings.
 */
public interface PreferenceDao {
    public Preference getPreference(String key);

    public String prefsFieldStringValue(String fieldName);

    public Integer prefsFieldIntegerValue(String fieldName);

    public Long prefsFieldLongValue(String fieldName);

    public Boolean prefsFieldBooleanValue(String fieldName);

    public void insertPrefsFieldStringValue(String key, String value);

    public void insertPrefsFieldIntegerValue(String key, Integer value);

    public void insertPrefsFieldLongValue(String key, Long value);

    public void insertPrefsFieldBooleanValue(String key, Boolean value);
}
