package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * Bean implementation on a download. This will be stored in the local
 * client sqlite db.
 *
 */
public class Download {


    /**
     * Download Id sets as primary key
     */
    @DatabaseField(generatedId = true, unique=true, columnName = "downloadId")
    private Long downloadId;


    /**
     * Local file path of the asset.
     */
    @DatabaseField(columnName = "downloadedPath")
    private String downloadedPath;


    /**
     * Path received from the server of the asset.
     */
    @DatabaseField(columnName = "urlPath")
    private String urlPath;


    /**
     * Timestamp received from the server of the asset.
     */
    @DatabaseField(columnName = "urlTimestamp")
    private Long urlTimestamp;


    /**
     * Download timestamp
     */
    @DatabaseField(columnName = "downloadedTimestamp")
    private Long downloadedTimestamp;

    /**
     * Whether the asset is marked for download.
     */
    @DatabaseField(columnName = "toDownload")
    private boolean toDownload;

    /**
     * Size of the download.
     */
    @DatabaseField(columnName = "downloadSize")
    private String downloadSize;


    // Keys of a file entry in the json files array
    public static final String JSON_FILE_FILEPATH = "filepath";
    /**
     * Keys read from a single entry of the json files array.
     */
    public static final String JSON_FILE_TIMESTAMP = "timestamp";
    public static final String JSON_FILE_FILESIZE = "filesize";



    public boolean isToDownload() {
        return toDownload;
    }



    public void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
    }



    /**
     * The size is stored as text, so any arithmetic needs parsing first.
     */
    public String getDownloadSize() {
        return downloadSize;
    }



    public void setDownloadSize(String downloadSize) {
        this.downloadSize = downloadSize;
    }



    public Long getUrlTimestamp() {
        return urlTimestamp;
    }



    public void setUrlTimestamp(Long urlTimestamp) {
        this.urlTimestamp = urlTimestamp;
    }



    public String getUrlPath() {
        return urlPath;
    }



    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }



    public Long getDownloadedTimestamp() {
        return downloadedTimestamp;
    }



    public void setDownloadedTimestamp(Long downloadedTimestamp) {
        this.downloadedTimestamp = downloadedTimestamp;
    }


    public String getDownloadedPath() {
        return downloadedPath;
    }



    /**
     * Sets the local downloaded file path.
     */
    public void setDownloadedPath(String downloadedPath) {
        this.downloadedPath = downloadedPath;
    }



    /**
     * The database generates downloadId. It stays null until the row has been created.
     */
    public Long getDownloadId() {
        return downloadId;
    }



    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }


}
