/*
 * Stand-in for videocache (com.danikula:videocache), not served here. getProxyUrl() hands back
 * the cached copy of a video when the cache folder holds one, else the original URL.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.util.net.Md5Util;

public class HttpProxyCacheServer {

    private final File cacheDir;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File cached = new File(cacheDir, Md5Util.md5(url, false, 32));
        // A missing file gives back the original URL here, whereas videocache returns an address
        // on its local proxy.
        return cached.exists() ? Uri.fromFile(cached).toString() : url;
    }
}
