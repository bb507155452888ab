/*
 * Downloads a streaming issue. A JSON manifest is fetched on a background thread and turned into
 * an ordered map of page packages. Each package is then fetched with Ion, unzipped into the
 * issue's download directory and removed from a working copy of that map. Packages go one at a
 * time, lowest key first, and each successful unzip starts the next download, with a bounded retry
 * count per package. A monitor task polls the shared isDownloading flag and enforces an overall
 * timeout. streamingIssueComplete records the outcome on the Issue, notifies the display interface
 * and resets the shared state; a new issue can start only after that reset.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.callbacks.StreamingPackageCallback;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.PagePackage;
import com.alrefen.imcreader.data.Section;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Implements StreamingPackageCallback, so its own page loop reports downloads and unzips through
 * the same interface methods it exposes, and both paths update the same counters.
 */
public class StreamingDownloadManager implements StreamingPackageCallback {
    private static final String TAG = "IMCReader.StrDoMa";
    /**
     * Extra attempts allowed per package. The checks below use retries > MAX_RETRIES with retries
     * counting up from 0: failures at retries 0, 1, 2 and 3 each retry, and a failure at 4 ends
     * the issue, so a package gets at most five attempts.
     */
    private static final int MAX_RETRIES = 3;
    private Context context;
    private IssueDisplayInterface issueDisplayInterface;
    /**
     * Shared by download and unzip failures of the current package. It is reset to 0 when the page
     * loop starts and after each successful unzip.
     */
    private int retries = 0;

    /**
     * Start of the current issue download in milliseconds. It is set once in
     * downloadStreamingIssue, and the monitor measures its timeout from it.
     */
    private Long time = 0L;

    /**
     * Manifest URL with its file name removed; package paths are appended to it to form their
     * download URLs.
     */
    private String pageUrlPrefix;
    private Issue issue;
    /**
     * Packages not yet downloaded. It starts at the package count, drops by one per successful
     * download and feeds updateProgress.
     */
    private int packageDownloadsRequired = 0;
    /**
     * Twice the package count, because each package is counted once for its download and once for
     * its unzip.
     */
    private int originalPackagesCount = 0;
    /**
     * All packages of the manifest, keyed 1..N in the order they were added. It stays whole during
     * the download, so downloadPage can look packages up by key.
     */
    private TreeMap<Long, PagePackage> pagePackages;
    /**
     * Packages not yet unzipped. Entries are removed in pageUnzipSuccessful, and the lowest
     * remaining key is the next package to fetch.
     */
    private TreeMap<Long, PagePackage> pagePackagesCopy;
    /**
     * Ion future of the page download in flight, kept so it can be cancelled.
     */
    private Future<File> downloading;
    /**
     * Gate for the whole process. It is set when an issue starts and cleared only in
     * resetDownloadManager. Most callbacks do nothing once it is false, which makes repeated
     * completion calls harmless.
     */
    public boolean isDownloading = false;
    /**
     * Single permit, so removals from pagePackagesCopy and the last-package check in
     * pageUnzipSuccessful do not interleave.
     */
    private Semaphore semaphore = new Semaphore(1);

    public StreamingDownloadManager(Context context, IssueDisplayInterface issueDisplayInterface){
        this.context = context;
        this.issueDisplayInterface = issueDisplayInterface;
    }

    /**
     * Watchdog that runs on the thread pool for the life of one issue download; its onPostExecute
     * then runs on the main thread.
     */
    public class MonitorStreamingDownload extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            // Ten minutes, measured from time. Because time is set once per issue, this bounds the
            // whole issue rather than any single package.
            int timeout = 600000;
            Boolean cancelDownload = false;
            // Exits either when the download finishes and isDownloading is cleared, or through the
            // timeout break below; both paths return false.
            while (isDownloading == true) {

                // Milliseconds since the issue download started; the value also goes into the log
                // on timeout.
                float elapsed = System.currentTimeMillis() - time;

                if (!(elapsed > timeout))
                {
                    if (pagePackagesCopy != null) {
                        Log.v(TAG, "doInBackground Pages Left: " + pagePackagesCopy.size());
                    } else {

                        Log.v(TAG, "doInBackground Pages null");
                    }
                    try {
                        // Polls once per second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.e(TAG, "MonitorStreamingDownload timeout of " + timeout + " exceeded.");
                    Logger.addRecordToLog("MonitorStreamingDownload" + elapsed);
                    cancelDownload = false;
                    break;
                }
            }

            return cancelDownload;
        }

        @Override
        protected void onPostExecute(Boolean cancelDownload) {
            Logger.addRecordToLog("MonitorStreamingDownload  onPostExecute ");

            // After a normal finish isDownloading is already false, so this call does nothing.
            // After a timeout the flag is still true, so the issue is recorded as failed.
            streamingIssueComplete(cancelDownload);
            // Also runs when the completion above has already reset the manager. A second reset
            // only clears state that is already cleared and tells the display interface again.
            resetDownloadManager();
        }
    }

    /**
     * Entry point for one issue. It marks the issue downloading, clears any earlier manifest file
     * and issue folder, fetches the manifest on a new thread and starts the watchdog. The refusal
     * and missing-record paths show a Toast directly, so this must be called on a thread with a
     * Looper, normally the main thread.
     */
    public void downloadStreamingIssue(Issue issue) {
        Logger.addRecordToLog("downloadstreamingissue");
        // One issue at a time: while another issue downloads, this one is refused and not left
        // marked downloading.
        if (isDownloading) {
            issue.setDownloadId(null);
            issue.setDownloading(false);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
            Toast.makeText(context, "There is already an active download in progress.", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i(TAG, "Started downloading streaming issue...");
        this.issue = issue;
        time = System.currentTimeMillis();
        isDownloading = true;
        issue.setDownloading(true);
        // Saved at once, so the stored issue shows as downloading while the manifest is fetched.
        OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

        // The Download record stored under the issue's package id holds the manifest URL.
        Download manifestDownload = OrmLiteDownloadDAO.getInstance().getDownload(this.issue.getIssuePackageId());

        if (manifestDownload != null) {
            // If an earlier page future is still live, this call only cancels it and clears Ion's
            // response cache. No manifest fetch or monitor is started on this path.
            if (downloading != null && !downloading.isCancelled()) {
                resetDownload();
            } else {
                // For a manifest URL ending in .../issues/12/manifest.json, fileName is
                // manifest.json and pageUrlPrefix becomes .../issues/12.
                final String[] pathArray = manifestDownload.getUrlPath().split("/");
                final String manifestDownloadUrl = manifestDownload.getUrlPath();
                final String fileName = pathArray[pathArray.length -1];
                // The manifest is kept by file name in the app's private files directory, apart
                // from the issue folder.
                final File fileStreamPath = context.getFileStreamPath(fileName);

                // Delete manifest if prev exists
                if (FileHelper.fileExists(fileStreamPath.getPath())) {
                    FileHelper.deleteFile(fileStreamPath.getPath());
                }

                FileHelper.fileExists(fileStreamPath.getPath());

                // Extract URL prefix
                pageUrlPrefix = manifestDownloadUrl.replace("/" + fileName, "");

                // Delete older directory - issue folder
                FileHelper.DeleteDirectory(FileHelper.getDownloadDirectory(this.issue.getIssueId().toString(),
                        MainActivity.proofingEnabled));

                // The issue folder is wiped above so files from a previous download do not mix
                // with this one. Network I/O runs on its own thread because HttpURLConnection may
                // not run on the main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(manifestDownloadUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            // Sixty-second limits for connecting and for each read.
                            connection.setConnectTimeout(60000);
                            connection.setReadTimeout(60000);
                            connection.connect();

                            // Any status other than 200 counts as failure, and the body is not
                            // read.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                manifestDownloadUnsuccessful();
                                return;
                            }

                            // might be -1: server did not report the length
                            int fileLength = connection.getContentLength();

                            int count;
                            byte data[] = new byte[8192];
                            // download the file
                            InputStream input = new BufferedInputStream(url.openStream(), 8192);
                            // The body is read from a second stream opened on the same URL and
                            // copied in 8 KB chunks to the local manifest file.
                            OutputStream output = new FileOutputStream(fileStreamPath.getAbsolutePath());

                            int total = 0;

                            while ((count = input.read(data)) != -1) {
                                total += count;
                                output.write(data, 0, count);
                            }

                            output.flush();
                            output.close();
                            input.close();


                            // Process manifest with path here
                            File result = new File(fileStreamPath.getAbsolutePath());
                            // Parsing, and every package download that follows, is started from
                            // this background thread.
                            processDownloadedManifest(result);

                        } catch (MalformedURLException e) {
                            // Each failure path goes through manifestDownloadUnsuccessful, which
                            // moves the completion to the main thread.
                            e.printStackTrace();
                            manifestDownloadUnsuccessful();
                        } catch (IOException e) {
                            e.printStackTrace();
                            manifestDownloadUnsuccessful();
                        } catch (RuntimeException e) {
                            // A manifest that does not parse as a JSON object, or lacks its sections.
                            e.printStackTrace();
                            manifestDownloadUnsuccessful();
                        }

                        Log.v(TAG, "Thread finished.");
                    }
                });

                // The watchdog starts alongside the fetch thread.
                thread.start();
                new MonitorStreamingDownload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // No download record for the issue's package: nothing to fetch, the issue fails.
            streamingIssueComplete(false);
        }
    }

    /**
     * Parses the downloaded manifest and keeps a copy in the issue folder. It then builds
     * pagePackages and starts the package loop when at least one package was found. A manifest
     * that is not a JSON object, or that yields no packages, fails the issue.
     */
    private void processDownloadedManifest(File result) throws FileNotFoundException {
        JsonHelper jsonHelper = new JsonHelper();
        FileInputStream openFileInput = new FileInputStream(result);
        JsonObject jsonObject = jsonHelper.createJSONObject(openFileInput);

        if (jsonObject != null)
        {
            saveIssueManifest(jsonObject, result.getName());
            processIssueManifest(jsonObject); // Sets the page package download URL's

            // The working copy must exist before any package download starts: downloadPage takes
            // its next key from it and updateProgress reads its size.
            pagePackagesCopy = new TreeMap<>(pagePackages);

            Download manifestDownload = OrmLiteDownloadDAO.getInstance().getDownload(this.issue.getIssuePackageId());

            if (manifestDownload != null) {
                // Update manifest download on db, to show completed, as well as the correct directory
                manifestDownload.setDownloadedPath(FileHelper.getDownloadDirectory("" + this.issue.getIssueId(), MainActivity.proofingEnabled));
                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(manifestDownload);

                // A manifest with zero packages fails here rather than finishing as an empty
                // issue.
                if (pagePackages != null && pagePackages.size() > 0) {
                    manifestDownloadSuccessful();
                } else {
                    manifestDownloadUnsuccessful();
                }
            }
        } else {
            manifestDownloadUnsuccessful();
        }

        Log.v(TAG, "Process Downloaded Manifest complete");
    }

    /**
     * Repeats the empty check before starting the page loop.
     */
    private void manifestDownloadSuccessful() {
        Logger.addRecordToLog("manifestDownloadSuccessful");
        if (pagePackages != null && pagePackages.size() > 0) {
            downloadPagePackages();
        } else {
            manifestDownloadUnsuccessful();
        }
    }

    private void manifestDownloadUnsuccessful() {
        Log.e(TAG, "Manifest Download Unsuccessful");
        // Called on the manifest thread: the failure's Toast and display run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                streamingIssueComplete(false);
            }
        });
    }

    /**
     * Sets the counters from the full package list and starts the sequential loop. For example, 4
     * packages give packageDownloadsRequired 4 and originalPackagesCount 8.
     */
    private void downloadPagePackages() {
        Log.v(TAG, "Download Page Packages");

        packageDownloadsRequired = pagePackages.size();
        originalPackagesCount = pagePackages.size() * 2;

        singleCoreDownloadPages();
    }

    /**
     * @see com.alrefen.imcreader.callbacks.StreamingPackageCallback#packageDownloadSuccessful()
     */
    @Override
    public void packageDownloadSuccessful() {
        Log.v(TAG, "Package Download Successful");
        // Counts one finished download. The matching unzip is counted later, when the package is
        // removed from pagePackagesCopy.
        packageDownloadsRequired--;

        if (isDownloading && pagePackagesCopy != null && pagePackagesCopy.size() > 0) {
            updateProgress();
        }
    }

    /**
     * Same as pageUnzipSuccessful, but discards whether the package was still pending.
     */
    @Override
    public void pageUnzipSuccessfulNoReply(PagePackage pagePackage) {
        Log.w(TAG, "Running page unzip successful no reply");
       pageUnzipSuccessful(pagePackage);
    }
    /**
     * @see com.alrefen.imcreader.callbacks.StreamingPackageCallback#pageUnzipSuccessful(com.alrefen.imcreader.data.PagePackage)
     */
    @Override
    public boolean pageUnzipSuccessful(PagePackage pagePackage) {
        // True only when the package was still in pagePackagesCopy. A package reported a second
        // time yields false, and downloadPage treats that as an unzip failure and retries.
        boolean returnValue = false;
        Log.v(TAG, "Running page unzip successful");

        Log.v(TAG, "- Pages left: " + pagePackagesCopy.size());

        if (isDownloading) {
            try
            {
                // Blocks until the permit is free. An interrupt skips the update, and the method
                // returns false.
                semaphore.acquire();

                if (pagePackagesCopy != null && pagePackagesCopy.size() > 0) {

                    if (pagePackagesCopy.containsKey(pagePackage.getPackageId())) {
                        returnValue = true;
                        pagePackagesCopy.remove(pagePackage.getPackageId());
                    }

                    // Removing the last package finishes the issue successfully here, which resets
                    // the manager; the caller then finds no next key.
                    if (pagePackagesCopy.size() == 0) {
                        streamingIssueComplete(true);
                    } else {
                        // Otherwise progress advances by the unzip step.
                        updateProgress();
                    }
                }
            }
            catch (InterruptedException e)
            {
                Log.e(TAG,"Sema Exception");
                Log.e(TAG,"======== PAGE UNZIP SUCCESSFUL INTERRUPTED EXCEPTION");
                e.printStackTrace();
            }
            finally
            {
               semaphore.release();
            }
        }

        return returnValue;
    }

    /**
     * @see com.alrefen.imcreader.callbacks.StreamingPackageCallback#pageUnzipUnsuccessful()
     */
    @Override
    public void pageUnzipUnsuccessful() {
        Log.e(TAG, "Page Unzip Unsuccessful");
        Logger.addRecordToLog("pageUnzipUnsuccessful");
        // Ends the issue as failed only while a download is running; later reports are ignored.
        if (isDownloading) {
            streamingIssueComplete(false);
        }
    }

    /**
     * Records the outcome once. resetDownloadManager at the end clears isDownloading, so the guard
     * turns later calls into no-ops. It shows a Toast and so needs a Looper thread, which is why
     * the manifest failure path posts it to the main looper.
     */
    private void streamingIssueComplete(boolean downloadSuccessful) {
        Log.v(TAG, "Streaming issue complete");
        if (isDownloading) {

            if (downloadSuccessful) {
                if (issue != null) {
                    // On success the issue is marked downloaded and its download id cleared before
                    // it is saved.
                    issue.setDownloadId(null);
                    issue.setDownloaded(true);
                    issue.setDownloading(false);

                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

                    Toast.makeText(context, issue.getTitle()
                            + " is ready to view.", Toast.LENGTH_LONG).show();
                }
            } else {
                if (issue != null) {
                    issue.setDownloadId(null);
                    issue.setDownloaded(false);
                    issue.setDownloading(false);

                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

                    Toast.makeText(context, "Download failed for " + issue.getTitle(), Toast.LENGTH_LONG).show();
                    issueDisplayInterface.errorMessageToast();
                }
            }

            // The display is updated with the issue in both outcomes, before the shared state is
            // cleared.
            issueDisplayInterface.updateDisplayForIssue(issue);
            resetDownloadManager();
        }
    }

    /**
     * Cancels the current Ion future, drops it and clears Ion's response cache. downloading must
     * be non-null when this is called.
     */
    public void resetDownload() {
        Log.v(TAG, "Reset Download");
        downloading.cancel();
        downloading = null;

        Ion.getDefault(context).configure().getResponseCache().clear();
    }

    /**
     * Returns the manager to idle: clears the flag, both package maps, the counters, Ion's cache
     * and any live future, then tells the display interface. Clearing isDownloading also ends the
     * monitor loop within about a second.
     */
    public void resetDownloadManager() {
        Log.v(TAG, "Reset Download Manager");

        // Setting download manager to available
        isDownloading = false;
        pagePackages = null;
        pagePackagesCopy = null;
        originalPackagesCount = 0;
        packageDownloadsRequired = 0;
        Ion.getDefault(context).configure().getResponseCache().clear();

        if (downloading != null) {
            downloading.cancel(true);
            downloading = null;
        }

        issueDisplayInterface.resetDownload();
    }

    /**
     * Writes the parsed manifest back as JSON into the issue folder under the manifest's file
     * name. A write error is logged, and the download continues.
     */
    private void saveIssueManifest(JsonObject issueManifest, String filename) {
        Log.v(TAG, "Save Issue Manifest");
        if (issueManifest != null && filename != null) {
            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(FileHelper.getDownloadDirectory("" + issue.getIssueId(), MainActivity.proofingEnabled) + "/"
                        + filename);

                Gson gson = new Gson();
                String fileContents = gson.toJson(issueManifest);

                if (fileContents != null) {
                    fileWriter.write(fileContents);
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.addRecordToLog("saveIssueManifest IOException");
            }
        }
    }

    /**
     * Builds pagePackages in download order: downloadPriorityHigh paths, then each distinct
     * downloadPackage found under sections, then downloadPriorityLow paths, then thumbsPath. Keys
     * run 1, 2, 3, so the TreeMap's first key is the earliest remaining package.
     */
    private void processIssueManifest(JsonObject manifest) {
        Logger.addRecordToLog("processIssueManifest");
        Log.v(TAG, "processIssueManifest");
        final String PORTRAIT = "portrait";
        final String LANDSCAPE = "landscape";
        final String[] orientations = { PORTRAIT, LANDSCAPE };
        HashMap<String, String> downloadURLS;

        // Replaced on every call, so packages from a previous manifest never carry over.
        pagePackages = new TreeMap<Long, PagePackage>();

        if (manifest != null) {

            // The key may be absent or JSON null; either way the list is skipped.
            if (manifest.get("downloadPriorityHigh") != null && !manifest.get("downloadPriorityHigh").isJsonNull()) {

                JsonArray priorityHighPackages = manifest.get("downloadPriorityHigh").getAsJsonArray();

                for (JsonElement priorityHighPackage : priorityHighPackages) {
                    String packagePath = priorityHighPackage.getAsString();
                    if (packagePath != null && pagePackages != null) {

                        // Both size() + 1 expressions are evaluated before put runs, so key and
                        // package id agree: with 3 entries both are 4. A path of pages/a.zip or
                        // /pages/a.zip gives the prefix plus /pages/a.zip once the slash is added
                        // and // is collapsed.
                        pagePackages.put((long) (pagePackages.size() + 1),
                                new PagePackage((long) (pagePackages.size() + 1), this.issue.getIssueId(), packagePath,
                                        pageUrlPrefix + ("/" + packagePath).replace("//", "/")));
                    }

                }
            }

            // Sections are required. A missing key makes this call throw, and the manifest thread
            // catches that as a RuntimeException and treats the manifest as failed.
            JsonObject sections = manifest.get("sections").getAsJsonObject();
            JsonObject sectionJSON;
            JsonObject stackJSON;
            JsonObject pageJSON;
            JsonObject stackPairs;
            JsonObject pagePairs;
            JsonObject orientationData;

            Long sectionId = 0L;
            if (sections != null) {
                int keyCounter = 0;

                downloadURLS = new HashMap<>();

                // Sections, stacks, pages and orientation blocks are objects keyed "0", "1" and so
                // on. They are read by index up to their entry count, so keys must run
                // consecutively from 0; a gap returns null and fails the manifest.
                for (int sectionIndex = 0; sectionIndex < sections.entrySet().size(); sectionIndex++) {

                    Log.v(TAG, "Processing section pair " + sectionIndex + " of " + sections.entrySet().size());

                    sectionJSON = sections.get(String.valueOf(sectionIndex)).getAsJsonObject();
                    Section section = new Section();
                    section.setId(sectionId);

                    stackPairs = sectionJSON.get("stacks").getAsJsonObject();

                    Set<Map.Entry<String, JsonElement>> stacks = stackPairs.entrySet();
                    if (stacks != null) {
                        keyCounter = stacks.size();
                        for (int stackIndex = 0; stackIndex < keyCounter; stackIndex++) {
                            Log.v(TAG, "keyCounter loop " + stackIndex);
                            stackJSON = stackPairs.get("" + stackIndex).getAsJsonObject();
                            sectionId++;
                            pagePairs = stackJSON.get("pages").getAsJsonObject();
                            for (int pageIndex = 0; pageIndex < pagePairs.entrySet().size(); pageIndex++) {

                                Log.v(TAG, "pagePairs.entrySet() loop " + pageIndex);
                                pageJSON = pagePairs.get(String.valueOf(pageIndex)).getAsJsonObject();
                                String orientation = null;

                                // Each page is checked for a portrait block and then a landscape
                                // block; either may be missing.
                                for (int orientationIndex = 0; orientationIndex < orientations.length; orientationIndex++) {
                                    orientation = orientations[orientationIndex];
                                    Log.v(TAG, "orientation loop " + orientation);
                                    if (pageJSON.get(orientation) != null) {

                                        orientationData = pageJSON.get(orientation).getAsJsonObject();

                                        for (int orientationCounter = 0; orientationCounter < orientationData.entrySet().size(); orientationCounter++) {
                                            Log.v(TAG, "portraitPairs loop " + orientationCounter);

                                            JsonObject orientationJSON = orientationData.get(String
                                                    .valueOf(orientationCounter)).getAsJsonObject();
                                            if (orientationJSON != null) {
                                                String downloadPackage = JsonHelper.getStringOrNullFromJSONObject(
                                                        orientationJSON, "downloadPackage");

                                                if (downloadPackage != null) {
                                                    // Forces a leading slash, so pages/a.zip and
                                                    // /pages/a.zip become the same key in downloadURLS.
                                                    if (!downloadPackage.substring(0, 1).equals("/")) {
                                                        downloadPackage = "/" + downloadPackage;
                                                    }
                                                    // downloadURLS holds package paths already added
                                                    // from sections, so a package shared by several
                                                    // pages or by both orientations is fetched once. The
                                                    // priority and thumbnail entries are not checked
                                                    // against it.
                                                    if (!downloadURLS.containsKey(downloadPackage)) {

                                                        if (downloadPackage != null && !downloadPackage.isEmpty()
                                                                && pagePackages != null) {
                                                            pagePackages.put((long) (pagePackages.size() + 1),
                                                                    new PagePackage((long) (pagePackages.size() + 1),
                                                                            this.issue.getIssueId(), downloadPackage,
                                                                            pageUrlPrefix
                                                                                    + downloadPackage.replace("//", "/")));
                                                        }
                                                        downloadURLS.put(downloadPackage, downloadPackage);
                                                    }
                                                }

                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

            // Low-priority paths are appended after all section packages.
            if (manifest.get("downloadPriorityLow") != null && !manifest.get("downloadPriorityLow").isJsonNull()) {

                JsonArray priorityLowPackages = manifest.get("downloadPriorityLow").getAsJsonArray();

                for (JsonElement priorityLowPackage : priorityLowPackages) {
                    String packagePath = priorityLowPackage.getAsString();
                    if (packagePath != null && pagePackages != null) {

                        pagePackages.put((long) (pagePackages.size() + 1),
                                new PagePackage((long) (pagePackages.size() + 1), this.issue.getIssueId(), packagePath,
                                        pageUrlPrefix + ("/" + packagePath).replace("//", "/")));
                    }

                }
            }

            // A single thumbnail package, when present, is added last and so is fetched last.
            if (manifest.get("thumbsPath") != null && !manifest.get("thumbsPath").isJsonNull()) {

                String packagePath = manifest.get("thumbsPath").getAsString();
                if (packagePath != null && pagePackages != null) {

                    pagePackages.put((long) (pagePackages.size() + 1),
                            new PagePackage((long) (pagePackages.size() + 1), this.issue.getIssueId(), packagePath,
                                    pageUrlPrefix + ("/" + packagePath).replace("//", "/")));
                }

            }

        }
    }

    /**
     * Progress on a scale of 0 to 360, with one step for each package download and one for each
     * unzip. With 4 packages (originalPackagesCount 8), the first download gives 8 - (4 + 3) = 1
     * step, which is 45. Its unzip gives 8 - (3 + 3) = 2 steps, which is 90. All 8 steps give 360.
     */
    private void updateProgress() {
        int progress = Math.round(360f / originalPackagesCount * (originalPackagesCount - (pagePackagesCopy.size() + packageDownloadsRequired)));

        // The display is notified only when the rounded value changes.
        if (issue.lastDownloadProgress != progress) {
            issue.lastDownloadProgress = progress;
            issueDisplayInterface.updateProgress(issue, progress);
        }
    }

    /**
     * Starts the sequential loop at the lowest remaining key with a fresh retry count. Each
     * successful unzip then calls downloadPage for the next key.
     */
    private void singleCoreDownloadPages() {

        if (pagePackagesCopy != null && pagePackagesCopy.size() > 0) {
            retries = 0;
            downloadPage(pagePackagesCopy.firstKey());
        }
    }

    /**
     * Fetches one package and, on success, unzips it and moves to the next, so at most one Ion
     * request is in flight. A failure retries the same key through a recursive call from the
     * callback.
     */
    private void downloadPage(final Long pageId) {
        if (context == null) {
            Log.e(TAG, "Cannot download page with ID " + pageId + " as context was null");
            streamingIssueComplete(false);
        } else if (!isDownloading) {
            Log.e(TAG, "Cannot download page with ID " + pageId + " as isDownloading set to false");
            streamingIssueComplete(false);
        } else {
            // Packages are looked up in the full map, which resetDownloadManager sets to null. The
            // isDownloading check above runs first, so a reset manager never reaches this lookup.
            final PagePackage pagePackage = pagePackages.get(pageId);
            if (pagePackage == null) {
                Log.e(TAG, "Cannot download page with ID " + pageId + " as isDownloading set to false");
                streamingIssueComplete(false);
            } else {
                final String downloadDirectory = FileHelper.getDownloadDirectory("" + pagePackage.getIssueId(),
                        MainActivity.proofingEnabled);
                // The package's local path is joined to the issue folder and rejected if it
                // resolves outside it, for example through ../ segments.
                final String localPath = downloadDirectory + ("/" + pagePackage.getLocalPath()).replace("//", "/");
                if (!isWithinDirectory(downloadDirectory, localPath)) {
                    Log.e(TAG, "Cannot download page with ID " + pageId + " as its local path is outside the download directory");
                    streamingIssueComplete(false);
                    return;
                }
                final String[] pathArray = localPath.split("/");
                final String fileName = pathArray[pathArray.length -1];
                // For .../12/pages/a.zip, the parent folder .../12/pages is created before Ion
                // writes the file.
                final String folderPath = localPath.replace("/" + fileName, "");
                new File(folderPath).mkdirs();
                // Keeping the future lets resetDownload and resetDownloadManager cancel this
                // request.
                downloading = Ion.with(context)
                        .load(pagePackage.getDownloadPath())
                        .write(new File(localPath))
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                // A null file means the request failed, and e carries the cause.
                                if (file == null) {
                                    Log.e(TAG, "ION failed to download:");
                                    Log.e(TAG, "- Exception: " + e.toString());

                                    // Retry
                                    if (retries > MAX_RETRIES) {
                                        streamingIssueComplete(false);
                                    } else {
                                        Log.e(TAG, "- Retrying... (" + retries + ")");
                                        retries++;
                                        downloadPage(pageId);
                                    }
                                } else {
                                    // Downloaded successfully, now unzip
                                    packageDownloadSuccessful();
                                    // The finished future is cancelled and cleared before
                                    // unzipping, along with Ion's response cache.
                                    resetDownload();

                                    final String urlPath = pagePackage.getDownloadPath();
                                    String downloadedFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
                                    Log.i(TAG, "Now unzipping " + downloadedFileName);
                                    // True only if the archive extracted and the package was still
                                    // pending in pagePackagesCopy.
                                    if (manuallyUnzipPackage(pagePackage)) {
                                        retries = 0;

                                        // The unzipped package was removed from pagePackagesCopy,
                                        // so the lowest remaining key is the next package. After
                                        // the last package the manager has already been reset and
                                        // the copy is null, so the completion call below changes
                                        // nothing.
                                        Long nextId = getNextId();
                                        if (nextId != null && nextId > 0) {
                                            Log.i(TAG, "Success, now processing next page");
                                            downloadPage(getNextId());
                                        } else {
                                            Log.i(TAG, "Success, now setting process to done");
                                            streamingIssueComplete(true);
                                        }
                                    } else {
                                        Log.e(TAG, "Manually unzip package failed");

                                        // Retry
                                        if (retries > MAX_RETRIES) {
                                            streamingIssueComplete(false);
                                        } else {
                                            Log.e(TAG, "- Retrying... (" + retries + ")");
                                            retries++;
                                            downloadPage(pageId);
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Lowest key still in pagePackagesCopy, or null when the copy is empty or cleared.
     */
    private Long getNextId() {

        Long nextId = null;

        if (pagePackagesCopy != null && pagePackagesCopy.size() > 0) {
            nextId = pagePackagesCopy.firstKey();
        }

        return nextId;
    }

    /**
     * Extracts a downloaded package into the folder that holds it, deletes the archive and reports
     * the unzip through pageUnzipSuccessful. An archive that is not a valid zip returns false
     * without ending the issue, so the caller retries. A ZipException ends the issue as failed.
     */
    private boolean manuallyUnzipPackage(PagePackage pagePackage)
    {
        boolean isSuccessful = false;
        try {
            final ZipFile sourceZip = new ZipFile(FileHelper.getDownloadDirectory(
                    "" + pagePackage.getIssueId(), MainActivity.proofingEnabled) + ("/" + pagePackage.getLocalPath()).replace("//", "/"));

            if (sourceZip.isValidZipFile()) {

                if (sourceZip.isEncrypted()) {
                    sourceZip.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                }

                // This is the path of the downloaded archive itself. Dropping its last segment
                // gives the folder to extract into: .../12/pages/a.zip gives .../12/pages.
                String zipTargetPath = FileHelper.getDownloadDirectory(""
                        + (pagePackage.getIssueId() + "/" + pagePackage.getLocalPath())
                        .replace("//", "/"), MainActivity.proofingEnabled);
                final String[] pathArray = zipTargetPath.split("/");
                final String fileName = pathArray[pathArray.length -1];
                final String folderPath = zipTargetPath.replace("/" + fileName, "");

                // Every entry name is checked before anything is written, so one entry that
                // resolves outside the folder stops the whole extraction.
                for (Object header : sourceZip.getFileHeaders()) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isWithinDirectory(folderPath, new File(folderPath, entryName).getPath())) {
                        throw new ZipException("Zip entry outside target directory: " + entryName);
                    }
                }

                sourceZip.extractAll(folderPath);

                // The archive is deleted once it has been extracted.
                FileHelper.deleteFile(sourceZip.getFile().getPath());

                // Unzip OK, process next download
                if (FileHelper.fileExists(folderPath) && FileHelper.isDirectory(folderPath)) {
                    // The unzip result is the result of pageUnzipSuccessful, which also advances
                    // progress or finishes the issue.
                    isSuccessful = pageUnzipSuccessful(pagePackage);
                }

            }
        } catch (ZipException e) {
            e.printStackTrace();
            Log.e(TAG, "Manually Unzip Package ZIP Exception:");
            Log.e(TAG, "- " + e.toString());
            // Ending the issue clears isDownloading, so the caller's retry stops at the guard in
            // downloadPage.
            streamingIssueComplete(false);
        }
        return isSuccessful;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. Requiring the
     * separator after the base keeps sibling folders out: with base /d/12, /d/12/p/a is inside but
     * /d/123/a is not. An IOException counts as outside.
     */
    private static boolean isWithinDirectory(String baseDirectory, String path) {
        try {
            String basePath = new File(baseDirectory).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
