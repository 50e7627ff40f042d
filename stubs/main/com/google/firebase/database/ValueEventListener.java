// Stand-in for com.google.firebase.database.ValueEventListener: the callback of a read from the
// FirebaseDatabase stand-in, called on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
