/*
 * Runs one batched Aeris request in the background and hands the parsed batch response to a
 * BatchCallback. doInBackground fetches JSON only when the device is online, builds an error JSON
 * if none came back, and parses it; onPostExecute delivers that result, or an unknown-batch error
 * if null.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.Context;

import com.hamweather.aeris.communication.AerisRequest;
import com.hamweather.aeris.communication.BatchCallback;
import com.hamweather.aeris.communication.CommunicationTask;
import com.hamweather.aeris.model.AerisBatchResponse;
import com.hamweather.aeris.model.AerisResponse;
import com.hamweather.aeris.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchCommunicationTask extends CommunicationTask<AerisBatchResponse> 
{
    protected BatchCallback callback;
    
    public BatchCommunicationTask(Context context, BatchCallback callback, AerisRequest r) 
    {
        super(context, r);
        this.callback = callback;
    }
    
    /**
     * Without a callback, onPostExecute skips delivery and only runs the superclass step.
     */
    public BatchCommunicationTask(Context context, AerisRequest r) 
    {
        super(context, r);
    }
    
    @Override
    protected AerisBatchResponse doInBackground(Void... params) 
    {
        AerisBatchResponse unknown = super.doInBackground(params);
        JSONObject json = null;
        if (isOnline(this.context.get()))
        {
			json = NetworkUtils.getJSONZipped(this.request, this.request.isDebug());
        }

        // If the JSON is still null here, it is treated as no network connection.
        if (json == null) {
            // A null JSON covers both being offline and a fetch that returned nothing, so both
            // reach the callback as the same NO NETWORK error.
            String noNetwork = AerisResponse.createWithError("NO NETWORK", "No Mobile or wifi connection is available");
            try {
                json = new JSONObject(noNetwork);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
             
        return AerisBatchResponse.fromJSON(json);
    }
    
    @Override
    protected void onPostExecute(AerisBatchResponse result) 
    {
        if (this.callback != null)
        {
            if (result != null) {
                this.callback.onBatchResponse(result);
            } else {
                this.callback.onBatchResponse(this.unknownBatchError());
            }
            
            // Clearing the callback means a repeated onPostExecute delivers nothing more.
            this.callback = null;
        }
        super.onPostExecute(result);
    }
}
