package fi.dallatra.ape.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the whole process, made on first use from the application context.
 */
public class CustomVolleyRequestQueue {

    private static CustomVolleyRequestQueue instance;
    private final Context context;
    private RequestQueue requestQueue;

    private CustomVolleyRequestQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new CustomVolleyRequestQueue(context);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
