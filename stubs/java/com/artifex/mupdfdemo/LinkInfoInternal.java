/*
 * Stand-in for com.artifex.mupdfdemo.LinkInfoInternal of the MuPDF Android demo (no registry serves
 * it): a link area that leads to another page of the same document.
 */
package com.artifex.mupdfdemo;

public class LinkInfoInternal extends LinkInfo {
	public final int pageNumber;

	public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
		super(left, top, right, bottom);
		this.pageNumber = pageNumber;
	}
}
