/*
 * Shows a group's saved geofence places on a Google Map and in a list, and drives creating,
 * editing and deleting them through a movable marker and circle that follow the camera center.
 * onCreateView wires the buttons and the list, onViewCreated starts the MapView, and onMapReady
 * (re-run by resetMapState) loads the places from GeofenceManager into markers, circles, grid
 * buttons and the adapter. Save and delete clicks send requests through EmobiApiHelper and disable
 * addGeofenceButton. The replies come back as StringPair events on EventBus; onMessageEvent stores
 * the outcome and rebuilds the map. The editing and creating flags, placeName, markerTitle and the
 * geofence* fields carry state from the click that starts an edit, through the camera callbacks,
 * to the later server reply.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ar.com.garveto.emobi.locator.GeofenceNameDialog;
import ar.com.garveto.emobi.locator.PlaceAlertAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.KeyValueRecord;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.maps.android.SphericalUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map, marker, camera, click and showcase listener. onMapReady registers this
 * instance for camera moves, camera idle and marker clicks. onCreateView and loadPlaces point
 * every button, including the generated place buttons, at the single onClick dispatcher, which
 * tells them apart by view id.
 */
public class PlacesFragment2 extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, View.OnClickListener, GoogleMap.OnMarkerClickListener, OnShowcaseEventListener, GoogleMap.OnCameraMoveListener {
    private OnFragmentInteractionListener listener;

    GoogleMap googleMap;
    MapView mapView;
    FloatingActionButton listVisibilityButton;
    ListView eventsList;
    /**
     * Backing list shared with placesAdapter. loadPlaces inserts one KeyValueRecord per place at
     * that place's index and resetMapState empties it, so each reload has to clear the list before
     * filling it or rows would repeat.
     */
    ArrayList<KeyValueRecord> geofenceItems;
    LinearLayout configGeofenceLayout;
    LinearLayout ll1Layout;
    LinearLayout addMoreLayout;
    LinearLayout ll2Layout;
    Button cancelEditButton;
    Button deleteButton;
    Button editNameButton;
    Button saveButton;
    Button cancelAddButton;
    Button radius150Button;
    Button radius300Button;
    Button radius500Button;
    Button addGeofenceButton;
    Button radius1kmButton;
    Button workButton;
    Button schoolButton;
    Button gymButton;
    Button clubButton;
    Button storeButton;
    Button testButton;
    /**
     * The grid of place buttons lives in the host activity's layout, not in this fragment's view.
     * Each user looks it up again through getActivity().findViewById(R.id.botonera2) before
     * touching it.
     */
    GridLayout botoneraGrid;
    RelativeLayout caritasLayout;
    private FirebaseAnalytics analytics;
    Boolean listVisible;
    private String placeName;
    /**
     * Camera target recorded by onCameraMove as the camera moves; saving uses it as the geofence
     * center. It stays null until the first recorded move, and the create path then sends no
     * request.
     */
    public LatLng lastCenter;
    /**
     * Star image decoded once in onCreate and reused as the picture inside every marker icon that
     * createMarkerIcon builds.
     */
    Bitmap starBitmap;
    /**
     * Premium flag read once from the LOCATOR preferences in onCreate. A later change to that
     * preference is not seen until the fragment is created again.
     */
    Boolean premium;
    /**
     * Id of the last place handled by the loadPlaces loop. editMarker uses it as the title and
     * snippet when it has to create the pending marker itself.
     */
    String lastPlaceId;
    /**
     * Each instance has its own adapter; each onCreateView replaces it.
     */
    private PlaceAlertAdapter placesAdapter;
    private FusedLocationProviderClient locationClient;
    /**
     * Radius in meters as text, set by the radius buttons and from a place button's tag. The
     * place-button branch of onClick parses it to size geofenceCircle, while saving reads the
     * circle's own radius instead.
     */
    private String radius;
    /**
     * geofenceId, geofenceRadius, geofenceLat, geofenceLng, alertsFlag, ownerId and nameText hold
     * a snapshot of the last save request. The create-reply handler writes exactly these values
     * into GeofenceManager, so they must be set before postPlaceCreate is sent and must still hold
     * the same values when PosTlugarcreate arrives.
     */
    private String geofenceId;
    private String geofenceRadius;
    private String geofenceLat;
    private String geofenceLng;
    private String alertsFlag;
    private String ownerId;
    /**
     * editing is true while the pending marker and circle should show and follow the camera
     * center. creating marks that the next save makes a new place rather than updating placeName.
     * Save, cancel and a successful delete set both back to false.
     */
    private Boolean editing = false;
    private Boolean creating = false;
    /**
     * Default label for the pending marker until a place is started or picked; button_cancel puts
     * it back to this value.
     */
    private String markerTitle  = "-";
    private String nameText = "-";
    /**
     * tourStep counts dismissed showcase steps for onShowcaseViewDidHide. Each handled button sets
     * actionFlag to 1, so onClick can treat a value still at 0 as a click on a generated place
     * button.
     */
    int tourStep = 0;
    int actionFlag = 0;

    /**
     * Interface with no methods; onAttach only checks that the host activity implements it.
     */
    public interface OnFragmentInteractionListener {

    }

    public PlacesFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics and the Maps SDK are set up here, before any view or map exists, because the
        // dialog callbacks, onMapReady and the marker icon code all use them later.
        analytics = FirebaseAnalytics.getInstance(getContext());
        MapsInitializer.initialize(getContext());
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        SharedPreferences prefs = getContext().getSharedPreferences( "LOCATOR", 0 );
        premium = prefs.getBoolean("premium", false);
        starBitmap = BitmapFactory.decodeResource(
                getContext().getResources(),
                R.drawable.ic_toggle_star_24);
    }



    /**
     * Renders a marker icon off-screen. It inflates the custom marker layout, puts the given
     * bitmap in the image and the name as white text on a black background, measures the view with
     * UNSPECIFIED specs so it takes its natural size, lays it out at that size and draws it into a
     * new ARGB_8888 bitmap of the same dimensions. It returns null when the layout's root has no
     * background drawable. Every caller passes the result straight to
     * BitmapDescriptorFactory.fromBitmap.
     */
    private Bitmap createMarkerIcon(Bitmap bmp, String nombre) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customMarkerView = inflater.inflate(R.layout.view_custom_markergeovallas, null);

        ImageView markerImageView = (ImageView) customMarkerView.findViewById(R.id.profile_image);
        markerImageView.setImageBitmap(bmp);
        markerImageView.setBackgroundColor(Color.rgb(255,255,255));
        TextView tv = (TextView) customMarkerView.findViewById(R.id.textView2);
        tv.setBackgroundColor(Color.rgb(0,0,0));
        tv.setTextColor(Color.rgb(255,255,255));

        tv.setText(nombre);
        // A view that is never attached has zero size until it is measured and laid out by hand.
        // Without these two calls getMeasuredWidth would return 0, and Bitmap.createBitmap rejects
        // a zero width.
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();

        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = customMarkerView.getBackground();
        // The background is drawn first and the view's content over it, so the image and label sit
        // on the layout's own background.
        if (drawable != null) {
            drawable.draw(canvas);
            customMarkerView.draw(canvas);
        } else
            return null;
        return returnedBitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView needs every lifecycle call forwarded by hand; this onDestroy pairs with the
        // onCreate(null) in onViewCreated. The pending Picasso request for picassoTarget is
        // cancelled as well, so its callback cannot run against a destroyed map.
        mapView.onDestroy();
        Picasso.get().cancelRequest(picassoTarget);
    }

    /**
     * Reads a string from this fragment's own PlacesFragment preferences file and returns "error"
     * when the key is absent. Callers test for that value rather than for null.
     */
    public String getPref(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("PlacesFragment", 0);
        String str = prefs.getString(name, "error");
        return str;
    }

    /**
     * Reduces the stored map type to one of two values. "Hibrido" is returned only when that is
     * what is stored, ignoring case; a stored "Calle", a missing key ("error") or any other text
     * gives "Calle". For example, a stored "HIBRIDO" yields "Hibrido" and a stored "Satelite"
     * yields "Calle".
     */
    public String getMapType(Context context) {
        String seleted = getPref(context, "tipoDeMapa");
        String returnStr = "Calle";
        if (seleted.equalsIgnoreCase("error")) {
            returnStr = "Calle";
        } else {
            if (seleted.equalsIgnoreCase("Calle")) {
                returnStr = "Calle";
            } else if (seleted.equalsIgnoreCase("Hibrido")) {
                returnStr = "Hibrido";
            }
        }
        return returnStr;
    }

    /**
     * Uses commit, which writes to disk before returning, unlike the apply calls used for the
     * LOCATOR preferences elsewhere in this class.
     */
    public void savePref(Context context, String name, String val) {
        SharedPreferences prefs = context.getSharedPreferences("PlacesFragment", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, val);
        editor.commit();
    }

    /**
     * Flips between street and hybrid. The choice is saved first and applied to the map only when
     * googleMap exists, so a toggle made before onMapReady still takes effect when onMapReady
     * reads the preference.
     */
    public void toggleMapType(Context context) {
        Log.d("PlacesFragment","TipoDeMapa INICIO");
        if (getMapType(context).equalsIgnoreCase("Calle")) {
            Log.d("PlacesFragment","TipoDeMapa actual calle");
            savePref(context, "tipoDeMapa", "Hibrido");
            Amplitude.getInstance().logEvent("mapFragment_cambio_tipo_mapa_a_Hibrido");
            if (googleMap != null) {
                Log.d("PlacesFragment","TipoDeMapa paso a hibrido");
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }
        else
        {
            Log.d("PlacesFragment","TipoDeMapa actual hibrido");
            savePref(context, "tipoDeMapa", "Calle");
            Amplitude.getInstance().logEvent("mapFragment_cambio_tipo_mapa_a_Calle");
            if (googleMap != null) {
                Log.d("PlacesFragment","TipoDeMapa paso a calle");
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    private void requestCurrentLocation() {
        // Moves the map to the last known location when the location client is available
        if (locationClient == null) {
            return;
        }
        // getLastLocation throws SecurityException when location permission is missing, which the
        // catch below absorbs. The completion listener is tied to the activity, so it is dropped
        // if the activity stops before the result arrives.
        try {
            locationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>()
            {
                @Override
                public void onComplete(@NonNull Task<Location> task) {

                    // A successful task can still hold a null location when no fix is cached; the
                    // camera then stays where it is. Zoom 15 matches the zoom used elsewhere in
                    // this class when centering on a single point.
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        if (location != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(location.getLatitude(), location.getLongitude()), 15));
                        }
                    } else {
                        Log.d("PlacesFragment", "Current location is null. Using defaults.");
                        Log.e("PlacesFragment", "Exception: %s", task.getException());
                    }
                }
            });
        } catch(SecurityException e) {
            Log.e("Exception: %s", e.getMessage(), e);
        }

    }

    /**
     * Chooses between the quick and the full edit layout from the shared "Lugar_modo" setting. In
     * quick mode ("facil", any case) it hides rows ll1 and ll2 and the delete button, then starts
     * a new geofence named by the "Lugar_agregar" setting. It does this only when editing is
     * false, so repeated calls from camera idle or the buttons do not restart an edit. Any other
     * value, including the "error" written by the cancel buttons, shows every control. It touches
     * views bound in onCreateView, so it must run after that.
     */
    public void enterEditMode() {
        Log.d("PlacesFragment","ejecutarbarraEjecutar  DENTRO DEL FRAGMENT modoEdicion() ");
        PreferencesStore ps = new PreferencesStore();

        if (ps.getComun(getContext(), "Lugar_modo").equalsIgnoreCase("facil")) {
            if (this.editing == true) {
                Log.d("PlacesFragment","WizardLugarActivity Ya estaba, entonces NO inicio edicion facil");
            } else {
                Log.d("PlacesFragment","WizardLugarActivity CHURILUX inicio edicion facil");
                ll1Layout.setVisibility(View.GONE);
                ll2Layout.setVisibility(View.GONE);
                cancelEditButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                markerTitle = ps.getComun(getContext(),"Lugar_agregar");
                editNameButton.setText(markerTitle);
                startNewGeofence(markerTitle);
                EventBus.getDefault().post(new StringPair("CambioNombreGeovalla", markerTitle));
            }
        } else{
            Log.d("PlacesFragment","WizardLugarActivity CHURILUX inicio edicion normal");
            ll1Layout.setVisibility(View.VISIBLE);
            ll2Layout.setVisibility(View.VISIBLE);
            cancelEditButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Waits for the map before entering edit mode. A Handler on the calling thread's looper checks
     * every 600 ms and calls enterEditMode once onMapReady has set googleMap. The first check runs
     * 600 ms after the call, not at once.
     */
    public void enterEditModeDelayed() {
        Log.d("PlacesFragment", "ejecutarbarraEjecutar  DENTRO DEL FRAGMENT modoEdicion2() ");

        // Retries every 600 ms until the map is ready
        Handler handler = new Handler();
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {

                if (googleMap != null) {
                    Log.d("PlacesFragment", "ejecutarbarraEjecutar  DENTRO DEL FRAGMENT modoEdicion2() mapfragment no null ");
                    handler.removeCallbacks(this);
                    enterEditMode();
                } else {
                    Log.d("PlacesFragment", "ejecutarbarraEjecutar  fragment2   DENTRO DEL FRAGMENT modoEdicion2() mapfragment ES NULL");
                    handler.postDelayed(this, 600);
                }
            }
        };
        handler.postDelayed(runnableCode, 600);
    }

    /**
     * Throws a RuntimeException when the host activity does not implement
     * OnFragmentInteractionListener, so the fragment can only be placed in such an activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * MapView needs onLowMemory forwarded like its other lifecycle calls.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Limits EventBus delivery to the started state: registered here and unregistered in onStop.
     * Ordinary EventBus posts are not queued, so replies posted while the fragment is stopped
     * never reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.d("PlacesFragment","Refrescar onStop()");
    }

    /**
     * Single EventBus entry point, run on the main thread because it changes views and map
     * objects. Handled events carry their kind in second and their payload in first. Each matching
     * branch runs in turn, and the whole body is skipped when the fragment has no context. The
     * four PosTlugar* kinds carry a JSON server reply whose "error" field is compared as text: "0"
     * applies the change, "13" shows the is_not_admin toast with the user's name, and any other
     * code only re-enables addGeofenceButton.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
        Log.d("PlacesFragment","PlacesFragmentPL WizardLugarActivity FlujoPL onMessageEvent message->" + event.first);
        Log.d("PlacesFragment","PlacesFragmentPL WizardLugarActivity FlujoPL onMessageEvent origen->" + event.second);
        if(getContext()!=null)
        {
            // The kind "ordenBarraLocatorPL" with payload "2" recenters the camera on the last
            // known location; other payloads of that kind are ignored.
            if(event.second.equalsIgnoreCase("ordenBarraLocatorPL") && event.first.equalsIgnoreCase("2"))
            {
                requestCurrentLocation();
                Log.d("PlacesFragment", "WizardLugarActivity modoedicion desde onMessageEvent");
            }

            // Opens for editing each loaded marker whose tag equals the payload id, ignoring case;
            // the tags are the place ids set in loadPlaces. For example, a payload equal to a
            // stored place id matches the marker built for that id and calls editMarker on it.
            if(event.second.equalsIgnoreCase("editarGeofense"))
            {
                Log.d("customAdapterMapList","Busco-> key->"+event.first);
                for(int i=0;i<markers.size();i++)
                {
                    if(markers.get(i).getTag().toString().equalsIgnoreCase(event.first))
                    {
                        Log.d("customAdapterMapList","ENCONTRE-> key->"+event.first);
                        editMarker(markers.get(i));
                    }
                }
            }
            // Redraws the pending marker's icon with the payload as its new label; nothing happens
            // when no pending marker exists yet.
            if(event.second.equalsIgnoreCase("CambioNombreGeovalla"))
            {
                if (pendingMarker != null) {
                    pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,event.first.toString())));
                }
            }

            // Delete reply. addGeofenceButton is re-enabled before the code is checked, so a
            // rejected delete still lets the user start another action.
            if(event.second.equalsIgnoreCase("PosTlugardelete")) {
                try
                {
                    JSONObject respuesta = new JSONObject(event.first.toString());
                    try
                    {
                        String error = (String) respuesta.get("error");
                        Log.d("PlacesFragment", " MessageEvent-> error: " + error);

                        addGeofenceButton.setEnabled(true);
                        if(error.equalsIgnoreCase("13"))
                        {
                            EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                            Toasty.error(getContext(), UserPrefs.getInstance().getUsername(getContext())+" "+getContext().getString(R.string.is_not_admin), Toast.LENGTH_LONG, true).show();
                        }

                        if(error.equalsIgnoreCase("0"))
                        {
                            EventBus.getDefault().post(new StringPair("exitoLoadToast",""));


                        // On success, removes each file in the app's shared_prefs directory whose
                        // name starts with "lugar_" + placeName + ".". Android stores each
                        // SharedPreferences set as <name>.xml in that directory, so this removes
                        // the set named "lugar_" + placeName. The trailing dot keeps id "a1" from
                        // also matching a file named "lugar_a12.xml".
                        File folder = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs/");
                        File[] listOfFiles = folder.listFiles();
                        for (File file : listOfFiles)
                        {
                            if (file.getName().startsWith("lugar_" + placeName + ".")) {
                                Log.d("PlacesFragment","FlujoPL BORRAR Lugar geovalla PL delete  --------------------->"+ file.getName());
                                file.delete();
                            }
                        }
                        // Announces which place went away, leaves edit mode, shows the list again
                        // and rebuilds the map from the places that remain stored.
                        EventBus.getDefault().post(new StringPair("lugarDelete", placeName));

                        creating = false;
                        editing = false;

                        configGeofenceLayout.setVisibility(View.GONE);
                        listVisibilityButton.setImageResource(R.drawable.com_facebook_close);
                        eventsList.setVisibility(View.VISIBLE);
                        caritasLayout.setVisibility(View.VISIBLE);
                        PreferencesStore ps = new PreferencesStore();
                        ps.putComun(getContext(),"listaLugaresVisible","visible");
                        resetMapState();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            // Create reply. On "0" the place is stored locally from the snapshot fields filled
            // when save was pressed, not from the reply itself. The new id is then announced as
            // GeofencesAlta and the map is rebuilt.
            if(event.second.equalsIgnoreCase("PosTlugarcreate")) {
                Log.d("PlacesFragment","lugarCreate  WizardLugarActivity MessageEvent-> mensaje->" +event.first.toString());
                try
                {
                    JSONObject respuesta = new JSONObject(event.first.toString());
                    try
                    {
                        String error = (String) respuesta.get("error");
                        Log.d("PlacesFragment"," WizardLugarActivity lugarCreate MessageEvent-> error->" + error);

                        addGeofenceButton.setEnabled(true);
                        if(error.equalsIgnoreCase("13"))
                        {
                            Log.d("PlacesFragment", "lugarCreate muestro error");
                            EventBus.getDefault().post(new StringPair("errorLoadToast",""));

                            Toasty.error(getContext(), UserPrefs.getInstance().getUsername(getContext())+" "+getContext().getString(R.string.is_not_admin), Toast.LENGTH_LONG, true).show();


                        }
                        if(error.equalsIgnoreCase("0"))
                        {
                            Log.d("PlacesFragment","WizardLugarActivity lugarCreate operacion confirmada");
                            EventBus.getDefault().post(new StringPair("exitoLoadToast",""));


                            String idLugar = geofenceId;
                            GeofenceManager gm = new GeofenceManager();
                            gm.setGrupo(getContext(),idLugar, ownerId, true);
                            gm.setLatitud(getContext(),idLugar, geofenceLat, true);
                            gm.setLongitud(getContext(),idLugar,geofenceLng, true);
                            gm.setNombre(getContext(),idLugar, nameText, true);
                            gm.setRadio(getContext(),idLugar, geofenceRadius, true);
                            gm.setAlertasHabilitadas(getContext(),idLugar, alertsFlag, true);

                            Toasty.success(getContext(), "Ok", Toast.LENGTH_LONG, true).show();
                            EventBus.getDefault().post(new StringPair("GeofencesAlta",idLugar));

                            // After the rebuild, quick mode swaps the list panel for the add-more
                            // panel so the user can pick another category; other modes leave the
                            // list shown.
                            resetMapState();
                            PreferencesStore ps = new PreferencesStore();
                            if(ps.getComun(getContext(), "Lugar_modo").equalsIgnoreCase("facil"))
                            {
                                Log.d("PlacesFragment","WizardLugarActivity geovalla creada OK -->modo edicion facil-> muestro agregar mas");
                                caritasLayout.setVisibility(View.GONE);
                                addMoreLayout.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Log.d("PlacesFragment"," WizardLugarActivity lugarCreate error JSONException"+e);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("PlacesFragment"," WizardLugarActivity lugarCreate jsonmessage JSONException"+e);
                }
            }

            // Update reply. Unlike the create reply, the stored values come from the reply itself
            // (alertas, lat, lng, radio, nombre, idlugar). A missing field throws JSONException,
            // which skips the remaining writes and posts errorLoadToast.
            if(event.second.equalsIgnoreCase("PosTlugarupdate")) {
                Log.d("PlacesFragment","lugarUpdate MessageEvent-> mensaje->" +event.first.toString());

                try
                {
                    JSONObject respuesta = new JSONObject(event.first.toString());
                    try
                    {
                        String error = (String) respuesta.get("error");
                        Log.d("PlacesFragment","lugarUpdate MessageEvent-> error->" + error);

                        addGeofenceButton.setEnabled(true);
                        if(error.equalsIgnoreCase("13"))
                        {
                            Log.d("PlacesFragment", "lugarUpdate muestro error");
                            EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                            Toasty.error(getContext(), UserPrefs.getInstance().getUsername(getContext())+" "+getContext().getString(R.string.is_not_admin), Toast.LENGTH_LONG, true).show();
                        }
                        if(error.equalsIgnoreCase("0"))
                        {
                            Log.d("PlacesFragment","lugarUpdate operacion confirmada");
                            EventBus.getDefault().post(new StringPair("exitoLoadToast",""));

                            String listaSuscripciones = (String) respuesta.get("alertas");
                            String latGeo = (String) respuesta.get("lat");
                            String lonGeo = (String) respuesta.get("lng");
                            String rGeo = (String) respuesta.get("radio");
                            String nomGeo = (String) respuesta.get("nombre");
                            String grupoGeo = (String) respuesta.get("grupo");
                            String idLugar = (String) respuesta.get("idlugar");

                            new GroupStore().getActiveGroup(getContext());

                            GeofenceManager gm = new GeofenceManager();
                            // Alerts count as enabled when the subscription text contains the
                            // current user id anywhere as a substring. For example, alertas
                            // "u3,u7" with user id "u7" stores "si", and alertas "u3" stores "no".
                            if(listaSuscripciones.contains(UserPrefs.getInstance().getUserId(getContext())))
                            {
                                Log.d("PlacesFragment","lugarUpdate ALERTA SI");
                                gm.setAlertasHabilitadas(getContext(),idLugar, "si", true);
                            }
                            else
                            {
                                Log.d("PlacesFragment","lugarUpdate ALERTA NO");
                                gm.setAlertasHabilitadas(getContext(),idLugar, "no", true);
                            }
                            gm.setAlertasSuscriptos(getContext(),idLugar, listaSuscripciones, true);
                            gm.setLatitud(getContext(),idLugar, latGeo, true);
                            gm.setLongitud(getContext(),idLugar,lonGeo, true);
                            gm.setNombre(getContext(),idLugar, nomGeo, true);
                            gm.setRadio(getContext(),idLugar, rGeo, true);

                            // This notifies the adapter of this instance's current view.
                            placesAdapter.notifyDataSetChanged();
                            Toasty.success(getContext(), "Ok", Toast.LENGTH_LONG, true).show();
                            EventBus.getDefault().post(new StringPair("GeofencesModificacion",idLugar));
                            resetMapState();

                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                }
            }

            // Alert-subscription reply. It runs the same checks as the update reply but stores
            // only the subscription list and the derived enabled flag; position, name and radius
            // stay as they were.
            if(event.second.equalsIgnoreCase("PosTlugarupdatealertas")) {
                Log.d("PlacesFragment","xFCMplt300 lugarUpdatealertas MessageEvent-> mensaje->" +event.first.toString());
                try
                {
                    JSONObject respuesta = new JSONObject(event.first.toString());
                    try
                    {
                        String error = (String) respuesta.get("error");
                        Log.d("PlacesFragment","lugarUpdatealertas MessageEvent-> error->" + error);

                        addGeofenceButton.setEnabled(true);
                        if(error.equalsIgnoreCase("13"))
                        {
                            Log.d("PlacesFragment", "lugarUpdatealertas muestro error");
                            EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                            Toasty.error(getContext(), UserPrefs.getInstance().getUsername(getContext())+" "+getContext().getString(R.string.is_not_admin), Toast.LENGTH_LONG, true).show();
                        }
                        if(error.equalsIgnoreCase("0"))
                        {
                            EventBus.getDefault().post(new StringPair("exitoLoadToast",""));

                            String listaSuscripciones = (String) respuesta.get("alertas");

                            String idLugar = (String) respuesta.get("idlugar");
                            Log.d("PlacesFragment","xFCMplt300 lugarUpdatealertas operacion confirmada idlugar:"+idLugar);

                            new GroupStore().getActiveGroup(getContext());

                            GeofenceManager gm = new GeofenceManager();
                            if(listaSuscripciones.contains(UserPrefs.getInstance().getUserId(getContext())))
                            {
                                Log.d("PlacesFragment","xFCMplt300 lugarUpdate ALERTA SI");
                                gm.setAlertasHabilitadas(getContext(),idLugar, "si", true);
                            }
                            else
                            {
                                Log.d("PlacesFragment","xFCMplt300 lugarUpdate ALERTA NO");
                                gm.setAlertasHabilitadas(getContext(),idLugar, "no", true);
                            }
                            gm.setAlertasSuscriptos(getContext(),idLugar, listaSuscripciones, true);

                            placesAdapter.notifyDataSetChanged();
                            Toasty.success(getContext(), "Ok", Toast.LENGTH_LONG, true).show();
                            EventBus.getDefault().post(new StringPair("GeofencesModificacion",idLugar));
                            resetMapState();

                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    EventBus.getDefault().post(new StringPair("errorLoadToast",""));
                }
            }

        }
    }
    /**
     * Set on the first camera-idle callback, so onCameraIdle enters edit mode only once per
     * fragment instance; resetMapState does not clear it.
     */
    Boolean cameraIdled = false;

    @Override
    public void onCameraIdle() {
        Log.d("PlacesFragment","WizardLugarActivity onCameraIdle INICIO");
        if(cameraIdled == false)
        {
            enterEditMode();
            cameraIdled = true;
        }

    }

    /**
     * Keeps the pending marker and circle on the camera center while the user pans, and records
     * that center in lastCenter, which save later uses as the place's position. lastCenter is not
     * updated only when both objects are recreated while not editing. The two objects are visible
     * only while editing is true. When either one is missing (on the first move, or after
     * resetMapState nulled them), both are recreated at the center, the circle with a 300 m
     * radius. For example, after startNewGeofence sets editing and zooms out, the first move
     * creates both and shows them.
     */
    @Override
    public void onCameraMove() {
        Log.d("PlacesFragment","WizardLugarActivity onCameraMove INICIO");
        if(pendingMarker != null && geofenceCircle !=null) {
            Log.d("PlacesFragment","WizardLugarActivity onCameraMove no null");

            if (this.editing) {
                Log.d("PlacesFragment","WizardLugarActivity onCameraMove no null editando");
                lastCenter = googleMap.getCameraPosition().target;
                pendingMarker.setPosition(lastCenter);
                geofenceCircle.setCenter(lastCenter);
                pendingMarker.setVisible(true);
                geofenceCircle.setVisible(true);
            } else {
                Log.d("PlacesFragment","WizardLugarActivity onCameraMove no null no editando");
                lastCenter = googleMap.getCameraPosition().target;
                pendingMarker.setPosition(lastCenter);
                geofenceCircle.setCenter(lastCenter);
                pendingMarker.setVisible(false);
                geofenceCircle.setVisible(false);
            }
        } else {
            Log.d("PlacesFragment","WizardLugarActivity onCameraMove null");
            pendingMarker = googleMap.addMarker(new MarkerOptions().position(googleMap.getCameraPosition().target).title(markerTitle).icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle))).snippet(markerTitle));
            geofenceCircle = googleMap.addCircle(new CircleOptions().center(googleMap.getCameraPosition().target).radius(300).strokeColor(Color.RED).fillColor(0x5500FF00));
            if (this.editing) {
                Log.d("PlacesFragment","WizardLugarActivity onCameraMove null editando");
                lastCenter = googleMap.getCameraPosition().target;
                pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle)));
                pendingMarker.setPosition(lastCenter);
                geofenceCircle.setCenter(lastCenter);
                pendingMarker.setVisible(true);
                geofenceCircle.setVisible(true);
            } else {
                Log.d("PlacesFragment","WizardLugarActivity onCameraMove null no editando");
                pendingMarker.setVisible(false);
                geofenceCircle.setVisible(false);
            }
        }
    }

    /**
     * Clears the place grid, the map and the place list, then reloads everything by calling
     * onMapReady again, which reapplies the map type, registers the listeners again and runs
     * loadSavedPlaces. The pending marker and circle are nulled because googleMap.clear() removes
     * them from the map, and onCameraMove recreates them only when they are null. It relies on
     * googleMap having already been delivered.
     */
    private void resetMapState()
    {
        botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
        botoneraGrid.removeAllViews();
        if(googleMap !=null)
        {
            googleMap.clear();
        }
        pendingMarker = null;
        geofenceCircle = null;
        geofenceItems.clear();
        placesAdapter.notifyDataSetChanged();
        onMapReady(googleMap);
    }

    /**
     * Returns true in every case, which marks the click as handled, so the map neither opens an
     * info window nor recenters on its own. A click on the pending marker is ignored; any other
     * marker opens for editing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (marker.equals(pendingMarker)) {
            return true;
        }
        editMarker(marker);
        return true;
    }

    /**
     * Opens the create panel for a new place named n, or with the localized "nueva" label when n
     * is empty. It sets creating and editing, resets the radius text to 300, hides the list and
     * stores "noVisible" for listaLugaresVisible so the list toggle starts from the matching
     * state. The zoom-out at the end moves the camera, which fires onCameraMove and makes the
     * pending marker and circle appear at the center. googleMap must already be set.
     */
    public void startNewGeofence(String n)
    {
        if(!premium)
        {
            int limiteDeGeofencesAlcanzado = placeCount;
        }

        creating = true;
        if (n.equalsIgnoreCase("")) {
            placeName = getString(R.string.nueva);
            markerTitle = getString(R.string.nueva);
        } else {
            placeName = n;
            markerTitle = n;
        }
        radius = "300";
        actionFlag = 1;
        configGeofenceLayout.setVisibility(View.VISIBLE);

        configGeofenceLayout.bringToFront();
        listVisibilityButton.setImageResource(R.drawable.barrra_lugaresok);
        eventsList.setVisibility(View.GONE);
        caritasLayout.setVisibility(View.GONE);
        PreferencesStore ps = new PreferencesStore();
        ps.putComun(getContext(),"listaLugaresVisible","noVisible");
        this.editing = true;

        CameraUpdate cu = CameraUpdateFactory.zoomOut();

        googleMap.animateCamera(cu);
    }

    /**
     * Opens an existing place for editing from its map marker. It does nothing while
     * addGeofenceButton is disabled, which is the case between pressing save or delete and the
     * server reply, so an edit cannot start while a request is pending. The marker's snippet (the
     * place id set in loadPlaces) becomes placeName and its title becomes the label. The camera
     * then animates to the marker at zoom 14, and the resulting camera moves carry the pending
     * marker and circle onto it.
     */
    public void editMarker(Marker m)
    {
        Log.d("PlacesFragment", "Marker Title:" + m.getTitle());
        Log.d("PlacesFragment", "Marker Snippet:" + m.getSnippet());

        if( addGeofenceButton.isEnabled() ) {
            Log.d("PlacesFragment", "onMarkerClick puedo editar");

            editing = true;
            placeName = m.getSnippet();
            markerTitle = m.getTitle();
            radius = "300";
            configGeofenceLayout.setVisibility(View.VISIBLE);

            configGeofenceLayout.bringToFront();
            listVisibilityButton.setImageResource(R.drawable.barrra_lugaresok);
            eventsList.setVisibility(View.GONE);
            caritasLayout.setVisibility(View.GONE);
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"listaLugaresVisible","noVisible");

            if(pendingMarker==null)
            {
                pendingMarker = googleMap.addMarker(new MarkerOptions().position(googleMap.getCameraPosition().target).title(lastPlaceId).icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle))).snippet(lastPlaceId));
                pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle)));
            }
            else
            {
                pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle)));
            }

            // A high z-index draws the pending marker above the saved place's own marker, which
            // sits at the same spot once the camera arrives.
            pendingMarker.setZIndex(100);
            editNameButton.setText(m.getTitle());
            CameraPosition.Builder posicionarMapa = new CameraPosition.Builder();
            posicionarMapa.target(m.getPosition());
            posicionarMapa.zoom(14);
            final CameraPosition cameraPosition = posicionarMapa.build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            Log.d("PlacesFragment","onMarkerClick NO puedo editar");
        }

    }
    /**
     * The movable marker and circle used while placing or editing a place. onCameraMove creates
     * them lazily, editMarker and the place-button branch of onClick create them when missing, and
     * resetMapState sets both back to null after clearing the map.
     */
    public Marker pendingMarker = null;
    public Circle geofenceCircle = null;
    /**
     * Number of comma-separated place ids counted by the last loadPlaces call; -1 until the first
     * load.
     */
    int placeCount=-1;
    private Target picassoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {

            LatLng perth = new LatLng(-34.5813433,-58.4110741);

            final Marker markerPerth = googleMap.addMarker(new MarkerOptions()
                    .position(perth)
                    .title("pepe4")
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                    .snippet("pepe4"));
            markers.add(markerPerth);

            LatLng perth2 = new LatLng(-34.5853433,-58.4150741);
            googleMap.addMarker(new MarkerOptions()
                    .position(perth2)
                    .title("pepe5")
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(bmp,"ytre")))
                    .snippet("pepe5"));
            markers.add(markerPerth);

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (final Marker m : markers) {
                bounds.include(m.getPosition());
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(),150);
            googleMap.moveCamera(cu);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
    /**
     * Place markers added by loadPlaces, each tagged with its place id; the editarGeofense event
     * searches this list by tag. loadPlaces empties it before refilling it.
     */
    public ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Runs when the MapView delivers the map and again from resetMapState. It applies the saved
     * map type; only hybrid needs setting, since the map starts as normal. The location layer and
     * an initial recenter are turned on only when fine location permission is granted or the
     * device runs API 22 or lower, where permissions are granted at install. It then registers
     * this fragment as camera and marker listener and loads the saved places. The
     * MissingPermission suppression covers setMyLocationEnabled, which is reached only in the else
     * branch of the permission check.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap gMap) {
        MapsInitializer.initialize(getContext());
        Log.d("PlacesFragment","onMapReady");
        googleMap = gMap;
        if (getMapType(getContext()).equalsIgnoreCase("Hibrido")) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        int permissionState = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT>22) {
            Log.d("historyFragment","NO TIENE PERMISOS");
        } else {
            Log.d("historyFragment","TIENE PERMISOS");
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

            requestCurrentLocation();
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraIdleListener(this);


        loadSavedPlaces();
        Log.d("PlacesFragment", "WizardLugarActivity modoedicion desde onMapReady");
    }

    /**
     * Starts the guided tour with the map view as its first target. tourStep is reset to 0 so each
     * run begins from the start, and each later step comes from onShowcaseViewDidHide.
     */
    private void showTour(View v)
    {
        tourStep = 0;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
        builder.setStyle(R.style.CustomShowcaseTheme3);

        builder.setContentTitle(getString(R.string.tour_places_t00));
        builder.setContentText(getString(R.string.tour_places_00));
        builder.setTarget(new ViewTarget(v.findViewById(R.id.map)));

        builder.setShowcaseEventListener(this);
        builder.build();
    }

    /**
     * One dispatcher for every button. actionFlag starts at 0 and each branch for a known id sets
     * it to 1 (button_add_geofence does so through startNewGeofence). A view that matched none of
     * them is therefore taken to be a generated place button whose tag holds its data. The
     * branches are independent ifs, not else-ifs, and a final block decides whether the place grid
     * stays visible.
     */
    @Override
    public void onClick(View view) {

        int opcion = view.getId();
        actionFlag = 0;
        analytics = FirebaseAnalytics.getInstance(getContext());

        // The five category buttons (gym, store, club, school, work) store their localized label
        // under "Lugar_agregar" and call enterEditMode, which in quick mode starts a new geofence
        // with that label. For example, pressing button_gimnasio in quick mode while editing is
        // false starts a place labeled with R.string.Gym.
        if(opcion == R.id.button_gimnasio)
        {
            actionFlag = 1;
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_agregar",getString(R.string.Gym));
            addMoreLayout.setVisibility(View.GONE);
            enterEditMode();
        }

        if(opcion == R.id.button_tienda)
        {
            actionFlag = 1;
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_agregar",getString(R.string.Store));
            addMoreLayout.setVisibility(View.GONE);
            enterEditMode();
        }

        if(opcion == R.id.button_club)
        {
            actionFlag = 1;
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_agregar",getString(R.string.Club));
            addMoreLayout.setVisibility(View.GONE);
            enterEditMode();
        }

        if(opcion == R.id.button_escuela)
        {
            actionFlag = 1;
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_agregar",getString(R.string.escuela));
            addMoreLayout.setVisibility(View.GONE);
            enterEditMode();
        }

        if(opcion == R.id.button_trabajo)
        {
            actionFlag = 1;
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_agregar",getString(R.string.trabajo));
            addMoreLayout.setVisibility(View.GONE);
            enterEditMode();
        }

        // Leaves quick mode by writing "error" to "Lugar_modo", so the enterEditMode call that
        // follows shows the full set of edit controls.
        if(opcion == R.id.button_cancelar)
        {
            actionFlag = 1;
            addMoreLayout.setVisibility(View.GONE);
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_modo","error");
            Log.d("PlacesFragment","wizardLugaresFragmentPL CHURILUX error");
            enterEditMode();
        }

        // Rebuilds the place grid and the map from stored data without changing the edit flags.
        if(opcion == R.id.button_test)
        {
            botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
            botoneraGrid.removeAllViews();
            resetMapState();
            actionFlag = 1;
        }

        // Sends the delete for placeName, the id of the place being edited. addGeofenceButton
        // stays disabled until the PosTlugardelete reply re-enables it, which also blocks
        // editMarker in the meantime; the reply handler does the local cleanup.
        if(opcion == R.id.button_delete)
        {
            addGeofenceButton.setEnabled(false);
            EventBus.getDefault().post(new StringPair("mostrarLoadToast",""));
            Amplitude.getInstance().logEvent("borra_geovalla");
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("borra_geovalla", bundle);



            Log.d("PlacesFragment","Borro: " + placeName + " ->" + markerTitle);
            actionFlag = 1;

            EmobiApiHelper emobi = new EmobiApiHelper();
            emobi.postPlaceDelete(getContext(),placeName);

        }

        // Abandons the edit. It switches to normal mode (so enterEditMode shows every control),
        // restores the default marker label, clears both flags, hides the config panel, shows the
        // list and rebuilds the map so the pending marker and circle disappear.
        if(opcion == R.id.button_cancel)
        {
            addMoreLayout.setVisibility(View.GONE);
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"Lugar_modo","error");
            Log.d("PlacesFragment","wizardLugaresFragmentPL CHURILUX error");
            enterEditMode();
            markerTitle = "-";

            creating = false;
            editing = false;

            actionFlag = 1;
            configGeofenceLayout.setVisibility(View.GONE);

            listVisibilityButton.setImageResource(R.drawable.com_facebook_close);
            eventsList.setVisibility(View.VISIBLE);
            caritasLayout.setVisibility(View.VISIBLE);
            ps.putComun(getContext(),"listaLugaresVisible","visible");
            botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
            botoneraGrid.removeAllViews();
            resetMapState();

        }

        // Save disables addGeofenceButton until a reply re-enables it, shows the loading toast,
        // and then branches on creating. The create branch builds a new id and sends
        // postPlaceCreate; the edit branch sends postPlaceUpdate for placeName. Either way the
        // panel closes and resetMapState runs at once, before any reply arrives, and the reply
        // handlers rebuild the map again once the change is confirmed.
        if(opcion == R.id.button_save)
        {
            addGeofenceButton.setEnabled(false);
            EventBus.getDefault().post(new StringPair("mostrarLoadToast",""));
            if(creating)
            {
                Amplitude.getInstance().logEvent("nueva_geovalla");
                Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analytics.logEvent("nueva_geovalla", bundle);

                if (pendingMarker != null) {
                    pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,editNameButton.getText().toString())));
                }

                FirebaseAuth.getInstance();

                // Without a recorded camera center, no id is built and no request is sent; the
                // panel still closes below.
                if (lastCenter != null) {

                    String id_group = new GroupStore().getActiveGroup(getContext());
                    String id_user = UserPrefs.getInstance().getUserId(getContext());

                    String id_time = String.valueOf(new Date().getTime()/1000);
                    GeofenceManager gm = new GeofenceManager();

                    String id_app = gm.generateRandomString(6);
                    // The new place id joins the active group, the user id, the current Unix time
                    // in seconds and a 6-character random string with underscores. For example,
                    // group "g1", user "u7" and random "ab12cd" give "g1_u7_<seconds>_ab12cd". The
                    // random part makes a clash between two places saved in the same second
                    // unlikely.
                    String idLugar = id_group + "_" +id_user + "_" + id_time + "_" + id_app;
                    Log.d("PlacesFragment"," GeofenceBR  Grabo geofense idLugar->"+idLugar);
                    Boolean limiteDeGeofencesAlcanzado = gm.isAlertLimitExceeded(getContext());

                    // The radius is read from the circle as a double, so a 300 m circle is stored
                    // as "300.0", with "500" as the fallback when no circle exists. This radius is
                    // written locally before the request is sent, while the other fields are
                    // written only after a successful reply.
                    if (this.geofenceCircle != null) {
                        gm.setRadio(getContext(),idLugar, String.valueOf(this.geofenceCircle.getRadius()), true);
                    } else {
                        gm.setRadio(getContext(),idLugar, "500", true);
                    }

                    String radio = "500";
                    if (this.geofenceCircle != null) {
                        radio = String.valueOf(this.geofenceCircle.getRadius());
                    }

                    String id_place = idLugar;
                    geofenceId = id_place;
                    ownerId = id_group;
                    nameText = editNameButton.getText().toString();
                    geofenceRadius = radio;
                    geofenceLat = String.valueOf(lastCenter.latitude);
                    geofenceLng = String.valueOf(lastCenter.longitude);

                    // When GeofenceManager reports the alert limit exceeded, the place is created
                    // with alerts off ("no"); otherwise alerts are on ("si"). The value goes into
                    // the request and into alertsFlag for the reply handler.
                    if (limiteDeGeofencesAlcanzado) {
                        Log.d("PlacesFragment"," comprobarLimiteAlertasSuperado EDICION GUARDO NO ALERTA(true)");
                        alertsFlag = "no";
                    } else {
                        Log.d("PlacesFragment"," comprobarLimiteAlertasSuperado EDICION GUARDO SI ALERTA(false)");
                        alertsFlag = "si";
                    }

                    EmobiApiHelper emobi = new EmobiApiHelper();
                    // The create request is sent only when a circle exists, since the circle's
                    // radius is part of the request.
                    if (this.geofenceCircle != null) {
                        emobi.postPlaceCreate(getContext(),id_place,editNameButton.getText().toString(),id_group,String.valueOf(lastCenter.latitude),String.valueOf(lastCenter.longitude),String.valueOf(this.geofenceCircle.getRadius()),alertsFlag);
                    }

                }
                Date date = new Date();
                long timeStamp = date.getTime();

                creating = false;
                editing = false;
                configGeofenceLayout.setVisibility(View.GONE);

                listVisibilityButton.setImageResource(R.drawable.com_facebook_close);
                eventsList.setVisibility(View.VISIBLE);
                caritasLayout.setVisibility(View.VISIBLE);
                PreferencesStore ps = new PreferencesStore();
                ps.putComun(getContext(),"listaLugaresVisible","visible");
            } else {
                if (googleMap != null) {

                    Amplitude.getInstance().logEvent("edita_geovalla");
                    Bundle bundle = new Bundle();
                    bundle.putString("na", "na");
                    analytics.logEvent("edita_geovalla", bundle);


                    Log.d("PlacesFragment","ES VIEJA");
                    Log.d("PlacesFragment","guardo: " + placeName + " ->" + markerTitle + " n:" + editNameButton.getText() + " radio" + radius + " centro:" + googleMap.getCameraPosition().target.toString());

                    // The update sends the alert value already stored for the place unchanged,
                    // together with the new name, center and radius. The center is lastCenter, the
                    // last camera target recorded by onCameraMove.
                    if (placeName != "" && placeName != null) {
                        String activeGroup = new GroupStore().getActiveGroup(getContext());

                        String radio = "500";
                        if (this.geofenceCircle != null) {
                            radio = String.valueOf(this.geofenceCircle.getRadius());
                        }
                        String id_place = placeName;
                        geofenceId = id_place;
                        nameText = editNameButton.getText().toString();
                        geofenceRadius = radio;
                        geofenceLat = String.valueOf(lastCenter.latitude);
                        geofenceLng = String.valueOf(lastCenter.longitude);
                        GeofenceManager gm;
                        gm = new GeofenceManager();
                        String listaSuscripciones = gm.getAlertasHabilitadas(getContext(),id_place);
                        EmobiApiHelper emobi = new EmobiApiHelper();
                        emobi.postPlaceUpdate(getContext(),id_place,editNameButton.getText().toString(),activeGroup,String.valueOf(lastCenter.latitude),String.valueOf(lastCenter.longitude),radio,listaSuscripciones);

                    }
                    creating = false;
                    editing = false;
                    configGeofenceLayout.setVisibility(View.GONE);
                    listVisibilityButton.setImageResource(R.drawable.com_facebook_close);
                    eventsList.setVisibility(View.VISIBLE);
                    caritasLayout.setVisibility(View.VISIBLE);
                    PreferencesStore ps = new PreferencesStore();
                    ps.putComun(getContext(),"listaLugaresVisible","visible");
                }
            }

            Date date = new Date();
            long timeStamp = date.getTime();

            editing = false;
            creating = false;

            botoneraGrid.setVisibility(View.GONE);
            actionFlag = 1;
            resetMapState();
        }

        if(opcion == R.id.button_editName)
        {
            actionFlag = 1;
            GeofenceNameDialog dialogBuilder = new GeofenceNameDialog(getActivity());
            dialogBuilder.show();
        }

        if(opcion == R.id.button_add_geofence)
        {
            startNewGeofence("");
        }

        // The four radius buttons resize the visible circle in meters (150, 300, 500 or 1000) and
        // keep the radius text in step. When no circle exists yet only the text changes, and a
        // circle later created by onCameraMove starts at 300.
        if(opcion == R.id.button_150m)
        {
            actionFlag = 1;
            if(geofenceCircle!=null)
            {
                geofenceCircle.setRadius(150);
            }
            radius = "150";
        }

        if(opcion == R.id.button_300m)
        {
            actionFlag = 1;
            if(geofenceCircle!=null)
            {
                geofenceCircle.setRadius(300);
            }
            radius = "300";
        }

        if(opcion == R.id.button_500m)
        {
            actionFlag = 1;
            if(geofenceCircle!=null)
            {
                geofenceCircle.setRadius(500);
            }
            radius = "500";
        }

        if(opcion == R.id.button_1km)
        {
            actionFlag = 1;
            if(geofenceCircle!=null)
            {
                geofenceCircle.setRadius(1000);
            }
            radius = "1000";
        }
        // Any other view is a place button from the grid; its tag holds the place data
        if(actionFlag == 0)
        {


            // The tag is the JSONObject built in loadPlaces with keys k (place id), n (name), r
            // (radius), lat and lng, rebuilt here from its string form. k becomes placeName, so a
            // later save updates that id. If a key is missing, the JSONException is logged, the
            // rest of the try block is skipped, and the camera still animates to the (0,0)
            // default.
            Object o = view.getTag();

            Log.d("PlacesFragment", "Objeto TAG:"+o.toString());

            editing = true;

            configGeofenceLayout.setVisibility(View.VISIBLE);

            configGeofenceLayout.bringToFront();
            listVisibilityButton.setImageResource(R.drawable.barrra_lugaresok);
            eventsList.setVisibility(View.GONE);
            caritasLayout.setVisibility(View.GONE);
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(getContext(),"listaLugaresVisible","noVisible");


            LatLng mlocation = new LatLng(0,0);
            Log.d("PlacesFragment","hooooo");
            try
            {

                JSONObject placeDescription = new JSONObject(o.toString());
                placeName = placeDescription.get("k").toString();
                markerTitle = placeDescription.get("n").toString();
                radius = placeDescription.get("r").toString();
                if(geofenceCircle==null)
                {
                    // The circle is sized from the stored radius; for example, r "300" gives a 300
                    // m circle. It starts at the current camera target and follows the camera to
                    // the place as the animation below fires onCameraMove.
                    geofenceCircle = googleMap.addCircle(new CircleOptions().center(googleMap.getCameraPosition().target).radius(Double.parseDouble(radius)).strokeColor(Color.RED).fillColor(0x5500FF00));
                }
                else
                {
                    geofenceCircle.setRadius(Double.parseDouble(radius));
                }

                if(pendingMarker==null)
                {
                    pendingMarker = googleMap.addMarker(new MarkerOptions().position(googleMap.getCameraPosition().target).title(markerTitle).icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle))).snippet(markerTitle));
                    pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle)));
                }
                else
                {
                    pendingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,markerTitle)));
                }

                Log.d("PlacesFragment",placeDescription.toString());
                editNameButton.setText(placeDescription.get("n").toString());
                mlocation = new LatLng(placeDescription.getDouble("lat"), placeDescription.getDouble("lng"));

            }catch (JSONException  ex)
            {
                Log.d("PlacesFragmentxxx","zxxxxxxxxxxxx" + ex.toString());
            }

            CameraPosition.Builder posicionarMapa = new CameraPosition.Builder();
            posicionarMapa.target(mlocation);
            posicionarMapa.zoom(15);
            final CameraPosition cameraPosition = posicionarMapa.build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }



        // Sets the grid's visibility after every click: hidden while editing, otherwise hidden
        // only when it is taller than a third of the screen. For example, on a 1920 px tall screen
        // the grid hides once it is taller than 640 px.
        botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
        if(editing == true)
        {
            botoneraGrid.setVisibility(View.GONE);
        }
        else
        {
            botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
            int altopantalla = getResources().getDisplayMetrics().heightPixels;
            if(botoneraGrid.getHeight() > altopantalla/3)
            {
                botoneraGrid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the active group's place ids from GeofenceManager as one comma-separated string and
     * hands them to loadPlaces. It then hides the place grid when the grid is taller than a third
     * of the screen height.
     */
    void loadSavedPlaces()
    {
        String losplaces = new GeofenceManager().getLugaresIdsDeGrupo(getContext());

        if (losplaces == "error")
        {
            Log.d("PlacesFragment","No llamo a llenar  losplaces:error NO HAY LUGARES EN SP");
        }
        else
        {
            Log.d("PlacesFragment","Llamo a llenar!!  losplaces ok");
            loadPlaces(losplaces);
        }
        botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
        int altopantalla = getResources().getDisplayMetrics().heightPixels;
        if(botoneraGrid.getHeight() > altopantalla/3)
        {
            botoneraGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds everything from the id list. It clears the adapter, the markers and the map, then
     * for each id reads the name, radius, latitude, longitude and state from GeofenceManager and
     * creates a grid button, a list row, a labeled marker and a circle. The camera is then fitted
     * to all places, and a pending coordinate left in the LOCATOR preferences by onCreateView, if
     * any, replaces that fit. googleMap, the activity and placesAdapter must already exist.
     */
    private void loadPlaces(String losplaces) {

        placesAdapter.clear();
        placesAdapter.notifyDataSetChanged();
        markers.clear();
        googleMap.clear();

        Log.d("PlacesFragment","losplaces:" + losplaces);

        GeofenceManager gm = new GeofenceManager();
        String lat;
        String lng;
        try {

            JSONObject bodyP = new JSONObject();
            placeCount = losplaces.split(",").length;
            Log.d("PlacesFragment","cantidad:" + placeCount);
            if(placeCount>0)
            {
                // Screen size
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int anchopantalla = displayMetrics.widthPixels;

                // Column count for the button grid: the screen width divided by 150 px, with
                // integer division done before rounding. A 1080 px wide screen gives 7 columns and
                // a 720 px one gives 4.
                int dimensionRelativaAncho = Math.round(anchopantalla/(100+50));

                botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
                botoneraGrid.setColumnCount(dimensionRelativaAncho);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < (losplaces.split(",").length); i++) {

                    String p = losplaces.split(",")[i];
                    lastPlaceId = p;
                    Button newButton = new Button(getActivity());
                    newButton.setWidth(20);
                    newButton.setHeight(10);
                    // bodyP is one object reused for every place, so each button gets its own copy
                    // through new JSONObject(bodyP.toString()); without that copy every button
                    // would share the last place's values. lat and lng are added only when
                    // GeofenceManager has them stored.
                    bodyP.put("k", p);
                    bodyP.put("n", gm.getNombre(getContext(),p));
                    bodyP.put("r", gm.getRadio(getContext(),p));
                    lat = gm.getLatitud(getContext(),p);
                    if (!lat.equalsIgnoreCase("error")) {
                        bodyP.put("lat", Double.valueOf(lat));
                    }
                    lng = gm.getLongitud(getContext(),p);
                    if (!lng.equalsIgnoreCase("error")) {
                        bodyP.put("lng", Double.valueOf(lng));
                    }
                    newButton.setTag(new JSONObject(bodyP.toString()));
                    // Generated buttons get ids 0, 1, 2 and so on in load order. onClick
                    // recognizes them by the absence of any matching fixed button id, not by these
                    // ids.
                    newButton.setId(i);
                    newButton.setOnClickListener(PlacesFragment2.this);
                    newButton.setText(gm.getNombre(getContext(),p));
                    geofenceItems.add(i, new KeyValueRecord(lastPlaceId,"userEmail","userGroup","userType","userSubType",bodyP.getString("n"),lastPlaceId,"created","",bodyP.get("lat").toString(),bodyP.get("lng").toString(),"c","d","200","f","g","h","i","j"));
                    // limit the list height once it holds more than four places
                    if(geofenceItems.size()>4)
                    {
                        ViewGroup.LayoutParams params = eventsList.getLayoutParams();
                        params.height = 220;
                        eventsList.setLayoutParams(params);
                        eventsList.requestLayout();
                    }
                    placesAdapter.notifyDataSetChanged();

                    botoneraGrid = (GridLayout)getActivity().findViewById(R.id.botonera2);
                    botoneraGrid.addView(newButton);

                    // The marker and circle are placed at the lat and lng just put into bodyP. The
                    // marker's snippet and tag are the place id, which editMarker and the
                    // editarGeofense handler read back.
                    LatLng satellitePointA = new LatLng( Double.parseDouble(bodyP.get("lat").toString()),  Double.parseDouble(bodyP.get("lng").toString()));

                    Log.d("PlacesFragment","llenardebotones Marker Snippet:" + p );
                    final Marker marker1 = googleMap.addMarker(new MarkerOptions()
                            .position(satellitePointA)
                            .title(bodyP.getString("n"))
                            .icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(starBitmap,bodyP.getString("n"))))
                            .snippet(p));
                    marker1.setTag(p);
                    markers.add(marker1);
                    builder.include(satellitePointA);

                    int coloramarillo = 0xFFFFFF00;
                    int colorrojo = 0xFFFF0000;
                    int colorverde = 0xFF00FF00;
                    int colorseleccionado = 0xFFFFFFFF;

                    int colordecalabera = 0xFF000000;
                    int colordecirculo = 0x5500FF00;

                    int colorgeofence = colorseleccionado;

                    // The outline color follows the stored state: "0" or "error" gives
                    // colordecalabera, "10" coloramarillo, "20" colorrojo, "30" colorverde, and
                    // any other value keeps colorseleccionado. Every circle uses the same fill,
                    // colordecirculo. For example, state "20" draws a circle with a colorrojo
                    // outline.
                    if (gm.getEstado(getContext(),p).equalsIgnoreCase("0") || gm.getEstado(getContext(),p).equalsIgnoreCase("error")) {
                        colorgeofence = colordecalabera;
                    }
                    if (gm.getEstado(getContext(),p).equalsIgnoreCase("10")) {
                        colorgeofence = coloramarillo;
                    }
                    if (gm.getEstado(getContext(),p).equalsIgnoreCase("20")) {
                        colorgeofence = colorrojo;
                    }
                    if (gm.getEstado(getContext(),p).equalsIgnoreCase("30")) {
                        colorgeofence = colorverde;
                    }

                    googleMap.addCircle(new CircleOptions()
                            .center(satellitePointA)
                            .radius(Double.parseDouble(bodyP.getString("r")))
                            .strokeColor(colorgeofence)
                            .fillColor(colordecirculo));
                }

                LatLngBounds bounds = builder.build();
                // Screen size
                int padding = getResources().getDisplayMetrics().widthPixels;
                int padding2 = getResources().getDisplayMetrics().heightPixels;
                // Fits the camera by measuring the diagonal from the bounds' northeast corner to
                // its southwest corner in meters. Under 1500 m, which includes a single place
                // where it is 0, the camera centers on the bounds at zoom 15. Otherwise it fits
                // the bounds into a box the size of the whole display, padded by 20 % of the
                // screen width but at least 150 px. For example, 1080 px wide gives 216 px of
                // padding, and 600 px wide gives 120, raised to 150.
                Double dist = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);

                int anchodistancia = 1500;
                if(dist<anchodistancia)
                {
                    Log.d("PlacesFragment"," FlujoPL CUacomodarMapa animateCamera AJUSTO POR MAPA CHICO");
                    CameraPosition.Builder posicionarMapa = new CameraPosition.Builder();
                    posicionarMapa.target(bounds.getCenter());
                    posicionarMapa.zoom(15);
                    final CameraPosition cameraPosition = posicionarMapa.build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                else
                {
                    double proporcionAmarcoMapa = 0.2;
                    int mapoffset = (int)(anchopantalla * proporcionAmarcoMapa);
                    int mapoffsetMinimo = 150;
                    int mapoffsetEffectivo = mapoffset;
                    if(mapoffset<mapoffsetMinimo)
                    {
                        mapoffsetEffectivo = mapoffsetMinimo;
                    }
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding, padding2, mapoffsetEffectivo);
                    googleMap.animateCamera(cu);
                }
            }
            else
            {
                Log.d("PlacesFragment","SIN PLACES");
            }
        } catch (JSONException ex) {
            Log.d("PlacesFragment","!!!!!!!!!!!!!!!!! JSONException:" + ex.toString());
        }

        // A coordinate handed over through the fragment arguments waits in the LOCATOR preferences
        // under "lat" and "lng". When it is present and both values parse, the camera animates
        // there at zoom 15, replacing the fit above; a value that fails to parse stays at -1 and
        // the move is skipped. Either way both keys are reset to "error", so the coordinate is
        // used only once.
        SharedPreferences sp = getActivity().getSharedPreferences("LOCATOR", 0);
        String lngP = sp.getString("lng", "error");
        String latP = sp.getString("lat", "error");

        if (!latP.equalsIgnoreCase("error"))
        {
            double d1 = -1;
            try
            {
                d1 = new Double(Double.parseDouble(latP));
            }
            catch (NumberFormatException nfe)
            {

            }
            double d2 = -1;
            try
            {
                d2 = new Double(Double.parseDouble(lngP));
            }
            catch (NumberFormatException nfe)
            {

            }
                SharedPreferences settings = getActivity().getSharedPreferences("LOCATOR", 0);
                SharedPreferences.Editor editor = settings.edit();


                if(d1 != -1 && d2 != -1)
                {
                    LatLng latLng = new LatLng(d1,d2);
                    CameraPosition.Builder posicionarMapa = new CameraPosition.Builder();
                    posicionarMapa.target(latLng);
                    posicionarMapa.zoom(15);
                    final CameraPosition cameraPosition = posicionarMapa.build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    editor.putString("lng", "error");
                    editor.apply();
                    editor.putString("lat", "error");
                    editor.apply();
                }
                else
                {
                    editor.putString("lng", "error");
                    editor.apply();
                    editor.putString("lat", "error");
                    editor.apply();
                }
        }


    }

    /**
     * Inflates the layout, creates a fresh list and adapter, and wires the list-toggle, map-type
     * and help buttons as well as every fixed button to onClick. When the arguments carry a "lat",
     * the flow below runs before the remaining buttons are bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_placespl, container, false);
        eventsList = (ListView) v.findViewById(R.id.eventsLV);
        caritasLayout= (RelativeLayout) v.findViewById(R.id.caritas);
        // geofenceItems is created just before the adapter that wraps it, so loadPlaces and
        // resetMapState work on the list this adapter shows.
        geofenceItems = new ArrayList<>();
        placesAdapter = new PlaceAlertAdapter(geofenceItems, getContext(),getFragmentManager());
        eventsList.setAdapter(placesAdapter);

        caritasLayout= (RelativeLayout) v.findViewById(R.id.caritas);
        addMoreLayout= (LinearLayout) v.findViewById(R.id.agregarmas);

        addMoreLayout.bringToFront();
        caritasLayout.setVisibility(View.VISIBLE);
        eventsList.setVisibility(View.VISIBLE);

        ImageButton tipoDeMapaHF = (FloatingActionButton) v.findViewById(R.id.tipoDeMapa);
        tipoDeMapaHF.bringToFront();
        tipoDeMapaHF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapType(getContext());
            }
        });

        listVisibilityButton = (FloatingActionButton) v.findViewById(R.id.listVisibility);
        listVisibilityButton.setImageResource(R.drawable.com_facebook_close);
        listVisibilityButton.bringToFront();
        listVisibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PlacesFragment","listaVisible INICIO");
                PreferencesStore ps = new PreferencesStore();
                String status = ps.getComun(getContext(),"listaLugaresVisible");
                // Shows the list when the stored state is neither "visible" nor "error"; a missing
                // value or "visible" hides it. For example, a stored "noVisible" shows the list
                // and stores "visible". The new state is written back because startNewGeofence,
                // editMarker and save read and write the same key.
                if (!status.equalsIgnoreCase("error") && !status.equalsIgnoreCase("visible")) {

                    listVisibilityButton.setImageResource(R.drawable.com_facebook_close);
                    eventsList.setVisibility(View.VISIBLE);
                    caritasLayout.setVisibility(View.VISIBLE);
                    listVisible = true;
                    ps.putComun(getContext(),"listaLugaresVisible","visible");
                } else {

                    listVisibilityButton.setImageResource(R.drawable.barrra_lugaresok);
                    eventsList.setVisibility(View.GONE);
                    caritasLayout.setVisibility(View.GONE);
                    listVisible = false;
                    ps.putComun(getContext(),"listaLugaresVisible","noVisible");
                }
            }
        });

        // Arguments carrying "lat" and "lng" are parked in the LOCATOR preferences for loadPlaces
        // to use once the map is ready. The arguments are then cleared so a recreated view does
        // not repeat this.
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.getString("lat") != null) {
            String latAviso = bundle.getString("lat");
            String lngAviso = bundle.getString("lng");
            Log.d("PlacesFragment","zzzxxx FRAGMENT lat:" + latAviso);
            Log.d("PlacesFragment","zzzxxx FRAGMENT lng:" + lngAviso);

            SharedPreferences sp = getActivity().getSharedPreferences("LOCATOR", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("lng", lngAviso);
            editor.apply();
            editor.putString("lat", latAviso);
            editor.apply();

            this.getArguments().clear();



            PlacesRepository pl = new PlacesRepository();
            // Counts the group's places as the number of keys in the JSON from PlacesRepository;
            // the count stays at 3 when that JSON cannot be parsed. Premium users always get the
            // create flow, and others get it only with 0 or 1 places. For example, a non-premium
            // user with 2 places, or with unreadable data (count 3), sees the limit dialog
            // instead.
            int cantidad = 3;
            String places = pl.getGroupPlaces(getActivity());

            try {
                JSONObject respuesta = new JSONObject(places);
                cantidad = respuesta.length();
            } catch (JSONException e) {
                Log.d("PlacesFragment","!!!!!!!!!!!!!!!!! JSONException:" + e.toString());
            }
            Log.d("PlacesFragment","cantidad:" + cantidad);
            Boolean muestroAyuda = false;
            if(getActivity().getSharedPreferences("LOCATOR", 0).getBoolean("premium", false))
            {
                muestroAyuda = true;
            } else {
                Log.d("PlacesFragment","zzzxxx cantidad:" + cantidad);
                if (cantidad <= 1 && cantidad >= 0) {
                    muestroAyuda = true;
                }
            }

            if(muestroAyuda==true)
            {


                creating = true;
                placeName = getString(R.string.nueva);
                markerTitle = getString(R.string.nueva);
                radius = "300";
                // configGeofenceLayout is looked up here because the general lookup further down
                // has not run yet at this point.
                configGeofenceLayout = (LinearLayout) v.findViewById(R.id.configGeofence);
                configGeofenceLayout.setVisibility(View.VISIBLE);

                configGeofenceLayout.bringToFront();
                listVisibilityButton.setImageResource(R.drawable.barrra_lugaresok);
                eventsList.setVisibility(View.GONE);
                caritasLayout.setVisibility(View.GONE);
                PreferencesStore ps = new PreferencesStore();
                ps.putComun(getContext(),"listaLugaresVisible","noVisible");

                this.editing = true;

                Amplitude.getInstance().logEvent("notificacion_sugerencia_geovalla_editando");
            }
            else
            {
                // Declining path. It drops the parked coordinate so loadPlaces will not move to
                // it, then offers three choices. The positive button opens BillingActivity with
                // CLEAR_TOP and SINGLE_TOP, which reuses an instance already in the task. The
                // neutral button stores two strings under the keys lngP and latP. The negative
                // button stores noOfrecerGeovallas = true.
                this.editing = false;

                this.getArguments().clear();

                SharedPreferences sp2 = getActivity().getSharedPreferences("LOCATOR", 0);
                SharedPreferences.Editor editor2 = sp2.edit();
                editor2.putString("lng", "error");
                editor2.apply();
                editor2.putString("lat", "error");
                editor2.apply();

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(getString(R.string.you_have_reach_maximun_quantity_of_geofenses));
                builder.positiveText(getString(R.string.pase_a_premium));
                builder.negativeText(getString(R.string.do_not_ask_again));
                builder.neutralText(getString(R.string.edit_geographical_fences));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Amplitude.getInstance().logEvent("dialogo_geov_max_of_premium");
                        Bundle bundle = new Bundle();
                        bundle.putString("na", "na");
                        analytics.logEvent("dialogo_geov_max_of_premium", bundle);

                        Intent intent = new Intent(getActivity(), BillingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Log.d("PlacesFragment", "onNeutral");
                        SharedPreferences sp = getActivity().getSharedPreferences("LOCATOR", 0);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("lngP", "editar");
                        editor.apply();
                        editor.putString("latP", "geovalla");
                        editor.apply();
                        Amplitude.getInstance().logEvent("dialogo_geov_max_no_ofrecer");
                        Bundle bundle = new Bundle();
                        bundle.putString("na", "na");
                        analytics.logEvent("dialogo_geov_max_no_ofrecer", bundle);

                    }
                });
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        SharedPreferences sp = getContext().getSharedPreferences( "LOCATOR", 0 );
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("noOfrecerGeovallas", true);
                        editor.apply();
                        Log.d("PlacesFragment", "onNegative");
                        Amplitude.getInstance().logEvent("dialogo_geov_max_editar");
                        Bundle bundle = new Bundle();
                        bundle.putString("na", "na");
                        analytics.logEvent("dialogo_geov_max_editar", bundle);

                    }
                });
                builder.show();

            }



        }

        // The help button starts the tour from the fragment's root view, whose R.id.map view is
        // the first target.
        FloatingActionButton ayudaHF = (FloatingActionButton) v.findViewById(R.id.ayudaHF);
        ayudaHF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTour(getView());
                Log.d("PlacesFragment", "Ayuda");
            }
        });


        editNameButton = (Button) v.findViewById(R.id.button_editName);
        editNameButton.setOnClickListener(PlacesFragment2.this);
        schoolButton = (Button) v.findViewById(R.id.button_escuela);
        schoolButton.setOnClickListener(PlacesFragment2.this);
        workButton = (Button) v.findViewById(R.id.button_trabajo);
        workButton.setOnClickListener(PlacesFragment2.this);
        gymButton = (Button) v.findViewById(R.id.button_gimnasio);
        gymButton.setOnClickListener(PlacesFragment2.this);
        storeButton = (Button) v.findViewById(R.id.button_tienda);
        storeButton.setOnClickListener(PlacesFragment2.this);
        clubButton = (Button) v.findViewById(R.id.button_club);
        clubButton.setOnClickListener(PlacesFragment2.this);
        cancelAddButton = (Button) v.findViewById(R.id.button_cancelar);
        cancelAddButton.setOnClickListener(PlacesFragment2.this);
        radius150Button = (Button) v.findViewById(R.id.button_150m);
        radius150Button.setOnClickListener(PlacesFragment2.this);
        radius300Button = (Button) v.findViewById(R.id.button_300m);
        radius300Button.setOnClickListener(PlacesFragment2.this);
        radius500Button = (Button) v.findViewById(R.id.button_500m);

        radius500Button.setOnClickListener(PlacesFragment2.this);
        saveButton = (Button) v.findViewById(R.id.button_save);
        saveButton.setOnClickListener(PlacesFragment2.this);
        radius1kmButton = (Button) v.findViewById(R.id.button_1km);
        radius1kmButton.setOnClickListener(PlacesFragment2.this);
        deleteButton = (Button) v.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(PlacesFragment2.this);
        cancelEditButton = (Button) v.findViewById(R.id.button_cancel);
        cancelEditButton.setOnClickListener(PlacesFragment2.this);
        addGeofenceButton = (Button) v.findViewById(R.id.button_add_geofence);
        addGeofenceButton.setOnClickListener(PlacesFragment2.this);

        testButton = (Button) v.findViewById(R.id.button_test);
        testButton.setOnClickListener(PlacesFragment2.this);

        configGeofenceLayout = (LinearLayout) v.findViewById(R.id.configGeofence);

        ll1Layout = (LinearLayout) v.findViewById(R.id.ll1);
        ll2Layout = (LinearLayout) v.findViewById(R.id.ll2);

        RelativeLayout relLayout = (RelativeLayout) v.findViewById(R.id.InnerRelativeLayout);

        LinearLayout botonera = (LinearLayout) getActivity().findViewById(R.id.botonera);

        return v;
    }

    /**
     * Starts the MapView by hand. onCreate(null) passes no saved state, onResume is called at
     * once, and getMapAsync delivers the map to onMapReady later; googleMap is usable only after
     * that.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = (MapView) view.findViewById(R.id.map);
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    /**
     * A value other than "error" under flagCambioDeGrupoParaPlacesfragmentPL triggers a reload of
     * the places when the map exists. The flag is then reset to "error", so each change causes one
     * reload. If the map is not ready yet, the flag is still reset, and the load inside onMapReady
     * covers that case.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();

        Log.d("PlacesFragment","PlacesFragmentPL onResume() WizardLugarActivity");
        PreferencesStore ps = new PreferencesStore();
        if (ps.getComun(getActivity(),"flagCambioDeGrupoParaPlacesfragmentPL").equalsIgnoreCase("error")) {
            Log.d("PlacesFragment","PlacesFragmentPL onResume() no llamo a inicializar();");
        } else {
            Log.d("PlacesFragment","PlacesFragmentPL onResume() llamo a inicializar();");

            if (googleMap != null) {
                loadSavedPlaces();
            } else {
                Log.d("PlacesFragment","PlacesFragmentPL onResume() llamo mGoogleMap es NULL");
            }
            ps.putComun(getActivity(),"flagCambioDeGrupoParaPlacesfragmentPL","error");
        }




    }



    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("PlacesFragment","ejecutarbarraEjecutar2  onDetach()");
    }

    /**
     * Advances the tour each time the showcase is dismissed. Step 0 points at the add-geofence
     * button, step 1 at button_test and step 2 at the help button, and step 3 removes the
     * showcase's child views. For example, the first dismissal (tourStep 0) shows the add-geofence
     * text and leaves tourStep at 1. It reads getView(), so the fragment must still have its view.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("PlacesFragment","onShowcaseViewDidHide");
        Log.d("PlacesFragment","paso:" + tourStep);
        if (tourStep == 0) {
            showcaseView.setContentTitle(getString(R.string.tour_places_t0));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_places_0));
            showcaseView.setTarget(new ViewTarget(this.getView().findViewById(R.id.button_add_geofence)));
            showcaseView.show();
        } else if (tourStep == 1) {
            showcaseView.setContentTitle(getString(R.string.tour_places_t1));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_places_1));
            showcaseView.setTarget(new ViewTarget(this.getView().findViewById(R.id.button_test)));
            showcaseView.show();
        } else if (tourStep == 2) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(this.getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        } else if (tourStep == 3) {
            showcaseView.removeAllViews();
        }
        tourStep++;
    }

    /**
     * Required by OnShowcaseEventListener; these events need no handling here.
     */
    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

}
