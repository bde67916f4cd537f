package com.torbelor.inapppurchase.utils;

/**
 * The outcome of a billing operation: a Google Play billing response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * A null message is kept as it is and shows as "null" in toString.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only BILLING_RESPONSE_RESULT_OK counts as success. Every other response code is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
