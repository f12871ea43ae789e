/*
 * Sends JSON requests over HTTPS to a weather station and delivers each result to Observers on the
 * thread that created the object, which needs a Looper. Request methods build a URL from the
 * access-point address or from a caller's base plus port 8888, then sendPost runs the blocking
 * post on a new thread. post uses a socket factory whose trust store comes from an app asset,
 * writes any body and reads the whole reply. Failures come back inside a Response rather than
 * being thrown, and the Handler forwards that Response to notifyObservers in a Message.
 */
package com.raltatro.athome.weatherstation.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Observable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpsUtils extends Observable {
    private static final String TAG = "HttpsUtils";
    private static final boolean DBG = false;

    // The station's address in access-point mode; the system property weatherstation.ap.url sets it.
    private static String AP_URL = System.getProperty("weatherstation.ap.url", "https://172.17.20.1:8888");
    private static final String DEFAULT_SETTING_PORT_SUFFIX = ":8888";

    private static final int CONNECTION_TIMEOUT = 4000; // 4sec

    private static final String GET = "GET";
    private static final String POST = "POST";

    /**
     * Request codes stored in Message.what so an observer can tell which request a Response
     * answers.
     */
    public static final int POST_CREDENTIALS = 0;
    public static final int GET_CONFIG = 1;
    public static final int POST_CONFIGURATION = 2;
    public static final int DELETE_SENSOR = 3;
    public static final int POST_ACTION = 4;

    /**
     * new Handler() binds to the Looper of the constructing thread. setChanged must come before
     * notifyObservers, otherwise Observable delivers nothing. Observers receive the Message
     * itself, with the Response in obj.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setChanged();
            notifyObservers(msg);
        }
    };

    public void postConfiguration(String basePath, String data, Context context) {
        String address = basePath + DEFAULT_SETTING_PORT_SUFFIX + "/configuration";
        sendPost(address, data, context, POST, POST_CONFIGURATION);
    }

    public void postCredentials(String data, Context context) {
        String address = AP_URL + "/wifi";
        sendPost(address, data, context, POST, POST_CREDENTIALS);
    }

    public void getConfiguration(Context context) {
        String address = AP_URL + "/configuration";
        // A null body means nothing is written and no length header is set, which is how every GET
        // here is sent.
        sendPost(address, null, context, GET, GET_CONFIG);
    }

    public void getConfiguration(String basePath, Context context) {
        String address = basePath + DEFAULT_SETTING_PORT_SUFFIX + "/configuration";
        sendPost(address, null, context, GET, GET_CONFIG);
    }

    public void postAction(String basePath, String data, Context context) {
        String address = basePath + DEFAULT_SETTING_PORT_SUFFIX + "/action";
        sendPost(address, data, context, POST, POST_ACTION);
    }

    public void sendPost(final String address, final String data, final Context context,
                         final String verb, final int what) {
        // One new thread per call, with no limit or ordering: replies to parallel requests can
        // arrive in any order and are told apart only by their what code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response reply = post(address, data, context, verb);
                // obtainMessage stores the request code in what and the Response in obj;
                // sendToTarget queues it to mHandler's thread.
                mHandler.obtainMessage(what, reply).sendToTarget();
            }
        }).start();
    }

    public static Response post(String address, String data, Context context, String verb) {
        URL url = null;
        String reply = "";
        try {
            url = new URL(address);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            try {
                // The asset trust store is loaded again for every request.
                urlConnection.setSSLSocketFactory(getSslFactory(context));
            } catch(KeyStoreException e) {
                Log.e(TAG, "Loading the KeyStore failed", e);
                return new Response(url, e);
            } catch(CertificateException e) {
                Log.e(TAG, "Unable to load certificate", e);
                return new Response(url, e);
            }
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true; // unsecure :-p
                }
            });
            urlConnection.setDoOutput(POST.equals(verb));
            urlConnection.setDoInput(true);

            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (data != null) {
                // The length counts UTF-8 bytes, matching the writer's encoding: a body of ten
                // ASCII characters plus one two-byte character gives 12.
                urlConnection.setRequestProperty("Content-length", String.valueOf(data.getBytes("UTF-8").length));
            }
            urlConnection.setRequestMethod(verb);
            // Applies to connecting only, 4000 ms.
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            if (data != null) {
                // Obtaining the output stream starts the request; closing in finally releases it
                // even if write fails, and that IOException then reaches the outer catch.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // readLine strips line endings, so a multi-line body arrives joined without
                    // newlines.
                    reply += inputLine;
                }
            } finally {
                if (in != null) in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Sending failed", e);
            // A malformed address fails in new URL before url is assigned, so this Response
            // carries a null URL.
            return new Response(url, e);
        } catch (KeyManagementException e) {
            Log.e(TAG, "SSL failed", e);
            return new Response(url, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SSL failed", e);
            return new Response(url, e);
        }
        // On success the reply is an empty string, not null, when the body is empty.
        return new Response(url, reply);
    }

    public static SSLSocketFactory getSslFactory(Context ctx)
            throws IOException, NoSuchAlgorithmException, KeyManagementException,
                   KeyStoreException, CertificateException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream trustStore = ctx.getAssets().open("weatherstation.bks");
        try {
            trusted.load(trustStore, "<keystore-password>".toCharArray());
        } finally {
            trustStore.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Server certificates are checked against the certificates in this asset store instead of
        // the system store.
        tmf.init(trusted);

        // No key managers are passed, so no client certificate is offered; a null SecureRandom
        // takes the default source.
        SSLContext ssl = SSLContext.getInstance("TLSv1");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /**
     * Carries the request URL with either the reply text or the exception, so getReply or
     * getException is null depending on the outcome.
     */
    public static class Response {
        final URL mUrl;
        final String mReply;
        final Exception mException;

        public Response(URL url, String reply) {
            mUrl = url;
            mReply = reply;
            mException = null;
        }

        public Response(URL url, Exception exception) {
            mUrl = url;
            mReply = null;
            mException = exception;
        }

        public Response(URL url, Object stuff) {
            mUrl = url;
            mReply = null;
            mException = null;
        }

        public URL getURL() {
            return mUrl;
        }

        public String getReply() {
            return mReply;
        }

        public Exception getException() {
            return mException;
        }
    }

    static class InsecureX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] cert, String s) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] cert, String s) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
