// Stand-in for Firebase Crashlytics (needs a Firebase project and Google's servers): only the members the app calls; reports go nowhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Crashlytics would send the exception to its server; there is none, so nothing is sent.
     */
    public void recordException(Throwable throwable) {
    }
}
