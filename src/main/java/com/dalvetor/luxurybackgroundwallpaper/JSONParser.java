/*
 * Performs one blocking HTTP request and returns the answer as one JSON object. The params are
 * joined into a form-encoded UTF-8 body and written to the connection with the given method. The
 * whole response body is then read into memory and parsed. Any failure is logged and turned into
 * null, whether it comes from connecting, from an error status raising on getInputStream, or from
 * a body that is not a JSON object.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the params form-encoded to the backend and reads its answer as one JSON object.
 */
public class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The separator goes only between pairs: {a=1, b=x y} becomes a=1&b=x+y, in the
                // HashMap's iteration order. Empty params send an empty body.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
            in.close();
            conn.disconnect();
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            // callers take null as a failed request
            Log.e("###", "request failed: " + url + " - " + e);
            return null;
        }
    }
}
