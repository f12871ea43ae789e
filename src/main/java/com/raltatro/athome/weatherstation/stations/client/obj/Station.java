/*
 * Holds one station record, filled by Gson from the API's JSON, with a getter and a setter for
 * each field. Three field-setting constructors differ in how the id and key are supplied: one
 * takes both, one leaves id null, and one leaves id null and generates a fresh random key. The
 * class also implements Gson's InstanceCreator, returning an empty Station to be filled.
 */
package com.raltatro.athome.weatherstation.stations.client.obj;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.SecureRandom;

public class Station implements InstanceCreator<Station> {
    String id;
    String key;
    /**
     * Declared Object, though the constructors take a String, so Gson can fill it with whatever
     * JSON value arrives, such as an object or a list.
     */
    Object meta;
    boolean enabled;
    long dateCreated;
    long dateModified;
    String dateCreatedIso;
    String dateModifiedIso;
    /**
     * Stored by reference in the constructors and in setLoc, so later changes to the caller's
     * array show here.
     */
    Float[] loc;

    /**
     * Used by createInstance and needed so Gson can build an empty instance before setting fields.
     */
    public Station() {}

    public Station(String id, String key, String meta, boolean enabled, long dateCreated, long dateModified, String dateCreatedIso, String dateModifiedIso,Float[] loc){
        this.id=id;
        this.key = key;
        this.meta = meta;
        this.enabled = enabled;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.dateCreatedIso = dateCreatedIso;
        this.dateModifiedIso = dateModifiedIso;
        this.loc=loc;
    }

    /**
     * Leaves id null; it is meant to be filled from the server reply.
     */
    public Station(String key, String meta, boolean enabled, long dateCreated, long dateModified, String dateCreatedIso, String dateModifiedIso,Float[] loc){
        this.key = key;
        this.meta = meta;
        this.enabled = enabled;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.dateCreatedIso = dateCreatedIso;
        this.dateModifiedIso = dateModifiedIso;
        this.loc=loc;
    }

    /**
     * Generates a new random key instead of taking one; id stays null.
     */
    public Station(String meta, boolean enabled, long dateCreated, long dateModified, String dateCreatedIso, String dateModifiedIso,Float[] loc){
        this.key = generateKey();
        this.meta = meta;
        this.enabled = enabled;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.dateCreatedIso = dateCreatedIso;
        this.dateModifiedIso = dateModifiedIso;
        this.loc=loc;
    }

    /**
     * Draws 130 random bits and writes them in base 32. That takes at most 26 digits (26 × 5 =
     * 130), fewer when the leading bits are zero, so the length varies; for example, a value of 31
     * gives "v".
     */
    public static String generateKey(){
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public Object getMeta() {
        return meta;
    }
    public void setMeta(Object meta) {
        this.meta = meta;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public long getDateCreated() {
        return dateCreated;
    }
    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }
    public long getDateModified() {
        return dateModified;
    }
    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public String getDateCreatedIso() {
        return dateCreatedIso;
    }

    public void setDateCreatedIso(String dateCreatedIso) {
        this.dateCreatedIso = dateCreatedIso;
    }

    public String getDateModifiedIso() {
        return dateModifiedIso;
    }

    public void setDateModifiedIso(String dateModifiedIso) {
        this.dateModifiedIso = dateModifiedIso;
    }

    public Float[] getLoc() {
        return loc;
    }

    public void setLoc(Float[] loc) {
        this.loc=loc;
    }


    /**
     * Ignores the type argument and always returns a new empty Station.
     */
    @Override
    public Station createInstance(Type type) {
        return new Station();
    }
}
