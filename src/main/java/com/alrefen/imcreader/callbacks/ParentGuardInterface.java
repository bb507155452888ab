package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.objects.ParentGuard;

/**
 * A screen that holds the parent guard asked before purchases, links and exit.
 */
public interface ParentGuardInterface {
	public ParentGuard getParentGuard();
}
