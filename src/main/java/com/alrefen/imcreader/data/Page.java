/*
 * Holds one page of a publication as parsed from JSON by Gson, whose @SerializedName annotations
 * map feed keys such as pageId, backgroundSrc and showCI onto differently named fields. The
 * unannotated fields (order, orientation, portrait and landscape positions, links and the
 * interactive flag) have no JSON key declared here and can be set through their setters. Apart
 * from the customInterfaceIdentifier setter, the accessors copy values without checks.
 */
package com.alrefen.imcreader.data;

import com.artifex.mupdfdemo.LinkInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Page {
	
	public static final int PAGING_SMOOTH	= 0;
	public static final int PAGING_PAGED 	= 1;
	
	@SerializedName("pageId")
	private Long id;
	@SerializedName("backgroundColor")
	private String backgroundColor;
	@SerializedName("backgroundSrc")
	private String backgroundPath;
	@SerializedName("backgroundType")
	private String backgroundType;
	@SerializedName("showCI")
	private String customInterfaceIdentifier;
	@SerializedName("objectPath")
	private String objectPath;
	/**
	 * Stored as an int rather than a boolean, the same type as PAGING_SMOOTH and PAGING_PAGED.
	 */
	@SerializedName("pagingEnabled")
	private int pagingEnabled;
	/**
	 * Width and height are primitive floats, so a page parsed without these keys keeps 0 for them.
	 */
	@SerializedName("width")
	private float width;
	@SerializedName("height")
	private float height;
	@SerializedName("previewPath")
	private String previewPath;
	@SerializedName("thumbPath")
	private String thumbPath;
	
	private int pageOrder;
	private String pageOrientation;
	private int portraitPosition;
	private int landscapePosition;

	/**
	 * The setter stores the list reference it receives, so later changes the caller makes to that
	 * list are visible through getLinks.
	 */
	private List<LinkInfo> links;
	private boolean isInteractive;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPageOrientation() {
		return pageOrientation;
	}
	public void setPageOrientation(String pageOrientation) {
		this.pageOrientation = pageOrientation;
	}
	public int getPageOrder() {
		return pageOrder;
	}
	public void setPageOrder(int pageOrder) {
		this.pageOrder = pageOrder;
	}
	public String getPreviewPath() {
		return previewPath;
	}
	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}
	public String getThumbPath() {
		return thumbPath;
	}
	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	public String getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public String getBackgroundPath() {
		return backgroundPath;
	}
	public void setBackgroundPath(String backgroundPath) {
		this.backgroundPath = backgroundPath;
	}
	public String getBackgroundType() {
		return backgroundType;
	}
	public void setBackgroundType(String backgroundType) {
		this.backgroundType = backgroundType;
	}
	public String getCustomInterfaceIdentifier() {
		return customInterfaceIdentifier;
	}
	/**
	 * Maps null to the empty string, so values passed through here are never null; Gson writes
	 * fields directly, so a page parsed without showCI still holds null until this setter runs.
	 */
	public void setCustomInterfaceIdentifier(String customInterfaceIdentifier) {
		if (customInterfaceIdentifier != null)
			this.customInterfaceIdentifier = customInterfaceIdentifier;
		else
			this.customInterfaceIdentifier = "";
	}
	public String getObjectPath() {
		return objectPath;
	}
	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}
	
	public int getPagingEnabled() {
		return pagingEnabled;
	}
	public void setPagingEnabled(int pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}
	
	public float getWidth() {
		return width;
	}
	
	public void setWidth(float width) {
		this.width = width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public void setHeight(float height) {
		this.height = height;
	}
	
	public int getPortraitPosition() {
		return portraitPosition;
	}
	
	public void setPortraitPosition(int position) {
		this.portraitPosition = position;
	}
	
	public int getLandscapePosition() {
		return landscapePosition;
	}
	
	public void setLandscapePosition(int position) {
		this.landscapePosition = position;
	}
	
	public List<LinkInfo> getLinks() {
		return links;
	}
	
	public void setLinks(List<LinkInfo> links) {
		this.links = links;
	}
	
	public boolean isInteractive() {
		return isInteractive;
	}
	
	public void setIsInteractive(boolean isInteractive) {
		this.isInteractive = isInteractive;
	}
	
}
