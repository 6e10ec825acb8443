/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.cos.xml.model;

public class CosXmlRequest {

    public final String bucket, cosPath, srcPath;

    public CosXmlRequest(String bucket, String cosPath, String srcPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
        this.srcPath = srcPath;
    }
}
