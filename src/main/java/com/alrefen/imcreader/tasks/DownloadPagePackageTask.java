/*
 * Downloads a map of page packages one after another, then hands them to an unzip step. For each
 * entry it requests the package's download path and writes the body to a file under the issue's
 * download directory. It then checks the byte count against the advertised length. Each finished
 * package publishes progress so the callback hears of it, and any failure stops the loop.
 * onPostExecute always starts an UnzipPagePackageTask, with the map on success and null on
 * failure, then drops its own reference.
 */
package com.alrefen.imcreader.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.StreamingPackageCallback;
import com.alrefen.imcreader.data.PagePackage;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DownloadPagePackageTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "IMCReader.DoPaPaTa";

    private StreamingPackageCallback streamingPackageCallback;
    private Map<Long, PagePackage> pagePackages;

    public DownloadPagePackageTask(StreamingPackageCallback streamingPackageCallback, Map<Long, PagePackage> pagePackages) {
        this.streamingPackageCallback = streamingPackageCallback;
        this.pagePackages = pagePackages;
        Logger.addRecordToLog("DownloadPagePackageTask");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.d(TAG, "Doing in background...");

        // A null or empty map counts as failure, which still starts an UnzipPagePackageTask with
        // null.
        if (pagePackages == null || pagePackages.size() == 0) {
            return false;
        }

        try {
            Logger.addRecordToLog("DownloadPagePackageTask doInBackground");
            for (Map.Entry<Long, PagePackage> pagePackageEntry : pagePackages.entrySet()) {
                URL url = new URL(pagePackageEntry.getValue().getDownloadPath());
                Log.d(TAG, "Downloading from url: " + url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(60000);
                httpURLConnection.setReadTimeout(60000);
                httpURLConnection.connect();

                // Make sure the response code is 200 (OK)
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response ends the whole batch, and later packages are not
                    // downloaded.
                    return false;
                }
                int total = 0;
                // getContentLength is -1 when the server sends no length, which turns off the size
                // check below.
                int fileSize = httpURLConnection.getContentLength();
                byte data[] = new byte[8192];
                int count;

                // The relative path gets a leading slash and doubled slashes are collapsed. E.g.
                // '/pages/1.zip' becomes '//pages/1.zip' and then '/pages/1.zip'.
                String localPath = FileHelper.getDownloadDirectory(pagePackageEntry.getValue().getIssueId() + "", MainActivity.proofingEnabled) + ("/" + pagePackageEntry.getValue().getLocalPath()).replace("//", "/");

                // The last path segment is the file name. The directory is what remains after
                // '/'+name is removed, and it is created before writing.
                String filename = localPath.split("/")[localPath.split("/").length-1];

                String directory = localPath.replace("/"+filename, "");

                // Ensure that the directory is made
                File directoryFile = new File(directory);
                directoryFile.mkdirs();

                if (FileHelper.fileExists(localPath)) {
                    FileHelper.deleteFile(localPath);
                }

                Thread.sleep(300);

                // The body is read through a new stream from url.openStream(), a second request.
                // The status code and length checked above came from the first connection.
                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
                OutputStream outputStream = new FileOutputStream(localPath);

                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                Log.d(TAG, "Completed downloading " + url);

                // Don't continue the process if the filesize is not the same as when downloaded.
                if (fileSize > 0 && fileSize != total) {
                    // E.g. an advertised 50000 bytes with 49152 written fails the batch, and the
                    // partial file stays on disk.
                    return false;
                }

                // Called with no values, so onProgressUpdate gets an empty array and just signals
                // one finished package.
                publishProgress();

                Thread.sleep(100);
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a malformed URL or an interrupt during a pause, is printed
            // and turns into false.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.v(TAG, "OnProgressUpdate...");
        streamingPackageCallback.packageDownloadSuccessful();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Log.d(TAG, "DownloadPagePackageTask OnPostExecute");
        if (success) {
            new UnzipPagePackageTask(streamingPackageCallback, pagePackages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new UnzipPagePackageTask(streamingPackageCallback, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // This only clears this task's reference. The UnzipPagePackageTask already holds the map
        // it was given.
        pagePackages = null;
    }
}
