// Stand-in for com.google.firebase.database.DatabaseError: the type of a cancelled read. The
// in-memory FirebaseDatabase stand-in never cancels a read.
package com.google.firebase.database;

/**
 * Empty here, unlike Firebase's, which has getCode and getMessage.
 */
public class DatabaseError {
}
