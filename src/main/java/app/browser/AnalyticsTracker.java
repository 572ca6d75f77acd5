/*
 * Sends analytics events through the tracker held by the application singleton, so BrowserApp's
 * instance must exist first. Both methods build an event from category and action, and the second
 * also attaches a label.
 */
package app.browser;

import com.google.android.gms.analytics.HitBuilders;

import app.prefs.BrowserApp;

public final class AnalyticsTracker {

    public static void trackEvent(String category, String action) {
        BrowserApp.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    public static void trackEventWithLabel(String category, String action, String label) {
        BrowserApp.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }
}
