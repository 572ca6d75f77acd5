// Stands in for the Google Analytics library: makes trackers; with auto activity reports each started activity is sent as a screen view.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every tracker it makes. Once auto activity reports are on, it sends each tracker a
 * screen-view hit named after the started activity's class. The other lifecycle callbacks do
 * nothing.
 */
public class GoogleAnalytics implements Application.ActivityLifecycleCallbacks {
    private static GoogleAnalytics instance;
    private final Context application;
    private final List<Tracker> trackers = new CopyOnWriteArrayList<>();

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    /** One per application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext())
            instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    /** configResId: the tracker's settings (an xml resource), which nothing here reads. */
    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }

    public void enableAutoActivityReports(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", activity.getClass().getName());
        for (Tracker tracker : trackers) tracker.send(hit);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
