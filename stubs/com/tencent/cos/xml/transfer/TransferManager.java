/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;

public class TransferManager {

    private final CosXmlService service;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    /** Starts sending the file at once; the result reaches the listener set on the task. */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        // Ignores uploadId, which the SDK uses to resume a multipart upload.
        COSXMLUploadTask task = new COSXMLUploadTask(service, bucket, cosPath, srcPath);
        task.start();
        return task;
    }
}
