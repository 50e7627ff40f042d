// Stand-in for com.google.firebase.firestore.DocumentReference: a document path in the in-memory
// FirebaseFirestore stand-in. Writes apply at once; Tasks deliver their listeners on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    // A "/" in an id adds a segment; a document path has an even number of them, as in Firestore.
    DocumentReference(FirebaseFirestore firestore, String path) {
        if (path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("A document path needs an even number of segments: " + path);
        }
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, ?> data) {
        firestore.set(path, data);
        return Tasks.forResult(null);
    }

    // Fails when the document does not exist, as Firestore does.
    public Task<Void> update(Map<String, Object> data) {
        // A dotted key stays one top-level field here; Firestore updates the nested field it
        // names.
        if (!firestore.update(path, data)) {
            return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }
}
