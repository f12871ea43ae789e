/*
 * Looks up the ground elevation of a coordinate with a blocking HTTP GET to an elevation web
 * service, then reads the first result from the JSON reply. request fetches the body as a string,
 * and getElevation builds the query and parses the reply; because the call blocks on network I/O
 * it has to run off the main thread.
 */
package com.raltatro.athome.weatherstation;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevationRequest {

    private static final boolean DBG = false;

    private static final String TAG = "ElevationRequest";

    // The system property elevation.api.url sets it.
    private static final String ELEVATION_API_BASE = System.getProperty("elevation.api.url", "https://maps.googleapis.com/maps/api/elevation");
    private static final String OUT_JSON = "/json";

    private static final String API_KEY = "YOUR_API_KEY";


    /**
     * Returns the whole response body, or null when the URL is malformed or the connection or read
     * fails; the connection is disconnected in every case.
     */
    private static String request(String url) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL root = new URL(url);
            conn = (HttpURLConnection) root.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return jsonResults.toString();
    }

    public static double getElevation(double latitude, double longitude) {
        // Locale.US keeps the decimal point a period, so it can't collide with the comma between
        // the two values; %f gives six decimals, so 48.5, 2.25 becomes 48.500000,2.250000.
        String req = "?locations="+ String.format(Locale.US, "%f,%f", latitude, longitude);
        String url = ELEVATION_API_BASE+OUT_JSON+req+"&key="+API_KEY;
        String response = request(url);

        // Stays 0.0 when the request fails, the JSON can't be parsed or no result comes back, so
        // callers can't tell a failure from sea level.
        double elev = 0.0;
        if (response != null) {
            try {
                JSONArray resultsJsonArray = (new JSONObject(response)).getJSONArray("results");
                if (resultsJsonArray.length() > 0) {
                    elev = resultsJsonArray.getJSONObject(0).getDouble("elevation");
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Cannot process JSON result", ex);
            }
        }
        return elev;
    }


}
