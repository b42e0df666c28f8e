// Stand-in for Firebase Instance ID (needs a Firebase project and Google's servers): only the members the app calls; no instance ID can be had.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Without a Firebase project there is no instance ID: getId() gives null, so the app's device ID
 * falls back to its next source, and getInstanceId() gives a failed task, which the app logs.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return null;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IllegalStateException("Firebase Instance ID is not available: no Firebase project"));
    }
}
