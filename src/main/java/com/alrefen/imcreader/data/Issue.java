/*
 * Models one magazine issue as a row in an ORMLite-mapped table. It pairs persisted state (ids,
 * pricing, purchase flags, download and image-processing flags, last page read) with in-memory
 * reading data that is never stored: the section list and a flat list of stacks built from it.
 * Identity and hashing rest only on issueId, while natural ordering follows the on-sale date. The
 * stack list is built lazily from sections on the first stack operation that needs it, so sections
 * should be set before any stack lookup; later edits act on that cached list rather than on
 * sections. hasIssueBeenDownloaded checks the download DAO and the file system to confirm that
 * content flagged as downloaded is really on disk.
 */
package com.alrefen.imcreader.data;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A class representing a single Issue in the Carousel of issues.
 */
@DatabaseTable
public class Issue implements Comparable<Issue> {
    /**
     * The FIELD_ constants hold the same column names as the annotations below, for example
     * "issuedownloadid" for the downloadId column, so query code can name a column without
     * repeating the literal; the lastPageIndex and lastmodified constants are also used directly
     * inside those annotations.
     */
    public static final String FIELD_NAME_DOWNLOAD_ID = "issuedownloadid";
    public static final String FIELD_NAME_DOWNLOADING = "issuedownloading";
    public static final String FIELD_NAME_DOWNLOADED = "issuedownloaded";
    public static final String FIELD_NAME_BILLING = "billingid";
    public static final String FIELD_NAME_HIDE = "hidden";
    public static final String FIELD_NAME_FREE = "free";
    public static final String FIELD_NAME_ISSUE_ID = "issueid";
    public static final String FIELD_NAME_ONSALE_DATE = "onsaledate";
    public static final String FIELD_FREE_TO_SUBSCRIBERS = "freetosubscribers";
    public static final String FIELD_NAME_ISSUE_PACKAGE_ID = "issuePackageId";
    public static final String FIELD_NAME_ISSUE_COVER_ID = "issueCoverId";
    public static final String FIELD_NAME_BOUGHT = "issuebought";
    public static final String FIELD_NAME_IS_SPECIAL = "isspecialissue";
    public static final String IMAGE_CREATE_SUCCESS = "imageCreateSuccess";
    public static final String FIELD_NAME_ISSUE_LAST_PAGE_INDEX = "lastPageIndex";
    public static final String FIELD_LAST_MODIFIED = "lastmodified";
    public static final String FIELD_NAME_PRICE_AMOUNT_MICRONS = "price_amount_micros" ;
    public static final String FIELD_NAME_PRICE_CURRENCY_CODE = "price_currency_code";
    public static final String JSON_MIN_CLIENT_VERSION = "issueversion";
    public static final String JSON_BILLING_ID = "productid";
    public static final String JSON_HIDE_ISSUE = "hideissue";
    public static final String JSON_ISSUE_ID = "issueid";
    public static final String JSON_IS_FREE = "freeissue";
    public static final String JSON_ON_SALE_DATE = "saledate";
    public static final String JSON_TITLE = "issuetitle";
    public static final String JSON_DOWNLOAD_PATH = "filedownload";
    public static final String JSON_COVER_DOWNLOAD_PATH = "coverimage";
    public static final String JSON_FILE_PATH = "filepath";
    public static final String JSON_LOCAL_COVER = "localcoverpath";
    public static final String JSON_ORIENTATION = "issueorientation";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_STREAMING_PATH = "streamingurl";
    public static final String JSON_KINDLE_STREAMING_ISSUE = "hasstreamingissue";
    public static final String JSON_ANDROID_STREAMING_ISSUE = "hasstreamingissu";
    public static final String JSON_PINCH_ZOOM = "pinchzoom";
    public static final String JSON_BACKGROUND_COLOUR = "backgroundcolour";
    public static final String JSON_MODIFIED = "lastmodified";
    public static final String BUNDLE_ISSUE_ID = "issueId";
    public static final String BUNDLE_DOWNLOAD_ID = "downloadId";
    public static final String SPLASH_IMAGE = "splash_image";
    public static final String BUNDLE_ISSUE_ORIENTATION = "issueOrientation";
    public static final String BUNDLE_DOWNLOAD_FLAG = "downloadFlag";
    /**
     * This field carries no DatabaseField annotation, nor do the fields down to the viewer
     * switches, so ORMLite neither stores nor loads them; every new object starts with progress 0.
     */
    public int lastDownloadProgress = 0;
    /**
     * Source for the stack list; isManifest only reports whether it has entries.
     */
    private List<Section> sections;
    /**
     * Stays null until the first stack method that calls createStackList; once built it is never
     * rebuilt from sections, not even after clearStackList empties it.
     */
    private List<Stack> stackList;
    private HashMap<String, String> customInterfaces;
    private Long fileVersion;
    /**
     * Viewer switches held only in memory; each is false until its setter runs.
     */
    private boolean scrubberEnabled, navigationEnabled, scrollingEnabled;

    @DatabaseField(columnName = "issueprocessing")
    private boolean processing;

    /**
     * Primary key of the table, and the only value that equals and hashCode look at, so two
     * objects with the same id count as the same issue.
     */
    @DatabaseField(columnName = "issueid", id = true)
    private Long issueId;
    @DatabaseField(columnName = "streamingissue")
    private boolean streamingIssue;

    /**
     * Starts at -1, which no list index can be, until setLastPageIndex or a loaded row supplies a
     * page.
     */
    @DatabaseField(columnName = FIELD_NAME_ISSUE_LAST_PAGE_INDEX)
    private int lastPageIndex = -1;

    @DatabaseField(columnName = "billingid")
    private String billingId;
    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;
    @DatabaseField(columnName = "isspecialissue")
    private boolean isSpecialIssue;
    @DatabaseField(columnName = FIELD_LAST_MODIFIED)
    private long lastModified;
    @DatabaseField(columnName = "onsaledate")
    private Long onSaleDate;
    @DatabaseField(columnName = "price")
    private String issuePrice;
    @DatabaseField(columnName = "price_amount_micros", defaultValue = "")
    private String priceAmountMicros;
    @DatabaseField(columnName = "price_currency_code", defaultValue = "")
    private String priceCurrencyCode;
    /**
     * New objects start out free; only setFreeIssue or a loaded row clears the flag.
     */
    @DatabaseField(columnName = "free")
    private boolean freeIssue = true;
    @DatabaseField(columnName = "hidden")
    private boolean hiddenIssue;
    /**
     * canBeNull = false makes the column NOT NULL; a primitive boolean always holds a value, false
     * unless set, so the constraint is met on every write.
     */
    @DatabaseField(columnName = "freetosubscribers", canBeNull = false)
    private boolean freeToSubscribers;
    @DatabaseField(columnName = "issueorientation")
    private int orientation;
    @DatabaseField(columnName = "pinchzoom")
    private boolean pinchzoom;
    //Minimum client version required to open issue
    @DatabaseField(columnName = "minclientversion")
    private String minClientVersion;
    @DatabaseField(columnName = "backgroundcolour")
    private String backgroundColour;
    @DatabaseField(columnName = "issuebought")
    private boolean issueBought;
    @DatabaseField(columnName = "issueprocessed")
    private boolean processed;
    @DatabaseField(columnName = "issueimagescreated")
    private boolean createdImages;
    @DatabaseField(columnName = "issueimagescreating")
    private boolean creatingImages;
    @DatabaseField(columnName = "issuedownloading")
    private boolean downloading;
    @DatabaseField(columnName = "issuedownloaded")
    private boolean downloaded;
    @DatabaseField(columnName = "issuedownloadid")
    private Long downloadId;
    @DatabaseField(columnName = "issuePackageId")
    private Long issuePackageId;
    @DatabaseField(columnName = "issueCoverId")
    private Long issueCoverId;
    @DatabaseField(columnName = "issuedownloadpaused")
    private boolean downloadPaused;

    /**
     * ORMLite needs this no-argument constructor to build objects from table rows.
     */
    public Issue() {
    }

    /**
     * Depends only on issueId, in line with equals. Example: issueId 5 gives 31 * 1 + 5 = 36, and
     * a null id gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        Issue other = (Issue) obj;
        // Two null ids count as equal; otherwise the ids are compared with Long.equals, so title,
        // dates and flags never affect equality.
        if (issueId == null) {
            if (other.issueId != null)
                return false;
        } else if (!issueId.equals(other.issueId))
            return false;
        return true;
    }

    /**
     * Orders issues by on-sale date, earliest first, through Long.compareTo; the id plays no part,
     * so two different issues with the same date compare as 0.
     */
    @Override
    public int compareTo(Issue otherIssue) {
        return this.getOnSaleDate().compareTo(otherIssue.getOnSaleDate());
    }

    public boolean isSpecialIssue() {
        return isSpecialIssue;
    }

    public void setIsSpecialIssue(boolean isSpecial) {
        this.isSpecialIssue = isSpecial;
    }

    /**
     * True only when sections is non-null and has at least one entry; an empty list counts the
     * same as no list.
     */
    public boolean isManifest() {
        return (sections != null && sections.size() > 0);
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        this.navigationEnabled = navigationEnabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public boolean isScrubberEnabled() {
        return scrubberEnabled;
    }

    public void setScrubberEnabled(boolean scrubberEnabled) {
        this.scrubberEnabled = scrubberEnabled;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getBillingId() {
        return billingId;
    }

    public void setBillingId(String billingId) {
        this.billingId = billingId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getOnSaleDate() {
        return onSaleDate;
    }

    public void setOnSaleDate(Long onSaleDate) {
        this.onSaleDate = onSaleDate;
    }

    public String getIssuePrice() {
        return issuePrice;
    }

    public void setIssuePrice(String issuePrice) {
        this.issuePrice = issuePrice;
    }

    public boolean isFreeIssue() {
        return freeIssue;
    }

    public void setFreeIssue(boolean freeIssue) {
        this.freeIssue = freeIssue;
    }

    public boolean isHiddenIssue() {
        return hiddenIssue;
    }

    public void setHiddenIssue(boolean hiddenIssue) {
        this.hiddenIssue = hiddenIssue;
    }

    public void setFreeToSubscribers(boolean freeToSubscribers) {
        this.freeToSubscribers = freeToSubscribers;
    }

    public boolean isFreeToSubscribers() {
        return freeToSubscribers;
    }

    public boolean isStreamingIssue() {
        return streamingIssue;
    }

    public void setStreamingIssue(boolean streaming) {
        this.streamingIssue = streaming;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isPinchzoom() {
        return pinchzoom;
    }

    public void setPinchzoom(boolean pinchzoom) {
        this.pinchzoom = pinchzoom;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public String getBackgroundColour() {
        return backgroundColour;
    }

    public void setBackgroundColour(String backgroundColour) {
        this.backgroundColour = backgroundColour;
    }

    public boolean isIssueBought() {
        return issueBought;
    }

    public void setIssueBought(boolean issueBought) {
        this.issueBought = issueBought;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }


    public boolean hasCreatedImages() {
        return createdImages;
    }

    public void setCreatedImages(boolean createdImages) {
        this.createdImages = createdImages;
    }

    public boolean isCreatingImages() {
        return creatingImages;
    }

    public void setCreatingImages(boolean creatingImages) {
        this.creatingImages = creatingImages;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long id) {
        this.downloadId = id;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public HashMap<String, String> getCustomInterfaces() {
        return customInterfaces;
    }

    public void setCustomInterfaces(HashMap<String, String> interfaces) {
        customInterfaces = interfaces;
    }

    public void setFileVersion(Long fileVersion) {
        this.fileVersion = fileVersion;
    }

    public boolean isDownloadPaused() {
        return downloadPaused;
    }

    public void setDownloadPaused(boolean downloadPaused) {
        this.downloadPaused = downloadPaused;
    }

    public Long getIssuePackageId() {
        return issuePackageId;
    }

    public void setIssuePackageId(Long issuePackageId) {
        this.issuePackageId = issuePackageId;
    }

    public Long getIssueCoverId() {
        return issueCoverId;
    }

    public void setIssueCoverId(Long issueCoverId) {
        this.issueCoverId = issueCoverId;
    }

    public int getLastPageIndex() {
        return lastPageIndex;
    }

    public void setLastPageIndex(int lastPage) {
        this.lastPageIndex = lastPage;
    }

    public boolean hasIssueBeenDownloaded() {
        boolean returnFlag = false;
        // The result is true only if the downloaded flag is set. First it fetches the download
        // record for issuePackageId, takes its downloaded path, finds the first JSON path in that
        // directory and checks that this file exists.
        if (getDownloaded())
            returnFlag = FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(OrmLiteDownloadDAO.getInstance().getDownload(getIssuePackageId()).getDownloadedPath()));
        // If that check failed and the issue is a streaming one, it falls back to the issue's own
        // download directory, built from the issue id as text and the proofing flag, and looks
        // there for a file named manifest.
        if (!returnFlag && getDownloaded() && isStreamingIssue()) {
            String issueDirPath = FileHelper.getDownloadDirectory("" + getIssueId(), MainActivity.proofingEnabled);
            returnFlag = FileHelper.checkForFileName(issueDirPath, "manifest");
        }
        return returnFlag;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    /**
     * Call this to run through all the stacks and construct an array of Stacks, in the
     * order they appear in reading order.
     */
    public void populateStackList() {
        // Walks sections in order and each section's stacks in order, skipping null entries, so
        // the list follows reading order: all stacks of section 0, then those of section 1. Each
        // stack goes through addStackToList, so calling this when the list already exists appends
        // every stack again after the current entries.
        if (sections != null) {
            int sectionCount = sections.size();
            for (int i = 0; i < sectionCount; i++) {
                Section section = getSections().get(i);
                if (section != null) {
                    int stackCount = section.getStacks().size();
                    for (int j = 0; j < stackCount; j++) {
                        Stack stack = section.getStacks().get(j);
                        if (stack != null) {
                            addStackToList(stack);
                        }
                    }
                }
            }

        }
    }

    /**
     * Private method to create the list, if one has not already been created.
     */
    private void createStackList() {
        // The list is assigned before populateStackList runs because populate calls
        // addStackToList, which calls back into this method; the non-null list stops a second
        // build there. Assigned afterwards, that call chain would recurse without end whenever
        // sections hold stacks.
        if (stackList == null) {
            stackList = new ArrayList<Stack>();
            populateStackList();
        }
    }

    /**
     * Call this to append a stack to the end of the stack list.
     */
    public void appendStackToList(Stack stack) {
        addStackToList(stack);
    }

    /**
     * This adds a stack to the last position in the stack list.
     */
    public void addStackToList(Stack stack) {
        // Building the list first means the very first add also pulls in every stack from
        // sections, so the stack passed here lands after them.
        createStackList();
        if (stackList != null) {
            stackList.add(stack);
        }
    }

    /**
     * Insert stack into position 'pos'.
     */
    public void insertStackIntoList(int pos, Stack stack) {
        createStackList();
        if (stackList != null) {
            // A position outside 0 to size-1 appends instead of throwing. With 3 stacks, pos 5 and
            // pos -1 both put the stack at index 3; pos 3 also appends, which is where add(3,
            // stack) would have put it anyway.
            if ((pos >= 0) && (pos < stackList.size())) {
                stackList.add(pos, stack);
            } else {
                stackList.add(stack);
            }
        }
    }

    /**
     * Call this to remove the stack at position 'pos' from the stack list.
     */
    public void removeStackFromList(int pos) {
        createStackList();
        // An out-of-range position removes nothing and throws nothing.
        if ((stackList != null) && (pos >= 0) && (pos < stackList.size())) {
            stackList.remove(pos);
        }
    }

    /**
     * Clears the stack list
     */
    public void clearStackList() {
        // Leaves an empty but non-null list, so later stack calls do not refill it from sections;
        // it does not create the list if it was never built.
        if (stackList != null) {
            stackList.clear();
        }
    }

    /**
     * Retuns the stack object at a given position, or null if the position is not
     * within the stack list.
     */
    public Stack getStackAtPosition(int pos) {
        Stack returnStack = null;
        createStackList();
        // The createStackList call above means the first lookup fills the list from sections; a
        // position outside the list gives null instead of an exception.
        if ((stackList != null) && (pos >= 0) && (pos < stackList.size())) {
            returnStack = stackList.get(pos);
        }
        return returnStack;
    }

    /**
     * Returns the size of the stack list
     */
    public int getStackListSize() {
        // This does not build the list, so it reports 0 until another stack method has filled it,
        // even when sections contain stacks.
        int returnCount = 0;
        if (stackList != null) {
            returnCount = stackList.size();
        }
        return returnCount;
    }

    /**
     * Iterates through the stack list and return the stack with the landscape position that is equal
     * to the parameter. If not found, returns null.
     */
    public Stack getStackGivenLandscapePosition(int landscapePosition) {
        return getStackGivenLandscapePosition(landscapePosition, false);
    }

    /**
     * Iterates through the stack list and return the stack with the landscape position that is equal
     * to the parameter. If not found, returns null.
     *
     * @param filterLeftStacks  return only left stacks, if true
     */
    public Stack getStackGivenLandscapePosition(int landscapePosition, boolean filterLeftStacks) {
        Stack returnStack = null;
        createStackList();
        // Returns the first match in list order, or null if there is none. With filterLeftStacks
        // true, a matching stack that is not a left page is passed over and the search goes on, so
        // the result can be a later stack with the same landscape position.
        for (Stack stack : stackList) {
            if (stack.landscapePosition() == landscapePosition) {
                if (!filterLeftStacks) {
                    returnStack = stack;
                    break;
                } else if (stack.isLeftPage()) {
                    returnStack = stack;
                    break;
                }
            }
        }
        return returnStack;
    }

    /**
     * Iterates through the stack list and return the stack with the portrait position that is equal
     * to the parameter. If not found, returns null.
     */
    public Stack getStackGivenPortraitPosition(int portraitPosition) {
        Stack returnStack = null;
        createStackList();
        // Takes the first stack in list order whose portrait position matches; when nothing
        // matches or the list is empty, null is returned.
        for (Stack stack : stackList) {
            if (stack.portraitPosition() == portraitPosition) {
                returnStack = stack;
                break;
            }
        }
        return returnStack;
    }

    public int getLastDownloadProgress() {
        return lastDownloadProgress;
    }

    public void setLastDownloadProgress(int progress) {
        this.lastDownloadProgress = progress;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

}
