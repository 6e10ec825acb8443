/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.qcloud.core / com.tencent.cos.xml),
 * which is not served here. Only the members that the app calls; see CosXmlServiceConfig for
 * where uploads go.
 */
package com.tencent.cos.xml;

/**
 * Region and scheme of the service. The real SDK sends to https://<bucket>.cos.<region>.myqcloud.com;
 * this stand-in sends to one configurable endpoint instead: the system property "cos.endpoint", else
 * the app server's base URL ("cain.baseUrl") + "/Cos", where the stub server keeps the objects.
 */
public class CosXmlServiceConfig {

    private final String region;
    private final boolean https;

    private CosXmlServiceConfig(Builder builder) {
        region = builder.region;
        https = builder.https;
    }

    public String getRegion() {
        return region;
    }

    public boolean isHttps() {
        return https;
    }

    /**
     * The region and https settings are ignored. The endpoint comes from cos.endpoint, else from
     * cain.baseUrl plus /Cos, else from a fixed fallback plus /Cos.
     */
    public String getEndpoint() {
        return System.getProperty("cos.endpoint",
                System.getProperty("cain.baseUrl", "https://api.example/app") + "/Cos");
    }

    public static class Builder {
        private String region;
        private boolean https = true;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
