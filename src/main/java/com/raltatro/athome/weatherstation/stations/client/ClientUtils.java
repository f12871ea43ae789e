/*
 * Sends JSON HTTP requests and returns the reply body as a string. The four public verbs (get,
 * post, del, put) each call the private query with a fixed method name. Only post lets
 * AlreadyExistsException reach its caller; the others swallow it and return null. query opens the
 * connection and writes the payload for POST and PUT. It then maps the status code to a result:
 * the body text for 200 or 201, "OK" for 204, the exception for a 400 whose reason is OK, and null
 * for anything else.
 */
package com.raltatro.athome.weatherstation.stations.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientUtils {

    private static final String TYPE_GET = "GET";
    private static final String TYPE_POST = "POST";
    private static final String TYPE_DEL = "DELETE";
    private static final String TYPE_PUT = "PUT";


    public static String get(String urlForUse) throws IOException {
        String data = null;

        try {
            // If query throws AlreadyExistsException, data stays null, so the caller sees the same
            // null as for any other failed request.
            data = query(urlForUse, TYPE_GET, null);
        } catch (AlreadyExistsException e) {
            // Only reported to POST callers
        }
        return data;
    }

    /**
     * Unlike the other verbs, post lets AlreadyExistsException propagate, so create calls can tell
     * a duplicate apart from other failures.
     */
    public static String post(String urlForUse, String payload) throws IOException, AlreadyExistsException{
        String data = null;

        data = query(urlForUse, TYPE_POST, payload);

        return data;
    }

    public static String del(String urlForUse) throws IOException {
        String data = null;

        try {
        data = query(urlForUse, TYPE_DEL, null);
        } catch (AlreadyExistsException e) {
            // Only reported to POST callers
        }
        return data;
    }

    public static String put(String urlForUse, String payload) throws IOException {
        String data = null;

        try {
        data = query(urlForUse, TYPE_PUT, payload);
        } catch (AlreadyExistsException e) {
            // Only reported to POST callers
        }
        return data;
    }


    /**
     * Precondition: payload must be non-null for POST and PUT, because its bytes are counted
     * before writing; for GET and DELETE it is ignored.
     */
    private static String query(String urlForUse, String type, String payload) throws IOException, AlreadyExistsException {
        OutputStreamWriter out = null;
        BufferedReader in = null;
        HttpURLConnection conn;
        String data = null;
        URL url = new URL(urlForUse);
        // post means "has a request body" and is set for PUT as well as POST.
        boolean post = false;
        boolean reply = true;

        conn = (HttpURLConnection)url.openConnection();

        if(TYPE_POST.equals(type) || TYPE_PUT.equals(type)) {
            post = true;
        }

        // DELETE responses are not read
        if(TYPE_DEL.equals(type)) {
            reply = false;
        }

        // Disconnected whatever the reply, so the socket is released on errors too.
        try {
            conn.setDoOutput(post);
            conn.setDoInput(true);
            conn.setRequestMethod(type);
            conn.setRequestProperty( "Content-Type", "application/json" );
            if(post ) {
                // Length in bytes, as written by the writer's default charset
                conn.setFixedLengthStreamingMode(payload.getBytes().length);
                out = new OutputStreamWriter(conn.getOutputStream());
                out.write(payload);
                out.close();
            }

            // The first getResponseCode call sends a GET or DELETE request and waits for the
            // reply; HttpURLConnection caches the code, so the repeated calls below do not resend.
            System.out.println("response code "+conn.getResponseCode());
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED ) {
                // Set before the reply check, so a 200 or 201 to a DELETE, whose body is skipped,
                // returns "" rather than null.
                data="";
                if(reply) {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String next="";
                    // readLine drops line terminators, so a body of "{" newline "\"a\":1}" comes
                    // back as "{\"a\":1}".
                    while((next=in.readLine()) != null) {
                        data += next;
                    }
                    in.close();
                }
            }else if(conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
                data="OK";
            else if(conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ){
                // Only a 400 whose reason phrase is exactly OK becomes the exception; any other
                // 400 returns null and prints nothing.
                if("OK".equals(conn.getResponseMessage())) {
                    throw new AlreadyExistsException();
                }
            } else {
                // Any code not handled above prints to stderr and returns null.
                System.err.println("-- FAIL --" + conn.getResponseCode());
                System.err.println("reason " + conn.getResponseMessage());
            }
        } finally {
            conn.disconnect();
        }

        return data;
    }
}
