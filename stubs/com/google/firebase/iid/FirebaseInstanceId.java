// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the served builds need AndroidX, the
// app's Firebase project values and Google Play services, none of which this build has. It hands out one
// push token, made on the device, per app process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
