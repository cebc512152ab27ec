package com.zendavia.browser.downloader.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue and starts the app's screens.
 */
public class AppClass extends Application {
    private static AppClass instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppClass getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }

    public static void launchActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
