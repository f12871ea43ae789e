/*
 * Maps each key to an ArrayList of values, so callers can append per key and trim each list to its
 * newest entries. get creates and stores an empty list for a missing key, whereas getOrNull,
 * remove and trimToLengthKillStart never add entries to the map.
 */
package com.raltatro.athome.weatherstation.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiList<K, V> {
    private final Map<K, ArrayList<V>> mMap = new HashMap<K, ArrayList<V>>();

    /**
     * Goes through get, so the first add for a key creates its list; equal values are kept as
     * duplicates.
     */
    public void add(final K key, final V value) {
        final List<V> list = get(key);
        list.add(value);
    }

    public boolean remove(final K key, final V value) {
        final List<V> list = getOrNull(key);
        if (list != null) {
            // ArrayList.remove drops only the first equal element; keys whose list becomes empty
            // stay in the map.
            return list.remove(value);
        } else {
            return false;
        }
    }

    public void trimToLengthKillStart(final K key, final int maxSize) {
        final ArrayList<V> values = mMap.get(key);
        if ((values != null) && (values.size() > maxSize)) {
            // Removes the oldest entries from the front: size 7 with maxSize 5 gives limit 2, so
            // indexes 0 and 1 go and the last five remain.
            final int limit = values.size() - maxSize;
            values.subList(0, limit).clear();
        }
    }

    public List<V> clear(final K key) {
        // Returns the removed list, or null if the key had no list.
        return mMap.remove(key);
    }

    public Set<K> keySet() {
        // Live view of the map's keys, including keys whose lists are empty.
        return mMap.keySet();
    }

    public void clearAll() {
        mMap.clear();
    }

    public List<V> getOrNull(final K key) {
        // Returns the stored list itself, so changes made through it change this MultiList; null
        // when the key is absent.
        return mMap.get(key);
    }

    public List<V> get(final K key) {
        ArrayList<V> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            mMap.put(key, list);
        }
        return list;
    }
}
