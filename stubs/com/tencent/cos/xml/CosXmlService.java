/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

public class CosXmlService {

    public final Context context;
    public final CosXmlServiceConfig config;
    public final QCloudCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        this.context = context;
        this.config = config;
        this.credentialProvider = credentialProvider;
    }
}
