package com.alrefen.imcreader.util;

import android.util.Log;

import com.alrefen.imcreader.data.OrmLitePreferenceDAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: each record is appended as one line to FileHelper.getLogFilePath(), the
 * file SupportUtilities attaches to a support email. Records are also sent to logcat. Until the
 * application_name preference is stored the file path is not known and records go to logcat only.
 */
public class Logger {

    private static final String TAG = "IMCReader";

    /**
     * Appends the record with a timestamp in front.
     */
    public static void addRecordToLog(String message) {
        addRecordToLog(message, true);
    }

    /**
     * Appends the record, with a timestamp in front when showDate is true. Failures are only
     * printed.
     */
    public static synchronized void addRecordToLog(String message, boolean showDate) {
        String record = message;
        if (showDate) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            record = dateFormat.format(new Date()) + " " + message;
        }
        Log.v(TAG, record);

        if (OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("application_name") == null) {
            return;
        }

        File logFile = new File(FileHelper.getLogFilePath());
        logFile.getParentFile().mkdirs();
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(record);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
