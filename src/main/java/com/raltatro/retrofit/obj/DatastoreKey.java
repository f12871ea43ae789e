package com.raltatro.retrofit.obj;

import java.io.Serializable;

/**
 * The key of an entity in the cloud's datastore; for a remote, its name is the GCM token.
 */
public class DatastoreKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }
}
