/*
 * Fetches a standalone issue's JSON, records it through JsonHelper, then downloads that issue's
 * package zip and unpacks it into the issue's download directory. Download progress goes to an
 * optional ProgressDialog as bytes so far and total length, shown in megabytes. Once the count
 * reaches the total, the dialog switches to an indeterminate decompressing state. After unpacking,
 * the Download record gets its local path and is saved, and two preferences mark the standalone
 * issue as downloaded and store its id. Missing JSON, an unrecognised issue or an I/O error ends
 * in the failure callback.
 */
package com.alrefen.imcreader.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.BasicCallbackInterface;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadStandaloneIssue extends AsyncTask<String, Integer, Boolean> {

    private BasicCallbackInterface basicCallbackInterface;
    private ProgressDialog progressDialog;

    public DownloadStandaloneIssue(BasicCallbackInterface basicCallbackInterface, ProgressDialog progressDialog) {
        this.basicCallbackInterface = basicCallbackInterface;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // urls[0] is the standalone issue JSON URL.
        String url = urls[0];

        InputStream content = null;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            content = httpClient.execute(get).getEntity()
                    .getContent();

            JsonHelper jsonHelper = new JsonHelper();
            JsonObject jsonObject = jsonHelper.createJSONObject(content);
            if (jsonObject != null) {
                Issue issue = jsonHelper.processStandaloneIssuesJSON(jsonObject);
                if (issue != null) {
                    // The Download record is read from the database by the issue's package id, and
                    // its URL path is what gets downloaded.
                    Download downloadPackage = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
                    int count;
                    URL downloadUrl = new URL(downloadPackage.getUrlPath());
                    URLConnection connection = downloadUrl.openConnection();
                    // Content length is -1 when the server sends none. onProgressUpdate relies on
                    // that value.
                    int lengthOfFile = connection.getContentLength();
                    connection.connect();
                    // The bytes come from a separate stream opened by url.openStream(), not from
                    // the connection whose length was read.
                    InputStream input = new BufferedInputStream(downloadUrl.openStream());
                    OutputStream output = new FileOutputStream(FileHelper.getDownloadDirectory(issue.getIssueId().toString(), MainActivity.proofingEnabled) + "/" +
                            issue.getIssueId() + ".zip");

                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Each 1 KB chunk publishes the running total, cast to int, together with
                        // the total length.
                        publishProgress((int) total, lengthOfFile);
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    final int BUFFER = 16384;
                    byte buffer[] = new byte[BUFFER];

                    String destinationDirectory = FileHelper.getDownloadDirectory(issue.getIssueId().toString(), MainActivity.proofingEnabled) + "/";

                    // The zip just written is read back from the same directory it is unpacked
                    // into, so it sits beside the extracted files.
                    ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(destinationDirectory + issue.getIssueId() + ".zip"));
                    ZipEntry zipEntry;
                    String canonicalDestination = new File(destinationDirectory).getCanonicalPath();

                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                        // Initialise the filename
                        String zipFileName = destinationDirectory + zipEntry.getName();
                        // Both separator styles become the platform separator, so entries stored
                        // with backslashes still map to subfolders.
                        zipFileName = zipFileName.replace('/', File.separatorChar);
                        zipFileName = zipFileName.replace('\\', File.separatorChar);

                        File newFile = new File(zipFileName);
                        String canonicalFile = newFile.getCanonicalPath();
                        // Canonical paths resolve '..' and links. An entry such as '../x' that
                        // lands outside the destination closes the zip and throws, which returns
                        // false.
                        if (!canonicalFile.equals(canonicalDestination)
                                && !canonicalFile.startsWith(canonicalDestination + File.separator)) {
                            zipInputStream.close();
                            throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                        }
                        if (zipEntry.isDirectory()) {
                            // Create the directory; fail if it still doesn't exist
                            if (!newFile.mkdirs() && !FileHelper.fileExists(newFile.getAbsolutePath())) {
                                return false;
                            }

                            // Continue to the next file
                            continue;
                        }

                        // an archive need not list a file's folders as entries of their own
                        newFile.getParentFile().mkdirs();
                        FileOutputStream fileoutputstream = new FileOutputStream(zipFileName);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileoutputstream,
                                buffer.length);

                        // read returns -1 at the end of an entry. A 0-byte read keeps looping
                        // rather than ending the entry early.
                        while ((count = zipInputStream.read(buffer, 0, buffer.length)) > -1) {
                            bufferedOutputStream.write(buffer, 0, count);
                        }

                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        fileoutputstream.close();

                        zipInputStream.closeEntry();
                    }

                    zipInputStream.close();

                    // The saved path is the destination directory with a trailing slash, not the
                    // zip file.
                    downloadPackage.setDownloadedPath(destinationDirectory);

                    OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(downloadPackage);
                    // These preferences are written only after a full extraction, so a run that
                    // fails earlier leaves them unchanged.
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("STANDALONE_DOWNLOADED", true);
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("STANDALONE_ISSUE", issue.getIssueId());
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close the input stream
            if (content != null) {
                // A close failure returns false from finally, which overrides the result the try
                // block would have given.
                try {
                    content.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is bytes so far and values[1] the total from getContentLength, which may be
        // -1.
        if (progressDialog != null) {
            if (values[1] != null) {
                // Max is reset in whole MB on each update. E.g. 5,767,168 bytes is 5.5 MB and
                // becomes 5.
                progressDialog.setMax((int) byteToMB(values[1]));
                progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
            }
            // Once the count reaches the total, the dialog turns indeterminate for the unzip
            // phase. With a length of -1 this happens on the first update, so no determinate bar
            // is shown.
            if (values[0] < values[1]) {
                progressDialog.setProgress((int) byteToMB(values[0]));
            } else {
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setMessage("Decompressing additional content.");
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            basicCallbackInterface.postExecuteSuccessCallback();
        } else {
            basicCallbackInterface.postExecuteFailureCallback();
        }
    }

    /**
     * Integer division truncates, so anything under 1,048,576 bytes is 0 MB.
     */
    private long byteToMB(long byteTransform) {
        return byteTransform/1024L/1024L;
    }
}
