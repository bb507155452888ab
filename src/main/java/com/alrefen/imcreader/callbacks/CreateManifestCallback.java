package com.alrefen.imcreader.callbacks;

/**
 * Told when an issue's pages have been counted and it is ready to show.
 */
public interface CreateManifestCallback {
	public void finishedCreatingManifest(int numPages);
}
