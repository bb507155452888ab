/*
 * Stand-in for com.artifex.mupdfdemo.LinkInfo of the MuPDF Android demo (no registry serves it):
 * a link area on a PDF page, in page units.
 */
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class LinkInfo {
	public final RectF rect;

	public LinkInfo(float left, float top, float right, float bottom) {
		rect = new RectF(left, top, right, bottom);
	}
}
