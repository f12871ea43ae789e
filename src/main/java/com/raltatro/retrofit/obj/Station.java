package com.raltatro.retrofit.obj;

import java.io.Serializable;
import java.util.List;

/**
 * A station as the cloud's weather API registers it. Gson fills the fields by name; it also
 * travels as a Serializable intent extra.
 */
public class Station implements Serializable {
    private static final long serialVersionUID = 1L;

    public String stationId;
    public String key;
    public String name;
    public String locationName;
    public GeoPt stationLocation;
    public float altitude;
    public String slot0;
    public String slot1;
    public String slot2;
    public String slot3;
    /** The keys of the phones (remotes) paired with the station: their GCM tokens. */
    public List<DatastoreKey> remotes;

    public static class GeoPt implements Serializable {
        private static final long serialVersionUID = 1L;

        public float latitude;
        public float longitude;
    }

    /**
     * The cloud answers an empty object for a station it does not know.
     */
    public boolean isStationIdSet() {
        return stationId != null && !stationId.isEmpty();
    }

    @Override
    public String toString() {
        return "Station [stationId=" + stationId + ", name=" + name + ", locationName=" + locationName
                + ", slots=" + slot0 + "," + slot1 + "," + slot2 + "," + slot3 + "]";
    }
}
