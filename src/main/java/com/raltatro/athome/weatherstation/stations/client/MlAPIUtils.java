/*
 * Wraps the stations REST API. Each method builds a URL from BASEURL, an optional station id and
 * alert path, and CREDENTIALS. It then calls one ClientUtils verb, and for reads parses the JSON
 * reply into Station or Alert objects with the shared Gson instance. A station lives at BASEURL+id
 * and its alerts at BASEURL+id/alerts/alertId; the collection URLs without an id serve listing and
 * creating. Request bodies are built with org.json, and a JSONException is logged and leaves the
 * result null. ClientUtils returns null on a failed request and Gson parses a null string to null,
 * so null is the general failure result.
 */
package com.raltatro.athome.weatherstation.stations.client;

import android.util.Log;

import com.raltatro.athome.weatherstation.stations.client.obj.Alert;
import com.raltatro.athome.weatherstation.stations.client.obj.Station;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MlAPIUtils {


    // Log tag
    private static final String TAG = "MlAPIUtils";

    // The system property stations.api.url sets it.
    private static final String BASEURL=System.getProperty("stations.api.url", "https://stations-api.example/v1/stations/");
    /**
     * Starts with "?", so it must come last in every URL and no path placed before it may carry
     * its own query string.
     */
    private static final String CREDENTIALS = "?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

    /**
     * One instance serves every method; Gson instances are thread-safe.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * GET BASEURL+id; returns null when the request fails or the body is empty.
     */
    public static Station getStation(String id) throws IOException {

        Station station = null;
        String urlForUse = BASEURL+id+CREDENTIALS;

        String jsonStations = ClientUtils.get(urlForUse);

        station = gson.fromJson(jsonStations, Station.class);

        return station;
    }

    /**
     * PUT to BASEURL+id replaces key and location and always sends enabled as true. loc must be
     * non-null, since Arrays.asList throws NullPointerException on a null array.
     */
    public static Station putStation(String id, String key, Float[] loc) throws IOException {
        Station station = null;
        String urlForUse = BASEURL+id+CREDENTIALS;
        List<Float> loclist = Arrays.asList(loc);
        JSONObject JSONpayload = new JSONObject();

        try {
            JSONpayload.put("key",key);
            JSONpayload.put("loc",new JSONArray(loclist));
            JSONpayload.put("enabled",true);
            String payload = JSONpayload.toString();

            String jsonStation = ClientUtils.put(urlForUse, payload);

            station = gson.fromJson(jsonStation, Station.class);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }

        return station;
    }


    /**
     * Returns "OK" for a 204 reply, "" for 200 or 201 because DELETE bodies are not read, and null
     * otherwise.
     */
    public static String deleteStation(String id) throws IOException {
        String urlForUse = BASEURL+id+CREDENTIALS;
        String status = ClientUtils.del(urlForUse);

        return status;
    }

    /**
     * POST to the collection URL with the station id in the body; AlreadyExistsException from
     * ClientUtils.post reaches the caller unchanged.
     */
    public static Station createStation(String stationId, String key, Float[] loc) throws IOException,AlreadyExistsException {
        Station station = null;
        String urlForUse = BASEURL+CREDENTIALS;
        JSONObject JSONpayload = new JSONObject();

        try {
            JSONpayload.put("id",stationId);
            JSONpayload.put("key",key);
            // In org.json, putting a null value removes the key, so this body carries no loc field
            // at all.
            JSONpayload.put("loc",null);
            JSONpayload.put("enabled",true);

            String payload = JSONpayload.toString();

            String jsonStation = ClientUtils.post(urlForUse, payload);


            station = gson.fromJson(jsonStation, Station.class);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }
        return station;
    }

    /**
     * GET on the collection URL returns a JSON array of stations; null if the request fails.
     */
    public static List<Station> listStations() throws IOException {

        List<Station> stationlist = null;

        String urlForUse = BASEURL+CREDENTIALS;

        String jsonStations = ClientUtils.get(urlForUse);

            // The anonymous TypeToken subclass keeps the generic type ArrayList<Station>, which
            // erasure would otherwise lose, so Gson builds Station elements.
            Type listType = new TypeToken<ArrayList<Station>>(){}.getType();

        stationlist = gson.fromJson(jsonStations, listType);

        return stationlist;
    }

    /**
     * Fetches the raw text through getAlertString and parses it into an Alert; null on failure.
     */
    public static Alert getAlert(String stationId, String id) throws IOException {

        Alert alert = null;
        String alertString = getAlertString(stationId, id);

        alert = gson.fromJson(alertString, Alert.class);

        return alert;
    }

    /**
     * Returns the unparsed reply, for callers that want the JSON itself.
     */
    public static String getAlertString(String stationId, String id) throws IOException {

        String alertString = null;

        String urlForUse = BASEURL+stationId+"/alerts/"+id+CREDENTIALS;

        alertString = ClientUtils.get(urlForUse);

        return alertString;
    }

    /**
     * The URL takes the alert id from the alert object, not a separate argument. The method
     * returns the reply text unparsed, or null on failure or JSONException.
     */
    public static String putAlert(String id, Alert alert) throws IOException {

        String alertString = null;

        String urlForUse = BASEURL+id+"/alerts/"+alert.getId()+CREDENTIALS;
        JSONObject JSONpayload = new JSONObject();

        try {
            JSONpayload.put("id",alert.getId());
            JSONpayload.put("name",alert.getName());
            JSONpayload.put("field",alert.getField());
            JSONpayload.put("type",alert.getType());
            JSONpayload.put("min",alert.getMin());
            JSONpayload.put("max",alert.getMax());
            JSONpayload.put("equal",alert.getEqual());
            JSONpayload.put("triggerTime", alert.getTriggerTime());
            JSONpayload.put("resendTime", alert.getResendTime());
            JSONpayload.put("active", alert.isActive());
            JSONpayload.put("enabled", alert.isEnabled());

            String payload = JSONpayload.toString();

            alertString = ClientUtils.put(urlForUse, payload);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }



        return alertString;
    }


    /**
     * Same return values as deleteStation: "OK", "" or null.
     */
    public static String deleteAlert(String id, String alertId) throws IOException {
        String urlForUse = BASEURL+id+"/alerts/"+alertId+CREDENTIALS;
        String status = ClientUtils.del(urlForUse);

        return status;
    }

    /**
     * POST to the station's alerts collection with the same field set as putAlert;
     * AlreadyExistsException passes through to the caller.
     */
    public static String createAlert(String id, Alert alert) throws IOException,AlreadyExistsException {
        String alertString = null;
        String urlForUse = BASEURL+id+"/alerts"+CREDENTIALS;
        JSONObject JSONpayload = new JSONObject();

        try {

            JSONpayload.put("id", alert.getId());
            JSONpayload.put("name", alert.getName());
            JSONpayload.put("field", alert.getField());
            JSONpayload.put("type", alert.getType());
            JSONpayload.put("min", alert.getMin());
            JSONpayload.put("max", alert.getMax());
            JSONpayload.put("equal", alert.getEqual());
            JSONpayload.put("triggerTime", alert.getTriggerTime());
            JSONpayload.put("resendTime", alert.getResendTime());
            JSONpayload.put("active", alert.isActive());
            JSONpayload.put("enabled", alert.isEnabled());

            String payload = JSONpayload.toString();

            alertString = ClientUtils.post(urlForUse, payload);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }

        return alertString;
    }


    /**
     * GET on the alerts collection of station id, parsed as a list the same way as listStations.
     */
    public static List<Alert> listAlerts(String id) throws IOException {

        List<Alert> alertlist = null;

        String urlForUse = BASEURL+id+"/alerts"+CREDENTIALS;

        String jsonAlerts = ClientUtils.get(urlForUse);

        Type listType = new TypeToken<ArrayList<Alert>>(){}.getType();

        alertlist = gson.fromJson(jsonAlerts, listType);

        return alertlist;
    }


}
