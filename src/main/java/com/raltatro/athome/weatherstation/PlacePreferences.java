/*
 * Stores a single place (name, latitude, longitude, altitude) in a private SharedPreferences file
 * and reads it back, with a Paris default for any key not yet written. setPreferences writes all
 * four keys in one commit. getPreferences rebuilds a PlaceLocation from what is stored.
 * PlaceLocation also serializes itself through its own fixed field order.
 */
package com.raltatro.athome.weatherstation;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PlacePreferences {
    private static final String PREFERENCES = "place_preferences";
    private static final String LOCALITY = "locality";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ALTITUDE   = "altitude";
    
    private static final String DEFAULT_LOCALITY = "Paris";
    private static final float DEFAULT_LATITUDE = 48.856613f;
    private static final float DEFAULT_LONGITUDE = 2.352222f;
    private static final float DEFAULT_ALTITUDE = 0.0f;
    
    public static boolean setPreferences( Context context, PlaceLocation place ) {
        SharedPreferences preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString( LOCALITY, place.mLocationName );
        // SharedPreferences has no double type, so coordinates are narrowed to float here and come
        // back from getPreferences rounded to float precision.
        editor.putFloat( LATITUDE, (float) place.mLatitude );
        editor.putFloat( LONGITUDE, (float) place.mLongitude );
        editor.putFloat( ALTITUDE, (float) place.mAltitude );

        // Return true if no disk error
        return editor.commit();
    }
    
    public static PlaceLocation getPreferences( Context context ) {
        SharedPreferences preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
        
        // Each key falls back to its own default on its own, so a file missing only some keys
        // yields a place mixing stored and default values.
        PlaceLocation place = new PlaceLocation( preferences.getFloat( LATITUDE, DEFAULT_LATITUDE ),
                preferences.getFloat( LONGITUDE, DEFAULT_LONGITUDE ),
                preferences.getFloat( ALTITUDE, DEFAULT_ALTITUDE ),
                preferences.getString( LOCALITY, DEFAULT_LOCALITY ) );
        
        return place;
    }
    
    public static class PlaceLocation implements Serializable {
        private static final long serialVersionUID = 1L;
        private double mLatitude;
        private double mLongitude;
        private double mAltitude;
        private String mLocationName;

        /**
         * Arguments run latitude, longitude, altitude, then name, which is not the order
         * writeObject uses.
         */
        public PlaceLocation( final double lat, final double lng, final double alt, final String location ) {
            mLocationName = location;
            mLatitude = lat;
            mLongitude = lng;
            mAltitude = alt;
        }

        /**
         * The stream layout is name first, then latitude, longitude and altitude, and readObject
         * must read them in this same order. writeUTF throws on a null name, so only named places
         * can be serialized.
         */
        private void writeObject( ObjectOutputStream out ) throws IOException {
            out.writeUTF( mLocationName );
            out.writeDouble( mLatitude );
            out.writeDouble( mLongitude );
            out.writeDouble( mAltitude );
        }

        /**
         * This mirrors writeObject step by step; reordering either side alone shifts every value
         * read back.
         */
        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            mLocationName = in.readUTF();
            mLatitude = in.readDouble();
            mLongitude = in.readDouble();
            mAltitude = in.readDouble();
        }
        
        public double getLatitude() {
            return mLatitude;
        }
        public double getLongitude() {
            return mLongitude;
        }

        public double getAltitude() {
            return mAltitude;
        }

        public String getLocationName() {
            return mLocationName;
        }

        @Override
        public String toString() {
            return "(" + mLocationName + " | " + mLatitude + " | " + mLongitude + " | " + mAltitude + ")";
        }
    }
}
