/*
 * Holds publications parsed from the proofing feed in one static map shared by the whole process,
 * with Gson filling each Publication's fields from the JSON keys in the annotations. Callers add
 * entries through addItem and read them back by their insertion index.
 */
package com.alrefen.imcreader.proofing.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PublicationContent {

    /**
     * Publications keyed by the order in which they were added.
     */
    public static Map<Integer, Publication> ITEMS = new HashMap<>();

    /**
     * The key is the map size before the put, so the first item gets key 0 and the second gets key
     * 1. Keys stay contiguous only while nothing is removed: after removing key 0 from {0, 1}, the
     * size is 1, so the next add overwrites key 1.
     */
    public static void addItem(Publication item) {
        ITEMS.put(ITEMS.size(), item);
    }


    /**
     * A publication as described by the proofing feed.
     */
    public static class Publication {

        /**
         * The feed may send either "pid" or "pubid"; both are kept, and getPubId chooses between
         * them.
         */
        @SerializedName("pid")
        private Long pId;

        @SerializedName("pubid")
        private Long pubId;

        @SerializedName("bundleid")
        private String bundleId;

        @SerializedName("cover")
        private String coverUrl;

        @SerializedName("title")
        private String title;

        @SerializedName("feed")
        private String feed;

        /**
         * Prefers pId whenever the feed supplied it and falls back to pubId, so JSON holding pid 7
         * and pubid 9 yields 7. The result is null only when both are absent.
         */
        public Long getPubId() {
            if (this.pId != null) {
                return this.pId;
            } else {
                return this.pubId;
            }
        }

        /**
         * Writes only pubId, so once pId has been set from JSON, this setter does not change what
         * getPubId returns.
         */
        public void setPubId(Long pubId) {
            this.pubId = pubId;
        }

        public String getBundleId() {
            return bundleId;
        }

        public void setBundleId(String bundleId) {
            this.bundleId = bundleId;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFeed() {
            return feed;
        }

        public void setFeed(String feed) {
            this.feed = feed;
        }
    }
}
