// Stand-in for com.google.firebase.database.DataSnapshot: the value read at one path of the
// FirebaseDatabase stand-in (a leaf value, a Map for a node, null where nothing is stored).
package com.google.firebase.database;

import java.util.List;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        List<String> keys = DatabaseReference.split(path);
        String childKey = keys.isEmpty() ? key : keys.get(keys.size() - 1);
        return new DataSnapshot(childKey, FirebaseDatabase.read(value, keys));
    }

    public Object getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
