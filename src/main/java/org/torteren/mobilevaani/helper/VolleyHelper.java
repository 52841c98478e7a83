/*
 * Creates a single RequestQueue on the first getInstance call and returns the same one afterwards.
 * Context arguments on later calls are ignored.
 */
package org.torteren.mobilevaani.helper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class VolleyHelper {
    private static VolleyHelper volleyHelper;
    private final RequestQueue requestQueue;

    private VolleyHelper(Context context) {
        // The application context is used, so the queue keeps no reference to the activity that
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static VolleyHelper getInstance(Context context) {
        if (volleyHelper == null) {
            volleyHelper = new VolleyHelper(context);
        }
        return volleyHelper;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
