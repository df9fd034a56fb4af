/*
 * Keeps one Volley request queue for the whole process: GetInstance builds it on the first call
 * from the given context's application context, and AddToRequestQueue hands each request to that
 * shared queue.
 */
package ir.lorsarix.faran.Utilities;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue of the process, made on the application context.
 */
public class VolleySingleton {

    static VolleySingleton instance;

    RequestQueue requestQueue;

    VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized, so two first calls at once cannot each build a queue; after the first call the
     * context argument is ignored.
     */
    public static synchronized VolleySingleton GetInstance(Context context) {
        if (instance == null)
            instance = new VolleySingleton(context);
        return instance;
    }

    public void AddToRequestQueue(Request<?> request) {
        requestQueue.add(request);
    }
}
