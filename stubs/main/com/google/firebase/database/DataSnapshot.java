// Stand-in for com.google.firebase.database.DataSnapshot: the value read at one path of the
// FirebaseDatabase stand-in (a leaf value, a Map for a node, null where nothing is stored).
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String k : DatabaseReference.split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            childKey = k;
        }
        return new DataSnapshot(childKey, node);
    }

    public Object getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
