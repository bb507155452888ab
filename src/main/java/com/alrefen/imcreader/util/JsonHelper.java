/*
 * Turns the publisher's feed, interface, issue-list, subscription and issue-manifest JSON into
 * database records and stored preferences, and builds page links and renderer objects from
 * per-page object JSON. Feed handlers read values through the static getters, which turn missing
 * or JSON-null keys into null, zero or false. They pass each remote file reference to
 * setDownloadObjectWithID, which creates or refreshes a Download row and returns its ID for the
 * caller to keep on an issue, screenshot, carousel item or preference key. Splash, logo and
 * carousel images are fetched at once through downloadFileFromFeed; the rest are only flagged for
 * a later download pass. processIssueManifest walks sections, stacks and pages keyed "0", "1" and
 * so on, and assigns running portrait and landscape positions across the whole issue, while
 * several handlers also depend on the static MainActivity.deviceType and
 * MainActivity.proofingEnabled values.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoExternal;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.IssueScreenshot;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteIssueScreenshotsDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.data.Stack;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.BoxObject;
import com.alrefen.imcreader.renderer.objects.CrossWalkObject;
import com.alrefen.imcreader.renderer.objects.GalleryObject;
import com.alrefen.imcreader.renderer.objects.HTMLObject;
import com.alrefen.imcreader.renderer.objects.ImageObject;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.MapObject;
import com.alrefen.imcreader.renderer.objects.NavigationObject;
import com.alrefen.imcreader.renderer.objects.PanoramaObject;
import com.alrefen.imcreader.renderer.objects.PanZoomObject;
import com.alrefen.imcreader.renderer.objects.RotatingImageObject;
import com.alrefen.imcreader.renderer.objects.ScrollingPDFObject;
import com.alrefen.imcreader.renderer.objects.VideoObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class helps with the processing of various types of JSON files.
 */
public class JsonHelper {

    /**
     * Tag for part of the logging here; several methods log under the plain "IMCReader" tag
     * instead, so filtering by this tag shows only some of the messages.
     */
    public static final String TAG = "IMCReader.JsonHlp";

    /**
     * Key of the array of regular issues read by processIssuesJSON; processStandaloneIssuesJSON
     * reads the same key through its own literal, so a rename must touch both places.
     */
    private static final String ISSUES_OBJECT_KEY = "issues";
    /**
     * Key of the array read by processSpecialIssuesJSON; each entry there goes through the same
     * issue builder with the special flag set.
     */
    private static final String SPECIAL_ISSUES_OBJECT_KEY = "specialissues";

    /**
     * Returns zero when "lastmodified" is missing.
     */
    public long getLastModifiedTimestamp(JsonObject jsonObject) {
        // A JSON null gives zero as well. The getter catches only NullPointerException, so a
        // non-numeric string here would throw from Gson instead of giving zero.
        Long feedLastModified = getLongOrNullFromJSONObject(jsonObject, "lastmodified");
        return feedLastModified != null ? feedLastModified : 0;
    }

    /**
     * Returns the "interfacefeed" value, or null when it is missing, and also stores it under
     * "interface_feed_url". On null the stored preference is left untouched, so an older URL stays
     * in place.
     */
    public String getInterfaceFeedUrl(JsonObject issuesJson) {
        String interfaceFeedURL = getStringOrNullFromJSONObject(issuesJson, "interfacefeed");

        if (interfaceFeedURL != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("interface_feed_url", interfaceFeedURL);
        }

        return interfaceFeedURL;
    }

    // Process the publication data in the feed response.
    public void processPublicationJSON(JsonObject publicationJson) {
        // The "morefromus" URL and "lastmodified" are each stored only when present; a missing
        // value leaves the earlier preference as it is. "lastmodified" is kept here as text under
        // "feed_last_modified" and read again below as a number for the subscribe page record.
        String urlOfPublicationFeed = getStringOrNullFromJSONObject(publicationJson, "morefromus");
        String lastModified = getStringOrNullFromJSONObject(publicationJson, "lastmodified");
        if (lastModified != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("feed_last_modified", lastModified);
        }

        if (urlOfPublicationFeed != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("more_from_us_url", urlOfPublicationFeed);
        }

        // Get the HTML file and save it to the assets directory
        String subscribeURL = getStringOrNullFromJSONObject(publicationJson, "subscribepage");
        // A missing "subscribepage" skips the fetch entirely, so the stored page file and its
        // record are left as they were.
        if (subscribeURL != null) {
            try {
                String platformString = "";
                // The platform parameter becomes part of the URL used both to fetch the page and
                // as the urlPath of its download record. Any deviceType other than "kindle" counts
                // as Android.
                if (MainActivity.deviceType.equals("kindle")) {
                    platformString = "?platform=kindle";
                } else { // Android
                    platformString = "?platform=android";
                }

                subscribeURL += platformString;

                // The page is fetched on the calling thread and written to "subscribe.html" in the
                // assets download directory, overwriting any earlier copy whatever the feed
                // timestamp says.
                URL url = new URL(subscribeURL);
                File file = new File(FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled), "subscribe.html");

                URLConnection urlConnection = url.openConnection();
                InputStream is = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // Bytes are read one at a time through the buffered stream into a growable buffer
                // that starts at 8192 bytes, so the whole page is held in memory before the output
                // file is opened.
                ByteArrayBuffer baf = new ByteArrayBuffer(8192);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                // The output file is opened only after the whole response has been read, so a
                // failed read leaves the previous file in place. An IOException at any step is
                // caught below and also skips the record update and the preference write.
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(baf.toByteArray());
                fos.flush();
                fos.close();

                // Add the subscribe HTML file to the database.
                Long fileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file");

                // The size passed is the number of bytes just read. With download false the helper
                // never fetches again; an existing record is refreshed only when the feed's
                // lastmodified is newer than its stored URL timestamp.
                fileId = setDownloadObjectWithID(fileId,
                        "file://" + file.getAbsolutePath(),
                        subscribeURL,
                        String.valueOf(baf.length()),
                        getLongOrNullFromJSONObject(publicationJson, "lastmodified"),
                        false);
                // Storing the returned ID lets the next feed pass find and update the same record
                // instead of creating another one.
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("subscribe_page_file", fileId);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Get the subscriptions
        JsonArray subscriptionsArray = getArrayOrNullFromJSONObject(publicationJson, Subscription.JSON_FIELD_NAME);
        // Subscriptions are handled after the page fetch, and a failed fetch does not stop them.
        if (subscriptionsArray != null) {
            processSubscriptionsJSON(subscriptionsArray);
        }
    }

    // Process some of the information received from the publishers interface.json.
    public void processInterfaceJSON(JsonObject interfaceJson) {
        Log.v("IMCReader", "<><> JsonHelper.processInterfaceJSON(JsonObject jsonObject)");
        // Colours are stored as the raw strings from the feed with no parsing or checking; a
        // missing key keeps the earlier stored value.
        String primaryColour = getStringOrNullFromJSONObject(interfaceJson, "tabbuttoncolour");
        if (primaryColour != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("colour_primary", primaryColour);
        }

        String secondaryColour = getStringOrNullFromJSONObject(interfaceJson, "tabbuttonselectedcolour");
        if (secondaryColour != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("colour_secondary", secondaryColour);
        }

        // Check for an updated splash  image.
        JsonArray splashImageArray = getArrayOrNullFromJSONObject(interfaceJson, "splashscreenimage");
        if (splashImageArray != null) {
            // Only the first element of the array is read, so the array must hold at least one
            // object; an empty array makes get(0) throw.
            String splashImage = getStringOrNullFromJSONObject(splashImageArray.get(0).getAsJsonObject(), "filepath");
            if (splashImage != null) {
                // The stored record ID is null on the first run, which makes the helper create a
                // record and fetch the image; later passes update that same record.
                Long fileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("splash_screen_file");

                // The image always goes to the same file name, so a refreshed download overwrites
                // the previous file.
                String downloadPath = FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled) + "/splash_screen_image.png";

                // The image is fetched immediately, but for an existing record only when the feed
                // timestamp is newer than the stored one or its last fetch failed. A missing
                // timestamp never triggers a refresh otherwise.
                fileId = setDownloadObjectWithID(fileId,
                        downloadPath,
                        splashImage,
                        getStringOrNullFromJSONObject(splashImageArray.get(0).getAsJsonObject(), "filesize"),
                        getLongOrNullFromJSONObject(splashImageArray.get(0).getAsJsonObject(), "timestamp"),
                        true);
                // The preference holds the record ID, not the local path; the path lives on the
                // download record.
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("splash_screen_file", fileId);
            }
        }

        // Check for an updated small logo.
        JsonArray smallLogoArray = getArrayOrNullFromJSONObject(interfaceJson, "tabbarimage");
        if (smallLogoArray != null) {
            // Same steps as the splash image, with a different file name and preference key.
            String smallLogo = getStringOrNullFromJSONObject(smallLogoArray.get(0).getAsJsonObject(), "filepath");
            if (smallLogo != null) {
                Long fileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("small_logo_file");

                String downloadPath = FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled) + "/logo_small.png";

                fileId = setDownloadObjectWithID(fileId,
                        downloadPath,
                        smallLogo,
                        getStringOrNullFromJSONObject(smallLogoArray.get(0).getAsJsonObject(), "filesize"),
                        getLongOrNullFromJSONObject(smallLogoArray.get(0).getAsJsonObject(), "timestamp"),
                        true);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("small_logo_file", fileId);
                // Unlike the splash and high-res images, the small logo's local path is also
                // stored directly as a string. It is written on every pass, even when the download
                // record was left unchanged.
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("logo_small", downloadPath);
            }
        }

        // Check for an updated high-res logo.
        JsonArray highResLogoArray = getArrayOrNullFromJSONObject(interfaceJson, "highreslogo");
        if (highResLogoArray != null) {
            String highResLogo = getStringOrNullFromJSONObject(highResLogoArray.get(0).getAsJsonObject(), "filepath");
            if (highResLogo != null) {
                // Same pattern again for the high-res logo; only its record ID is stored.
                Long fileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("highres_logo_file");

                String downloadPath = FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled) + "/logo_high_res.png";

                fileId = setDownloadObjectWithID(fileId,
                        downloadPath,
                        highResLogo,
                        getStringOrNullFromJSONObject(highResLogoArray.get(0).getAsJsonObject(), "filesize"),
                        getLongOrNullFromJSONObject(highResLogoArray.get(0).getAsJsonObject(), "timestamp"),
                        true);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("highres_logo_file", fileId);
            }
        }

        //Check for updated carousel images
        //first we remove old carousel images
        removeCarouselMedia();

        // The carousel has already been cleared by removeCarouselMedia whatever this flag says, so
        // a feed with "compenablecarousel" missing or other than 1 leaves no carousel media at
        // all.
        boolean carouselChange = getBooleanFromJSONObject(interfaceJson, "compenablecarousel");

        if (carouselChange) {
            Log.i(TAG, "Changing carousel media");
            JsonArray carouselMediaArray = getArrayOrNullFromJSONObject(interfaceJson, "carouselmedia");
            if (carouselMediaArray != null) {
                // Because the old rows were just deleted, the index lookups in
                // processCarouselMediaJSON find no stored row here and every item becomes a new
                // record that is fetched at once.
                processCarouselMediaJSON(carouselMediaArray);
            }
        }

        // Check for an updated banner image for the shopfront.
        Log.i(TAG, "Checking or changing shopfront image...");
        // The banner follows the same record pattern, but with an empty destination path and
        // download false, so nothing is fetched here and a new record is only flagged for a later
        // download pass.
        JsonArray shopfrontBackgroundArray = getArrayOrNullFromJSONObject(interfaceJson, "issuespagebanner");
        if (shopfrontBackgroundArray != null) {
            String shopfrontBackground = getStringOrNullFromJSONObject(shopfrontBackgroundArray.get(0).getAsJsonObject(), "filepath");
            if (shopfrontBackground != null) {
                Long fileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("shopfront_banner_file");

                String downloadPath = "";

                fileId = setDownloadObjectWithID(fileId,
                        downloadPath,
                        shopfrontBackground,
                        getStringOrNullFromJSONObject(shopfrontBackgroundArray.get(0).getAsJsonObject(), "filesize"),
                        getLongOrNullFromJSONObject(shopfrontBackgroundArray.get(0).getAsJsonObject(), "timestamp"),
                        false);

                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("shopfront_banner_file", fileId);
                Log.v(TAG, "***Z Shopfront image changed.");
            }
        }
    }

    /**
     * Deletes each item's download record first, while the list still gives its file ID, then the
     * carousel rows, then every file in the carousel download directory. Reversing the first two
     * steps would lose the file IDs. Nothing is done when the table is empty.
     */
    private void removeCarouselMedia() {
        if (OrmLiteCarouselMediaDAO.getInstance().carouselMediaCount() > 0) {
            List<CarouselMedia> carouselList = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();
            for (CarouselMedia carouselMedia : carouselList) {
                OrmLiteDownloadDAO.getInstance().deleteDownloadFromDatabase(carouselMedia.getFileId());
            }
            OrmLiteCarouselMediaDAO.getInstance().deleteAllCarouselMedia();
            String carouselDirectory = FileHelper.getDownloadDirectory("carousel", MainActivity.proofingEnabled);
            FileHelper.deleteAllFilesInDirectory(carouselDirectory);
        }
    }

    // Create an issue object from a published issue in the given feed.
    private Issue createIssueFromJSONElement(JsonObject issueElement, boolean isSpecial) {
        Issue issue = null;

        // If an issue with given issue ID already exists in the database, use that issue object. If not, create
        // a new one.
        Long issueId = getLongOrNullFromJSONObject(issueElement, "issueid");
        // getLongOrNullFromJSONObject returns null for a missing key, so both checks are needed.
        if (issueId == null || issueId == 0) {
            return null;
        }
        // An existing issue is reused so stored fields such as its package, cover and
        // last-modified values carry into this update, and its download records are refreshed
        // rather than duplicated.
        if (OrmLiteIssueDAO.getInstance().getIssue(issueId) != null) {
            issue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
        } else {
            issue = new Issue();
        }

        // If the issue was or is hidden, it should be checked for changes.
        boolean hiddenIssue = issue.isHiddenIssue(); // Used further down
        // hiddenIssue is true when the stored issue was hidden or the feed's "hidden" is the
        // integer 1; it only serves to force a refresh below. The issue's own hidden state comes
        // from a different key, "hideissue", compared as the string "1".
        if (hiddenIssue == false) {
            hiddenIssue = getBooleanFromJSONObject(issueElement, "hidden");
        }

        // getStringOrNullFromJSONObject returns a number as its text, so both 1 and "1" mark the
        // issue hidden.
        issue.setHiddenIssue("1".equals(getStringOrNullFromJSONObject(issueElement, "hideissue")));

        // If the publisher has re-published the issue and the last modified time is different than
        // what we've saved for it, then it will be considered updated. Also, if the issue was hidden
        // and now is visible then it should be updated.
        Long lastModified = getLongOrNullFromJSONObject(issueElement, "lastmodified");
        Long issueLastModified = issue.getLastModified();
        if (lastModified != null) {
            // Example: stored 500 and feed 500 with hiddenIssue false returns null, so the issue
            // and its screenshots are skipped for this pass. A stored value of zero, as on a new
            // issue, never matches, so new issues always go on.
            if (issueLastModified > 0 && issueLastModified.equals(lastModified) == true && hiddenIssue == false) {
                return null;
            }
            issue.setLastModified(lastModified);
        } else {
            // With no "lastmodified" the stored value becomes zero, and the equality check above
            // can then never skip this issue on later passes.
            issue.setLastModified(0L);
        }

        // If the on-sale date is in the future then do not add the issue.
        issue.setOnSaleDate(getLongOrNullFromJSONObject(issueElement, "saledate")); // Time specified in milliseconds.
        // An issue not yet on sale is dropped before any download record or screenshot is touched,
        // so it is picked up on a later feed pass once the date has passed.
        if (issue.getOnSaleDate() > System.currentTimeMillis()) {
            return null;
        }

        // Get the remaining attributes of the issue.
        issue.setIssueId(issueId);
        issue.setBillingId(getStringOrNullFromJSONObject(issueElement, "productid"));
        issue.setTitle(getStringOrNullFromJSONObject(issueElement, "issuetitle"));

        String html = getStringOrNullFromJSONObject(issueElement, "description");
        // Html.fromHtml turns the description's markup into plain text; a missing description
        // becomes an empty string rather than null.
        issue.setDescription(Html.fromHtml(html != null ? html : "").toString());

        issue.setFreeToSubscribers("1".equals(getStringOrNullFromJSONObject(issueElement, "freetosubscribers")));
        // With proofing enabled every issue is marked free, whatever the feed says.
        issue.setFreeIssue((MainActivity.proofingEnabled || "1".equals(getStringOrNullFromJSONObject(issueElement, "freeissue"))));
        issue.setPinchzoom("1".equals(getStringOrNullFromJSONObject(issueElement, "pinchzoom")));
        // A missing orientation becomes 0 through the integer getter, not null.
        issue.setOrientation(getIntegerFromJSONObject(issueElement, "issueorientation"));
        issue.setMinClientVersion(getStringOrNullFromJSONObject(issueElement, "issueversion"));
        issue.setBackgroundColour(getStringOrNullFromJSONObject(issueElement, "backgroundcolour"));

        issue.setIsSpecialIssue(isSpecial);

        // Pull the issue package download URL from the issue data. If the issue has just been made
        // available for streaming, then it is a special case for which we don't want to download
        // the issue package file- it will be streamed instead.
        boolean isStreaming;
        // The streaming flag is read from a device-specific key; as with the other boolean reads
        // it is true only for the value 1.
        if (MainActivity.deviceType.equals("kindle")) {
            isStreaming = getBooleanFromJSONObject(issueElement, "hasstreamingissue");
        } else {
            isStreaming = getBooleanFromJSONObject(issueElement, "hasstreamingissu");
        }


        issue.setStreamingIssue(isStreaming);

        if (isStreaming) {
            String issueDownloadURL = getStringOrNullFromJSONObject(issueElement, "streamingurl");
            if (issueDownloadURL == null || issueDownloadURL.isEmpty()) {
                return null; // If there's no URL, don't bother adding the issue.
            }
            // The two-argument overload uses the streaming URL as both source and destination, and
            // flags the record for download only when that URL differs from the stored one.
            Long issuePackageId = issue.getIssuePackageId();
            // Creates the download, or updates it if the streaming URL has changed.
            issuePackageId = setDownloadObjectWithID(issuePackageId, issueDownloadURL);
            issue.setIssuePackageId(issuePackageId);
        } else {
            // Create download objects related to the issue and assign them IDs.
            JsonArray downloadFileArray = getArrayOrNullFromJSONObject(issueElement, "filedownload");
            if (downloadFileArray != null) {
                Long issuePackageId = issue.getIssuePackageId();
                // Only the first file entry is used. The empty destination and download false mean
                // the package is not fetched here; an existing record is updated only when the
                // feed timestamp is newer.
                issuePackageId = setDownloadObjectWithID(issuePackageId,
                        "",
                        getStringOrNullFromJSONObject(downloadFileArray.get(0).getAsJsonObject(), "filepath"),
                        getStringOrNullFromJSONObject(downloadFileArray.get(0).getAsJsonObject(), "filesize"),
                        getLongOrNullFromJSONObject(downloadFileArray.get(0).getAsJsonObject(), "timestamp"),
                        false);

                issue.setIssuePackageId(issuePackageId);
            }
        }

        JsonArray coverArray = getArrayOrNullFromJSONObject(issueElement, "coverimage");
        if (coverArray != null) {
            Long coverId = issue.getIssueCoverId();
            // The cover follows the same rule as the package: first entry only, not fetched here,
            // refreshed only on a newer timestamp.
            coverId = setDownloadObjectWithID(coverId,
                    "",
                    getStringOrNullFromJSONObject(coverArray.get(0).getAsJsonObject(), "filepath"),
                    getStringOrNullFromJSONObject(coverArray.get(0).getAsJsonObject(), "filesize"),
                    getLongOrNullFromJSONObject(coverArray.get(0).getAsJsonObject(), "timestamp"),
                    false);

            issue.setIssueCoverId(coverId);
        }

        // Add any screenshots associated with the issue to the database.
        JsonArray screenshotArray = getArrayOrNullFromJSONObject(issueElement, "issuescreenshots");
        if (screenshotArray != null) {
            // Screenshots are saved to the database right away, while the issue itself is saved by
            // the caller afterwards.
            processIssueScreenshotsJSON(screenshotArray, issue.getIssueId());
        }

        // The returned issue is not yet saved; both list handlers collect these and save them in
        // one batch.
        return issue;
    }

    // Process the published issue list in the JSON response.
    public void processIssuesJSON(JsonObject issuesJson) {
        Log.i(TAG, "Processing standard issues in JSON");

        // A missing or non-array "issues" value leaves the database untouched.
        JsonArray issueArray = getArrayOrNullFromJSONObject(issuesJson, ISSUES_OBJECT_KEY);
        // Add all issues to the array to be saved. They will be added only if they aren't there
        // already and aren't in the future.
        if (issueArray != null) {
            List<Issue> issues = new ArrayList<Issue>();
            // Each element must be an object, since getAsJsonObject throws otherwise and nothing
            // here catches it.
            for (int i = 0; i < issueArray.size(); ++i) {
                JsonObject jsonObject = issueArray.get(i).getAsJsonObject();
                Issue issue = createIssueFromJSONElement(jsonObject, false);
                if (issue != null) issues.add(issue);
            }
            // Issues that came back null, because they had no ID, were unchanged, were not on sale
            // yet or were streaming without a URL, are left out; nothing is saved when the list is
            // empty.
            if (issues.size() > 0) {
                OrmLiteIssueDAO.getInstance().saveIssuesToDB(issues);
            }
        }
    }

    // Checks through special issues and see if they have been made available.
    public void processSpecialIssuesJSON(JsonObject specialIssuesJson) {
        Log.i(TAG, "Checking special issues in JSON");

        List<Issue> issues = new ArrayList<Issue>();

        // Iterate over published special issues and collect the new or updated ones.
        JsonArray specialIssueArray = getArrayOrNullFromJSONObject(specialIssuesJson, SPECIAL_ISSUES_OBJECT_KEY);
        // Special issues run through the same builder as regular ones with the special flag set,
        // so the same skip rules apply.
        if (specialIssueArray != null) {
            Log.i(TAG, "Processing special issues array");
            for (int i = 0; i < specialIssueArray.size(); ++i) {
                JsonObject jsonObject = specialIssueArray.get(i).getAsJsonObject();
                Issue issue = createIssueFromJSONElement(jsonObject, true);
                if (issue != null) issues.add(issue);
            }
        }
        // A missing array gives an empty list, and nothing is saved.
        if (issues.size() > 0) {
            OrmLiteIssueDAO.getInstance().saveIssuesToDB(issues);
        }
    }

    /**
     * Builds or updates a single issue from the first entry of "issues", saves it at once and
     * returns it, or returns null when the array is missing or the ID is missing or not positive.
     * Unlike the feed builder it applies no last-modified, hidden or on-sale check and sets no
     * cover or screenshots.
     */
    public Issue processStandaloneIssuesJSON(JsonObject issueJson) {
        Issue issue = null;
        JsonArray issuesArray = getArrayOrNullFromJSONObject(issueJson, "issues");

        if (issuesArray != null) {
            // The array must be non-empty; any further entries are ignored.
            JsonObject issueJSON = issuesArray.get(0).getAsJsonObject();
            Long issueID = getLongOrNullFromJSONObject(issueJSON, "issueid");

            if (issueID != null && issueID > 0) {
                if (OrmLiteIssueDAO.getInstance().getIssue(issueID) != null) {
                    issue = OrmLiteIssueDAO.getInstance().getIssue(issueID);
                } else {
                    issue = new Issue();
                }

                // Only these fields are set; any others on a stored issue keep their saved values.
                issue.setIssueId(issueID);
                issue.setTitle(getStringOrNullFromJSONObject(issueJSON, "issuetitle"));
                issue.setPinchzoom("1".equals(getStringOrNullFromJSONObject(issueJSON, "pinchzoom")));
                issue.setOrientation(getIntegerFromJSONObject(issueJSON, "issueorientation"));
                issue.setBackgroundColour(getStringOrNullFromJSONObject(issueJSON, "backgroundcolour"));
                issue.setFreeToSubscribers("1".equals(getStringOrNullFromJSONObject(issueJSON, "freetosubscribers")));

                // Create download objects related to the issue and assign them IDs.
                JsonArray downloadFileArray = getArrayOrNullFromJSONObject(issueJSON, "filedownload");
                if (downloadFileArray != null) {
                    Long issuePackageId = issue.getIssuePackageId();
                    // Same package rule as in the feed builder: first entry only, not fetched
                    // here, updated only on a newer timestamp.
                    issuePackageId = setDownloadObjectWithID(issuePackageId,
                            "",
                            getStringOrNullFromJSONObject(downloadFileArray.get(0).getAsJsonObject(), "filepath"),
                            getStringOrNullFromJSONObject(downloadFileArray.get(0).getAsJsonObject(), "filesize"),
                            getLongOrNullFromJSONObject(downloadFileArray.get(0).getAsJsonObject(), "timestamp"),
                            false);

                    issue.setIssuePackageId(issuePackageId);
                }

            } else {
                Log.v(TAG, "NO ISSUE ID !!! this should never happen. CMS issue.");
            }
        }

        // issue stays null when the ID check fails, so nothing is saved and null is returned.
        if (issue != null) {
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
        }

        return issue;
    }

    /**
     * Each screenshot is keyed by issue ID and its index in the array, so reordering the feed maps
     * a different image onto an existing row. A null array is only logged.
     */
    public void processIssueScreenshotsJSON(JsonArray screenshotsJSON, Long issueID) {
        if (screenshotsJSON != null) {
            for (int screenshotIndex = 0; screenshotIndex < screenshotsJSON.size(); screenshotIndex++) {
                JsonObject screenshotObject = screenshotsJSON.get(screenshotIndex).getAsJsonObject();

                // The issue screenshot is either created or retrieved by its ID and its position in the screenshot array.
                IssueScreenshot issueScreenshot = null;
                // The lookup runs twice on a hit; the second call supplies the object that is
                // updated and saved.
                if (OrmLiteIssueScreenshotsDAO.getInstance().getIssueScreenshot(issueID, screenshotIndex) != null) {
                    issueScreenshot = OrmLiteIssueScreenshotsDAO.getInstance().getIssueScreenshot(issueID, screenshotIndex);
                } else {
                    issueScreenshot = new IssueScreenshot();
                }

                issueScreenshot.setIssueID(issueID);
                issueScreenshot.setImageDelta(screenshotIndex);

                String imageLocationPath = getStringOrNullFromJSONObject(screenshotObject, "filepath");

                // A screenshot without a path is neither created nor saved, but its index is still
                // used up, so later screenshots keep their positions.
                if (imageLocationPath == null) {
                    Log.w(TAG, "**Z Path to image was null");
                } else {

                    // With server resizing on, the record stores a resized URL built from the
                    // storefront cover width, a height of 0 and the "fit" mode rather than the raw
                    // path.
                    if (ServerImageResizeHelper.RESIZE_SEE_INSIDE_IMAGES) {
                        String newURLString = ServerImageResizeHelper.imageURLForString(imageLocationPath, MainActivity.widthForCoversInStorefront, 0, "fit");

                        Log.v("IMCReader", "***Z Modified image path: " + newURLString);
                        // The existing file ID is passed in, so a stored record changes only when
                        // the screenshot timestamp is newer; a different resized URL alone does
                        // not update it.
                        issueScreenshot.setFileId(setDownloadObjectWithID(issueScreenshot.getFileId(),
                                "",
                                newURLString,
                                getStringOrNullFromJSONObject(screenshotObject, "filesize"),
                                getLongOrNullFromJSONObject(screenshotObject, "timestamp"),
                                false));
                    } else {
                        // Download objects related to the issue screenshot and assign them IDs.
                        issueScreenshot.setFileId(setDownloadObjectWithID(issueScreenshot.getFileId(),
                                "",
                                getStringOrNullFromJSONObject(screenshotObject, "filepath"),
                                getStringOrNullFromJSONObject(screenshotObject, "filesize"),
                                getLongOrNullFromJSONObject(screenshotObject, "timestamp"),
                                false));
                    }
                    // Each screenshot is saved with its own database call.
                    OrmLiteIssueScreenshotsDAO.getInstance().saveIssueScreenshotToDB(issueScreenshot);
                }
            }
        } else {
            Log.e(TAG, "Screenshots JSON was null");
        }
    }


    /**
     * Builds carousel items from the array in order and saves them together; a null array does
     * nothing. processInterfaceJSON clears old items before calling this, so lookups by index
     * there find no stored row.
     */
    public void processCarouselMediaJSON(JsonArray carouselMediaArray) {
        Log.i(TAG, "Processing carousel media JSON");
        if (carouselMediaArray != null) {
            List<CarouselMedia> carouselMediaList = new ArrayList<CarouselMedia>();
            for (int carouselIndex = 0; carouselIndex < carouselMediaArray.size(); carouselIndex++) {
                JsonObject carouselObject = carouselMediaArray.get(carouselIndex).getAsJsonObject();

                String action = getStringOrNullFromJSONObject(carouselObject, "action");
                // Entries without an action, or whose action contains "special", are skipped, but
                // they still use up an index. Deltas can therefore have gaps. Example: actions a,
                // special, b give deltas 0 and 2.
                if (action != null && !action.contains("special")) {
                    CarouselMedia carouselMedia = null;
                    // Items are matched to stored rows only by index, not by content.
                    if (OrmLiteCarouselMediaDAO.getInstance().getCarouselMedia(carouselIndex) != null) {
                        carouselMedia = OrmLiteCarouselMediaDAO.getInstance().getCarouselMedia(carouselIndex);
                    } else {
                        carouselMedia = new CarouselMedia();
                    }

                    carouselMedia.setDelta(carouselIndex);

                    String imageLocationPath = getStringOrNullFromJSONObject(carouselObject, "filepath");

                    // A fresh destination name from the current time in milliseconds is built on
                    // every call; download is true, so a new record is fetched at once to that
                    // file. For an existing record the name is used only when its stored path is
                    // empty.
                    carouselMedia.setFileId(setDownloadObjectWithID(carouselMedia.getFileId(),
                            FileHelper.getDownloadDirectory("carousel", MainActivity.proofingEnabled) + String.format("/%d.jpg", System.currentTimeMillis()),
                            imageLocationPath,
                            getStringOrNullFromJSONObject(carouselObject, "filesize"),
                            getLongOrNullFromJSONObject(carouselObject, "timestamp"),
                            true));

                    // The link and action are copied as given; the action is known here to be
                    // non-null and free of "special".
                    carouselMedia.setLink(getStringOrNullFromJSONObject(carouselObject, "link"));

                    carouselMedia.setAction(action);

                    carouselMediaList.add(carouselMedia);


                }
            }
            // Nothing is saved when every entry was skipped.
            if (carouselMediaList.size() > 0) {
                OrmLiteCarouselMediaDAO.getInstance().saveCarouselMedias(carouselMediaList);
            }
        }
    }

    /**
     * Replaces the stored subscriptions with those in the feed, carrying over any prices already
     * known for the same SKU.
     */
    public void processSubscriptionsJSON(JsonArray subscriptionsArray) {

        // The stored list is read before everything is deleted; prices survive only through this
        // in-memory copy, so the order of these two calls matters.
        if (subscriptionsArray != null) {
            List<Subscription> dbSubscriptions = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();
            OrmLiteSubscriptionDAO.getInstance().deleteAllSubscriptions();

            for (int subscriptionIndex = 0; subscriptionIndex < subscriptionsArray.size(); subscriptionIndex++) {
                JsonObject subscriptionObject = subscriptionsArray.get(subscriptionIndex).getAsJsonObject();
                Subscription subscription = new Subscription();
                // Entries without a product ID are not saved but still use up an index, so order
                // values may have gaps.
                subscription.setSubscriptionOrder(subscriptionIndex); //used to get the order in the list that they should be shown
                subscription.setSubscriptionSku(getStringOrNullFromJSONObject(subscriptionObject, "productid"));
                subscription.setSubscriptionTitle(getStringOrNullFromJSONObject(subscriptionObject, "buttontitle"));

                if (subscription.getSubscriptionSku() != null) {
                    if (dbSubscriptions != null) {
                        boolean subfound = false;
                        // Every stored subscription is compared and the SKU match ignores case. If
                        // several stored rows match, the last one with a non-empty price decides
                        // the copied price, amount in micros and currency code.
                        for (Subscription sub : dbSubscriptions) {
                            subfound = true;

                            if (sub.getSubscriptionSku().toLowerCase().equals(subscription.getSubscriptionSku().toLowerCase())) {
                                // ** GET PRICE and currency

                                if (sub.getSubscriptionPrice() != null && !sub.getSubscriptionPrice().isEmpty()) {
                                    Log.v("IMCReader", "*-*-* price " + sub.getSubscriptionPrice() + " " + sub.getPriceAmountMicros() + " " + sub.getPriceCurrencyCode());
                                    subscription.setSubscriptionPrice(sub.getSubscriptionPrice());
                                    subscription.setPriceAmountMicros(sub.getPriceAmountMicros());
                                    subscription.setPriceCurrencyCode(sub.getPriceCurrencyCode());
                                } else {
                                    Log.v("IMCReader", "*-*-* no subs price " + sub.getSubscriptionSku());
                                }
                            } else {
                                Log.v("IMCReader", "*-*-* comapre feed with db (" + sub.getSubscriptionSku() + ") " + subscription.getSubscriptionSku());

                            }
                        }

                        if (!subfound) {
                            Log.v("IMCReader", "*-*-* no subs already");
                        }
                    } else {
                        Log.v("IMCReader", "*-*-* sublist is null");
                    }

                    // Subscriptions are saved one at a time, and only when the feed gave a product
                    // ID.
                    OrmLiteSubscriptionDAO.getInstance().saveSubscriptionToDB(subscription);
                }
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 and parses it with Gson. Each line is trimmed and the lines
     * are joined with no separator, so line breaks and indentation are dropped before parsing.
     * Returns null on an IOException or a JSON null root. The stream is not closed here; callers
     * close it.
     */
    public JsonObject createJSONObject(InputStream objectStream) {
        Log.v("IMCReader", "<><> JsonHelper.createJSONObject(InputStream inputStream)");
        JsonObject jsonObject = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(objectStream, "UTF-8"));
            StringBuilder result = new StringBuilder();

            String line = null;
            Log.v("IMCReader", "<><><> Starting Loop");
            while ((line = reader.readLine()) != null) {
                result.append(line.trim());
            }
            Log.v("IMCReader", "<><><> Ending Loop");

            // Malformed input makes Gson throw an unchecked exception that is not caught here, and
            // a root that is not an object makes getAsJsonObject throw.
            JsonElement jsonElement = new JsonParser().parse(result.toString().trim());
            Log.v("IMCReader", "<><><> Creating Element");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                Log.v("IMCReader", "<><><> Element not null");
                jsonObject = jsonElement.getAsJsonObject();
            }
        } catch (IOException e) {
            Log.v("IMCReader", "<><><> Error");
            e.printStackTrace();
        }

        if (jsonObject != null) {
            Log.v("IMCReader", "<><><> json not null");
        }
        Log.v("IMCReader", "<><><> return");
        return jsonObject;
    }

    /**
     * Static methods below are used to safely retrieve values from JSONObjects.
     */
    public static JsonArray getArrayOrNullFromJSONObject(JsonObject sourceJSON, String key) {
        // Returns null when the source is null, the key is missing or JSON null, or the value is
        // not an array; the last case is caught as the IllegalStateException thrown by
        // getAsJsonArray.
        JsonArray returnArray;

        try {
            if (sourceJSON != null && sourceJSON.get(key) != null && !(sourceJSON.get(key) instanceof JsonNull)) {
                returnArray = sourceJSON.get(key).getAsJsonArray();
            } else {
                return null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }

        return returnArray;
    }

    /**
     * Returns zero for a null source or a missing or JSON-null key. Only NullPointerException is
     * caught, so a value that cannot be read as a number throws.
     */
    public static double getDoubleOrZeroFromJSONObject(JsonObject sourceJSON, String key) {
        double returnValue;

        try {
            if (sourceJSON != null && sourceJSON.get(key) != null && !(sourceJSON.get(key) instanceof JsonNull)) {
                returnValue = sourceJSON.get(key).getAsDouble();
            } else {
                return 0;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }

        return returnValue;
    }

    /**
     * Returns null, not zero, when the key is missing or JSON null. Callers must null-check before
     * unboxing. A numeric string such as "42" converts to 42.
     */
    public static Long getLongOrNullFromJSONObject(JsonObject sourceJSON, String key) {
        Long returnLong;

        try {
            if (sourceJSON != null && sourceJSON.get(key) != null && !(sourceJSON.get(key) instanceof JsonNull)) {
                returnLong = sourceJSON.get(key).getAsLong();
            } else {
                return null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        return returnLong;
    }

    /**
     * A number comes back as its text, so callers comparing with "1" accept both 1 and "1". Only
     * NullPointerException is caught, so an object or array value throws.
     */
    public static String getStringOrNullFromJSONObject(JsonObject sourceJSON, String key) {
        String returnString;

        try {
            if (sourceJSON != null && sourceJSON.get(key) != null && !(sourceJSON.get(key) instanceof JsonNull)) {
                returnString = sourceJSON.get(key).getAsString();
            } else {
                return null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        return returnString;
    }

    /**
     * Returns the boxed int, or zero rather than null when the source or key is missing or JSON
     * null. Example: a missing "issueorientation" gives 0.
     */
    public static Integer getIntegerFromJSONObject(JsonObject sourceJSON, String key) {
        Integer returnValue;

        try {
            if (sourceJSON != null && sourceJSON.get(key) != null && !(sourceJSON.get(key) instanceof JsonNull)) {
                returnValue = sourceJSON.get(key).getAsInt();
            } else {
                return 0;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }

        return returnValue;
    }

    /**
     * True only when the value reads as the integer 1, as from 1 or "1"; 0, 2 and a missing key
     * give false. Only NullPointerException is caught, so text that is not an integer throws.
     */
    public static boolean getBooleanFromJSONObject(JsonObject sourceJSON, String key) {
        try {
            if (sourceJSON != null && sourceJSON.get(key) != null && !(sourceJSON.get(key) instanceof JsonNull)) {
                if (sourceJSON.get(key).getAsInt() == 1) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Passes the path through FileHelper.getFirstJsonPathFromDir before opening; getObjectLinks
     * hands it a path with the JSON file name stripped. Returns null when the file cannot be
     * opened, and the stream is closed whenever it was opened.
     */
    public JsonObject getJsonObjectFromPath(String jsonPath) {
        JsonObject returnJSON = null;

        InputStream fileStream = null;

        try {
            fileStream = new FileInputStream(new File(FileHelper.getFirstJsonPathFromDir(jsonPath)));

            returnJSON = createJSONObject(fileStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnJSON;
    }

    /**
     * Opens the given path directly as a file. A null path or a missing file gives null; the
     * stream is closed whenever it was opened.
     */
    public JsonObject getJsonObjectFromJsonPath(String jsonPath) {
        JsonObject returnJSON = null;

        if (jsonPath != null) {
            InputStream fileStream = null;

            try {
                fileStream = new FileInputStream(new File(jsonPath));
                returnJSON = createJSONObject(fileStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.v("IMCReader", jsonPath);
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return returnJSON;
    }


    /**
     * Fills the given issue from its manifest and returns the same object; nothing is saved here.
     * "sections", "stacks" and "pages" must be keyed "0" to "n-1", since each loop counts the
     * entries and looks them up by index text, so a gap makes get return null and the next call
     * throw. Page links need the package's download record to have a downloaded path.
     */
    public Issue processIssueManifest(Context context, Issue issue, JsonObject manifestJson) {
        Log.v("IMCReader", "<><><><>processIssueManifest Start");
        // Set file values
        Long fileVersion = getLongOrNullFromJSONObject(manifestJson, "fileVersion");
        issue.setFileVersion(fileVersion);
        // The manifest holds disable flags, so each is inverted: a missing flag or any value other
        // than 1 leaves the feature enabled.
        issue.setScrubberEnabled(!getBooleanFromJSONObject(manifestJson, "globalDisableScrubber"));
        issue.setScrollingEnabled(!getBooleanFromJSONObject(manifestJson, "globalDisableScrolling"));
        issue.setNavigationEnabled(!getBooleanFromJSONObject(manifestJson, "globalDisableNavigation"));

        // Process custom interfaces
        if (manifestJson.get("customInterface") != null && !manifestJson.get("customInterface").isJsonNull()) {
            // Each custom interface entry must be an object with a "path" string; the map keeps
            // the entry key against that path.
            JsonObject customInterfacesArray = manifestJson.get("customInterface").getAsJsonObject();

            HashMap<String, String> customInterfaces = new HashMap<String, String>();

            for (Map.Entry<String, JsonElement> customInterfaceEntry : customInterfacesArray.entrySet()) {
                JsonObject customInterface = customInterfaceEntry.getValue().getAsJsonObject();

                customInterfaces.put(customInterfaceEntry.getKey(), customInterface.get("path").getAsString());
            }

            issue.setCustomInterfaces(customInterfaces);
        }

        // Get sections object
        JsonObject sectionPairs = manifestJson.get("sections").getAsJsonObject();

        List<Section> manifestSections = new ArrayList<Section>();
        // sectionId and stackId are local running IDs from zero, separate from the manifest's own
        // section and stack IDs.
        Long sectionId = Long.valueOf(0);

        // The trackers start at -1 and are not reset between sections, so positions run across the
        // whole issue and the first stack gets position 0.
        int portraitSectionTracker = -1;
        int landscapeSectionTracker = -1;
        Log.v("IMCReader", "<><><><>Sections Start Start");
        for (int sectionIndex = 0, sectionCount = sectionPairs.entrySet().size(); sectionIndex < sectionCount; sectionIndex++) {
            JsonObject sectionJSON = sectionPairs.get("" + sectionIndex).getAsJsonObject();

            Section section = new Section();

            section.setId(sectionId);
            section.setSectionId(getLongOrNullFromJSONObject(sectionJSON, "sectionId"));
            section.setTitle(getStringOrNullFromJSONObject(sectionJSON, "title"));
            section.setDescription(getStringOrNullFromJSONObject(sectionJSON, "description"));
            section.setOrientation(getIntegerFromJSONObject(sectionJSON, "orientationMode"));

            String deviceOrientationDirection;
            // The device orientation picks which page set is read: portrait in portrait mode, and
            // in landscape mode portrait for spread sections and landscape for all others.
            if (SupportUtilities.isLandscape(context)) {
                if (section.getOrientation() == Section.ORIENTATION_SPREAD) {
                    deviceOrientationDirection = "portrait";
                } else {
                    deviceOrientationDirection = "landscape";
                }
            } else {
                deviceOrientationDirection = "portrait";
            }

            JsonObject stackPairs = sectionJSON.get("stacks").getAsJsonObject();
            Set<Entry<String, JsonElement>> keyCollection = stackPairs.entrySet();
            List<Stack> manifestStacks = new ArrayList<Stack>();

            Long stackId = Long.valueOf(0);

            boolean newLandscape = false;

            int stackCount = keyCollection.size();
            Log.v("IMCReader", "<><><><>Key Counter Start Start");
            for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
                JsonObject stackJSON = stackPairs.get("" + stackIndex).getAsJsonObject();
                Stack stack = new Stack();

                stack.setId(stackId);
                // Accepts the stack ID under either "stackId" or "stackid", the first taking
                // precedence.
                if (getLongOrNullFromJSONObject(stackJSON, "stackId") != null) {
                    stack.setStackId(getLongOrNullFromJSONObject(stackJSON, "stackId"));
                } else {
                    stack.setStackId(getLongOrNullFromJSONObject(stackJSON, "stackid"));
                }

                stack.setLeftPage(getBooleanFromJSONObject(stackJSON, "leftPage"));

                boolean isInteractive = false;
                // Example for a spread section whose stacks have leftPage false, true, false:
                // portrait positions 0, 1, 2 and landscape positions 0, 1, 1, so the last two
                // stacks share one landscape slot. In any other section each stack advances both
                // positions and its pages are marked interactive.
                if (section.getOrientation() == Section.ORIENTATION_SPREAD) {
                    portraitSectionTracker++;
                    if (stack.isLeftPage() || stackIndex == 0 || newLandscape) {
                        landscapeSectionTracker++;

                    }
                    newLandscape = false;
                } else {

                    portraitSectionTracker++;
                    landscapeSectionTracker++;
                    newLandscape = true;
                    isInteractive = true;
                }

                JsonObject pagePairs = stackJSON.get("pages").getAsJsonObject();

                List<Page> stackPages = new ArrayList<Page>();

                Page page = null;

                Log.v("IMCReader", "<><><><>Key Page Start Start");
                for (int pageIndex = 0, pageCount = pagePairs.entrySet().size(); pageIndex < pageCount; pageIndex++) {
                    JsonObject pageJSON = pagePairs.get(String.valueOf(pageIndex)).getAsJsonObject();

                    // Only the page set for the chosen orientation becomes real pages; each of its
                    // entries yields one Page, read in key order from "0".
                    if (pageJSON.get(deviceOrientationDirection) != null) {
                        JsonObject orientationJSON = pageJSON.get(deviceOrientationDirection).getAsJsonObject();

                        int totalSpreads = orientationJSON.entrySet().size();

                        for (int spreadIndex = 0; spreadIndex < totalSpreads; spreadIndex++) {
                            JsonObject spreadJSON = orientationJSON.get(String.valueOf(spreadIndex)).getAsJsonObject();
                            Log.v("IMCReader", "[][] " + spreadJSON.toString());
                            page = new Page();
                            page.setId(getLongOrNullFromJSONObject(spreadJSON, "pageId"));
                            page.setPageOrientation(deviceOrientationDirection);
                            // The order is the spread's index within this page entry and restarts
                            // at 0 for each entry.
                            page.setPageOrder(spreadIndex);
                            page.setBackgroundColor(getStringOrNullFromJSONObject(spreadJSON, "backgroundColor"));
                            page.setBackgroundPath(getStringOrNullFromJSONObject(spreadJSON, "backgroundSrc"));
                            page.setBackgroundType(getStringOrNullFromJSONObject(spreadJSON, "backgroundType"));
                            page.setCustomInterfaceIdentifier(getStringOrNullFromJSONObject(spreadJSON, "showCI"));
                            page.setObjectPath(getStringOrNullFromJSONObject(spreadJSON, "objectPath"));

                            // The package's download record is looked up for every spread; links
                            // are read only when the spread names an object path and that record
                            // has a downloaded path.
                            Download download = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

                            if (page.getObjectPath() != null && !page.getObjectPath().isEmpty()) {
                                if (download != null && download.getDownloadedPath() != null) {
                                    // The object JSON path is the package's downloaded path joined
                                    // with the page's relative object path.
                                    page.setLinks(getObjectLinks(download.getDownloadedPath() + "/" + page.getObjectPath()));
                                }
                            }

                            page.setPreviewPath(getStringOrNullFromJSONObject(spreadJSON, "previewPath"));
                            page.setThumbPath(getStringOrNullFromJSONObject(spreadJSON, "thumbPath"));
                            // Missing numeric fields become 0 through the integer getter.
                            page.setPagingEnabled(getIntegerFromJSONObject(spreadJSON, "pagingEnabled"));
                            page.setWidth(getIntegerFromJSONObject(spreadJSON, "width"));
                            page.setHeight(getIntegerFromJSONObject(spreadJSON, "height"));
                            // All pages of one stack share the stack's positions.
                            page.setPortraitPosition(portraitSectionTracker);
                            page.setLandscapePosition(landscapeSectionTracker);
                            page.setIsInteractive(isInteractive);
                            stackPages.add(page);
                        }
                    } else {
                        // The page only exists in the other orientation; add a placeholder page asking to rotate.
                        String previewOrientation;

                        if (deviceOrientationDirection.equals("landscape")) {
                            previewOrientation = "portrait";
                        } else {
                            previewOrientation = "landscape";
                        }

                        // When neither orientation is present the page entry adds nothing.
                        if (pageJSON.get(previewOrientation) != null) {
                            JsonObject previewJSON = pageJSON.get(previewOrientation).getAsJsonObject();

                            // The placeholder takes its ID from the first entry of the other
                            // orientation, which must exist and carry a "pageId"; otherwise these
                            // calls throw.
                            JsonObject pagePreview = previewJSON.get(String.valueOf(0)).getAsJsonObject();

                            Long pageId = pagePreview.get("pageId").getAsLong();

                            page = getRotatePageForOrientation(context, deviceOrientationDirection);
                            page.setId(pageId);

                            page.setPortraitPosition(portraitSectionTracker);
                            page.setLandscapePosition(landscapeSectionTracker);
                            page.setIsInteractive(isInteractive);

                            stackPages.add(page);
                        }
                    }
                }
                Log.v("IMCReader", "<><><><>Key Page End End");
                stack.setPages(stackPages);
                manifestStacks.add(stack);

                stackId++;
            }
            Log.v("IMCReader", "<><><><>Key Counter End End");
            // Stacks, and later sections, are sorted by their own natural ordering after being
            // built, so the final order follows their comparison rather than the manifest keys.
            Collections.sort(manifestStacks);
            section.setStacks(manifestStacks);

            manifestSections.add(section);

            sectionId++;
        }
        Log.v("IMCReader", "<><><><>Sections End End");
        Collections.sort(manifestSections);

        issue.setSections(manifestSections);
        Log.v("IMCReader", "<><><><>processIssueManifest End");
        return issue;
    }

    /**
     * Builds a placeholder page of type "rotate" sized to the current screen, with fixed literal
     * values for its colour and paths and no object path, so it gets no links. The caller replaces
     * the ID of 0 and sets its positions.
     */
    private Page getRotatePageForOrientation(Context context, String pageOrientation) {
        Page page = new Page();
        page.setId(Long.valueOf(0));
        page.setPageOrientation(pageOrientation);
        page.setBackgroundColor("#ededed");
        page.setBackgroundPath("backgroundPath");
        page.setBackgroundType("rotate");
        page.setObjectPath(null);
        page.setPreviewPath("previewPath");
        page.setThumbPath("thumbPath");
        page.setWidth(SupportUtilities.getScreenWidth(context));
        page.setHeight(SupportUtilities.getScreenHeight(context));

        return page;
    }

    /**
     * Reads links from the page's object JSON. Only "navigation" and "hyperlink" objects give
     * links, matched without regard to case; other types are skipped. Returns an empty list when
     * the JSON cannot be read.
     */
    private List<LinkInfo> getObjectLinks(String jsonFilePath) {
        String objectJSONPath = jsonFilePath;
        List<LinkInfo> objectLinkList = new ArrayList<LinkInfo>();

        if (objectJSONPath.endsWith("json")) {
            String[] jsonPathArray = objectJSONPath.split("/");

            String fileName = jsonPathArray[jsonPathArray.length - 1];

            // Example: "issues/5/objects.json" becomes "issues/5/", keeping the trailing slash,
            // and that directory path is what getJsonObjectFromPath resolves.
            objectJSONPath = objectJSONPath.replace(fileName, "");
        }

        JsonObject objectJSON = getJsonObjectFromPath(objectJSONPath);
        if (objectJSON != null) {
            // The loop expects "objects" to be present as a JSON object.
            JsonObject interactiveObjectArray = objectJSON.getAsJsonObject("objects");

            for (Entry<String, JsonElement> keyValuePair : interactiveObjectArray.entrySet()) {
                JsonElement jsonElement = keyValuePair.getValue();

                JsonObject objectJson = jsonElement.getAsJsonObject();

                String objectType = getStringOrNullFromJSONObject(objectJson, "type");

                // Missing coordinates count as 0 through the double getter.
                float objectLeft = (float) getDoubleOrZeroFromJSONObject(objectJson, "objectLeft");
                float objectTop = (float) getDoubleOrZeroFromJSONObject(objectJson, "objectTop");
                float objectWidth = (float) getDoubleOrZeroFromJSONObject(objectJson, "objectWidth");
                float objectHeight = (float) getDoubleOrZeroFromJSONObject(objectJson, "objectHeight");

                LinkInfo info;

                if (objectType.equalsIgnoreCase("navigation")) {
                    // stackorder is 1-based and the link takes a page index: 3 goes to index 2.
                    int stackId = getIntegerFromJSONObject(objectJson, "stackorder") - 1;

                    // Rectangles are given as left, top, right, bottom. Example: left 10, top 20,
                    // width 50, height 30 gives 10, 20, 60, 50.
                    info = new LinkInfoInternal(objectLeft, objectTop, objectLeft + objectWidth, objectTop
                            + objectHeight, stackId);
                    objectLinkList.add(info);
                } else if (objectType.equalsIgnoreCase("hyperlink")) {
                    // A missing "url" gives a link whose URL is null.
                    String url = getStringOrNullFromJSONObject(objectJson, "url");
                    info = new LinkInfoExternal(objectLeft, objectTop, objectLeft + objectWidth, objectTop
                            + objectHeight, url);
                    objectLinkList.add(info);
                }
            }
        }

        return objectLinkList;
    }

    /**
     * Returns an empty list when the path does not exist, is a directory, or has no readable
     * "objects" object; otherwise delegates to the JsonObject overload.
     */
    public ArrayList<InteractiveObject> getObjects(Context context, String objectJSONPath, PDFPatch pdfPatch) {
        if (FileHelper.fileExists(objectJSONPath) && FileHelper.isDirectory(objectJSONPath) == false) {
            JsonObject objectJSON = getJsonObjectFromJsonPath(objectJSONPath);

            if (objectJSON != null && objectJSON.isJsonNull() == false) {
                JsonObject interactiveObjectArray = objectJSON.getAsJsonObject("objects");

                if (interactiveObjectArray != null && interactiveObjectArray.isJsonNull() == false) {
                    return getObjects(context, interactiveObjectArray, pdfPatch);
                }
            }
        }

        return new ArrayList<InteractiveObject>();
    }

    /**
     * Creates one renderer object per entry of the "objects" object, in the map's iteration order,
     * which Gson keeps as insertion order. Each object receives its JSON before initWithPatch is
     * called with the shared patch, and every type keeps that order.
     */
    public ArrayList<InteractiveObject> getObjects(Context context, JsonObject objectArray, PDFPatch pdfPatch) {
        ArrayList<InteractiveObject> interactiveObjects = new ArrayList<InteractiveObject>();

        if (objectArray != null && objectArray.isJsonNull() == false) {
            for (Entry<String, JsonElement> keyValuePair : objectArray.entrySet()) {
                if (keyValuePair != null) {
                    JsonElement jsonElement = keyValuePair.getValue();

                    JsonObject objectJson = jsonElement.getAsJsonObject();

                    if (objectJson != null) {

                        // Double quotes are stripped from the type before it is compared. Matching
                        // is case-sensitive except for "inappgame". Unknown types are ignored.
                        if (objectJson.get("type").getAsString().replace("\"", "").equals("box")) {
                            BoxObject boxObject = new BoxObject(context);
                            boxObject.setObjectJson(objectJson);
                            boxObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(boxObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("pdf")
                                || objectJson.get("type").getAsString().replace("\"", "").equals("png")
                                || objectJson.get("type").getAsString().replace("\"", "").equals("jpg")
                                || objectJson.get("type").getAsString().replace("\"", "").equals("jpeg")) {
                            // Four image-like types share ImageObject.
                            ImageObject imageObject = new ImageObject(context);
                            imageObject.setObjectJson(objectJson);
                            imageObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(imageObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("navigation")
                                || objectJson.get("type").getAsString().replace("\"", "").equals("hyperlink")) {
                            // Both link types become NavigationObject here, while getObjectLinks
                            // turns the same types into LinkInfo records.
                            NavigationObject navigationObject = new NavigationObject(context);
                            navigationObject.setObjectJson(objectJson);
                            navigationObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(navigationObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("video")) {
                            VideoObject videoObject = new VideoObject(context);
                            videoObject.setObjectJson(objectJson);
                            videoObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(videoObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("audio")) {
                            AudioObject audioObject = new AudioObject(context);
                            audioObject.setObjectJson(objectJson);
                            audioObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(audioObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("gallery")) {
                            GalleryObject galleryObject = new GalleryObject(context);
                            galleryObject.setObjectJson(objectJson);
                            galleryObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(galleryObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("360")) {
                            RotatingImageObject rotatingImageObject = new RotatingImageObject(context);
                            rotatingImageObject.setObjectJson(objectJson);
                            rotatingImageObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(rotatingImageObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("panZoom")) {
                            PanZoomObject panZoomObject = new PanZoomObject(context);
                            panZoomObject.setObjectJson(objectJson);
                            panZoomObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(panZoomObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("scrollingpdf")) {
                            ScrollingPDFObject scrollingPDFObject = new ScrollingPDFObject(context);
                            scrollingPDFObject.setObjectJson(objectJson);
                            scrollingPDFObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(scrollingPDFObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("panorama")) {
                            PanoramaObject panoramaObject = new PanoramaObject(context);
                            panoramaObject.setObjectJson(objectJson);
                            panoramaObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(panoramaObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").equals("mapView")) {
                            MapObject mapObject = new MapObject(context);
                            mapObject.setObjectJson(objectJson);
                            mapObject.initWithPatch(pdfPatch);

                            interactiveObjects.add(mapObject);
                        } else if (objectJson.get("type").getAsString().replace("\"", "").toLowerCase().equals("inappgame") || objectJson.get("type").getAsString().replace("\"", "").equals("htmlwidget")) {
                            // isEjecta must be the integer 1 to pick CrossWalkObject; a missing,
                            // JSON-null or any other value selects HTMLObject.
                            if (objectJson.get("isEjecta") != null && !objectJson.get("isEjecta").isJsonNull() && objectJson.get("isEjecta").getAsInt() == 1) {
                                CrossWalkObject crossWalkObject = new CrossWalkObject(context);
                                crossWalkObject.setObjectJson(objectJson);
                                crossWalkObject.initWithPatch(pdfPatch);

                                interactiveObjects.add(crossWalkObject);
                            } else {
                                HTMLObject htmlObject = new HTMLObject(context);
                                htmlObject.setObjectJson(objectJson);
                                htmlObject.initWithPatch(pdfPatch);

                                interactiveObjects.add(htmlObject);
                            }
                        }
                    }
                }
            }
        }

        return interactiveObjects;
    }

    // Downloads an image from the given URL and saves it as a PNG at the destination path; true
    // once the file is written.
    private boolean downloadFileFromFeed(String fileURL,
                                      String destPath) {
        // Fetches the URL, decodes it as a bitmap and writes it re-encoded as PNG, whatever the
        // source format. Returns false when decoding yields null or an IOException occurs, and
        // callers then leave the record flagged for download. The fetch runs on the calling thread
        // and the encoded image is held in memory before writing.
        try {

            URL url = new URL(fileURL);
            Bitmap bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());

            if (bitmap != null) {
                FileOutputStream fileOutput = new FileOutputStream(destPath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byte[] bytesArr = stream.toByteArray();

                fileOutput.write(bytesArr);
                fileOutput.flush();
                fileOutput.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private Long setDownloadObject(String destPath, String filePath, String fileSize, Long fileTimestamp, boolean download) {
        // The downloaded and downloadable paths are created.
        Download downloadObject = new Download();
        downloadObject.setDownloadedPath(destPath);
        downloadObject.setUrlPath(filePath);
        downloadObject.setDownloadSize(fileSize);
        downloadObject.setUrlTimestamp(fileTimestamp);

        // A file that could not be fetched or written leaves the record flagged for download, as
        // when download is false.
        if (download && downloadFileFromFeed(filePath, destPath)) {
            downloadObject.setDownloadedTimestamp(fileTimestamp);
            downloadObject.setToDownload(false);
        } else {
            downloadObject.setDownloadedTimestamp(fileTimestamp);
            downloadObject.setUrlTimestamp(fileTimestamp);
            downloadObject.setToDownload(true);
        }

        return OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(downloadObject);
    }

    private Long setDownloadObjectWithID(Long fileId, String filePath) {
        Long updatedFileId;

        // This timestamp is in seconds. Example: 12345678 ms becomes 12345.
        Long timeStamp = System.currentTimeMillis() / 1000;
        // There is no stored download for this object. It must be created.
        if (fileId == null) {
            // A new record uses the URL as both downloaded and URL path, with no size, and is
            // flagged for download.
            updatedFileId = setDownloadObject(filePath, filePath, null, timeStamp, false);
        } else {
            // Otherwise get the stored download from the database and update its fields.
            Download fileObject = OrmLiteDownloadDAO.getInstance().getDownload(fileId);

            // If the current file path is different from the existing download path, update the
            // file with the new information and indicate that a file needs to be downloaded again.
            if (fileObject != null && !filePath.equals(fileObject.getUrlPath())) {
                // Only a changed URL flags the record; the same URL leaves it unchanged, and it is
                // saved back either way.
                fileObject.setUrlPath(filePath);
                fileObject.setUrlTimestamp(timeStamp);
                fileObject.setToDownload(true);
            }

            updatedFileId = OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(fileObject);
        }
        return updatedFileId;
    }


    /**
     * Six-argument form. filePath is the local destination and url is the remote source. A new
     * record is created when fileId is null. An existing record changes only when the feed
     * timestamp is strictly greater than the stored URL timestamp, or, with download set, when the
     * record's last fetch failed. Otherwise, if either timestamp is null, or the feed timestamp is
     * equal or older, the record is saved back unchanged. Example: stored 100, feed 120 updates the
     * record; feed 100 or 90 leaves it as it was.
     */
    private Long setDownloadObjectWithID(Long fileId, String filePath, String url, String fileSize, Long fileTimestamp, boolean download) {
        Long updatedFileId;

        // There is no stored download for this object. It must be created.
        if (fileId == null) {
            updatedFileId = setDownloadObject(filePath, url, fileSize, fileTimestamp, download);
        } else {
            // Otherwise get the stored download from the database and update its fields.
            Download fileObject = OrmLiteDownloadDAO.getInstance().getDownload(fileId);

            //	The file information is only considered updated if the time stamp is newer than in the database,
            //	or, for a file fetched here, if its last fetch failed.
            if (fileObject != null && (download && fileObject.isToDownload() || fileObject.getUrlTimestamp() != null && fileTimestamp != null && fileTimestamp > fileObject.getUrlTimestamp())) {

                // The local path is filled only when the stored one is empty, so an existing path
                // is kept even when filePath differs, as with the timestamped carousel names.
                String stringFromDB = fileObject.getDownloadedPath();

                if (stringFromDB == null || stringFromDB.isEmpty()) {
                    if (filePath != null || !filePath.isEmpty()) {
                        fileObject.setDownloadedPath(filePath);
                    }
                }

                // URL, size and timestamp are replaced together, so a null size from the feed
                // overwrites the stored size.
                fileObject.setUrlPath(url);
                fileObject.setDownloadSize(fileSize);
                fileObject.setUrlTimestamp(fileTimestamp);

                // With download set, the file is fetched here and, once written, the record is marked
                // as current. Otherwise it is flagged so that a later pass picks it up.
                if (download && downloadFileFromFeed(url, filePath)) {
                    fileObject.setDownloadedTimestamp(fileTimestamp);
                    fileObject.setToDownload(false);
                } else {
                    fileObject.setToDownload(true);
                }
            }

            // The record is saved back whether or not anything changed, and its ID is returned for
            // the caller to store.
            updatedFileId = OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(fileObject);
        }
        return updatedFileId;
    }
}
