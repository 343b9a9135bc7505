/*
 * Sends HTTP and HTTPS requests through one private helper, open, which applies the class-wide
 * IgnoreCert setting before any request is made. transmitRequest POSTs a text body and catches
 * every failure, returning "" instead. The two GET methods return the body as text or as raw bytes
 * and let an IOException reach the caller. Each request method disconnects its connection in a
 * finally block.
 */
package com.zaltefen.cyberscript;

import com.zaltefen.cyberscript.activities.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpObj {

    // Static so the flag set on base.http from the parameters reaches every later instance.
    public static boolean IgnoreCert = false;

    /**
     * POSTs the body (XML or JSON) and returns the response body, or "" on any failure.
     */
    public String transmitRequest(String url, String requestBody) {
        // Stays null if open throws, so the finally block disconnects only a connection that was
        // actually made.
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // The body is sent as UTF-8 bytes, which matches the charset named in the Content-Type
            // header.
            out.write(requestBody.getBytes("UTF-8"));
            out.close();
            // For an HTTP error status, getInputStream throws an IOException, so an error reply
            // also ends up as "".
            return base.convertStreamToString(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Uses the connection's default GET method; a failed request or an HTTP error status reaches
     * the caller as an IOException.
     */
    public String executeParamHttpGet(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            return base.convertStreamToString(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GETs the url's bytes; throws for a failed request or a non-2xx answer.
     */
    byte[] getBytes(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            in.close();
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS connections get the replacement socket factory, and plain HTTP is left as it
        // is. If building the factory throws, the error is printed and the connection keeps its
        // default factory.
        if (IgnoreCert && conn instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        new AIS_SSLSocketFactory_IgnoreCert(null).sslContext.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return conn;
    }
}
