/*
 * A single callback that passes a Gson JsonObject message to its implementer.
 */
package com.alrefen.imcreader.callbacks;

import com.google.gson.JsonObject;

public interface VoucherInterface {
	public void vouchersubmitted(JsonObject message);
}
