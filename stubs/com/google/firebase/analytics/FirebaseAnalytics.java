// Stand-in for com.google.firebase.analytics.FirebaseAnalytics of Firebase Analytics (not served).
// Nothing is sent anywhere: the names of the events are recorded in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    public void setUserProperty(String name, String value) {
    }

    /** The names of the events logged so far, in order. */
    public List<String> getLoggedEvents() {
        return events;
    }
}
