// Stand-in for Firebase Instance ID's result type (needs a Firebase project and Google's servers): only the members the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
