// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): a location in the
// in-memory tree plus ordering / range / limit, with value listeners on it.
package com.google.firebase.database;

import java.util.List;

/**
 * Only child ordering, numeric startAt/endAt bounds and limitToLast exist here; Firebase's Query
 * also offers key, value and priority ordering, equalTo and limitToFirst.
 */
public class Query {
    final MemoryTree tree;
    final List<String> path;
    String orderByChild;
    boolean hasStart;
    Object start;
    boolean hasEnd;
    Object end;
    Integer limitLast;

    Query(MemoryTree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(tree, path);
        q.orderByChild = orderByChild;
        q.hasStart = hasStart;
        q.start = start;
        q.hasEnd = hasEnd;
        q.end = end;
        q.limitLast = limitLast;
        return q;
    }

    boolean hasParams() {
        return orderByChild != null || hasStart || hasEnd || limitLast != null;
    }

    DatabaseReference ref() {
        return new DatabaseReference(tree, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.removeListener(this, listener);
    }

    public Query orderByChild(String childPath) {
        if (orderByChild != null) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        Query q = copy();
        q.orderByChild = childPath;
        return q;
    }

    public Query startAt(double value) {
        if (hasStart) {
            throw new IllegalArgumentException("Query.startAt: Starting point was already set");
        }
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        return q;
    }

    public Query endAt(double value) {
        if (hasEnd) {
            throw new IllegalArgumentException("Query.endAt: Ending point was already set");
        }
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        if (limitLast != null) {
            throw new IllegalArgumentException("Can't call limitToLast on query with previously set limit!");
        }
        Query q = copy();
        q.limitLast = limit;
        return q;
    }
}
