/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Holds the client keys and the base URL, which the system property aeris.base.url sets.
 */
package com.hamweather.aeris.communication;

import android.content.Context;

public class AerisEngine {

    private static final AerisEngine INSTANCE = new AerisEngine();

    private String mClientId;
    private String mClientSecret;

    public static AerisEngine getInstance() {
        return INSTANCE;
    }

    public static void initWithKeys(String clientId, String clientSecret, Context context) {
        INSTANCE.mClientId = clientId;
        INSTANCE.mClientSecret = clientSecret;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    /** Ends with a slash. */
    public String getBaseUrl() {
        String base = System.getProperty("aeris.base.url", "https://api.aerisapi.com/");
        return base.endsWith("/") ? base : base + "/";
    }
}
