/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.qcloud.core.auth;

/** Keeps the last fetched credentials and fetches new ones once they are no longer valid. */
public abstract class BasicLifecycleCredentialProvider implements QCloudCredentialProvider {

    private QCloudLifecycleCredentials credentials;

    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws Exception;

    public synchronized QCloudLifecycleCredentials getCredentials() throws Exception {
        if (credentials == null || !credentials.isValid()) {
            credentials = fetchNewCredentials();
        }
        return credentials;
    }
}
