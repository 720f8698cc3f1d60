/*
 * Sends a form-encoded POST over HttpURLConnection and returns the body of a 2xx response as a
 * UTF-8 string. post() encodes the params, writes the body with a fixed length, checks the status
 * and reads the reply. It returns null on any error or non-2xx status and always disconnects.
 */
package com.bratebex.applock.util;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpClientFactory {

    /** Form POST of params to url; the response body, or null on any failure. */
    public static String post(Context context, String url, List<NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // The pairs a=1 and b="x y" become "a=1&b=x+y", because URLEncoder writes a space as
            // '+'.
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read may take 20 seconds before they fail into the null result.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is the byte count after UTF-8 encoding, which can exceed the character
            // count.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // 200 and 204 pass, while 301, 404 and 500 all give null; redirects are not read here.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
