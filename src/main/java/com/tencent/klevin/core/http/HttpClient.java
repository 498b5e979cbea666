/*
 * Lazily builds one shared OkHttpClient with 10-second connect and read timeouts. Its interceptor
 * raises or lowers the priority of the thread running a call when HttpUtils gives that request a
 * priority. newCall is the entry point the downloaders and the preloader use.
 */
package com.tencent.klevin.core.http;

import android.os.Process;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's one HTTP client (okhttp3); a call runs at the priority HttpUtils.configure gave its request.
 */
public class HttpClient {
    /**
     * volatile is needed for the double-checked locking below, so no thread sees a partly built
     * client.
     */
    private static volatile OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClient.class) {
                // The second check inside the lock means that two threads racing past the first
                // check still build only one client.
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    // Null means the request carries no priority, and the thread
                                    // keeps its current one.
                                    Integer priority = HttpUtils.getPriority(chain.request());
                                    if (priority != null) {
                                        // Example: priority 2 sets the thread to -2, ahead of the
                                        // default 0. The change stays on that pooled thread for
                                        // its later calls.
                                        try {
                                            // higher priority: lower (sooner) Android thread priority
                                            Process.setThreadPriority(-priority);
                                        } catch (RuntimeException e) {
                                            // not allowed here: the call runs at the thread's priority
                                        }
                                    }
                                    // The request goes on unchanged; only the thread priority may
                                    // have been changed.
                                    return chain.proceed(chain.request());
                                }
                            })
                            .build();
                }
            }
        }
        return client;
    }

    public static Call newCall(Request request) {
        return getClient().newCall(request);
    }
}
