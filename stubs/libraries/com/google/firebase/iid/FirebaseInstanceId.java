package com.google.firebase.iid;

/**
 * Stand-in for Firebase's push service, which needs Google's servers: no token is had here.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
