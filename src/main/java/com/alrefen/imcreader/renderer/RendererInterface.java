package com.alrefen.imcreader.renderer;

/**
 * Navigation that the renderer offers: a page in portrait numbering, a link, an email address.
 */
public interface RendererInterface
{
	public void goToPage(int page);
	
	public void goToLink(String url);
	
	public void goToEmailClient(String emailAddress);
}
