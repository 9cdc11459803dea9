// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path in
// the in-memory tree; writes replace the value there and notify the listeners at, above or below it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes apply in memory at once, so returned Tasks are already complete and a CompletionListener
 * always gets a null error, whereas Firebase waits for the server and may report a failure.
 */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(MemoryTree tree, List<String> path) {
        super(tree, Collections.unmodifiableList(new ArrayList<>(path)));
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> p = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            MemoryTree.checkKey(part);
            p.add(part);
        }
        return new DatabaseReference(tree, p);
    }

    public DatabaseReference push() {
        return child(tree.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        tree.write(path, MemoryTree.toNode(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        setValue(value);
        if (listener != null) {
            MemoryTree.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    /**
     * Each entry is a separate write that notifies listeners on its own, unlike Firebase, which
     * applies the whole map as one atomic update.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String part : path) {
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
