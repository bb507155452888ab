/*
 * Declares the same two no-argument success and failure callbacks.
 */
package com.alrefen.imcreader.callbacks;

public interface JsonCallbackInterface {
	public void postExecuteSuccessCallback();

	public void postExecuteFailureCallback();
}
