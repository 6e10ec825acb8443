/*
 * Sends asynchronous GET requests through one shared OkHttpClient. Callbacks run on OkHttp
 * threads, so callers must post any UI work to the main thread.
 */
package app.util.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络请求：异步 GET，回调在 OkHttp 线程上执行
 */
public class HttpClient {

    /**
     * A single static client lets all requests share one connection pool, with a 15 s connect
     * timeout and a 30 s read timeout.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void get(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
