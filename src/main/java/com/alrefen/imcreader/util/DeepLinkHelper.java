/*
 * Holds only string constants: a logging tag and short codes that each name one deep-link
 * destination, such as a screen or a page inside an issue. The class declares no methods or state
 * beyond these values.
 */
package com.alrefen.imcreader.util;

public class DeepLinkHelper {
	
	public static final String TAG = "IMCReader.DeepLi";
	
	/**
	 * The eleven codes are all distinct lower-case strings, so none can be mistaken for another
	 * when compared as exact text.
	 */
	public static final String DEEPLINK_MAIN_SCREEN = "ms";			// Main Screen
	public static final String DEEPLINK_GO_TO_PAGE = "pginissue";	// Go To Page
	public static final String DEEPLINK_SUBS_SCREEN =	"subs";			// Become a Subscriber
	public static final String DEEPLINK_ALL_SPECIALS = "cyse";		// Collector's Yearbooks & Specials Edns.
	public static final String DEEPLINK_BACK_ISSUES =	"backissues";
	public static final String DEEPLINK_MORE_FROM_US_SCREEN = "mfs";
	public static final String DEEPLINK_ANNUAL_BUNDLE = "1yearbundle";
	public static final String DEEPLINK_RATE_SCREEN = "rate";
	public static final String DEEPLINK_DATA_CAPTURE = "dc";
	public static final String DEEPLINK_SPECIAL_EDITIONS = "se";
	public static final String DEEPLINK_INCENTIVIZATION = "inc";
}
