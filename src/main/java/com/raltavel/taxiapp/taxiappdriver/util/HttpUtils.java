package com.raltavel.taxiapp.taxiappdriver.util;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient the app uses for every REST call and for the WebSocket, so they
 * share a connection pool and a dispatcher.
 */
public class HttpUtils {

    /**
     * Written only inside getClient, under the class lock; once set, it is never replaced.
     */
    private static OkHttpClient client;

    /**
     * Lazy singleton. synchronized makes sure concurrent first callers share one client. The
     * client keeps OkHttp's defaults; the app sends its own WebSocket ping.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
