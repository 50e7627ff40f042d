// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one
// JSON-like tree of nested maps held in memory for the life of the process.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private Object root;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    synchronized void write(List<String> path, Object value) {
        root = write(root, path, 0, value);
    }

    synchronized Object read(List<String> path) {
        return read(root, path);
    }

    // The value at path below node; null where nothing is stored.
    static Object read(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Copies the maps along the path, so a value already handed out in a snapshot never changes.
    // Empty nodes are dropped, as the Realtime Database keeps no empty node.
    @SuppressWarnings("unchecked")
    private static Object write(Object node, List<String> path, int i, Object value) {
        // A value is kept as given, unlike Firebase, which gives an int back as a Long.
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = write(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }
}
