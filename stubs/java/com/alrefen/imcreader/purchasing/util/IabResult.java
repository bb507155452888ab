// Stand-in for Google Play in-app billing (the app's IabHelper family): the outcome of a billing
// operation, holding the store's response code (0 = OK).
package com.alrefen.imcreader.purchasing.util;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
