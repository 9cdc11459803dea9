// Stands in for the app's remote server: the legacy (FB generation) /usuarios/... paths. They relay a
// device's FCM data message ("data", a JSON string) to other devices' tokens as "tipo" messages with
// the sender's user_id, name, email and picture, enter a code automatically (tipo 1 to the code's
// owner) and record store purchases. Replies are the plain texts and FCM-style JSON the app reads.
package backend;

import backend.BackendState.Code;
import backend.BackendState.Group;
import backend.BackendState.User;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static backend.BackendState.msg;

final class LegacyEndpoints {
    private static final long HOUR_MS = 3600 * 1000L;
    private static final int CODE_ATTEMPTS_PER_HOUR = 10;

    private final BackendState st;
    private long nextMulticast = 1;

    LegacyEndpoints(BackendState st) {
        this.st = st;
    }

    Object handle(String path, Map<String, String> p) {
        String uid = st.verify(p.get("token"));
        if (uid == null) {
            // "descartar" ends FcmMapSender's resend loop; every other caller reads "error" as failure
            return path.equals("/usuarios/fcmmap/sendfcmsv2") ? "descartar" : "error TID";
        }
        User me = st.user(uid);
        try {
            switch (path) {
                case "/usuarios/apilocator/sendfcm":
                case "/usuarios/fcmchat/sendfcms":
                    return fcmReply(relay(me, p));
                case "/usuarios/fcmmap/sendfcmsv2":
                    return mapReply(relay(me, p));
                case "/usuarios/apilocator/ingresocodigoautomatico":
                    return autoCode(me, p);
                case "/usuarios/apilocator/registrarcompra":
                    me.purchase.clear();
                    for (Map.Entry<String, String> e : p.entrySet()) {
                        if (e.getKey().startsWith("subscription") || e.getKey().equals("group")) {
                            me.purchase.put(e.getKey(), e.getValue());
                        }
                    }
                    return "ok";
                case "/usuarios/apilocator/borrarcompra":
                    me.purchase.clear();
                    return "ok";
                default:
                    return null;
            }
        } catch (JSONException e) {
            return "error " + e.getMessage();
        }
    }

    /** Sends "data" to each token of "tokenFCM" (CSV); returns the tokens FCM would refuse (null: sent). */
    private List<String> relay(User me, Map<String, String> p) {
        String data = p.get("data") == null ? "{}" : p.get("data");
        try {
            learnToken(me, new JSONObject(data).optString("mitoken"));
        } catch (JSONException e) {
            // not JSON: relayed as it is
        }
        Map<String, String> m = sender(me, msg("tipo", tipoOf(data), "data", data));
        List<String> results = new ArrayList<>();
        for (String t : (p.get("tokenFCM") == null ? "" : p.get("tokenFCM")).split(",")) {
            if (!t.trim().isEmpty()) {
                results.add(st.push(t.trim(), m) ? null : t.trim());
            }
        }
        return results;
    }

    /** A legacy device tells its own token only inside what it sends ("mitoken", "tokenFCM"). */
    private void learnToken(User me, String token) {
        if (!BackendState.tokenForm(me.token) && BackendState.tokenForm(token)) {
            me.token = token;
        }
    }

    /** The data's own "tipo" if it names one; else 100 for an acceptance (subtipo 100), else 2. */
    private static String tipoOf(String data) {
        try {
            JSONObject d = new JSONObject(data);
            if (d.has("tipo")) {
                return d.getString("tipo");
            }
            return "100".equals(d.optString("subtipo")) ? "100" : "2";
        } catch (JSONException e) {
            return "2";
        }
    }

    private Map<String, String> sender(User me, Map<String, String> m) {
        m.put("user_id", me.uid);
        m.put("name", me.name);
        m.put("email", me.email);
        if (!me.fotourl.equals("sindefinir")) {
            m.put("picture", me.fotourl);
        }
        return m;
    }

    /** FCM's own answer shape: {"multicast_id":..,"success":n,"failure":n,"canonical_ids":0,"results":[..]}. */
    private JSONObject fcmReply(List<String> results) throws JSONException {
        int ok = 0;
        JSONArray r = new JSONArray();
        for (String bad : results) {
            if (bad == null) {
                ok++;
                r.put(new JSONObject().put("message_id", "0:" + System.nanoTime()));
            } else {
                r.put(new JSONObject().put("error", "NotRegistered"));
            }
        }
        return new JSONObject().put("multicast_id", nextMulticast++).put("success", ok)
                .put("failure", results.size() - ok).put("canonical_ids", 0).put("results", r);
    }

    /** sendfcmsv2: {"s":{"t":"1" sent,"e":"1" all tokens valid},"u":{"0":"<refused token>",...}}. */
    private JSONObject mapReply(List<String> results) throws JSONException {
        JSONObject u = new JSONObject();
        int sent = 0;
        for (String bad : results) {
            if (bad == null) {
                sent++;
            } else {
                u.put(String.valueOf(u.length()), bad);
            }
        }
        return new JSONObject().put("s", new JSONObject().put("t", sent > 0 || u.length() > 0 ? "1" : "0")
                .put("e", u.length() == 0 ? "1" : "0")).put("u", u);
    }

    /** Sends the code owner a join request (tipo 1); plain-text refusals as AutoCodeEntry reads them. */
    private Object autoCode(User me, Map<String, String> p) throws JSONException {
        long now = System.currentTimeMillis();
        List<Long> tries = st.codeAttempts.get(me.uid);
        if (tries == null) {
            tries = new ArrayList<>();
            st.codeAttempts.put(me.uid, tries);
        }
        for (Iterator<Long> it = tries.iterator(); it.hasNext(); ) {
            if (now - it.next() > HOUR_MS) {
                it.remove();
            }
        }
        if (tries.size() >= CODE_ATTEMPTS_PER_HOUR) {
            return "error abuso";
        }
        tries.add(now);
        learnToken(me, p.get("tokenFCM"));
        Code c = st.codes.get(p.get("code") == null ? "" : p.get("code").trim());
        Group g = c == null ? null : st.groups.get(c.group);
        String owner = g != null ? g.admins.iterator().next() : c != null && c.group == 0 ? c.owner : null;
        if (owner == null || BackendState.expired(c)) {
            return "error codigo";
        }
        if (owner.equals(me.uid) || (g != null && g.members.contains(me.uid))) {
            return "error estuyo";
        }
        Map<String, String> m = sender(me, msg("tipo", "1", "owner", owner, "tokenFCM", p.get("tokenFCM")));
        FirebaseUser fu = FirebaseAuth.getInstance().getUser(me.uid);
        m.put("email_verified", String.valueOf(fu != null && fu.isEmailVerified()));
        List<String> results = new ArrayList<>();
        results.add(st.pushUser(owner, m) ? null : st.user(owner).token);
        return fcmReply(results);
    }
}
