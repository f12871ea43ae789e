package com.raltatro.athome.weatherstation.forecasts;

import android.content.Context;

import com.hamweather.aeris.communication.AerisCallback;
import com.hamweather.aeris.communication.AerisRequest;
import com.hamweather.aeris.communication.CommunicationTask;
import com.hamweather.aeris.communication.Endpoint;
import com.hamweather.aeris.model.AerisResponse;
import com.hamweather.aeris.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that fetches a single Aeris request and returns the result to its callback.
 */
public class AerisCommunicationTask extends CommunicationTask<AerisResponse> {

    /** The callback that we will be returning results to.*/
    protected AerisCallback callback;

    // The endpoint that initiated the request.
    private Endpoint ep;

    /**
     * Constructor
     * @param context The context of the request.
     * @param callback the callback to return to
     * @param r the Request
     * @param e The Endpoint that initiated the request.
     */
    public AerisCommunicationTask(Context context, AerisCallback callback, AerisRequest r, Endpoint e)
    {
        super(context, r);
        this.callback = callback;
        ep = e;
    }

    /**
     * This constructor sets no callback, so onPostExecute hands the result to no caller.
     */
    public AerisCommunicationTask(Context context, AerisRequest r)
    {
        super(context, r);
    }

    @Override
    protected AerisResponse doInBackground(Void... params)
    {
        AerisResponse unknown = super.doInBackground(params);
        JSONObject json = null;
        // The request is sent only when the context reports a connection. Otherwise json stays
        // null and the no-network error below is used.
        if (isOnline(this.context.get())) {
			json = NetworkUtils.getJSONZipped(this.request, this.request.isDebug());
        }

        // If the JSON is still null here, it is treated as no network connection.
        if (json == null) {
            String noNetwork = AerisResponse.createWithError("NO NETWORK", "No Mobile or wifi connection is available");
            try {
                json = new JSONObject(noNetwork);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If parsing the error string threw, json is still null when it reaches fromJSON.
        return AerisResponse.fromJSON(json);
    }

    @Override
    protected void onPostExecute(AerisResponse result)
    {
    // The callback should always get data back, so a null result is reported as an unknown error.
    if (this.callback != null) {
        if (result != null) {
            this.callback.onResult(ep.getEndpointType(), result);
        } else {
            this.callback.onResult(ep.getEndpointType(), unknownError());
        }
        // Clearing the callback means each task delivers its result at most once.
        this.callback = null;
    }
    super.onPostExecute(result);
    }
}
