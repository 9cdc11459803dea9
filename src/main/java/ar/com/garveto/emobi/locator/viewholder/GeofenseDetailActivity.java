/*
 * Creates a geofence at coordinates passed in the "lat" and "lng" intent extras. A map marks the
 * spot, preset buttons fill in a name, and the save button checks the plan limit and the name
 * before building a place map for PlacesRepository. onCreate routes the launch intent through
 * onNewIntent so the coordinate fields are set before the map callback parses them. Analytics
 * events go to both Amplitude and Firebase along the save path.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenseDetailActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    private FirebaseAnalytics analytics;
    /**
     * Kept as strings exactly as received. onMapReady parses them as doubles, so the extras must
     * hold decimal text.
     */
    private String latitude = "";
    private String longitude = "";

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The preset buttons only replace the name field with a localized label; they save
        // nothing.
        if (id == R.id.btn_house) {
            ((EditText) findViewById(R.id.editText)).setText(getString(R.string.casa), TextView.BufferType.EDITABLE);
        }
        if (id == R.id.btn_school) {
            ((EditText) findViewById(R.id.editText)).setText(getString(R.string.escuela), TextView.BufferType.EDITABLE);
        }
        if (id == R.id.btn_work) {
            ((EditText) findViewById(R.id.editText)).setText(getString(R.string.trabajo), TextView.BufferType.EDITABLE);
        }
        if (id == R.id.button_cancel) {
            finish();
        }
        if (id == R.id.button_save) {
            Amplitude.getInstance().logEvent("GeofenseDetailActivity_boton_nueva_geovalla");
            Bundle params = new Bundle();
            params.putString("na", "na");
            this.analytics.logEvent("GeofenseDetailAct_nueva_geovalla", params);
            // The place count is the number of top-level keys in the stored JSON object of group
            // places.
            String cant = new PlacesRepository().getGroupPlaces(this);
            // If the stored text doesn't parse as a JSON object, the count stays 3. A non-premium
            // user then can't save.
            Integer cantidad2 = Integer.valueOf(3);
            try {
                cantidad2 = Integer.valueOf(new JSONObject(cant).length());
            } catch (JSONException e) {
                Log.d("GeofenseDetailActivity", "!!!!!!!!!!!!!!!!! JSONException:" + e.toString());
            }
            Log.d("GeofenseDetailActivity", "cantidad:" + cantidad2);
            // Non-premium users may only save while they have at most one stored geofence
            if (getSharedPreferences("LOCATOR", 0).getBoolean("premium", Boolean.valueOf(false).booleanValue()) ? Boolean.valueOf(true) : cantidad2.intValue() <= 1 && cantidad2.intValue() >= 0) {
                String nombre = ((EditText) findViewById(R.id.editText)).getText().toString();
                // Names shorter than two characters are rejected, so "A" fails and "Ab" passes;
                // the single-space check is covered by the length test.
                if (nombre.equalsIgnoreCase(" ") || nombre.length() < 2) {
                    Toasty.error(getApplicationContext(), getString(R.string.debe_ingresar_un_nombre), 1, true).show();
                    Amplitude.getInstance().logEvent("GeofenseDetailAct_nueva_geovalla_si_fallo_nombre");
                    params.putString("na", "na");
                    this.analytics.logEvent("GeofenseDetailAct_geo_si_malname", params);
                    return;
                }
                Amplitude.getInstance().logEvent("GeofenseDetailAct_boton_nueva_geovalla_si");
                params = new Bundle();
                params.putString("na", "na");
                this.analytics.logEvent("GeofenseDetailAct_nueva_geo_si", params);
                Amplitude.getInstance().logEvent("nueva_geovalla");
                this.analytics.logEvent("nueva_geovalla", params);
                Log.d("wsxc", "Positivo:" + nombre);
                // The success toast appears before createPlace is called, so it does not reflect
                // the result of that call.
                Toasty.success(getApplicationContext(), getString(R.string.hecho), 1, true).show();
                Object lat = this.latitude;
                Object lng = this.longitude;
                Map<String, Object> map = new HashMap();
                map.put("lat", lat);
                map.put("lng", lng);
                map.put("n", nombre);
                // Keys: lat and lng hold the received strings, n is the name, r is a fixed 300 and
                // u is the current user id.
                map.put("r", Integer.valueOf(300));
                map.put("u", UserPrefs.getInstance().getUserId(this));
                Map<String, Object> geo = map;
                new PlacesRepository().createPlace(this, geo);
                new Date().getTime();
                UserPrefs.getInstance().getUserId(this);
                UserPrefs.getInstance().getUsername(this);
                UserPrefs.getInstance().getUserPhone(this);
                // Asks the Firebase Realtime Database client to reconnect after the place is
                // created.
                FirebaseDatabase.getInstance().goOnline();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofense_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.analytics = FirebaseAnalytics.getInstance(this);
        // Called before getMapAsync so latitude and longitude are filled before onMapReady can
        // run.
        onNewIntent(getIntent());
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        findViewById(R.id.btn_house).setOnClickListener(this);
        findViewById(R.id.btn_school).setOnClickListener(this);
        findViewById(R.id.btn_work).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_do_not_ask_again).setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            this.latitude = b.getString("lat");
            this.longitude = b.getString("lng");
            Log.d("GeofenseDetailActivity", "lat:" + this.latitude);
            Log.d("GeofenseDetailActivity", "lng:" + this.longitude);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // A missing or non-numeric extra makes parseDouble throw here.
        LatLng coordinate = new LatLng(Double.parseDouble(this.latitude), Double.parseDouble(this.longitude));
        MarkerOptions marker = new MarkerOptions();
        marker.position(coordinate);
        marker.title("-----");
        map.addMarker(marker);
        // The camera jumps to the marker at zoom 15 first; the later animations end at zoom 15
        // over one second.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 15.0f));
        map.animateCamera(CameraUpdateFactory.zoomIn());
        map.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 1000, null);
    }
}
