// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): the entry
// point to one in-memory tree shared by the whole process (no server is contacted).
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final MemoryTree tree = new MemoryTree();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(tree, Collections.<String>emptyList());
    }

    /** The tree is always reachable in memory, so going online has nothing to reconnect. */
    public void goOnline() {
    }
}
