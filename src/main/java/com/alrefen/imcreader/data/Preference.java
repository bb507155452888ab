/*
 * Maps one key/value row of the preferences table through ORMLite annotations; the JSON_ constants
 * hold key strings, and every value is stored as text.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;

public class Preference {

	public final static String JSON_FILEPATH_KEY = "filepath";
	public final static String JSON_TIMESTAMP_KEY = "timestamp";
	public final static String JSON_SPLASH_SCREEN_IMAGE = "splashscreenimage";
	public final static String JSON_HIGH_RES_LOGO = "highreslogo";
	public final static String JSON_SMALL_LOGO = "tabbarimage";
	public final static String JSON_BANNER_COLOUR = "splashscreencolour";
	public final static String JSON_PRIMARY_COLOUR = "tabbuttoncolour";
	public final static String JSON_SECONDARY_COLOUR = "tabbuttonselectedcolour";
	public final static String JSON_SHOPFRONT_BANNER = "issuespagebanner";
	public final static String JSON_INTERFACE_FEED_URL = "interfacefeed";
	public final static String JSON_SUBSCRIBE_PAGE_URL = "subscribepage";
	public final static String JSON_MORE_FROM_US_URL = "morefromus";
	public final static String JSON_LAST_MODIFIED = "lastmodified";
	
	/**
	 * prefsid is generated by the database on create, which is why the class has no setter for it.
	 */
	@DatabaseField(generatedId = true, unique = true, columnName = "prefsid")
	private Long prefsId;

	/**
	 * Unique on key, so the table holds at most one row per key, and inserting a second row with
	 * an existing key fails at the database.
	 */
	@DatabaseField(unique = true, columnName = "key")
	private String prefsKey;

	@DatabaseField(columnName = "value")
	private String prefsValue;

	public Long getPrefsId() {
		return prefsId;
	}

	public String getPrefsKey() {
		return prefsKey;
	}

	public void setPrefsKey(String prefsKey) {
		this.prefsKey = prefsKey;
	}

	public String getPrefsValue() {
		return prefsValue;
	}

	public void setPrefsValue(String prefsValue) {
		this.prefsValue = prefsValue;
	}

}
