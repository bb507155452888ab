package com.alrefen.imcreader.renderer;

/**
 * A page view that shows and hides its interactive layer (the page objects).
 */
public interface ClickDelegate
{
	public void showInteractiveLayer();
	
	public void hideInteractiveLayer();
}
