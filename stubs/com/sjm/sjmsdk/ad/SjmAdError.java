/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

public class SjmAdError {

    private final int errorCode;
    private final String errorMsg;

    public SjmAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMsg;
    }
}
