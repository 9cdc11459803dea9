/*
 * Stores string-keyed maps as JSON text in private SharedPreferences and reads them back through
 * Gson. getMyConfig and saveMyConfig share the key "MyConfig" in the file of the same name, so a
 * saved map comes back whole on the next read. getMembersConfig reads "MembersConfig" from the
 * separate file "MemberConfig", which nothing here writes.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfigStore {

    public static HashMap<String, Object> getMembersConfig(Context context) {
        HashMap<String, Object> mem_conf = new HashMap<>();
        SharedPreferences shouldResetPrefs = context.getSharedPreferences("MemberConfig", Context.MODE_PRIVATE);
        if (shouldResetPrefs != null) {
            JSONObject hashMapConfig = new JSONObject();
            // The default is an empty JSON object, so an unset key yields an empty map instead of
            // null.
            String mem_conf_string = shouldResetPrefs.getString("MembersConfig", hashMapConfig.toString());

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>() {}.getType();

            // Values are typed Object, so Gson returns numbers as Double and nested objects as
            // maps.
            mem_conf = gson.fromJson(mem_conf_string, type);

        }return mem_conf;
    }

    public static HashMap<String, String> getMyConfig(Context context) {
        HashMap<String, String> conf = new HashMap<>();


        SharedPreferences shouldResetPrefs = context.getSharedPreferences("MyConfig", Context.MODE_PRIVATE);
        if (shouldResetPrefs != null) {

            String defaultConfig = (new JSONObject()).toString();


            String conf_string = shouldResetPrefs.getString("MyConfig", defaultConfig);


            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();


            conf = gson.fromJson(conf_string, type);

        }

        return conf;
    }
    public static void saveMyConfig(Context context, Map<String, String> configuracion) {
        SharedPreferences shouldResetPrefs = context.getSharedPreferences("MyConfig", Context.MODE_PRIVATE);
        if (shouldResetPrefs != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {}.getType();


            String confString = gson.toJson(configuracion);
            SharedPreferences.Editor editPrefs = shouldResetPrefs.edit();
            // The removal is committed on its own before the new value is put and committed again,
            // so each save makes two disk writes.
            editPrefs.remove("MyConfig").commit();

            editPrefs.putString("MyConfig", confString);
            editPrefs.commit();
        }
    }
}
