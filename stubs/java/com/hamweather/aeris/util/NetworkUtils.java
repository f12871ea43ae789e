/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Fetches a request's URL over HTTP, gzip accepted, and parses the JSON answer.
 */
package com.hamweather.aeris.util;

import android.util.Log;

import com.hamweather.aeris.communication.AerisRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /** Null when the request fails or the answer is no JSON object. */
    public static JSONObject getJSONZipped(AerisRequest request, boolean debug) {
        String url = request.getUrl();
        if (debug) Log.d(TAG, "GET " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return null;
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "request failed: " + url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
