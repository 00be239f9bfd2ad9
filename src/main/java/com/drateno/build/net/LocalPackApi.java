/*
 * Singleton client that builds a GET URL from a base address and a map of params, sends it with
 * fixed timeouts, and returns the body as UTF-8 text. Any non-200 status or exception is logged
 * and gives null, so callers must check for null.
 */
package com.drateno.build.net;

import com.drateno.build.utils.YLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * HTTP GET client for the package-config web API.
 */
public class LocalPackApi {

    /**
     * Created on first use by getInstance.
     */
    private static LocalPackApi instance;

    /**
     * synchronized so that two threads calling at once still share one instance.
     */
    public static synchronized LocalPackApi getInstance() {
        if (instance == null) {
            instance = new LocalPackApi();
        }
        return instance;
    }

    public String httpToGet(String url) {
        // With an empty map the URL is sent unchanged.
        return httpToGet(url, Collections.emptyMap());
    }

    /**
     * The params go into a URL-encoded query. Returns the body, or null (logged) on any failure.
     */
    public String httpToGet(String url, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(url);
        // Joins to a query the URL already has: "a?x=1" with {k: "v w"} becomes "a?x=1&k=v+w",
        // since URLEncoder encodes a space as '+'.
        String sep = url.contains("?") ? "&" : "?";
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // String.valueOf sends a null value as the text "null".
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            sep = "&";
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
            // Waits 10 s to connect and 30 s per read before throwing, which the catch below turns
            // into null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Calling this sends the request and blocks until the status line arrives.
            int code = conn.getResponseCode();
            // Any status other than 200, even another 2xx, counts as failure.
            if (code != HttpURLConnection.HTTP_OK) {
                YLog.e("请求失败 " + code + ": " + sb);
                return null;
            }
            // The stream is closed whether reading succeeds or throws.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            YLog.e("请求失败: " + sb + " " + e);
            return null;
        }
    }
}
