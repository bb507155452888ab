package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;

import com.artifex.mupdfdemo.LinkInfo;

/**
 * A document opened by PDFCoreFactory: a PDF, or an image file as a one-page document. Sizes are
 * in page units. A core stays usable after onDestroy.
 */
public interface PDFCore
{
	public int countPages();
	
	/**
	 * Makes the page current for getWidth and getHeight; a page past the end means the last page.
	 */
	public void gotoPage(int page);
	
	public float getWidth();
	
	public float getHeight();
	
	/**
	 * Draws the page scaled to pageW x pageH and returns the patchW x patchH part of it whose top
	 * left is at (patchX, patchY).
	 */
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);
	
	/**
	 * Draws the whole page scaled to fit within width x height, keeping its aspect ratio.
	 */
	public Bitmap drawPageToScale(int page, int width, int height);
	
	public LinkInfo[] getPageLinks(int page);
	
	public void onDestroy();
}
