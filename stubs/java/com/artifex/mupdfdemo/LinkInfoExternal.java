/*
 * Stand-in for com.artifex.mupdfdemo.LinkInfoExternal of the MuPDF Android demo (no registry serves
 * it): a link area that leads to a URL.
 */
package com.artifex.mupdfdemo;

public class LinkInfoExternal extends LinkInfo {
	public final String url;

	public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
		super(left, top, right, bottom);
		this.url = url;
	}
}
