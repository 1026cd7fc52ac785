/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance
 * Monitoring), written from this project's callers. There is no monitoring service here: the
 * connection is handed back as given.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * @return the same connection, unwrapped
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
