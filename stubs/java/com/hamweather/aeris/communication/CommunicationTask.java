/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The base of the tasks that fetch a request off the main thread.
 */
package com.hamweather.aeris.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.hamweather.aeris.model.AerisBatchResponse;
import com.hamweather.aeris.model.AerisResponse;

import java.lang.ref.WeakReference;

public abstract class CommunicationTask<T> extends AsyncTask<Void, Void, T> {

    protected WeakReference<Context> context;
    protected AerisRequest request;

    public CommunicationTask(Context context, AerisRequest request) {
        this.context = new WeakReference<Context>(context);
        this.request = request;
    }

    /** Subclasses fetch the request; this base fetches nothing. */
    @Override
    protected T doInBackground(Void... params) {
        return null;
    }

    protected boolean isOnline(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    protected AerisResponse unknownError() {
        return AerisResponse.fromJSON(AerisResponse.createErrorJSON("UNKNOWN", "Unknown error"));
    }

    protected AerisBatchResponse unknownBatchError() {
        return AerisBatchResponse.fromJSON(AerisResponse.createErrorJSON("UNKNOWN", "Unknown error"));
    }
}
