/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.cos.xml.exception;

/** The service refused the request: HTTP status and its message. */
public class CosXmlServiceException extends Exception {

    public final int statusCode;

    public CosXmlServiceException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
