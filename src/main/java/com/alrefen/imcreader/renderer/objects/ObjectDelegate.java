package com.alrefen.imcreader.renderer.objects;

/**
 * Carries out the event actions of interactive objects (show/hide objects and groups, URIs).
 */
public interface ObjectDelegate
{
	public void processEventAction(EventAction action);
}
