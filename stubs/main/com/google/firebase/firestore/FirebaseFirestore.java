// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): documents kept in
// memory for the life of the process, by path. Values are stored as Firestore gives them back:
// whole numbers as Long, other numbers as Double, lists as ArrayList, maps as HashMap.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void set(String path, Map<String, ?> data) {
        documents.put(path, convert(data));
    }

    // Returns false when the document does not exist.
    synchronized boolean update(String path, Map<String, Object> data) {
        Map<String, Object> document = documents.get(path);
        if (document == null) return false;
        Map<String, Object> updated = new HashMap<>(document);
        updated.putAll(convert(data));
        documents.put(path, updated);
        return true;
    }

    synchronized void delete(String path) {
        documents.remove(path);
    }

    // The documents directly in the collection, in id order.
    synchronized List<QueryDocumentSnapshot> list(String collectionPath) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            String id = e.getKey().substring(prefix.length());
            if (!id.contains("/")) result.add(new QueryDocumentSnapshot(id, convert(e.getValue())));
        }
        return result;
    }

    // Also a deep copy, so stored values never change behind a snapshot.
    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value) {
        // Any other type, such as a Date or a custom object, is kept as given; Firestore gives
        // back a Timestamp or a map.
        Object out = value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out = ((Number) value).longValue();
        } else if (value instanceof Float) {
            out = ((Float) value).doubleValue();
        } else if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(convert(item));
            out = list;
        } else if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), convert(e.getValue()));
            out = map;
        }
        return (T) out;
    }
}
