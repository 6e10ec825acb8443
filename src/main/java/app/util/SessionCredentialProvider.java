/*
 * Supplies Tencent Cloud SDK credentials from a fixed session key set: an id, a key, a token and a
 * validity window, all given at construction. The SDK's BasicLifecycleCredentialProvider calls
 * fetchNewCredentials whenever it needs credentials.
 */
package app.util;

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

/**
 * 鉴权
 */

public class SessionCredentialProvider extends BasicLifecycleCredentialProvider {
    public String secretId;
    public String secretKey;
    public String token;
    public long startTime;
    public long expiredTime;

    public SessionCredentialProvider(String secretId, String secretKey, String token, long startTime, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
        this.startTime = startTime;
        this.expiredTime = expiredTime;
    }

    @Override
    public QCloudLifecycleCredentials fetchNewCredentials() {
        return new SessionQCloudCredentials(secretId, secretKey,
                token, startTime, expiredTime);
    }
}
