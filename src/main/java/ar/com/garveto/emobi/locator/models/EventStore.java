package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Local event log, kept like the chat rooms of MessageStore: one SharedPreferences file
 * ("eventos") with each event stored as JSON under its time in epoch milliseconds. A new event is
 * announced on EventBus as StringPair("nuevoEvento", key), which EventsFragment2 reloads on.
 */
public class EventStore {

    private static final String FILE = "eventos";

    /**
     * Stores an event of the given group and user, named with the user's stored username, and
     * posts "nuevoEvento".
     */
    public void storeEvent(Context context, String grupo, String userId, String tipo, String titulo, String descripcion, String t2, String t3) {
        long date = System.currentTimeMillis();
        JSONObject evento = new JSONObject();
        try {
            evento.put("userid", userId);
            evento.put("date", date);
            evento.put("group", grupo);
            evento.put("type", tipo);
            evento.put("username", new PreferencesStore().getName(context, userId));
            evento.put("text", titulo);
            evento.put("text1", descripcion);
            evento.put("text2", t2);
            evento.put("text3", t3);
        } catch (JSONException e) {
            Log.d("EventStore", "storeEvent JSONException " + e.getMessage());
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE, 0).edit();
        editor.putString(Long.toString(date), evento.toString());
        editor.commit();
        EventBus.getDefault().post(new StringPair("nuevoEvento", Long.toString(date)));
    }

    /**
     * Events of the active group, newest first. Entries that do not parse are skipped.
     */
    public ArrayList<EventItem> readEvents(Context context) {
        ArrayList<EventItem> eventos = new ArrayList<EventItem>();
        String grupoActivo = new PreferencesStore().getGrupoActivo(context);
        Map<String, ?> todos = context.getSharedPreferences(FILE, 0).getAll();
        // Keys are epoch milliseconds of the same length, so text order is time order.
        TreeMap<String, Object> ordenados = new TreeMap<String, Object>(todos);
        for (Map.Entry<String, Object> entry : ordenados.descendingMap().entrySet()) {
            try {
                JSONObject e = new JSONObject(entry.getValue().toString());
                if (!e.optString("group").equalsIgnoreCase(grupoActivo)) continue;
                eventos.add(new EventItem(e.optString("userid"), e.getLong("date"), e.optString("group"),
                        e.optString("type"), e.optString("username"), e.optString("text"),
                        e.optString("text1"), e.optString("text2"), e.optString("text3")));
            } catch (JSONException ex) {
                Log.d("EventStore", "readEvents skip key " + entry.getKey());
            }
        }
        return eventos;
    }

    /**
     * Removes the event stored under the given epoch-milliseconds text.
     */
    public void deleteEvent(Context context, String date) {
        context.getSharedPreferences(FILE, 0).edit().remove(date).commit();
    }
}
