/*
 * Stand-in for the Firebase Analytics library (com.google.firebase:firebase-analytics), of which no
 * version is served to this build. It is not Google's code: it holds only what the app calls
 * (getInstance(Context), logEvent(String, Bundle)), sends nothing anywhere, and only writes each
 * event to the log with android.util.Log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs any event name unchecked, while the real library drops events whose names are invalid.
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + params);
    }
}
