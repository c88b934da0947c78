// Stand-in for Firebase Auth's FirebaseAuth: holds the signed-in user; no sign-in service, a test signs a user in with signIn(user).
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stand-in only: makes the given user the signed-in one, as a completed sign-in would. */
    public synchronized void signIn(FirebaseUser user) {
        currentUser = user;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
