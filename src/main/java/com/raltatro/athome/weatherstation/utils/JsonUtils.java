/*
 * Builds the small JSON bodies sent to the station: Wi-Fi credentials, an auth token, sensor add
 * or delete, CO2 calibration and a measurement trigger. Each method fills a single JSONObject and
 * returns its text. If JSONObject.put throws, the error is logged and an empty string is returned.
 */
package com.raltatro.athome.weatherstation.utils;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private static final String TAG = "JsonUtils";

    private static final String NAME_SSID = "ssid"; //String
    private static final String NAME_PASSWORD = "wifikey"; //String
    private static final String NAME_AUTH = "AuthToken"; //String
    private static final String NAME_ADD = "AddSensor"; //int: 0
    private static final String NAME_DEL = "DelSensor"; //int (num)
    private static final String NAME_CO2 = "CO2cal"; //bool: true
    private static final String NAME_TRIGGER = "TriggerMeasurement"; //boolean: true

    /**
     * ssid is always put and pwd is omitted when null or empty, so an open network sends only
     * {"ssid":"name"}; a null ssid makes put remove the key, giving {}.
     */
    public static String config2Json(String ssid, String pwd) {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            json.put(NAME_SSID, ssid);
            if (!TextUtils.isEmpty(pwd)) json.put(NAME_PASSWORD, pwd);
            result = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "constructing JSON failed", e);
        }
        return result;
    }

    public static String co2Json() {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            // The value is boolean true, giving {"CO2cal":true}.
            json.put(NAME_CO2, true);
            result = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "constructing JSON failed", e);
        }
        return result;
    }

    public static String triggerMeasureJson() {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            // Gives {"TriggerMeasurement":true}.
            json.put(NAME_TRIGGER, true);
            result = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "constructing JSON failed", e);
        }
        return result;
    }

    public static String authJson(String token) {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            // A null token makes put drop the key, so the result is {}.
            json.put(NAME_AUTH, token);
            result = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "constructing JSON failed", e);
        }
        return result;
    }

    public static String addJson() {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            // Always the number 0: {"AddSensor":0}.
            json.put(NAME_ADD, 0);
            result = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "constructing JSON failed", e);
        }
        return result;
    }

    public static String delJson(int num) {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            // num is written as given, e.g. 3 gives {"DelSensor":3}; nothing checks its range
            // here.
            json.put(NAME_DEL, num);
            result = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "constructing JSON failed", e);
        }
        return result;
    }

    private JsonUtils() {
    }
}
