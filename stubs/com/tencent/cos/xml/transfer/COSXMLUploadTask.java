/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Sends the file with PUT to <endpoint>?bucket=&key= on a background thread, signed with the
 * temporary credentials: headers x-cos-security-token and Authorization
 * "q-ak=<secretId>&q-signature=md5(secretKey + "\n" + "put" + "\n" + bucket + "/" + key)".
 */
public class COSXMLUploadTask {

    private final CosXmlService service;
    private final CosXmlRequest request;
    private CosXmlResultListener listener;
    private CosXmlResult result;
    private CosXmlClientException clientException;
    private CosXmlServiceException serviceException;
    private boolean done;

    COSXMLUploadTask(CosXmlService service, String bucket, String cosPath, String srcPath) {
        this.service = service;
        this.request = new CosXmlRequest(bucket, cosPath, srcPath);
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }).start();
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        synchronized (this) {
            this.listener = listener;
            if (!done) return;
        }
        deliver(listener);
    }

    private void send() {
        try {
            QCloudLifecycleCredentials credentials = service.credentialProvider.getCredentials();
            // The whole file is read into memory and sent in one PUT, while the COS SDK's
            // TransferManager splits large files into a multipart upload.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(request.srcPath)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            // The object goes to the configured endpoint with bucket and key as query parameters
            // and an MD5 signature, while the COS SDK sends it to the bucket's own host, signed
            // with HMAC-SHA1 over the method, path, headers and key time.
            String url = service.config.getEndpoint() + "?bucket=" + URLEncoder.encode(request.bucket, "UTF-8")
                    + "&key=" + URLEncoder.encode(request.cosPath, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("x-cos-security-token", credentials.getToken());
            connection.setRequestProperty("Authorization", "q-ak=" + credentials.getSecretId() + "&q-signature="
                    + md5(credentials.getSecretKey() + "\nput\n" + request.bucket + "/" + request.cosPath));
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            synchronized (this) {
                if (status / 100 == 2) result = new CosXmlResult(status, url);
                else serviceException = new CosXmlServiceException(status, "upload refused: HTTP " + status);
            }
        } catch (Exception e) {
            synchronized (this) {
                clientException = new CosXmlClientException(String.valueOf(e.getMessage()), e);
            }
        }
        CosXmlResultListener current;
        synchronized (this) {
            done = true;
            current = listener;
        }
        if (current != null) deliver(current);
    }

    private void deliver(CosXmlResultListener target) {
        if (result != null) target.onSuccess(request, result);
        else target.onFail(request, clientException, serviceException);
    }

    private static String md5(String text) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
