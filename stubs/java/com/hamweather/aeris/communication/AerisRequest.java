/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. A request: its URL is the base URL, the path, the parameters and the client keys.
 */
package com.hamweather.aeris.communication;

import com.hamweather.aeris.communication.parameter.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AerisRequest {

    private final String mPath;
    private final List<Parameter> mParameters = new ArrayList<Parameter>();

    /** The endpoint's path, then the id (a place or, for custom endpoints, the item asked for). */
    public AerisRequest(Endpoint endpoint, String id, Parameter... parameters) {
        mPath = id == null || id.isEmpty() ? endpoint.getPath() : endpoint.getPath() + "/" + encode(id);
        mParameters.addAll(endpoint.getParameters());
        mParameters.addAll(Arrays.asList(parameters));
    }

    AerisRequest(String path, List<Parameter> parameters) {
        mPath = path;
        mParameters.addAll(parameters);
    }

    public boolean isDebug() {
        return false;
    }

    public String getUrl() {
        AerisEngine engine = AerisEngine.getInstance();
        StringBuilder url = new StringBuilder(engine.getBaseUrl()).append(mPath).append('?');
        url.append(query(mParameters));
        if (!mParameters.isEmpty()) url.append('&');
        url.append("client_id=").append(encode(engine.getClientId()));
        url.append("&client_secret=").append(encode(engine.getClientSecret()));
        return url.toString();
    }

    /** "k1=v1&k2=v2", each value URL-encoded. */
    static String query(List<Parameter> parameters) {
        StringBuilder b = new StringBuilder();
        for (Parameter p : parameters) {
            if (b.length() > 0) b.append('&');
            b.append(p.getKey()).append('=').append(encode(p.getValue()));
        }
        return b.toString();
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
