// Stand-in for com.google.firebase.auth.FirebaseUser: one in-memory account of the FirebaseAuth
// stand-in, with its own uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String email;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    final String password;
    private volatile boolean emailVerified;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    // No mail is sent here: from now on the account counts as verified.
    public Task<Void> sendEmailVerification() {
        emailVerified = true;
        return Tasks.forResult(null);
    }
}
