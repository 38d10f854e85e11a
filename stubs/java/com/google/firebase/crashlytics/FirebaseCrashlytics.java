/*
 * Plain stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase, a
 * crash-reporting service that is not served here). It sends nothing anywhere.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * No-op; Firebase persists this.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
