/*
 * Two no-argument callbacks, one for success and one for failure.
 */
package com.alrefen.imcreader.callbacks;

public interface BasicCallbackInterface {
	public void postExecuteSuccessCallback();
	public void postExecuteFailureCallback();
}
