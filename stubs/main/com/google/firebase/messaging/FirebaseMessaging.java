// Stand-in for Firebase Messaging (not served): hands out this install's push token. A phone
// without Play services is played by setUnavailable(reason); then getToken fails with that reason.
// A new token (the one onNewToken is told of) is handed out from setToken on.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static volatile String unavailable;

    private volatile String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Null makes the service available again. */
    public static void setUnavailable(String reason) {
        unavailable = reason;
    }

    public static void setToken(String token) {
        INSTANCE.token = token;
    }

    public Task<String> getToken() {
        // Returned already complete; Firebase completes it later, after contacting its servers.
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        String reason = unavailable;
        if (reason != null) {
            source.setException(new java.io.IOException(reason));
        } else {
            source.setResult(token);
        }
        return source.getTask();
    }
}
