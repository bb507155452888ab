/*
 * Declares a lookup by email address, a single save, and a listing of every stored entry.
 */
package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Stored data capture form entries.
 */
public interface DataCaptureFormDataDao {
    public DataCaptureFormData getDataCaptureFormData(String emailAddress);

    public void saveFormDataToDB(DataCaptureFormData formData);

    public List<DataCaptureFormData> getFormData();
}
