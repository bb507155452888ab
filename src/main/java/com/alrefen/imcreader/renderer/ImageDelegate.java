package com.alrefen.imcreader.renderer;

/**
 * Told by HQImageView when the high quality image of the page at a stack position is shown.
 */
public interface ImageDelegate
{
	public void imageLoaded(int position);
}
