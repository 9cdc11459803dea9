// Part of the stand-in for the Firebase Realtime Database (com.google.firebase.database): the in-memory
// JSON tree shared by the whole process, the value listeners registered on it, and the conversions
// between Java values and tree nodes. Nodes are String, Long, Double, Boolean or a sorted map of nodes;
// null / empty maps do not exist. Listener callbacks are posted to the main looper.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * No value passes through security rules or a network here, so no read or write ever fails:
 * listeners only get onDataChange and never onCancelled, which Firebase calls when, for example, a
 * read is denied.
 */
final class MemoryTree {
    /** Firebase key order: keys that are 32-bit integers first (numerically), then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIntKey(a);
            Integer ib = asIntKey(b);
            if (ia != null && ib != null) {
                int c = ia.compareTo(ib);
                return c != 0 ? c : a.compareTo(b);
            }
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private Context registrationsOwner;
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];
    private final java.util.Random random = new java.util.Random();

    /** A value listener attached to one query. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        volatile boolean active = true;
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    // ---- reads and writes ----

    synchronized Object read(List<String> path) {
        return copy(nodeAt(root, path, 0));
    }

    synchronized void write(List<String> path, Object node) {
        root = setIn(root, path, 0, node);
        for (Registration r : new ArrayList<>(registrations)) {
            if (!r.once && (isPrefix(r.query.path, path) || isPrefix(path, r.query.path))) {
                deliver(r);
            }
        }
    }

    /** The query's view of the tree: the node at its path, ordered, filtered and limited as it asks. */
    synchronized Object view(Query q) {
        Object node = nodeAt(root, q.path, 0);
        if (!(node instanceof Map) || !q.hasParams()) {
            return copy(node);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> children = (Map<String, Object>) node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(children.entrySet());
        final String orderBy = q.orderByChild;
        java.util.Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = compareValues(orderValue(a.getValue(), orderBy), orderValue(b.getValue(), orderBy));
                return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            Object v = orderValue(e.getValue(), orderBy);
            if (q.hasStart && compareValues(v, q.start) < 0) continue;
            if (q.hasEnd && compareValues(v, q.end) > 0) continue;
            kept.add(e);
        }
        if (q.limitLast != null && kept.size() > q.limitLast) {
            kept = kept.subList(kept.size() - q.limitLast, kept.size());
        }
        if (kept.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    // ---- listeners ----

    synchronized void addListener(Query q, ValueEventListener listener, boolean once) {
        dropListenersOfEndedApp();
        Registration r = new Registration(q, listener, once);
        if (!once) {
            registrations.add(r);
        }
        deliver(r);
    }

    synchronized void removeListener(Query q, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(q.path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Posts the query's current value to the listener if it changed since the last delivery. */
    private void deliver(final Registration r) {
        final Object value = view(r.query);
        if (r.delivered && Objects.equals(value, r.last)) {
            return;
        }
        r.delivered = true;
        r.last = value;
        final DataSnapshot snapshot = new DataSnapshot(r.query.ref(), value);
        post(new Runnable() {
            @Override
            public void run() {
                if (r.active) {
                    if (r.once) {
                        r.active = false;
                    }
                    r.listener.onDataChange(snapshot);
                }
            }
        });
    }

    /** Listeners belong to the running app: when another Application has taken over, the old ones are gone. */
    private void dropListenersOfEndedApp() {
        Context app;
        try {
            app = FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            app = null;
        }
        if (app != registrationsOwner) {
            for (Registration r : registrations) {
                r.active = false;
            }
            registrations.clear();
            registrationsOwner = app;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- push keys ----

    /** A unique key that sorts after every key made before it: 8 chars of time, 12 random chars. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) {
                lastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    // ---- tree helpers ----

    private static Object nodeAt(Object node, List<String> path, int i) {
        for (; i < path.size(); i++) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(path.get(i));
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(i);
        Object child = setIn(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** Deep copy of a node (leaves are immutable). */
    static Object copy(Object node) {
        if (node instanceof LinkedHashMap) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.put((String) e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (node instanceof Map) {
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.put((String) e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        return node;
    }

    private static Object orderValue(Object child, String orderBy) {
        if (orderBy == null) {
            return null; // ordered by priority, which this store never sets
        }
        Object v = child;
        for (String part : orderBy.split("/")) {
            if (part.isEmpty()) continue;
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return v;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static Integer asIntKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? Integer.valueOf((int) v) : null;
    }

    // ---- Java value -> node ----

    static void checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/\\x00-\\x1F\\x7F].*")) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
    }

    /** Converts what setValue accepts (maps, lists, strings, numbers, booleans, beans) into a node. */
    static Object toNode(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character) return value.toString();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                putChild(map, (String) e.getKey(), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(map, String.valueOf(i++), item);
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                putChild(map, String.valueOf(i), Array.get(value, i));
            }
        } else {
            beanToMap(value, map);
        }
        // For a bean with no readable properties this null deletes the location, whereas
        // Firebase's mapper throws a DatabaseException for such a class.
        return map.isEmpty() ? null : map;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        checkKey(key);
        Object node = toNode(value);
        if (node != null) {
            map.put(key, node);
        }
    }

    /** A bean's properties: public getters (getX / isX) and public fields. */
    private static void beanToMap(Object bean, TreeMap<String, Object> map) {
        // Annotations are not read, so @Exclude and @PropertyName have no effect here, while
        // Firebase's mapper skips excluded properties and renames annotated ones.
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
                continue;
            }
            String name = m.getName();
            String prop = null;
            if (name.startsWith("get") && name.length() > 3) {
                prop = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                prop = name.substring(2);
            }
            if (prop == null) continue;
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            try {
                putChild(map, prop, m.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to read property " + prop + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field f : bean.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || map.containsKey(f.getName())) {
                continue;
            }
            try {
                putChild(map, f.getName(), f.get(bean));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to read field " + f.getName(), e);
            }
        }
    }

    // ---- node -> Java value ----

    /** What getValue() returns: Map<String,Object> (List for array-like keys), String, Long, Double, Boolean. */
    static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean arrayLike = true;
        for (Object k : map.keySet()) {
            Integer i = asIntKey((String) k);
            if (i == null || i < 0) {
                arrayLike = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (arrayLike && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toValue(map.get(String.valueOf(i))));
            }
            return list;
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toValue(e.getValue()));
        }
        return out;
    }
}
