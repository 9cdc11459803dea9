// Stands in for the app's remote server: the current (PL) REST API, /api/v3/... and /api/v2/...
// Form posts in, JSON (or "ok") out, in the shapes EmobiApiHelper and the screens parse; error codes
// are strings. Group changes are pushed to the other members' devices as FCM "plt" data messages.
package backend;

import backend.BackendState.Chunk;
import backend.BackendState.Code;
import backend.BackendState.Event;
import backend.BackendState.Group;
import backend.BackendState.Place;
import backend.BackendState.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static backend.BackendState.msg;

final class PlEndpoints {
    private final BackendState st;
    /** The position answers of each refresh, "<group>_<idp>_<uid>" -> {rte, lat, lon, acu, bat, sit}. */
    private final Map<String, JSONObject> answers = new java.util.HashMap<>();

    PlEndpoints(BackendState st) {
        this.st = st;
    }

    Object handle(String path, Map<String, String> p, String tokenidHeader) {
        if (path.startsWith("/api/v3/media/")) {
            if (st.verify(tokenidHeader) == null) {
                return 403;
            }
            return st.media.get(path.substring("/api/v3/media/".length()));
        }
        String uid = st.verify(p.get("token"));
        if (uid == null) {
            return path.endsWith("/posthistorialposiciones") ? "error TID" : err("1");
        }
        User me = st.user(uid);
        try {
            switch (path) {
                case "/api/v3/altausuario": return signUp(me, p);
                case "/api/v3/leergruposymiembros": return groupsAndMembers(me);
                case "/api/v3/altagrupoycodigo": return createGroup(me, p);
                case "/api/v3/codigoleeroalta": return readOrCreateCode(me, p);
                case "/api/v3/codigopersonalgenerar": return personalCode(me);
                case "/api/v3/ingresacodigo": return enterCode(me, p, false, false);
                case "/api/v3/ingresacodigoyvc": return enterCode(me, p, true, false);
                case "/api/v3/confirmaingreso": return enterCode(me, p, false, true);
                case "/api/v3/confirmaingresovc": return enterCode(me, p, true, true);
                case "/api/v3/postabandonargrupo": return leave(me, p);
                case "/api/v3/borrarmiembro": return removeMember(me, p);
                case "/api/v3/cambiarestadoadministrador": return changeAdmin(me, p);
                case "/api/v3/cambiarnombregrupo": return rename(me, p);
                case "/api/v3/refrescogrupo": return refresh(me, p);
                case "/api/v3/respuestarefrescogrupo": return refreshAnswer(me, p);
                case "/api/v3/ackrefrescogrupo": return refreshAck(me, p);
                case "/api/v3/postfinrefresco": return refreshEnd(me, p);
                case "/api/v3/posteventogrupo": return event(me, p);
                case "/api/v3/posthistorialposiciones": return storeHistory(me, p);
                case "/api/v3/posthistorialbajar": return readHistory(me, p);
                case "/api/v3/postlugarcreate": return placeCreate(me, p);
                case "/api/v3/postlugarupdate": return placeUpdate(me, p, false);
                case "/api/v3/postlugarupdatealertas": return placeUpdate(me, p, true);
                case "/api/v3/postlugardelete": return placeDelete(me, p);
                case "/api/v3/postmensajegrupo": return chat(me, p);
                case "/api/v3/ackmensaje": return toDevice(me, p, "215", "idmensaje");
                case "/api/v3/vistomensajes": return toDevice(me, p, "230", "csvidmensajes");
                case "/api/v3/actualizartokenfcm": return tokenUpdate(me, p);
                case "/api/v3/rxsondeopl":
                case "/api/v2/rxsondeo":
                case "/api/v2/rxevento":
                    telemetry(me, p);
                    return ok();
                default: return null;
            }
        } catch (JSONException e) {
            return err("9");
        }
    }

    // ---- users ----

    private Object signUp(User me, Map<String, String> p) throws JSONException {
        boolean known = me.signedUp;
        me.signedUp = true;
        if (notBlank(p.get("username"))) {
            me.name = p.get("username");
        }
        if (notBlank(p.get("avatar"))) {
            me.avatar = p.get("avatar");
        }
        if (notBlank(p.get("fotourl"))) {
            me.fotourl = p.get("fotourl");
        }
        telemetry(me, p);
        if (BackendState.tokenForm(p.get("tokenfcm"))) {
            setToken(me, p.get("tokenfcm"));
        }
        if (known && !me.groups.isEmpty()) { // a profile edit: tell the group mates (plt 15)
            List<String> mates = mates(me);
            String um = st.stamp();
            st.mark("um", um, mates);
            for (String m : mates) {
                st.pushUser(m, msg("plt", "15", "uid", me.uid, "avatar", me.avatar, "fotourl", me.fotourl,
                        "nombre", me.name, "email", me.email, "tn", me.token, "um", um));
            }
        }
        st.claims(me.uid);
        return ok();
    }

    private Object tokenUpdate(User me, Map<String, String> p) throws JSONException {
        if (!BackendState.tokenForm(p.get("tokenfcm"))) {
            return err("2");
        }
        setToken(me, p.get("tokenfcm"));
        if (me.signedUp) { // a legacy account (db FB, never signed up here) keeps its own claims
            st.claims(me.uid);
        }
        return ok();
    }

    /** A device's new FCM token: the old one stops working; the mates get it (plt 90, utfcm). */
    private void setToken(User me, String token) {
        if (token.equals(me.token)) {
            return;
        }
        if (BackendState.tokenForm(me.token)) {
            st.retiredTokens.add(me.token);
        }
        st.retiredTokens.remove(token);
        me.token = token;
        List<String> mates = mates(me);
        if (!mates.isEmpty()) {
            String utfcm = st.stamp();
            st.mark("utfcm", utfcm, mates);
            for (String m : mates) {
                st.pushUser(m, msg("plt", "90", "uid", me.uid, "tn", token, "utfcm", utfcm));
            }
        }
    }

    private void telemetry(User me, Map<String, String> p) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("token")) {
                me.telemetry.put(e.getKey(), e.getValue());
            }
        }
    }

    private Object groupsAndMembers(User me) throws JSONException {
        if (me.groups.isEmpty()) {
            return err("13");
        }
        JSONObject grupos = new JSONObject();
        for (String gid : me.groups) {
            Group g = st.group(gid);
            JSONArray miembros = new JSONArray();
            for (String m : g.members) {
                User u = st.user(m);
                miembros.put(new JSONObject().put("userid", u.uid).put("avatar", u.avatar).put("fotourl", u.fotourl)
                        .put("name", u.name).put("email", u.email).put("tokenfcm", u.token)
                        .put("administrador", g.admins.contains(m) ? "1" : "0"));
            }
            JSONArray lugares = new JSONArray();
            for (Place pl : st.places.values()) {
                if (pl.group.equals(gid)) {
                    lugares.put(new JSONObject().put("idlugar", pl.id).put("grupo", pl.group).put("latitud", pl.lat)
                            .put("longitud", pl.lng).put("nombre", pl.name).put("radio", pl.radius));
                }
            }
            grupos.put(gid, new JSONObject().put("nombre", g.name).put("miembros", miembros).put("lugares", lugares));
        }
        return ok().put("grupos", grupos.toString());
    }

    // ---- groups, codes, joining ----

    private Object createGroup(User me, Map<String, String> p) throws JSONException {
        Group g = st.newGroup(p.get("nombre"), me.uid);
        Code c = st.groupCode(g);
        st.claims(me.uid);
        return new JSONObject().put("error", "0").put("c", c.code).put("dl", st.deepLink(c)).put("n", g.name)
                .put("idg", g.id).put("creacion", c.created);
    }

    private Object readOrCreateCode(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("idgrupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("13");
        }
        Code c = st.groupCode(g);
        return ok().put("c", c.code).put("dl", st.deepLink(c)).put("n", g.name).put("idg", g.gid())
                .put("creacion", c.created);
    }

    private Object personalCode(User me) throws JSONException {
        Code c = me.personalCode == null ? null : st.codes.get(me.personalCode);
        if (c == null || BackendState.expired(c) || c.group != 0) {
            if (c != null && c.group == 0) {
                st.codes.remove(c.code);
            }
            c = st.newCode();
            c.owner = me.uid;
            me.personalCode = c.code;
        }
        return ok().put("c", c.code).put("dl", st.deepLink(c)).put("creacion", c.created);
    }

    /**
     * ingresacodigo(yvc) checks a code and answers what it would join; confirmaingreso(vc) joins.
     * Errors: 1 already a member, 2 own personal code, 3 wrong or expired code (or vc), 4 reCAPTCHA.
     */
    private Object enterCode(User me, Map<String, String> p, boolean withVc, boolean confirm) throws JSONException {
        if (!withVc && !notBlank(p.get("tokenRecaptcha"))) {
            return err("4");
        }
        String codigo = p.get("codigo") == null ? "" : p.get("codigo").trim();
        Code c = st.codes.get(codigo);
        if (c == null || BackendState.expired(c) || (withVc && !c.vc.equals(p.get("vc")))) {
            return err("3");
        }
        Group g = c.group > 0 ? st.groups.get(c.group) : null;
        if (c.group > 0 && g == null) {
            return err("3");
        }
        if (g != null && g.members.contains(me.uid)) {
            return err("1");
        }
        if (g == null && me.uid.equals(c.owner)) {
            return err("2");
        }
        if (!confirm) {
            User admin = st.user(g != null ? g.admins.iterator().next() : c.owner);
            return ok().put("c", c.code).put("idg", g != null ? g.gid() : "").put("n", g != null ? g.name : admin.name)
                    .put("administrador", admin.name).put("miembros", String.valueOf(g != null ? g.members.size() : 1));
        }
        if (g == null) { // a personal code: its owner's group starts now, under the owner's name
            User owner = st.user(c.owner);
            g = st.newGroup(owner.name, owner.uid);
            c.group = g.id;
            g.code = c.code;
            owner.personalCode = null;
        }
        st.addMember(g, me.uid);
        String um = st.stamp();
        st.mark("um", um, g.members);
        for (String m : g.members) {
            st.pushUser(m, msg("plt", "10", "grupo", g.gid(), "uid", me.uid, "avatar", me.avatar, "fotourl", me.fotourl,
                    "nombre", me.name, "email", me.email, "tokenfcm", me.token, "um", um));
        }
        return ok().put("idg", g.gid()).put("n", g.name).put("um", um).put("lg", st.groupsCsv(me));
    }

    private Object leave(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("idgrupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("1");
        }
        if (g.admins.size() == 1 && g.admins.contains(me.uid) && g.members.size() > 1) {
            return err("2");
        }
        boolean last = g.members.size() == 1;
        st.removeMember(g, me.uid);
        String um = st.stamp();
        List<String> told = new ArrayList<>(g.members);
        told.add(me.uid);
        st.mark("um", um, told);
        st.pushGroup(g, me.uid, msg("plt", "35", "grupo", g.gid(), "miembroqueabandona", me.uid, "um", um));
        return new JSONObject().put("error", last ? "10" : "0").put("grupoabandonado", g.gid()).put("um", um);
    }

    private Object removeMember(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("idgrupo"));
        String target = p.get("miembroaborrar");
        if (g == null || !g.admins.contains(me.uid) || !g.members.contains(target)) {
            return err("1");
        }
        if (g.admins.contains(target)) {
            return err("2");
        }
        List<String> told = new ArrayList<>(g.members);
        st.removeMember(g, target);
        String um = st.stamp();
        st.mark("um", um, told);
        for (String m : told) {
            if (!m.equals(me.uid)) {
                st.pushUser(m, msg("plt", "30", "rte", me.uid, "grupo", g.gid(), "miembroborrado", target, "um", um));
            }
        }
        return ok().put("grupo", g.gid()).put("miembroborrado", target).put("um", um);
    }

    /** Errors: 2 not an admin (or not a member), 3 the last admin cannot step down. */
    private Object changeAdmin(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("idgrupo"));
        String target = p.get("adminuid");
        String state = p.get("adminestado");
        if (g == null || !g.admins.contains(me.uid) || !g.members.contains(target)
                || !("0".equals(state) || "1".equals(state))) {
            return err("2");
        }
        if ("0".equals(state)) {
            if (g.admins.contains(target) && g.admins.size() == 1) {
                return err("3");
            }
            g.admins.remove(target);
        } else {
            g.admins.add(target);
        }
        String um = st.stamp();
        st.mark("um", um, g.members);
        st.pushGroup(g, me.uid, msg("plt", "50", "grupo", g.gid(), "adminuid", target, "adminestado", state, "um", um));
        return ok().put("grupo", g.gid()).put("adminuid", target).put("adminestado", state).put("um", um)
                .put("tokensMal", "");
    }

    private Object rename(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("idgrupo"));
        if (g == null || !g.admins.contains(me.uid) || !notBlank(p.get("nombre"))) {
            return err("2");
        }
        g.name = p.get("nombre");
        String ug = st.stamp();
        st.mark("ug", ug, g.members);
        st.pushGroup(g, me.uid, msg("plt", "40", "grupo", g.gid(), "nombre", g.name, "ug", ug));
        return ok().put("grupo", g.gid()).put("nombre", g.name).put("ug", ug);
    }

    // ---- position refresh and events ----

    private Object refresh(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("2").put("miembros", new JSONArray());
        }
        String idp = p.get("idp") == null ? "" : p.get("idp");
        st.pushGroup(g, me.uid, msg("plt", "60", "grupo", g.gid(), "idp", idp, "rte", me.uid));
        JSONArray miembros = new JSONArray();
        if ("1".equals(p.get("leerbd"))) {
            for (String m : g.members) {
                if (m.equals(me.uid)) {
                    continue;
                }
                Event e = g.events.get(m);
                miembros.put(new JSONObject().put("userid", m).put("clasificacion", classify(st.user(m)))
                        .put("evento_tipo", e == null ? "error" : e.tipo)
                        .put("evento_fecha_hora", e == null ? "error" : e.when)
                        .put("evento_lat", e == null ? "error" : e.lat)
                        .put("evento_lon", e == null ? "error" : e.lon)
                        .put("evento_ultima_actualizacion", e == null ? "error" : e.updated));
            }
        }
        return ok().put("miembros", miembros).put("tokenfcmmal", String.join(",", badTokens(g, me, p.get("tcsv"))));
    }

    /** 300: the member's device is gone (no working token); 400/900/1000: it stopped answering. */
    private static String classify(User u) {
        if (!BackendState.tokenForm(u.token)) {
            return "300";
        }
        return u.missedRefreshes >= 10 ? "1000" : u.missedRefreshes >= 5 ? "900" : u.missedRefreshes >= 2 ? "400" : "0";
    }

    private Object refreshAnswer(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("2");
        }
        me.missedRefreshes = 0;
        String rte = p.get("rte");
        User to = g.members.contains(rte) ? st.user(rte) : st.userByToken(st.tokenOf(p.get("t")));
        if (to == null || !g.members.contains(to.uid)) {
            return err("2");
        }
        st.push(to.token, msg("plt", "80", "grupo", g.gid(), "idp", p.get("idp"), "rte", me.uid, "bat", or999(p.get("bat")),
                "lat", or999(p.get("lat")), "lon", or999(p.get("lon")), "acu", or999(p.get("acu")), "sit", or999(p.get("sit"))));
        answers.put(g.gid() + "_" + p.get("idp") + "_" + me.uid, new JSONObject().put("rte", me.uid).put("bat", or999(p.get("bat")))
                .put("lat", or999(p.get("lat"))).put("lon", or999(p.get("lon"))).put("acu", or999(p.get("acu"))).put("sit", or999(p.get("sit"))));
        return ok();
    }

    private Object refreshAck(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("2");
        }
        me.missedRefreshes = 0;
        for (String t : csv(p.get("t"))) {
            User to = st.userByToken(st.tokenOf(t));
            if (to != null && g.members.contains(to.uid)) {
                st.push(to.token, msg("plt", "70", "grupo", g.gid(), "idp", p.get("idp"), "rte", me.uid));
            }
        }
        return ok();
    }

    private Object refreshEnd(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("2");
        }
        // members whose answer reached the server but not the requester are handed over; the rest missed it
        JSONObject archivos = new JSONObject();
        for (String m : new LinkedHashSet<>(csv(p.get("csvfaltantes")))) {
            JSONObject answer = answers.get(g.gid() + "_" + p.get("idp") + "_" + m);
            if (answer != null) {
                archivos.put(m, answer.toString());
            } else if (g.members.contains(m)) {
                st.user(m).missedRefreshes++;
            }
        }
        return ok().put("encontrados", String.valueOf(archivos.length())).put("grupo", g.gid()).put("idp", p.get("idp"))
                .put("archivos", archivos);
    }

    private Object event(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        if (g == null || !g.members.contains(me.uid)) {
            return err("2");
        }
        String tipo = p.get("tipo") == null ? "" : p.get("tipo");
        String when = notBlank(p.get("valor3")) ? p.get("valor3") : BackendState.now();
        if (tipo.equals("300") || tipo.equals("310")) {
            Event e = new Event();
            e.tipo = tipo;
            e.lat = p.get("valor1");
            e.lon = p.get("valor2");
            e.when = when;
            e.updated = BackendState.now();
            g.events.put(me.uid, e);
        }
        st.pushGroup(g, me.uid, msg("plt", "300", "rte", me.uid, "grupo", g.gid(), "tipo", tipo,
                "valor1", p.get("valor1"), "valor2", p.get("valor2"), "valor3", when));
        List<String> bad = badTokens(g, me, p.get("tcsv"));
        if (!bad.isEmpty()) {
            st.push(me.token, msg("plt", "20", "tokensMal", String.join(",", bad)));
        }
        return ok();
    }

    /** The tokens of a posted list that FCM would refuse or that no mate in the group holds. */
    private List<String> badTokens(Group g, User me, String tcsv) {
        List<String> bad = new ArrayList<>();
        for (String t : csv(tcsv)) {
            User u = st.userByToken(t);
            if (!st.deliverable(t) || u == null || u == me || !g.members.contains(u.uid)) {
                bad.add(t);
            }
        }
        return bad;
    }

    // ---- position history ----

    private Object storeHistory(User me, Map<String, String> p) {
        JSONObject all;
        try {
            all = new JSONObject(p.get("posiciones") == null ? "" : p.get("posiciones"));
        } catch (JSONException e) {
            return "error posiciones";
        }
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject day = all.optJSONObject(key);
            if (day == null || day.optString("pt").isEmpty()) {
                continue; // the app posts "___" with p "{}" when its buffer is empty
            }
            Chunk c = new Chunk();
            c.uid = me.uid;
            c.day = key.split("_")[0];
            c.cga = day.optString("cga");
            c.pt = day.optString("pt");
            c.ut = day.optString("ut");
            c.p = day.optString("p");
            st.history.removeIf(o -> o.uid.equals(c.uid) && o.pt.equals(c.pt) && o.ut.equals(c.ut) && o.cga.equals(c.cga));
            st.history.add(c);
        }
        return "ok";
    }

    private Object readHistory(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        String who = p.get("useridh");
        JSONObject reply = new JSONObject().put("useridh", who).put("iddia", p.get("iddia")).put("grupo", p.get("grupo"));
        if (g == null || !g.members.contains(me.uid) || !g.members.contains(who)) {
            return reply.put("posiciones", "error").put("error", "2");
        }
        JSONArray posiciones = new JSONArray();
        for (Chunk c : st.history) {
            if (c.uid.equals(who) && c.day.equals(p.get("iddia")) && csv(c.cga).contains(g.gid())) {
                try {
                    posiciones.put(new JSONObject().put("paquete", new JSONObject(c.p)));
                } catch (JSONException e) {
                    // a chunk the device did not serialize as JSON is left out
                }
            }
        }
        return reply.put("posiciones", posiciones).put("error", "0");
    }

    // ---- places ----

    private Object placeCreate(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        String id = p.get("idlugar");
        if (g == null || !g.admins.contains(me.uid) || !notBlank(id) || st.places.containsKey(id)) {
            return err("13");
        }
        Place pl = new Place(id);
        pl.group = g.gid();
        pl.lat = p.get("lat");
        pl.lng = p.get("lng");
        pl.name = p.get("nombre");
        pl.radius = p.get("radio");
        if ("si".equalsIgnoreCase(p.get("alertas"))) {
            pl.subscribers.add(me.uid);
        }
        st.places.put(id, pl);
        String ul = placesChanged(g, me);
        st.pushGroup(g, me.uid, msg("plt", "100", "creador", me.uid, "idlugar", id, "grupo", pl.group, "latitud", pl.lat,
                "longitud", pl.lng, "nombre", pl.name, "radio", pl.radius, "ul", ul));
        return ok();
    }

    private Object placeUpdate(User me, Map<String, String> p, boolean alertsOnly) throws JSONException {
        Place pl = st.places.get(p.get("idlugar"));
        Group g = pl == null ? null : st.group(pl.group);
        if (g == null || !(alertsOnly ? g.members : g.admins).contains(me.uid)) {
            return err("13");
        }
        if ("si".equalsIgnoreCase(p.get("alertas"))) {
            pl.subscribers.add(me.uid);
        } else if ("no".equalsIgnoreCase(p.get("alertas"))) {
            pl.subscribers.remove(me.uid);
        }
        String alertas = String.join(",", pl.subscribers);
        if (alertsOnly) {
            return ok().put("alertas", alertas).put("idlugar", pl.id);
        }
        pl.lat = orKeep(p.get("lat"), pl.lat);
        pl.lng = orKeep(p.get("lng"), pl.lng);
        pl.name = orKeep(p.get("nombre"), pl.name);
        pl.radius = orKeep(p.get("radio"), pl.radius);
        String ul = placesChanged(g, me);
        st.pushGroup(g, me.uid, msg("plt", "110", "rte", me.uid, "idlugar", pl.id, "latitud", pl.lat, "longitud", pl.lng,
                "nombre", pl.name, "radio", pl.radius, "alertas", alertas, "ul", ul));
        return ok().put("alertas", alertas).put("lat", pl.lat).put("lng", pl.lng).put("radio", pl.radius)
                .put("nombre", pl.name).put("grupo", pl.group).put("idlugar", pl.id);
    }

    private Object placeDelete(User me, Map<String, String> p) throws JSONException {
        Place pl = st.places.get(p.get("idlugar"));
        Group g = pl == null ? null : st.group(pl.group);
        if (g == null || !g.admins.contains(me.uid)) {
            return err("13");
        }
        st.places.remove(pl.id);
        String ul = placesChanged(g, me);
        st.pushGroup(g, me.uid, msg("plt", "120", "rte", me.uid, "idlugar", pl.id, "ul", ul));
        return ok();
    }

    /** A new "ul" marker for the mates told of the change (the author already holds the change). */
    private String placesChanged(Group g, User me) {
        String ul = st.stamp();
        List<String> others = new ArrayList<>(g.members);
        others.remove(me.uid);
        st.mark("ul", ul, others);
        return ul;
    }

    // ---- chat ----

    private Object chat(User me, Map<String, String> p) throws JSONException {
        Group g = st.group(p.get("grupo"));
        String sala = p.get("sala") == null ? "" : p.get("sala");
        if (g == null || !g.members.contains(me.uid)) {
            return err("2");
        }
        // Rooms are "sala__<group>__<members>": members joined by "_", or "grupo" for the whole group.
        String[] parts = sala.split("__");
        List<String> room = parts.length > 2 && !parts[2].equalsIgnoreCase("grupo") ? Arrays.asList(parts[2].split("_")) : null;
        for (String m : g.members) {
            if (!m.equals(me.uid) && (room == null || room.contains(m))) {
                st.pushUser(m, msg("plt", "200", "rte", me.uid, "sala", sala, "idmensaje", p.get("idmensaje"),
                        "data", p.get("data")));
            }
        }
        return ok().put("idmensaje", p.get("idmensaje"));
    }

    /** ackmensaje (plt 215) and vistomensajes (plt 230): to the one device "t" names (uid or token). */
    private Object toDevice(User me, Map<String, String> p, String plt, String idsKey) throws JSONException {
        User to = st.userByToken(st.tokenOf(p.get("t")));
        if (to == null || !st.sharesGroup(me.uid, to.uid)) {
            return err("2");
        }
        st.push(to.token, msg("plt", plt, "rte", me.uid, "sala", p.get("sala"), idsKey, p.get(idsKey)));
        return ok();
    }

    // ---- helpers ----

    private List<String> mates(User me) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (String gid : me.groups) {
            s.addAll(st.group(gid).members);
        }
        s.remove(me.uid);
        return new ArrayList<>(s);
    }

    private static JSONObject ok() {
        return err("0");
    }

    private static JSONObject err(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        if (s != null) {
            for (String x : s.split(",")) {
                if (!x.trim().isEmpty()) {
                    l.add(x.trim());
                }
            }
        }
        return l;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String or999(String s) {
        return notBlank(s) ? s : "999";
    }

    private static String orKeep(String s, String old) {
        return notBlank(s) ? s : old;
    }
}
