/*
 * Runs the app's Volley requests through one lazily started RequestQueue backed by a 5 MB disk
 * cache and a custom HTTP stack. The stack attaches an auth header, plus a "uid" header when a
 * user with a UID exists. It logs each attempt and each failure type through Events, then lets
 * Volley handle the result. Requests get either a default tag or a caller's tag, and
 * cancelPendingRequests drops every queued request carrying a given tag.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VolleyRequest
{
    //Class Name
    private static String TAG = "VolleyRequest.java";

    private static RequestQueue requestQueue;
    /**
     * Created when the class loads, so App.getInstance() must already exist; 1024 * 1024 * 5 =
     * 5,242,880 bytes.
     */
    private static final Cache cache = new DiskBasedCache(App.getInstance().getCacheDir(), 1024 * 1024 * 5); // 5MB cap

    private static class MyHurl extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {

            // parms holds the analytics fields, while headers holds the headers sent with the
            // request.
            HashMap<String, String> parms = new HashMap<>();
            Map<String, String> headers = new HashMap<>();

            // set custom headers
            headers.put("authKey", "myauthkey");
            Models.Users users = Others.getUser();
            if (users != null && users.UID != null ) {
                headers.put("uid", users.UID);
            }

            try {
                parms.put("headers", "Success");
                parms.put("url", request.getUrl());
                Events.custom("Custom headers", parms);
                // The "Success" entry is logged before the call returns, so it marks that the
                // request was sent, not that the server answered.
                return super.executeRequest(request, headers);

            } catch (IOException e) {
                parms.put("headers", "IOException");
                Events.custom("Custom headers", parms);
                // Volley retries or reports it as a network error.
                throw e;
            } catch (AuthFailureError e) {
                parms.put("headers", "authFailureError");
                Events.custom("Custom headers", parms);
                // Rethrowing after logging keeps Volley's normal auth-failure handling.
                throw e;
            }
        }
    }

    private static final Network network = new BasicNetwork(new MyHurl());



    /**
     * Creates and starts the queue on first use; later calls return the same started queue.
     */
    public static RequestQueue getRequestQueue()
    {
        if (requestQueue == null)
        {
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.addRequestFinishedListener(new ReqFinished());
        }
        return requestQueue;
    }


    private static class ReqFinished implements RequestQueue.RequestFinishedListener<Object> {

        @Override
        public void onRequestFinished(Request<Object> request) {
        }
    }

    public static <T> void addRequest(Request<T> req)
    {
        // All requests added without a tag share this class's TAG, so cancelPendingRequests(TAG)
        // cancels them as one group.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public static <T> void addRequest(Request<T> req, Object tag)
    {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Cancels queued and in-flight requests whose tag equals the argument, and their responses are
     * not delivered.
     */
    public static void cancelPendingRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
    }
}
