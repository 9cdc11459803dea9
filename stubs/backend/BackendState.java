// Stands in for the app's remote server: its in-memory data (users, groups, codes, members, admins,
// places, events, position history, media), the FCM messages it would push per device token, and
// the custom claims it keeps on each Firebase user (db, lg, um, ug, ul, utfcm, tfcm).
package backend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BackendState {
    static final long CODE_LIFETIME_MS = 2L * 24 * 3600 * 1000; // the app renews a code after 2 days

    static final class User {
        final String uid;
        String name = "";
        String email = "";
        String avatar = "sindefinir";
        String fotourl = "sindefinir";
        String token = "nd";
        boolean signedUp;
        String personalCode;
        int missedRefreshes;
        String um, ug, ul, utfcm;
        final LinkedHashSet<String> groups = new LinkedHashSet<>();
        final Map<String, String> telemetry = new LinkedHashMap<>();
        final Map<String, String> purchase = new LinkedHashMap<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    static final class Group {
        final int id;
        String name;
        String code;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final LinkedHashSet<String> admins = new LinkedHashSet<>();
        final Map<String, Event> events = new HashMap<>(); // last position event (300/310) per member

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }

        String gid() {
            return String.valueOf(id);
        }
    }

    static final class Place {
        final String id;
        String group, lat, lng, name, radius;
        final LinkedHashSet<String> subscribers = new LinkedHashSet<>();

        Place(String id) {
            this.id = id;
        }
    }

    /** A group code (group > 0) or a user's personal code (owner set; group 0 until someone joins). */
    static final class Code {
        final String code;
        final String vc;
        final String created;
        final long createdMs;
        int group;
        String owner;

        Code(String code, String vc, long createdMs) {
            this.code = code;
            this.vc = vc;
            this.createdMs = createdMs;
            this.created = format(createdMs);
        }
    }

    static final class Event {
        String tipo, lat, lon, when, updated;
    }

    static final class Chunk {
        String uid, day, cga, pt, ut, p;
    }

    private final SecureRandom random = new SecureRandom();
    private int nextGroupId = 1;
    private int nextPoll = 1;
    private long lastStamp;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<String, Place> places = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final List<Chunk> history = new ArrayList<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    final Set<String> retiredTokens = new HashSet<>();
    final Map<String, List<Long>> codeAttempts = new HashMap<>();

    // ---- users and tokens ----

    /** The uid of a valid Firebase ID token (its user record made on first sight), else null. */
    String verify(String idToken) {
        String uid = FirebaseAuth.getInstance().verifyIdToken(idToken);
        if (uid != null && !users.containsKey(uid)) {
            User u = new User(uid);
            FirebaseUser fu = FirebaseAuth.getInstance().getUser(uid);
            if (fu != null) {
                u.name = fu.getDisplayName() != null ? fu.getDisplayName() : "";
                u.email = fu.getEmail() != null ? fu.getEmail() : "";
                if (fu.getPhotoUrl() != null) {
                    u.fotourl = fu.getPhotoUrl().toString();
                }
            }
            users.put(uid, u);
        }
        return uid;
    }

    User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    static boolean tokenForm(String t) {
        return t != null && !t.trim().isEmpty() && !t.equalsIgnoreCase("nd") && !t.equalsIgnoreCase("error")
                && !t.equalsIgnoreCase("mal") && !t.equalsIgnoreCase("invalido") && !t.equalsIgnoreCase("null");
    }

    /** A token FCM would deliver to: well formed and not replaced by a newer one of its device. */
    boolean deliverable(String token) {
        return tokenForm(token) && !retiredTokens.contains(token);
    }

    User userByToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    /** The device a "t" param names: a user's uid or a device token. */
    String tokenOf(String uidOrToken) {
        User u = user(uidOrToken);
        return u != null ? u.token : uidOrToken;
    }

    boolean push(String token, Map<String, String> data) {
        if (!deliverable(token)) {
            return false;
        }
        List<Map<String, String>> list = pushes.get(token);
        if (list == null) {
            list = new ArrayList<>();
            pushes.put(token, list);
        }
        list.add(new LinkedHashMap<>(data));
        return true;
    }

    boolean pushUser(String uid, Map<String, String> data) {
        User u = user(uid);
        return u != null && push(u.token, data);
    }

    /** Pushes to every member of the group but one (null: all). */
    void pushGroup(Group g, String except, Map<String, String> data) {
        for (String m : g.members) {
            if (!m.equals(except)) {
                pushUser(m, data);
            }
        }
    }

    static Map<String, String> msg(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    void sondeo(String uid, String title, String body) {
        User u = user(uid);
        if (u == null) {
            return;
        }
        String idc = String.valueOf(nextPoll++);
        Map<String, String> m = u.signedUp ? msg("plt", "555", "idc", idc) : msg("tipo", "444", "data", "{}", "idc", idc);
        if (title != null && body != null) {
            m.put(u.signedUp ? "msgt" : "t", title);
            m.put(u.signedUp ? "msgb" : "m", body);
        }
        push(u.token, m);
    }

    // ---- groups and codes ----

    Group group(String gid) {
        try {
            return gid == null ? null : groups.get(Integer.parseInt(gid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Group newGroup(String name, String creator) {
        Group g = new Group(nextGroupId++, name == null ? "" : name);
        groups.put(g.id, g);
        addMember(g, creator);
        g.admins.add(creator);
        return g;
    }

    void addMember(Group g, String uid) {
        g.members.add(uid);
        users.get(uid).groups.add(g.gid());
    }

    void removeMember(Group g, String uid) {
        g.members.remove(uid);
        g.admins.remove(uid);
        g.events.remove(uid);
        User u = users.get(uid);
        if (u != null) {
            u.groups.remove(g.gid());
        }
        if (g.members.isEmpty()) {
            groups.remove(g.id);
            if (g.code != null) {
                codes.remove(g.code);
            }
            places.values().removeIf(p -> p.group.equals(g.gid()));
        }
    }

    boolean sharesGroup(String a, String b) {
        User ua = user(a);
        User ub = user(b);
        if (ua == null || ub == null) {
            return false;
        }
        for (String g : ua.groups) {
            if (ub.groups.contains(g)) {
                return true;
            }
        }
        return false;
    }

    Code newCode() {
        String c;
        do {
            c = String.format("%06d", random.nextInt(1000000));
        } while (codes.containsKey(c));
        Code code = new Code(c, Long.toHexString(random.nextLong() & 0xffffffffffL), System.currentTimeMillis());
        codes.put(c, code);
        return code;
    }

    /** The group's code, renewed when missing or older than the app accepts. */
    Code groupCode(Group g) {
        Code c = g.code == null ? null : codes.get(g.code);
        if (c == null || expired(c)) {
            if (c != null) {
                codes.remove(c.code);
            }
            c = newCode();
            c.group = g.id;
            g.code = c.code;
        }
        return c;
    }

    static boolean expired(Code c) {
        return System.currentTimeMillis() - c.createdMs > CODE_LIFETIME_MS;
    }

    String deepLink(Code c) {
        // The invite link's host is the one the app's manifest opens with SplashActivity.
        return "https://invite.example/?c=" + c.code + "&vc=" + c.vc;
    }

    // ---- markers and claims ----

    /** A new change marker (um, ug, ul, utfcm): the time in ms, strictly increasing. */
    String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return String.valueOf(lastStamp);
    }

    String groupsCsv(User u) {
        return String.join(",", u.groups);
    }

    /** Sets the claims the app reads on the user's next fresh ID token, as the admin API does. */
    void claims(String uid) {
        User u = user(uid);
        if (u == null) {
            return;
        }
        Map<String, Object> c = new HashMap<>();
        if (u.signedUp) {
            c.put("db", "PL");
            c.put("lg", groupsCsv(u));
            c.put("tfcm", deliverable(u.token) ? "ok" : "mal");
        }
        putIf(c, "um", u.um);
        putIf(c, "ug", u.ug);
        putIf(c, "ul", u.ul);
        putIf(c, "utfcm", u.utfcm);
        try {
            FirebaseAuth.getInstance().setCustomUserClaims(uid, c);
        } catch (IllegalArgumentException e) {
            // the Firebase user is gone; nothing to keep claims on
        }
    }

    private static void putIf(Map<String, Object> c, String k, String v) {
        if (v != null) {
            c.put(k, v);
        }
    }

    /** Gives every listed user the new value of one marker ("um", "ug", "ul", "utfcm") and claims. */
    void mark(String marker, String value, Iterable<String> uids) {
        for (String uid : uids) {
            User u = user(uid);
            if (u == null) {
                continue;
            }
            if (marker.equals("um")) {
                u.um = value;
            } else if (marker.equals("ug")) {
                u.ug = value;
            } else if (marker.equals("ul")) {
                u.ul = value;
            } else {
                u.utfcm = value;
            }
            claims(uid);
        }
    }

    static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String now() {
        return format(System.currentTimeMillis());
    }
}
