// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, e-mail and password).
// Accounts live in memory for the life of the process; results come as Tasks whose listeners run
// on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // A taken e-mail fails; a new account is signed in at once.
    public synchronized Task<Void> createUserWithEmailAndPassword(String email, String password) {
        // No password length check here, unlike Firebase, which rejects a password shorter than
        // six characters.
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this email."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        currentUser = user;
        return Tasks.forResult(null);
    }

    // No mail is sent here; only an unknown e-mail fails.
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to this email."));
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
