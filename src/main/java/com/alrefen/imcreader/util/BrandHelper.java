/*
 * Maps an application ID to its brand owner. Three listed IDs give one owner value, and every
 * other ID, including unknown ones, gives IMMEDIATE, so OTHER is never returned.
 */
package com.alrefen.imcreader.util;

/**
 * Class to hold information about brands currently live in IM.
 *
 */
public class BrandHelper {

    public enum BrandOwner {
        IMMEDIATE,
        BBC,
        OTHER
    }

    public static BrandOwner GetBrandOwner(String applicationId) {

        // A null ID throws NullPointerException from the string switch.
        switch (applicationId) {
            case "com.bbcworldwide.topgear":
            case "com.bbcworldwide.goodfood":
            case "com.bbc.easycook":
                return BrandOwner.BBC;
            default:
                return BrandOwner.IMMEDIATE;
        }

    }


}
