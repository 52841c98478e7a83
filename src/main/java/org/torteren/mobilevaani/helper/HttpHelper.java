/*
 * Sends HTTP GET and form-encoded POST requests and returns the response body as a string, or
 * parsed into a JSONObject. The two JSON methods just wrap the matching string methods. A failed
 * or non-200 request yields an empty string, which makes JSON parsing throw, so those callers get
 * an empty JSONObject. Each request method first loosens the StrictMode thread policy, opens a
 * fresh HttpURLConnection and disconnects it in finally. Errors are printed and swallowed, never
 * rethrown.
 */
package org.torteren.mobilevaani.helper;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpHelper {

    public static String getHttpResponseString_post(String url, HashMap<String, String> param) {


        // permitAll lets network I/O run on the calling thread, including the main thread. The
        // policy stays set on that thread after this call returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        HttpURLConnection conn = null;
        String response = "";

        try {
            URL url_obj = new URL(url);
            conn = (HttpURLConnection) url_obj.openConnection();

            // Both limits are 15 seconds; exceeding one throws, the catch below handles it, and an
            // empty string is returned.
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be fully written and closed before getResponseCode, which sends the
            // request and waits for the reply.
            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // For example the map {a=1, b=x y} is sent as "a=1&b=x+y", with pairs in map iteration
            // order.
            writer.write(getPostDataString(param));

            writer.flush();
            writer.close();
            os.close();

            // Any status other than 200, including other 2xx codes, leaves response as "" and the
            // body is not read.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so a multi-line body comes back joined
                    // with no separators.
                    response += line;
                }
                reader.close();
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return response;
    }

    /**
     * Any parse failure falls back to the empty object created first, so the result is never null.
     */
    @SuppressWarnings("Duplicates")
    public static JSONObject getHttpResponseJSONObject_post(String url, HashMap<String, String> param) {
        JSONObject jsonobj = new JSONObject();
        String result = getHttpResponseString_post(url, param);

        try {
            jsonobj = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonobj;
    }

    /**
     * Uses the default GET method and sets no timeouts, unlike the POST variant.
     */
    public static String getHttpResponseString(String url) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        System.out.println("Alex: hitting url : " + url);

        HttpURLConnection con = null;
        String response = "";
        try {
            URL url_obj = new URL(url);
            con = (HttpURLConnection) url_obj.openConnection();
            // getResponseCode opens the connection implicitly; no separate connect call is needed.
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                response = readStream(con.getInputStream());
                System.out.println(response);
            } else {
                System.out.println("doing!!!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }
        return response;
    }

    public static JSONObject getHttpResponseJSONObject(String url) {
        JSONObject jsonobj = new JSONObject();
        String result = getHttpResponseString(url);

        try {
            jsonobj = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonobj;
    }

    /**
     * Concatenates lines without terminators; if an IOException occurs mid-read, the text read so
     * far is returned.
     */
    private static String readStream(InputStream inStream) {
        BufferedReader bf_reader = null;
        StringBuffer strbuffer = new StringBuffer();
        try {
            bf_reader = new BufferedReader(new InputStreamReader(inStream));

            String line;

            while ((line = bf_reader.readLine()) != null) {
                strbuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf_reader != null) {
                try {
                    bf_reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strbuffer.toString();
    }

    /**
     * An empty map produces an empty string; keys and values are each URL-encoded as UTF-8.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag puts "&" only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
