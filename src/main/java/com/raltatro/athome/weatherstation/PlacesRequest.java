/*
 * Queries the Places web service for city autocomplete, free-text locality search and place
 * details, and turns the JSON replies into Place and GeoLocation objects. Each public method
 * builds a query URL on PLACES_API_BASE, fetches the body through request, then parses it. URL,
 * network and JSON failures are logged and give null instead of an exception. The calls block on
 * the network, so Android requires them to run off the main thread.
 */
package com.raltatro.athome.weatherstation;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesRequest {

    private static final String TAG = "PlacesRequest";
    private static final String API_KEY = "YOUR_PLACES_API_KEY";

    // The system property places.api.url sets it.
    private static final String PLACES_API_BASE = System.getProperty("places.api.url", "https://maps.googleapis.com/maps/api/place");
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String TYPE_TEXTSEARCH = "/textsearch";
    private static final String OUT_JSON = "/json";

    /**
     * Reads the whole response body into one string in 1024-char chunks, using the platform
     * default charset. It returns null on a malformed URL or any I/O error, which includes an HTTP
     * error status because getInputStream throws then. The finally block disconnects on success
     * and on failure alike.
     */
    private static String request( String strUrl ) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL( strUrl );
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader( conn.getInputStream() );

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // read returns -1 only at end of stream, and only the first read chars are appended
            // because the last chunk is usually partial.
            while( ( read = in.read( buff ) ) != -1 ) {
                jsonResults.append(buff, 0, read);
            }
        } catch( MalformedURLException e ) {
            Log.e( TAG, "Error processing Places API URL", e );
            return null;
        } catch( IOException e ) {
            Log.e( TAG, "Error connecting to Places API", e );
            return null;
        } finally {
            if( conn != null ) {
                conn.disconnect();
            }
        }

        return jsonResults.toString();
    }

    /**
     * Returns null, not an empty list, when encoding fails, the request fails or the reply has no
     * predictions array. A JSON error partway through the loop returns the places parsed so far.
     * Each name is the first term, so a prediction whose terms are Lyon then France gets the name
     * Lyon and keeps the full description as details.
     */
    public static ArrayList< Place > autocomplete( String input ) {
        ArrayList< Place > places = null;

        StringBuilder sb = new StringBuilder( PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON );
        try {
            // input must not be null, or URLEncoder throws. Encoding turns spaces into + and
            // escapes reserved characters, so the text stays a single parameter.
            sb.append( "?input=" + URLEncoder.encode( input, "utf8" ) );
            sb.append( "&types=(cities)" );
            // Results come back in the device language code, for example fr on a French locale.
            sb.append( "&language=" + Locale.getDefault().getLanguage() );
            sb.append( "&key=" + API_KEY );
        } catch( UnsupportedEncodingException e ) {
            return places;
        }

        String strResult = request( sb.toString() );
        // Process
        if ( strResult != null ) {
            try {
                JSONObject jsonObj = new JSONObject( strResult );

                // Extract the Place descriptions from the results
                JSONArray predsJsonArray = jsonObj.getJSONArray( "predictions" );
                places = new ArrayList< Place >( predsJsonArray.length() );
                for( int i = 0; i < predsJsonArray.length(); i++ ) {
                    JSONObject predictionsJsonObj = predsJsonArray.getJSONObject( i );
                    Place place = new Place();
                    place.name = predictionsJsonObj.getJSONArray( "terms" ).getJSONObject( 0 ).getString( "value" );
                    place.details = predictionsJsonObj.getString( "description" );
                    place.reference = predictionsJsonObj.getString( "reference" );
                    places.add( place );
                }
            } catch( JSONException e ) {
                Log.e( TAG, "Cannot process JSON results", e );
            }
        }
        return places;
    }

    /**
     * Follows the same null and partial-list rules as autocomplete, but each result also takes
     * degree coordinates from geometry.location. A result missing name, formatted_address or
     * geometry stops the loop at that entry.
     */
    public static ArrayList< GeoLocation > textsearch( String input ) {
        ArrayList< GeoLocation > geoLocation = null;

        StringBuilder sb = new StringBuilder( PLACES_API_BASE + TYPE_TEXTSEARCH + OUT_JSON );
        try {
            sb.append( "?query=" + URLEncoder.encode( input, "utf8" ) );
            sb.append( "&type=locality" );
            sb.append( "&sensor=false" );
            sb.append( "&language=" + Locale.getDefault().getLanguage() );
            sb.append( "&key=" + API_KEY );
        } catch( UnsupportedEncodingException e ) {
            return geoLocation;
        }
        String strResult = request( sb.toString() );

        // Process
        if ( strResult != null ) {
            try {
                JSONObject jsonObj = new JSONObject( strResult );

                // Extract the GeoLocation descriptions from the results
                JSONArray resultsJsonArray = jsonObj.getJSONArray( "results" );

                geoLocation = new ArrayList< GeoLocation >( resultsJsonArray.length() );
                for( int i = 0; i < resultsJsonArray.length(); i++ ) {
                    GeoLocation place = new GeoLocation();
                    place.placeName = resultsJsonArray.getJSONObject( i ).getString( "name" );

                    place.details = resultsJsonArray.getJSONObject( i ).getString( "formatted_address" );

                    JSONObject locationJsonObj = resultsJsonArray.getJSONObject( i ).getJSONObject( "geometry" ).getJSONObject( "location" );

                    // Coordinates in degree
                    place.latitude = locationJsonObj.getDouble( "lat" );
                    place.longitude = locationJsonObj.getDouble( "lng" );
                    geoLocation.add( place );
                }
            } catch( JSONException e ) {
                Log.e( TAG, "Cannot process JSON results", e );
            }
        }
        return geoLocation;
    }
    
    /**
     * Unlike the other queries, reference is appended without URL encoding, so it must already be
     * URL-safe, such as the reference of an autocomplete Place. Returns null if the request fails
     * or any required field is missing.
     */
    public static GeoLocation details( String reference ) {
        GeoLocation location = null;
         StringBuilder sb = new StringBuilder( PLACES_API_BASE + TYPE_DETAILS + OUT_JSON );
         sb.append( "?reference=" + reference );
         sb.append( "&sensor=false" );
         sb.append( "&language=" + Locale.getDefault().getLanguage() );
         sb.append( "&key=" + API_KEY );

        String strResult = request( sb.toString() );

        if( strResult != null ) {
            try {
                JSONObject jsonObj = new JSONObject( strResult );
                JSONObject resultJsonObj = jsonObj.getJSONObject( "result" );

                GeoLocation geoLocation = new GeoLocation();
                geoLocation.placeName = resultJsonObj.getString( "name" );
                geoLocation.details = resultJsonObj.getString( "formatted_address" );

                JSONObject locationJsonObj = resultJsonObj.getJSONObject( "geometry" ).getJSONObject( "location" );

                // Coordinates in degree
                geoLocation.latitude = locationJsonObj.getDouble( "lat" );
                geoLocation.longitude = locationJsonObj.getDouble( "lng" );
                // The result is assigned only after every field has parsed, so a half-filled
                // GeoLocation is never returned.
                location = geoLocation;
            } catch( JSONException e ) {
                Log.e( TAG, "Cannot process JSON result", e );
            }
        }
        return location;
    }

    /**
     * Holds one autocomplete prediction, whose reference is the input details expects.
     * PlacesRequest sets the package-private fields directly.
     */
    public static class Place implements Serializable {
        private static final long serialVersionUID = 1L;

        String name;
        String details;
        String reference;

        public String getName() {
            return name;
        }

        public String getDetails() {
            return details;
        }

        public String getReference() {
            return reference;
        }

        /**
         * Writes three UTF strings in the order name, details, reference, which readObject must
         * match. A null field makes writeUTF throw.
         */
        private void writeObject( ObjectOutputStream out ) throws IOException {
            out.writeUTF( name );
            out.writeUTF( details );
            out.writeUTF( reference );
        }

        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            name = in.readUTF();
            details = in.readUTF();
            reference = in.readUTF();
        }
    }

    /**
     * Holds a named place with its address; coordinates stay 0 until filled from a result's
     * location.
     */
    public static class GeoLocation implements Serializable {
        private static final long serialVersionUID = 1L;

        String placeName;
        String details;
        
        double latitude = 0;
        double longitude = 0;

        public String getPlaceName() {
            return placeName;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getDetails() {
            return details;
        }

        /**
         * Writes the name, both coordinates and then details, unlike the declaration order, and
         * readObject reads them back in exactly this sequence.
         */
        private void writeObject( ObjectOutputStream out ) throws IOException {
            out.writeUTF( placeName );
            out.writeDouble( latitude );
            out.writeDouble( longitude );
            out.writeUTF( details );
        }

        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            placeName = in.readUTF();
            latitude = in.readDouble();
            longitude = in.readDouble();
            details = in.readUTF();
        }
    }
}
