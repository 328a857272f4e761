// Stand-in for com.google.firebase.analytics.FirebaseAnalytics of Firebase Analytics (not served).
// Nothing is sent anywhere: the events and user properties are recorded in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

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
        userProperties.put(name, value);
    }

    /** The names of the events logged so far, in order. */
    public List<String> getLoggedEvents() {
        return events;
    }

    public String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
