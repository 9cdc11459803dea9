/*
 * Shows the active group's members on a Google Map, each with a photo marker and an accuracy
 * circle, and mirrors them in a list under the map. refreshPositions goes through the stored
 * member list and sorts each member by stored token and visibility. It then asks the server for
 * new positions and starts a one-second timer; after about sixteen seconds the timer re-enables
 * the refresh controls and calls finishRefresh to report members who never answered. Answers
 * arrive as EventBus events: the two onMessageEvent handlers store positions or states and call
 * placeMarker, which builds or updates the marker, circle and list row and then re-frames the map
 * through centerMapOnPin. The markers, circles and mapItems lists are matched to members by key,
 * so reloadMap clears all three together before a fresh refresh. Small view settings such as map
 * type, list visibility and the first-run flag live in the "MapFragment" preferences file, where
 * "error" means a value was never written.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.LocationUpdatesService3PL;
import ar.com.garveto.emobi.locator.MapItemAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.activities.FeedbackActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FcmMessage;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.MapItem;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.PidePermisoActivity;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link MapFragment2.OnFragmentInteractionListener} interface.
 */
public class MapFragment2 extends Fragment implements OnMapReadyCallback, View.OnClickListener, com.github.amlcurran.showcaseview.OnShowcaseEventListener {
    private static final String TAG = "MapFragmentPL.java";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * One adapter per instance; onCreateView replaces it.
     */
    private MapItemAdapter listAdapter;
    /**
     * Mirrors the state set by the listVisibility button; the persisted value that decides
     * visibility is the "listaVisible" map preference.
     */
    Boolean listVisible;
    /**
     * Rows behind listAdapter, at most one per member key when rows are added through
     * addOrUpdateListItem; recreated in onCreateView and looked up by findListIndex.
     */
    ArrayList<MapItem> mapItems;
    ListView mapList;
    /**
     * Reloaded from the LOCATOR "premium" flag each time the geofence button is pressed.
     */
    Boolean isPremium;
    private FirebaseAnalytics analytics;
    ProgressBar progressBar;
    FloatingActionButton refrescarFloating;
    FloatingActionButton feedback;
    /**
     * Stays null until onMapReady. placeMarker and toggleMapType check for null, but centerMapOn
     * and centerMapOnPin use it directly, so they must only be reached after the map is ready.
     */
    GoogleMap googleMap=null;
    Button refreshButton;
    Button snoozeButton;
    MapView mapView;
    private OnFragmentInteractionListener listener;
    private FirebaseAuth auth;
    Switch localizacionSwitch;
    /**
     * Loading toast shown while a refresh runs; success() is called as each position arrives and
     * hide() when the refresh timer ends or no member can be asked.
     */
    net.steamcrafted.loadtoast.LoadToast groupManager;
    FloatingActionButton listVisibility;
    Button toggleListButton;
    private BroadcastReceiver NotificadorOrden;
    Target[] targets = new Target[50];
    /**
     * Text coordinates used as the centre of a new geofence; while latitude is null the geofence
     * button only shows an error toast.
     */
    String latitude=null;
    String longitude=null;
    /**
     * Index of the current help-tour step; showTour resets it to 0 and onShowcaseViewDidHide
     * advances it after each hide.
     */
    int tourStep=0;
    /**
     * Markers currently on the map, each tagged with its member key; placeMarker saves a marker's
     * position in this list per member.
     */
    public ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Accuracy circles on the map, tagged with the member key the same way as markers and searched
     * by tag in findCircleIndex and updateCircle.
     */
    public ArrayList<Circle> circles= new ArrayList<Circle>();
    /**
     * Limits the end-of-tour call to onMapReady to once per fragment instance.
     */
    Boolean mapReadyHandled=false;
    /**
     * Name typed in the geofence dialog; the input callback stores it here and then validates it.
     */
    String geofenceName="";
    /**
     * Set true by the dialog's positive button and false by its negative one; the input callback
     * accepts the name only while it is true.
     */
    Boolean geofenceConfirmed=false;
    /**
     * Ticks of the one-second refresh timer; the timer finishes on the run after this reaches 15.
     */
    int contadorTimerRefresco=0;
    /**
     * Becomes 1 once the "intentAvisos" broadcast has been sent for the current refresh timer, so
     * that broadcast goes out at most once per timer.
     */
    int alert1seg=0;

    public static int getLocationMode(Context context){
        // Returns one of the LOCATION_MODE_xxx constants; on older APIs 3 when both GPS and network providers are allowed.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                // A missing setting is caught below and the method then falls through to return 0.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode;
            }catch (Settings.SettingNotFoundException e){
                e.printStackTrace();
            }
        }else{
            // Before API 19 the mode comes from the comma-separated allowed-providers string: only
            // gps together with network gives 3, and anything else, including an empty or null
            // string, gives 0.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if(!TextUtils.isEmpty(locationProviders)){
                if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)){
                    return 3;//Modo precisión alta
                }
            }
        }
        return 0;
    }

    public MapFragment2() {
    }
    /**
     * Renders the custom marker layout into a bitmap showing the photo, first name, an optional
     * battery icon and a speed line. The layout is measured with UNSPECIFIED specs so it takes its
     * natural size, laid out to that size, then drawn onto a new ARGB bitmap of the same size.
     * Returns null when the layout's root has no background drawable or when anything throws, for
     * example a battery string that is neither "error" nor an integer.
     */
    private Bitmap buildMarkerBitmap(Bitmap markerImage,String userName, String velocidad,String battery) {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.view_custom_marker, null);
            ImageView fotoUsuario = (ImageView) customMarkerView.findViewById(R.id.profile_image);
            fotoUsuario.setImageBitmap(markerImage);
            fotoUsuario.setBackgroundColor(Color.rgb(255,255,255));
            ImageView indBat = (ImageView) customMarkerView.findViewById(R.id.imageViewBat);
            indBat.setVisibility(View.GONE);
            if(!battery.equalsIgnoreCase("error")){
                indBat.setVisibility(View.VISIBLE);
                // Thresholds are strict comparisons: above 90 shows b100, 73 to 90 b75, 51 to 72
                // b50, 26 to 50 b25, and 25 or below b0; for example "60" first passes the >50
                // test and picks b50.
                if(Integer.parseInt(battery)>90){
                    indBat.setImageResource(R.drawable.b100);
                }else if(Integer.parseInt(battery)>72){
                    indBat.setImageResource(R.drawable.b75);
                }else if(Integer.parseInt(battery)>50){
                    indBat.setImageResource(R.drawable.b50);
                }else if(Integer.parseInt(battery)>25){
                    indBat.setImageResource(R.drawable.b25);
                }else {
                    indBat.setImageResource(R.drawable.b0);
                }
            }else {
                indBat.setVisibility(View.GONE);
            }
            TextView text2 = ((TextView) customMarkerView.findViewById(R.id.textView2));
            text2.setTextColor(Color.rgb(0,0,0));
            text2.setBackgroundColor(Color.rgb(255,255,255));
            text2.setText(userName);
            TextView text3 = ((TextView) customMarkerView.findViewById(R.id.textView3));
            text3.setTextColor(Color.rgb(0,0,0));
            text3.setBackgroundColor(Color.rgb(255,255,255));
            text3.setText(velocidad);
            // measure and layout must come before createBitmap, because the bitmap's width and
            // height are taken from the measured size.
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(),
                    customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(),
                    customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            // The bitmap is only returned when the root view has a background; otherwise control
            // falls through to the final return null.
            if (drawable != null) {
                drawable.draw(canvas);
                customMarkerView.draw(canvas);
                return returnedBitmap;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Starts the help tour on the list area. This fragment is the listener, so each hide calls
     * onShowcaseViewDidHide, which moves the same showcase to the next target.
     */
    private void showTour(View v) {
        tourStep=0;
        com.github.amlcurran.showcaseview.ShowcaseView.Builder tour=new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity());
        tour.setStyle(R.style.CustomShowcaseTheme3);
        tour.setContentTitle(getString(R.string.tour_mapa_t0));
        tour.setContentText(getString(R.string.tour_mapa_0));
        tour.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(v.findViewById(R.id.InnerRelativeLayout)));
        tour.setShowcaseEventListener(this);
        com.github.amlcurran.showcaseview.ShowcaseView showcase=tour.build();
        showcase.setGravity(Gravity.TOP);
    }
    /**
     * Appends a row for a member not yet in mapItems; addOrUpdateListItem chooses between this and
     * updateListItem. UPDATED may be epoch milliseconds or an already formatted time, and anything
     * without a colon goes through timestamp2fechahora. The given situation is also written back
     * to the member's preferences. A row with situation "200" shows the update time; any other
     * situation shows "- -".
     */
    private void addItemToList(Context context,String KEY, String USERNAME, String UPDATED, String LATITUD, String LONGITUD,String situacion){
        if(!UPDATED.contains(":"))UPDATED = timestamp2fechahora(UPDATED);

        // Adding a row re-shows the list unless the user hid it: an unset ("error") or "visible"
        // preference makes the list visible and relabels the toggle button.
        String listaVisible=getMapPref(context,"listaVisible");
        if(listaVisible.equalsIgnoreCase("error")||listaVisible.equalsIgnoreCase("visible")){
            mapList.setVisibility(View.VISIBLE);toggleListButton.setText(getString(R.string.hide_list));
        }
        Log.d(TAG,"FlujoPL CUAddItemToListPL"+" contramano MapList"+" AddItemToList-->key:"+KEY+" username->"+USERNAME+" updated->"+UPDATED +" estado->"+situacion);
        Log.d(TAG,"FlujoPL CUAddItemToListPL Inicio AddItemToList customAdapterMap --> key:"+KEY+" username->"+USERNAME);
        PreferencesStore prefs=new PreferencesStore();
        String telefono=prefs.getPhone(context,KEY);
        String bateria=prefs.getBatteryMode(context,KEY);
        String fecha=prefs.getDatePosition(context, KEY);
        String situacionA=prefs.getSituacion(context, KEY);
        bateria.equalsIgnoreCase("idle");

        prefs.setSituacion(context,KEY,situacion,false);
        // The placeholder name "sinDefinir" is shown as "..".
        if(USERNAME.equalsIgnoreCase("sinDefinir"))USERNAME="..";
        String compartirUbicacionString="f";
        String compartirUbicacionOtro="f";
        // Another member's row gets the does-not-share text when the stored phone value contains
        // noComparteUbicacion or the situation is "1" or "2"; the own user's row keeps "f" either
        // way.
        if(telefono.contains("noComparteUbicacion")||situacion.equalsIgnoreCase("1")||situacion.equalsIgnoreCase("2")){
            compartirUbicacionOtro=context.getResources().getString(R.string.does_not_share_location);
        }
        if (!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(KEY)){
            compartirUbicacionString=compartirUbicacionOtro;
        }
        String adicional=prefs.getEventoTipo(context, KEY);
        // Event type "300" overrides both values: share status becomes "e" and situation "200", so
        // the row shows its time; adjustListHeight counts these "e" rows.
        if(adicional.equalsIgnoreCase("300")){
            compartirUbicacionString="e";
            situacion="200";
        }
        Log.d(TAG,"XSLP FlujoPL CUAddItemToListPL"+" MapList"+" SITUACIONX a -->"+prefs.getSituacion(context,KEY));
        if(situacion.equalsIgnoreCase("200")){
            mapItems.add(new MapItem(KEY,"userEmail","userGroup","userType","userSubType",""+USERNAME,KEY,"created",UPDATED,LATITUD,LONGITUD,telefono,"d",situacion,compartirUbicacionString,"g","h","i","j"));
        }else {
            mapItems.add(new MapItem(KEY,"userEmail","userGroup","userType","userSubType",""+USERNAME,KEY,"created","- -",LATITUD,LONGITUD,telefono,"d",situacion,compartirUbicacionString,"g","h","i","j"));
        }

        Log.d(TAG,"XSLP FlujoPL CUAddItemToListPL MapList getChildCount-->"+mapItems.size());
        // The height check runs after the add so the new row is counted, then the adapter is told
        // to redraw.
        adjustListHeight();
        listAdapter.notifyDataSetChanged();
    }
    /**
     * Linear scan of circles by tag, compared to UID ignoring case. It returns the index of the
     * last match, or -1 when nothing matches or the list is empty; untagged circles are skipped.
     */
    private Integer findCircleIndex(String UID){
        Integer indexUID=0;
        indexUID=-1;
        Integer i=0;
        for(Circle marker : circles){
            Log.d(TAG," FlujoPL miMarker mMarkerArray id->"+marker.getId());
            Log.d(TAG," FlujoPL miMarker mMarkerArray tag->"+marker.getTag());
            if(marker.getTag() != null) {
                Log.d(TAG," FlujoPL miMarker analizo marker index->"+i+" tag->"+marker.getTag().toString());
                if (UID.equalsIgnoreCase(marker.getTag().toString())) {
                    Log.d(TAG," FlujoPL miMarker encuentro marker index->"+i);
                    indexUID=i;
                }
            }
            i=i+1;
        }
        return indexUID;
    }
    /**
     * Single entry point for list rows: a key that findListIndex finds is updated in place, any
     * other key is appended, so each key keeps one row as long as rows are only added here.
     */
    private void addOrUpdateListItem(Context context,String KEY, String USERNAME, String UPDATED, String LAT, String LONG,String situacion) {
        Integer UID_i = findListIndex(KEY);
        Log.d(TAG, " FlujoPL CUItemList uid->" + KEY + " indexUID:" + UID_i );
        if (UID_i>-1) {
            updateListItem(context,KEY,USERNAME,UPDATED,LAT,LONG,situacion,UID_i);
        } else {
            //si no existe lo agrego
            addItemToList(context,KEY,USERNAME,UPDATED,LAT,LONG,situacion);
        }
    }
    /**
     * Changes only the situation of an existing row and stores it as the member's state. A key
     * with no row is only logged, so a state change never creates a row. The event handlers call
     * it with "100", "150" and "300".
     */
    private void updateListItemState(Context context,String KEY, String situacion) {
        PreferencesStore prefs=new PreferencesStore();
        String diSituacionCuando=prefs.getSituacion(context,KEY);
        String diSituacionA=prefs.getSituationIdp(context,KEY);
        String diSituacionListado=prefs.getListedIdp(context,KEY);
        Log.d(TAG,"CUModifyEstadoToListPL estadorefresco 100 name->"+prefs.getName(getContext(),KEY));
        Log.d(TAG,"waso "+" INICIO FlujoPL CUModifyEstadoToListPL"+" uid->"+KEY+" nuevo estado:"+situacion+" estadoa:"+diSituacionCuando+" idpestado:"+diSituacionA+" idp:"+diSituacionListado);
        if(context!=null){
            prefs.setEstado(context,KEY,""+situacion,false);
            Integer UID_i = findListIndex(KEY);
            Log.d(TAG,"waso "+" FlujoPL CUModifyEstadoToListPL"+" uid->"+KEY+" indexMarker:"+UID_i+" estado:"+situacion);
            if (UID_i>-1) {
                mapItems.get(UID_i).setSituation(situacion);
                listAdapter.notifyDataSetChanged();
            } else {
                Log.d(TAG,"listamaps NO ENCONTRE "+KEY+"-->"+prefs.getName(context,KEY));
            }
        }else{
            Log.d(TAG,"waso "+" FlujoPL CUModifyEstadoToListPL"+" uid->"+KEY+" CONTEXT ==NULL!!!!!!!!!!");
        }

    }
    /**
     * Rewrites every field of the row at UID_i from the arguments and stored preferences. Here
     * only situation "1" or the noComparteUbicacion marker sets the does-not-share text, and the
     * update time is written whatever the situation.
     */
    private void updateListItem(Context context,String KEY, String USERNAME, String UPDATED, String LAT, String LONG,String situacion,Integer UID_i) {
        PreferencesStore prefs=new PreferencesStore();
        String telefono=prefs.getPhone(context,KEY);
        String bateria=prefs.getBatteryMode(context,KEY);
        bateria.equalsIgnoreCase("idle");
        prefs.setSituacion(context,KEY,situacion,false);

        if(USERNAME.equalsIgnoreCase("sinDefinir"))USERNAME="..";
        String compartirUbicacionString="f";
        String compartirUbicacionOtro="f";
        if(telefono.contains("noComparteUbicacion")||situacion.equalsIgnoreCase("1")){
            compartirUbicacionOtro=context.getResources().getString(R.string.does_not_share_location);
        }
        if (!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(KEY)){
            compartirUbicacionString=compartirUbicacionOtro;
        }
        // A value already containing ':' is taken as formatted and kept; epoch milliseconds are
        // converted before the row is written.
        if(!UPDATED.contains(":"))UPDATED = timestamp2fechahora(UPDATED);
        Log.d(TAG,"XSLP FlujoPL CUAddItemToListPL"+" MapList"+" SITUACIONX b -->"+prefs.getSituacion(context,KEY));
        String adicional=prefs.getEventoTipo(context,KEY);
        if(adicional.equalsIgnoreCase("300")){
            compartirUbicacionString="e";
            situacion="200";
        }

        // UID_i must be a valid index from findListIndex; the row object is changed in place and
        // notifyDataSetChanged redraws it.
        mapItems.get(UID_i).setUserName(""+USERNAME);
        mapItems.get(UID_i).setUpdated(UPDATED);
        mapItems.get(UID_i).setShareStatus(compartirUbicacionString);
        mapItems.get(UID_i).setLatitude(LAT);
        mapItems.get(UID_i).setLongitude(LONG);
        mapItems.get(UID_i).setPhone(telefono);
        mapItems.get(UID_i).setSituation(situacion);

        listAdapter.notifyDataSetChanged();
    }
    /**
     * Same last-match scan as the marker and circle finders, over mapItems by uid; returns -1 when
     * the key has no row.
     */
    private Integer findListIndex(String UID){
        Integer indexUID=0;
        indexUID=-1;

        Log.d(TAG," FlujoPL CUuid2IndexList uid->"+UID+" indexUID:"+indexUID );
        for( int i=0;i<mapItems.size();i++)
        {   Log.d(TAG," FlujoPL CUuid2IndexList ANALIZO uid->"+UID+" indexUID:"+indexUID);
            if(UID.equalsIgnoreCase(mapItems.get(i).getUid().toString())){
                Log.d(TAG," FlujoPL CUuid2IndexList DESCUBRO uid->"+UID+" indexUID:"+indexUID);
                indexUID=i;
            }
        }
        return indexUID;
    }
    /**
     * Returns the index in markers whose tag equals UID ignoring case, or -1. For example, tags
     * [a, b, a] with UID "A" give 2, because later matches overwrite earlier ones.
     */
    private Integer findMarkerIndex(String UID){
        Integer indexUID=0;
        indexUID=-1;
        Integer i=0;
        for(Marker marker : markers){
            Log.d(TAG," FlujoPL miMarker mMarkerArray id->"+marker.getId());
            Log.d(TAG," FlujoPL miMarker mMarkerArray tag->"+marker.getTag());
            if(marker.getTag() != null) {
                Log.d(TAG," FlujoPL miMarker analizo marker index->"+i+" tag->"+marker.getTag().toString());
                if (UID.equalsIgnoreCase(marker.getTag().toString())) {
                    Log.d(TAG," FlujoPL miMarker encuentro marker index->"+i);
                    indexUID=i;
                }
            }
            i=i+1;
        }
        return indexUID;
    }
    /**
     * Writes one string to the "MapFragment" preferences file with commit, so the value is stored
     * when the call returns; getMapPref reads it back with "error" as the default.
     */
    public void saveMapPref(Context context,String tag,String valor) {
        SharedPreferences sharedPref = context.getSharedPreferences("MapFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString(tag, valor);
        prefEditor.commit();
    }
    /**
     * Stores the current epoch milliseconds, as text, as the time of the last map refresh.
     */
    public void saveRefreshTimestamp(Context context){
        saveMapPref(context,"timestampUltimoRefrescarMapa",""+new Date().getTime() );
    }
    /**
     * Switches between "Calle" (normal map) and "Hibrido" (hybrid). The choice is saved even
     * before the map is ready, and getMapType reads any unset or unknown value as "Calle", so the
     * first toggle always goes to hybrid.
     */
    public void toggleMapType(Context context){
        if(getMapType(context).equalsIgnoreCase("Calle")){
            saveMapPref(context,"tipoDeMapa","Hibrido");
            com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_cambio_tipo_mapa_a_Hibrido");
            if(googleMap!=null)googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }else{
            saveMapPref(context,"tipoDeMapa","Calle");
            com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_cambio_tipo_mapa_a_Calle");
            if(googleMap!=null)googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }
    /**
     * Closes a refresh that refreshPositions started; it stored the refresh id in refrescoEnCurso
     * and the polled member keys in refrescoEnCursoCSVusuarios. Each key whose stored situation
     * idp differs from that id goes into a CSV that is sent with reportPendingUsers. For example,
     * id "5000" and keys "a,b,c", where only b holds idp "5000", report "a,c". Empty keys are
     * dropped, so an empty key list reports nothing.
     */
    public void finishRefresh(Context context){
        PreferencesStore prefs = new PreferencesStore();
        String refrescoEnCurso=prefs.getComun(context,"refrescoEnCurso");
        String refrescoEnCursoCSVusuarios=prefs.getComun(context,"refrescoEnCursoCSVusuarios");
        Log.d(TAG,"DebugRefresco finRefresco refrescoEnCursoCSVusuarios:"+refrescoEnCursoCSVusuarios);
        Integer contador=0;
        String idsFCMCvs="";
        // Splitting an empty string still gives one empty key, which the non-empty check below
        // drops.
        for(Integer i=0;i<refrescoEnCursoCSVusuarios.split(",").length;i++) {
            String uid = refrescoEnCursoCSVusuarios.split(",")[i];
            Log.d(TAG,"DebugRefresco finRefresco uid:>"+uid+"<");
            if(!refrescoEnCurso.equalsIgnoreCase(prefs.getSituationIdp(context,uid))&&!uid.equalsIgnoreCase("")){
                if(contador==0){
                    idsFCMCvs=uid;
                }else{
                    idsFCMCvs=idsFCMCvs+","+uid;
                }
                contador++;
            }

        }
        if(contador>0){
            Log.d(TAG,"DebugRefresco finRefresco contados:"+contador+" ids:"+idsFCMCvs);
            EmobiApiHelper api=new EmobiApiHelper();

            api.reportPendingUsers(context,prefs.getGrupoActivo(context),refrescoEnCurso,idsFCMCvs);
        }else{
            Log.d(TAG,"DebugRefresco finRefresco contados:"+contador+" ids:"+idsFCMCvs);
        }
        // The id is reset last, so a later call without a new refresh compares against "error".
        prefs.putComun(context,"refrescoEnCurso","error");
    }
    /**
     * Starts a position refresh for the active group, using the current epoch milliseconds as the
     * refresh id. Each member is sorted by its stored data: a recent event of type 300 may be
     * replayed from stored data, a bad token gives state 300, and a visible member with a good
     * token gets state 50 and is added to the server request. With two or more members and at
     * least one requested, refreshGroup is called and a one-second timer starts; otherwise the
     * controls come back at once.
     */
    public void refreshPositions(){
        Log.d(TAG," refrescart intentar_actualizar_posiciones INICIO");
        // Everything is skipped while the fragment is detached, because every step needs a
        // context.
        if(this.getContext()!=null){
            Context context=this.getContext();
            groupManager.setProgressColor(300);
            groupManager.setBackgroundColor(-1);
            // The loading toast is placed at the refresh button's vertical position.
            groupManager.setTranslationY((int)refrescarFloating.getY());
            groupManager.show();
            com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_intentar_actualizar_posiciones");
            Long refrescoTS=(long)(new Date().getTime());
            SharedPreferences refequipo2 = getContext().getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            // Counts refresh attempts in the LOCATOR preferences under "refrescosout".
            int refrescosout=refequipo2.getInt("refrescosout",0);
            refrescosout=refrescosout+1;
            SharedPreferences.Editor eqeditor = refequipo2.edit();
            eqeditor.putInt("refrescosout",refrescosout);
            eqeditor.commit();
            GroupStore groupStore=new GroupStore();
            String miGrupoS=groupStore.getActiveGroup(getContext().getApplicationContext());
            String miembrosGrupoS=groupStore.getMembers(getContext().getApplicationContext(),miGrupoS);
            Integer contador=0;Integer contador2=0;Integer contador3=0;
            PreferencesStore prefs2 = new PreferencesStore();
            Boolean leoFirebaseDeNuevo=false;
            String idsTokenMal="";
            String idsFCMCvs="";
            String idsCvs="";
            // miembrosGrupoS is a comma-separated list of member keys; an empty list still gives
            // one empty key, which goes through the checks below.
            for(Integer i=0;i<miembrosGrupoS.split(",").length;i++) {
                String uid = miembrosGrupoS.split(",")[i];
                String situacion=prefs2.getEventoTipo(getContext().getApplicationContext(),uid);

                // For event types 300 and 310 the stored event time decides freshness. If it does
                // not parse (parseTimestamp gives 0) or it is older than four hours, 1000*60*60*4
                // = 14,400,000 ms, leoFirebaseDeNuevo is set so refreshGroup is told to read the
                // database again.
                if(situacion.equalsIgnoreCase("300") || situacion.equalsIgnoreCase("310")){
                    Long ts300=parseTimestamp(prefs2.getEventoFechaHora(getContext().getApplicationContext(),uid));
                    Date date = new Date();
                    Long nowms=date.getTime();
                    Long cuatrohorasMS=1000*60*60*4L;
                    Boolean veroBajosCermanente=true;
                    if(ts300==0){
                        Log.d(TAG,"amak DebugRefresco eventox 300 uid:"+uid+"leo db por ultima lectura error");
                        leoFirebaseDeNuevo=true;
                        veroBajosCermanente=false;
                    }else if(nowms-ts300>cuatrohorasMS){
                        Log.d(TAG,"amak DebugRefresco eventox 300 uid:"+uid+"leo db por vencido");
                        leoFirebaseDeNuevo=true;
                        veroBajosCermanente=false;
                    }
                    // Only a type-300 event that is still within four hours is replayed; a
                    // type-310 event only affects leoFirebaseDeNuevo.
                    if(situacion.equalsIgnoreCase("300")&&veroBajosCermanente){
                        String idpS300=prefs2.getEventoFechaHora(getContext().getApplicationContext(),uid);
                        String latS200=prefs2.getLat(getContext().getApplicationContext(),uid);
                        String lonS200=prefs2.getLng(getContext().getApplicationContext(),uid);
                        // the stored position is fed back to the message handler as a locally built message
                        RemoteMessage.Builder buildermxx = new RemoteMessage.Builder("popo@gcm.googleapis.com");
                        // Add custom data keys and values
                        buildermxx.setMessageId(Integer.toString(123));
                        buildermxx.addData("my_message", "Hello World");
                        buildermxx.addData("my_action", "SAY_HELLO");
                        RemoteMessage messagexx = buildermxx.build();
                        GroupStore store=new GroupStore();
                        // getData() is filled in after build(); the stored event time goes in as
                        // "idp", the member key as "rte", and the situation is fixed at "8".
                        messagexx.getData().put("grupo",store.getActiveGroup(context));
                        messagexx.getData().put("idp", idpS300);
                        messagexx.getData().put("rte", uid);
                        messagexx.getData().put("bat", "999");
                        messagexx.getData().put("lat", latS200);
                        messagexx.getData().put("lon", lonS200);
                        messagexx.getData().put("acu", "");
                        messagexx.getData().put("sit", "8");
                        new EmobiApiHelper().handleRefreshResponse(context,messagexx);
                        Log.d(TAG,"amak DebugRefresco eventox 300 LEO DE SP uid:"+uid+" est desde:"+idpS300);

                    }

                }else if(situacion.equalsIgnoreCase("error")){
                    leoFirebaseDeNuevo=true;
                    prefs2.setEventoTipo(context,uid,"999",false);
                }

                Log.d(TAG," Genero tokenksFCMcvs i:"+i.toString()+"->"+uid);
                String token=prefs2.getTokenFCM(getContext().getApplicationContext(),uid);
                // A token stored as "error", "invalido" or "mal" cannot be reached. The row shows
                // situation 300, the state becomes 300, this refresh id is stored for the member,
                // and the key never enters the server request.
                if(token.equalsIgnoreCase("error")||token.equalsIgnoreCase("invalido")||token.equalsIgnoreCase("mal")){
                    String usernameS=prefs2.getName(context,uid);
                    if(!usernameS.equalsIgnoreCase("error")){
                        usernameS=usernameS.split(" ")[0];
                        String cuandoS=prefs2.getDatePosition(context,uid);
                        String latS=prefs2.getLat(context,uid);
                        String lonS=prefs2.getLng(context,uid);
                        addOrUpdateListItem(context,uid,usernameS,cuandoS,latS,lonS,"300");
                    }
                    prefs2.setEstado(context,uid,"300",false);
                    prefs2.setIdRefresco(context,uid,""+refrescoTS,false);
                    if(contador3==0){
                        idsTokenMal=uid;
                    }else{
                        idsTokenMal=idsTokenMal+","+uid;
                    }
                    contador3++;
                }else{
                    // The own user's key is skipped: it gets no row update here and is not added
                    // to the request.
                    if(uid.equalsIgnoreCase(UserPrefs.getInstance().getUserId(getContext()))){

                    }else{
                        // getVer "no" marks a member the user hid. A hidden member still has its
                        // row refreshed with situation 50 but is neither set to state 50 nor added
                        // to the request.
                        String situacionAnterior=prefs2.getVer(context,uid);
                        Boolean veroBajos=true;
                        if (situacionAnterior.equalsIgnoreCase("no")) veroBajos=false;
                        String usernameS2=prefs2.getName(context,uid);
                        if(!usernameS2.equalsIgnoreCase("error")){
                            usernameS2=usernameS2.split(" ")[0];
                            String cuandoS2=prefs2.getDatePosition(context,uid);
                            String latS2=prefs2.getLat(context,uid);
                            String lonS2=prefs2.getLng(context,uid);
                            addOrUpdateListItem(context,uid,""+usernameS2,cuandoS2,latS2,lonS2,"50");
                        }
                        if(veroBajos){
                            prefs2.setEstado(context,uid,"50",false);
                            Log.d(TAG,"DebugRefresco finRefresco GENERO refrescoEnCursoCSVusuarios uid:"+uid);
                            // Tokens and keys are built as parallel CSVs in the same order;
                            // contador2 counts the members actually requested.
                            if(contador==0){
                                Log.d(TAG,"DebugRefresco finRefresco GENERO -->"+contador+" uid:>"+uid+"<");
                                idsFCMCvs=token;
                                idsCvs=uid;
                            }else{
                                idsFCMCvs=idsFCMCvs+","+token;
                                idsCvs=idsCvs+","+uid;
                                Log.d(TAG,"DebugRefresco finRefresco GENERO -->"+contador+" uid:>"+uid+"<");
                            }
                            contador++;
                            contador3++;
                            contador2++;
                        }
                    }


                }

            }
            Log.d(TAG,"DebugRefresco finRefresco GENERO refrescoEnCursoCSVusuarios:"+idsCvs);
            // Bookkeeping for this refresh: the last-refresh time, an authorization check that
            // carries the refresh id, and the LOCATOR entries idProcesoControl, contadorActualizar
            // and "sol:"-prefixed idProceso.
            saveRefreshTimestamp(getContext().getApplicationContext());
            new AuthorizedAccounts().checkAuthorizedAccounts("1",String.valueOf(refrescoTS),"1","",getContext().getApplicationContext());
            SharedPreferences idProcesoControl = getContext().getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            SharedPreferences.Editor eqeditor2 = idProcesoControl.edit();
            Log.d(TAG,"jsoni Refresh set idProcesoControl:"+""+refrescoTS.toString());
            eqeditor2.putString("idProcesoControl",""+refrescoTS);
            eqeditor2.apply();
            SharedPreferences cont2 = getContext().getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            int contador22=cont2.getInt("contadorActualizar",0);
            contador22=contador22+1;
            eqeditor2.putInt("contadorActualizar",contador22);
            cont2 = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            idProcesoControl.edit();
            eqeditor2.putString("idProceso","sol:"+refrescoTS.toString());
            eqeditor2.apply();

            // One key or none means nobody else to ask; the final else branch restores the
            // controls and only starts the own location service.
            if(miembrosGrupoS.split(",").length>1){
                if(contador2>0) {
                    Log.d(TAG,"amak DebugRefresco Inicio idp:"+refrescoTS);
                    Log.d(TAG,"amak DebugRefresco idp:"+refrescoTS+" PosTrefrescoGrupo CantidadDeMiembrosALosQueSeLeSolicitaRefresco:" + contador2);
                    EmobiApiHelper api=new EmobiApiHelper();
                    if(leoFirebaseDeNuevo){
                        Log.d(TAG,"amak DebugRefresco eventox PosTrefrescoGrupo LEO BD!!!!!:");
                    }else{
                        Log.d(TAG,"amak DebugRefresco eventox PosTrefrescoGrupo NO LEO BD!!!!!");
                    }
                    // The buttons stay disabled and grey until the timer below ends, so these
                    // buttons cannot start a second refresh in the meantime.
                    api.refreshGroup(getContext(), miGrupoS, ""+refrescoTS, idsFCMCvs,leoFirebaseDeNuevo);
                    refreshButton.setEnabled(false);
                    refrescarFloating.setEnabled(false);
                    refrescarFloating.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));

                    // The timer posts itself every second. Ticks 1 to 15 only count; the run after
                    // the counter reaches 15, about sixteen seconds in, re-enables the controls,
                    // shows the tooltip, calls finishRefresh and stops. From counter 4 on, the
                    // "intentAvisos" broadcast is sent once: as soon as the activity reports an ad
                    // ready, or at counter 11 whatever its state.
                    final Handler handler = new Handler();
                    contadorTimerRefresco=0;
                    alert1seg=0;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once the fragment is detached nothing is posted again, so the chain
                            // of ticks ends.
                            if(getContext()!=null){
                                if(contadorTimerRefresco>=15){
                                    Log.d(TAG,"Refrescart CADUCA TIMER llamo a handler2");
                                    refreshButton.setEnabled(true);
                                    refrescarFloating.setEnabled(true);
                                    refrescarFloating.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                                    com.github.florent37.viewtooltip.ViewTooltip tooltip = com.github.florent37.viewtooltip.ViewTooltip.on(refrescarFloating);
                                    tooltip.autoHide(true, 10000L);
                                    tooltip.clickToHide(true);
                                    tooltip.align(com.github.florent37.viewtooltip.ViewTooltip.ALIGN.CENTER);
                                    tooltip.position(com.github.florent37.viewtooltip.ViewTooltip.Position.TOP);
                                    tooltip.text(MapFragment2.this.getString(R.string.Press_to_update_positions));
                                    tooltip.textColor(Color.BLACK);
                                    tooltip.color(Color.GREEN);
                                    tooltip.corner(10);
                                    tooltip.arrowWidth(15);
                                    tooltip.arrowHeight(15);
                                    tooltip.distanceWithView(0);
                                    tooltip.onDisplay(new com.github.florent37.viewtooltip.ViewTooltip.ListenerDisplay() {
                                        @Override
                                        public void onDisplay(View view) {
                                        }
                                    });
                                    tooltip.onHide(new com.github.florent37.viewtooltip.ViewTooltip.ListenerHide() {
                                        @Override
                                        public void onHide(View view) {
                                        }
                                    });
                                    tooltip.show();
                                    progressBar.setVisibility(View.GONE);
                                    if(getContext()!=null) {
                                        finishRefresh(getContext());
                                    }else{
                                        Log.d(TAG,"verificarResultadoRefresco getContext()==null");
                                    }

                                    groupManager.hide();
                                    handler.removeCallbacks(this);
                                }else {
                                    contadorTimerRefresco+=1;
                                    if(contadorTimerRefresco>3) {
                                        if(alert1seg==0){
                                            // The host is cast to LocatorPL, so this timer needs
                                            // that activity as its host.
                                            LocatorPL activity = (LocatorPL) getActivity();
                                            if(  activity.isAdReady()){
                                                Log.d(TAG,"UnityAdsOK LISTO #### Refrescart DISPARO AVISO contadorTimerRefresco-->"+contadorTimerRefresco);
                                                Intent msjIntentAvisos = new Intent("intentAvisos");
                                                msjIntentAvisos.putExtra("emisor", "MapFragment_Boton_Refrescar");
                                                alert1seg=1;
                                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(msjIntentAvisos);
                                            }else{
                                                if(contadorTimerRefresco>10) {
                                                    Log.d(TAG, "MUESTRO SI O SI ##### UnityAdsOK  Refrescart DISPARO AVISO contadorTimerRefresco-->" + contadorTimerRefresco);
                                                    Intent msjIntentAvisos = new Intent("intentAvisos");
                                                    msjIntentAvisos.putExtra("emisor", "MapFragment_Boton_Refrescar");
                                                    alert1seg = 1;
                                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(msjIntentAvisos);
                                                }
                                            }
                                        }
                                    }
                                    handler.postDelayed(this, 1000);
                                }

                            }

                        }
                    }, 1000);
                }else{
                    // No member could be asked because all were hidden, had bad tokens or were the
                    // own user. The controls come back at once and finishRefresh is not scheduled.
                    refreshButton.setEnabled(true);
                    refrescarFloating.setEnabled(true);
                    refrescarFloating.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                    progressBar.setVisibility(View.GONE);

                    groupManager.hide();
                    Log.d(TAG,"amak DebugRefresco TODOS NO VISIBLES idp:"+refrescoTS+" PosTrefrescoGrupo CantidadDeMiembrosALosQueSeLeSolicitaRefresco:"+contador2);
                }

            }else{
                refreshButton.setEnabled(true);
                refrescarFloating.setEnabled(true);
                refrescarFloating.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                progressBar.setVisibility(View.GONE);

                groupManager.hide();
                Log.d(TAG,"amak leerGrupoActivo->"+groupStore.getActiveGroup(context));
                // Both branches do the same work: with location permission they start the location
                // service carrying the refresh id, own key and active group, and they always show
                // the add-members hint.
                if(!groupStore.getActiveGroup(context).equalsIgnoreCase("error")){
                    if(new EmobiApiHelper().checkLocationPermission(context)){
                        Intent intent = new Intent(getContext(), LocationUpdatesService3PL.class);
                        intent.putExtra("idp",String.valueOf(refrescoTS));
                        intent.putExtra("rte",UserPrefs.getInstance().getUserId(getContext()));
                        intent.putExtra("grupo",groupStore.getActiveGroup(context));
                        // From Android O a foreground service start is used, since a plain
                        // startService from the background is not allowed there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(intent);
                        } else {
                            getContext().startService(intent);
                        }
                    }
                    es.dmoral.toasty.Toasty.info(getContext(), getString(R.string.AddMembersToGroup), Toast.LENGTH_LONG, true).show();

                }else{
                    if(new EmobiApiHelper().checkLocationPermission(context)) {
                        Intent intent = new Intent(getContext(), LocationUpdatesService3PL.class);
                        intent.putExtra("idp", String.valueOf(refrescoTS));
                        intent.putExtra("rte", UserPrefs.getInstance().getUserId(getContext()));
                        intent.putExtra("grupo",groupStore.getActiveGroup(context));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(intent);
                        } else {
                            getContext().startService(intent);
                        }
                    }
                    es.dmoral.toasty.Toasty.info(getContext(), getString(R.string.AddMembersToGroup), Toast.LENGTH_LONG, true).show();
                }

            }
            // Saved after the loop so that finishRefresh sees this refresh's id and the keys
            // actually requested.
            prefs2.putComun(context,"refrescoEnCurso",""+refrescoTS);
            prefs2.putComun(context,"refrescoEnCursoCSVusuarios",idsCvs);
            // When leerver for the own user returns "error", the location service is started
            // whatever the group size, with the same refresh id.
            if(new LocatorDataStore().leerver(getContext(), UserPrefs.getInstance().getUserId(getContext())).equalsIgnoreCase("error")){
                Log.d(TAG,"sinDB compartirUbicacion Creo servicio LocationUpdatesService3 fuerzo actualización de posición");
                Log.d("MILOG","Refrescar compartirUbicacion Creo servicio LocationUpdatesService3 fuerzo actualización de posición");

                Intent intent = new Intent(getContext(), LocationUpdatesService3PL.class);
                intent.putExtra("idp",String.valueOf(refrescoTS));
                intent.putExtra("rte",UserPrefs.getInstance().getUserId(getContext()));
                intent.putExtra("grupo",groupStore.getActiveGroup(context));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
            }
        }

    }
    /**
     * Returns "error" for a key that was never written; callers read that as unset.
     */
    public String getMapPref( Context context,String tag) {
        SharedPreferences sharedPref = context.getSharedPreferences("MapFragment", Context.MODE_PRIVATE);
        String valor = sharedPref.getString(tag, "error");
        return valor;
    }
    public String getMapType(Context context) {
        String valor=getMapPref(context,"tipoDeMapa");
        if(valor.equalsIgnoreCase("error"))return "Calle";
        if(valor.equalsIgnoreCase("Calle"))return "Calle";
        if(valor.equalsIgnoreCase("Hibrido"))return "Hibrido";
        return "Calle";
    }

    /**
     * Returns null unless both strings parse as doubles; a non-numeric coordinate such as "error"
     * gives null, and callers skip drawing or centering in that case.
     */
    public LatLng parseLatLng(String slatitud,String slongitud){
        Log.d(TAG,"string2LatLong ingresa --> slatitud->"+slatitud+"  slongitud->"+slongitud);
        Double latitud=0.0;
        Double longitud=0.0;
        Boolean fallo=false;
        try{
            latitud= Double.parseDouble(slatitud);
        }catch (NumberFormatException nfe){
            Log.d(TAG,"string2LatLong FALLO --> slatitud");
            fallo=true;
        }
        try{

            longitud= Double.parseDouble(slongitud);
        }catch (NumberFormatException nfe){
            Log.d(TAG,"string2LatLong FALLO --> slongitud");
            fallo=true;
        }
        LatLng pos=null;
        if(!fallo){
            pos = new LatLng(latitud, longitud);
            Log.d(TAG,"string2LatLong DEVUELVO POS OK");
        }else{
            pos=null;
            Log.d(TAG,"string2LatLong DEVUELVO POS NULL");
        }
        return pos;
    }
    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone into epoch milliseconds. A
     * string that does not parse gives 0, which refreshPositions treats as stale.
     */
    public Long parseTimestamp(String timeposicion){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long millis=0L;
        try {
            Date date = formatter.parse(timeposicion);
            millis=date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }
    /**
     * Turns epoch milliseconds into display text: "---" for "error", hours and minutes for today,
     * otherwise the full "yyyy-MM-dd HH:mm:ss" stamp. A value that does not parse as a long leaves
     * the calendar at the current time, so it shows as the current hour and minute.
     */
    public String timestamp2fechahora(String timestampms  ){
        String timestamp="";
        if(timestampms.equalsIgnoreCase("error"))return "---";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(Long.parseLong(timestampms));
        }catch (NumberFormatException nfe){
            nfe.printStackTrace();
        }

        timestamp=formatter.format(calendar.getTime());
        String fecha=timestamp.split(" ")[0];
        String dia=fecha.split("-")[2];
        String diacompara=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // When the date is today's, only hours and minutes are kept, so a time part of
        // 09:05:33 becomes "09:05". Otherwise the full stamp is returned.
        if(fecha.equalsIgnoreCase(diacompara)){
            //diahoy
            String horaminseg=timestamp.split(" ")[1];
            String horaymin=horaminseg.split(":")[0]+":"+horaminseg.split(":")[1];
            timestamp=horaymin;
            Log.d(TAG,"FlujoPL timestamp2fechahora"+" FECHA DE HOY-->"+timestamp);
        }else{
            //diaviejo
            Log.d(TAG,"FlujoPL timestamp2fechahora"+" FECHA VIEJA-->"+timestamp);
        }
        return timestamp;
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        Log.d(TAG,"onShowcaseViewTouchBlocked");
    }
    /**
     * Frames the map on the pinned member (the "pin" common preference) or, with no pin, on every
     * visible marker. A pin whose marker is missing includes nothing and returns early. A single
     * position, or several positions less than 1,500 m apart corner to corner, is centred at zoom
     * 15; wider spreads animate to their bounds with 200 px padding. For example, two markers 800
     * m apart are centred on their midpoint at zoom 15.
     */
    public void centerMapOnPin(Context context) {

        PreferencesStore pref=new PreferencesStore();
        String pin=pref.getComun(context,"pin");
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Integer contador2=0;
        Boolean incluido=false;
        if(!pin.equalsIgnoreCase("error")){
            Integer UID_i = findMarkerIndex(pin);
            // A pin counts as one position before its marker is even looked up, so a found pin
            // always takes the single-position branch.
            contador2=1;
            Log.d(TAG, " FlujoPL CUacomodarMapa PIN CENTRAR EN contador2="+contador2+" uid:"+pin);
            if (UID_i>-1) {
                builder.include(markers.get(UID_i).getPosition());
                incluido=true;
            }
        }else{
            Log.d(TAG, " FlujoPL CUacomodarMapa CENTRAR EN GRUPO contador2="+contador2+" pin:"+pin);
            for(Marker markerver : markers){
                if(markerver.isVisible()){
                    contador2++;
                    Log.d(TAG, " FlujoPL markerver CUacomodarMapa"+" contador2="+contador2+"tag->"+markerver.getTag());
                    LatLng latLng = markerver.getPosition();
                    builder.include(latLng);
                    incluido=true;
                }
            }
        }
        // the bounds builder cannot be built without at least one position
        if(!incluido)return;

        LatLngBounds bounds = builder.build();
        Log.d(TAG, " FlujoPL CUacomodarMapa"+" contador2="+contador2);
        Log.d(TAG, " FlujoPL CUacomodarMapa alto mapa"+com.google.maps.android.SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest));

        if (contador2>1) {
            if(com.google.maps.android.SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest)<1500){
                Log.d(TAG, " FlujoPL CUacomodarMapa"+" animateCamera AJUSTO POR MAPA CHICO");
                CameraPosition.Builder builder2 = new CameraPosition.Builder();
                builder2.target(bounds.getCenter());
                builder2.zoom(15f);
                CameraPosition cameraPosition = builder2.build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }else{
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
                // An IllegalStateException from animateCamera is caught and dropped, which leaves
                // the camera where it was.
                try {
                    googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {

                            Log.d(TAG, " FlujoPL CUacomodarMapa" + " animateCamera onFinish()");
                        }


                        @Override
                        public void onCancel() {
                            Log.d(TAG, " FlujoPL CUacomodarMapa" + " animateCamera onCancel()");

                        }
                    });
                }catch (IllegalStateException e){

                }
            }
        }else if(contador2==1){
            CameraPosition.Builder builder2 = new CameraPosition.Builder();
            builder2.target(bounds.getCenter());
            builder2.zoom(15f);
            CameraPosition cameraPosition = builder2.build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }



    }
    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d(TAG,"onShowcaseViewHide");
    }
    /**
     * Moves the camera without animation to latLng at zoom 15; googleMap must already be set.
     */
    public void centerMapOn(Context context,LatLng latLng) {

        Log.d(TAG, " FlujoPL CUacomodarMapa" + " CUcentrarMapaEn ");
        CameraPosition.Builder builder2 = new CameraPosition.Builder();
        builder2.target(latLng);
        builder2.zoom(15f);
        CameraPosition cameraPosition = builder2.build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
    /**
     * Creates or updates the accuracy circle for member KEY. The third argument is parsed as a
     * number (placeMarker passes getAccuracy), and the radius in metres is twice it: "25" gives
     * 50. An empty string changes nothing. A non-numeric value sets an existing circle to radius 0
     * and adds no new circle. A new circle is tagged with KEY and its list index is stored with
     * escribirIdCirculo.
     */
    public void updateCircle(Context context,String KEY,String USERNAME,LatLng latLng) {
        Integer UID_i = 0;
        UID_i = -1;
        Integer i = 0;
        String operacion="agregar";
        for (Circle marker : circles) {
            Log.d(TAG, " FlujoPL miMarker mCircleArray id->" + marker.getId());
            Log.d(TAG, " FlujoPL miMarker mCircleArray tag->" + marker.getTag());

            if (marker.getTag() != null) {
                if (KEY.equalsIgnoreCase(marker.getTag().toString())) {
                    UID_i = i;
                    operacion="actualizar";
                }
            }
            i = i + 1;
        }

        Boolean funciono2 = true;
        Double acuD = 0d;
        if(!USERNAME.equalsIgnoreCase("")){
            try {

                acuD = Double.parseDouble(USERNAME);
            } catch (NumberFormatException nfe) {
                funciono2 = false;
            }


            Log.d(TAG, " FlujoPL miMarker acuD =" + acuD);
            acuD = acuD * 2;
            Log.d(TAG, " FlujoPL miMarker x2 acuD =" + acuD);
            if (operacion.equalsIgnoreCase("actualizar")) {
                Log.d(TAG, " FlujoPL miMarker operacion=actualizar");
                circles.get(UID_i).setCenter(latLng);
                circles.get(UID_i).setRadius(acuD);
                circles.get(UID_i).setStrokeColor(0x151A75FF);
                circles.get(UID_i).setFillColor(0x151A75FF);
            }else{
                if (funciono2) {
                    GoogleMap map = googleMap;
                    CircleOptions options = new CircleOptions();
                    options.center(latLng);
                    options.radius(acuD);
                    options.strokeColor(0x151A75FF);
                    options.fillColor(0x151A75FF);
                    Circle mCurrLocationMarker = map.addCircle(options);
                    mCurrLocationMarker.setTag(KEY);
                    LocatorDataStore store = new LocatorDataStore();
                    circles.add(mCurrLocationMarker);
                    // Right after the add, size-1 is this circle's index in circles; reloadMap
                    // clears the list, so stored indexes only hold until the next reload.
                    store.escribirIdCirculo(context,KEY, ""+ (circles.size() - 1), false);

                }
            }


        }
    }

    /**
     * Full reset: removes every map overlay and list row, clears the marker and circle lists that
     * track them, then starts a new refresh. The lists must be cleared together with the map,
     * because placeMarker decides between adding and updating by looking up markers by tag.
     */
    public void reloadMap(Context context){
        Log.d(TAG," CUinicio"+" inicio"+" XSLPc ");

        if(googleMap!=null)googleMap.clear();
        if(mapItems!=null) {mapItems.clear();
            Log.d(TAG," CUinicio"+" TamanoCaritas"+" XSLPc ");
            adjustListHeight();
        }
        if(circles!=null)circles.clear();
        if(markers!=null)markers.clear();
        listAdapter.notifyDataSetChanged();
        Log.d(TAG," refrescart llamo a "+" RefrescoAccionRefrescar() desde"+" CUinicio");
        refreshAction();
    }
    /**
     * Draws or updates member KEY from stored preferences. When the avatar setting is "0" or
     * "error", the photo is the cached KEY.bmp if it exists, or a default drawable while a
     * download is requested; any other setting picks a bundled avatar resource. An existing marker
     * is moved, retitled, given a new icon and shown or hidden by getVer; a new marker is added
     * with that visibility and its index is saved. Coordinates that do not parse skip both paths,
     * but the map is still re-framed.
     */
    public void placeMarker(Context context,String KEY) {
        PreferencesStore prefs=new PreferencesStore();
        if(googleMap!=null){
            ImageCache ic;
            ic= new ImageCache();
            LatLng pos=parseLatLng(prefs.getLat(context,KEY),prefs.getLng(context,KEY));
            String foto=prefs.getAvatar(context,KEY);
            String nombre=prefs.getName(context,KEY);
            Bitmap image = null;
            Log.d(TAG," FlujoPL miMarker nombre foto->"+nombre.split(" ")[0]);
            if(foto.equalsIgnoreCase("0")||foto.equalsIgnoreCase("error")){
                if(ic.fileExists(context,KEY+".bmp")){
                    Log.d(TAG," FlujoPL"+" -> LeerFotoUID"+" CUmaker Foto existe en disco, la leo");
                    ContextWrapper cw = new ContextWrapper(context);
                    File directory = cw.getFilesDir();
                    Log.d(TAG," FlujoPL"+" -> guardarImagenEnArchivoBMP"+" directory-->"+directory.getAbsolutePath());
                    File mypath=new File(directory,KEY +".bmp");
                    image = BitmapFactory.decodeFile(mypath.getAbsolutePath());

                }else{
                    String imageUri=prefs.getUrlFoto(context,KEY);
                    ic.downloadImage(context,imageUri,KEY);
                    // This call draws the default drawable; on later calls the file check above
                    // picks up a cached copy if one exists by then.
                    image = BitmapFactory.decodeResource(getResources(), R.drawable.a400);
                }
            }else{
                image = BitmapFactory.decodeResource(getResources(), ic.getAvatarResource(context,KEY));
            }

            Integer UID_i = 0;
            UID_i = -1;
            Integer i = 0;
            if(markers!=null) {
                Log.d(TAG, " FlujoPL miMarker mMarkerArray " + markers.toString());
            }else{
                Log.d(TAG, " FlujoPL miMarker mMarkerArray es null");
            }
            String operacion="agregar";
            for (Marker marker : markers) {
                Log.d(TAG, " FlujoPL miMarker mMarkerArray id->" + marker.getId());
                Log.d(TAG, " FlujoPL miMarker mMarkerArray tag->" + marker.getTag());

                if (marker.getTag() != null) {
                    Log.d(TAG, " FlujoPL miMarker analizo marker index->" + i + " tag->" + marker.getTag().toString());
                    if (KEY.equalsIgnoreCase(marker.getTag().toString())) {
                        Log.d(TAG, " FlujoPL miMarker encuentro marker index->" + i);
                        UID_i = i;
                        operacion="actualizar";
                    }
                }
                i = i + 1;
            }

            // Only the first word of the stored name goes on the marker, and the speed line is
            // left empty.
            Bitmap icon2= buildMarkerBitmap(image,nombre.split(" ")[0],"",prefs.getBateria(context,KEY));

            if(operacion.equalsIgnoreCase("actualizar")&&pos!=null){
                Log.d(TAG, " FlujoPL miMarker operacion=actualizar");
                markers.get(UID_i).setPosition(pos);
                markers.get(UID_i).setTitle(prefs.getName(context,KEY));
                markers.get(UID_i).setIcon(BitmapDescriptorFactory.fromBitmap(icon2));
                // getVer "no" hides the marker; any other value, including "error", shows it.
                if(prefs.getVer(context,KEY).equalsIgnoreCase("no")) {
                    markers.get(UID_i).setVisible(false);
                }else{
                    markers.get(UID_i).setVisible(true);
                }
                String nombre2=prefs.getName(context,KEY);
                // On the update path the row and the circle are refreshed only when a name is
                // stored, and the row's name gets a trailing ".".
                if(!nombre2.equalsIgnoreCase("error")){
                    addOrUpdateListItem(context,KEY,nombre2.split(" ")[0]+".",prefs.getDatePosition(context,KEY),prefs.getLat(context,KEY),prefs.getLng(context,KEY),"200");
                    updateCircle(context,KEY,prefs.getAccuracy(context,KEY),pos);
                }

            }
            if(operacion.equalsIgnoreCase("agregar")&&pos!=null) {
                Log.d(TAG, " FlujoPL miMarker operacion=agregar");
                String situacionAnterior=prefs.getVer(context,KEY);
                Boolean veroBajos=true;
                if (situacionAnterior.equalsIgnoreCase("no")) veroBajos=false;
                GoogleMap map = googleMap;
                MarkerOptions options = new MarkerOptions();
                options.position(pos);
                options.title(prefs.getName(context,KEY));
                options.visible(veroBajos);
                options.icon(BitmapDescriptorFactory.fromBitmap(icon2));
                options.snippet("");
                Marker mCurrLocationMarker = map.addMarker(options);
                mCurrLocationMarker.setTag(KEY);
                // On the add path the circle is always drawn, while the row is added only when a
                // name is stored.
                if(pos!=null) {
                    markers.add(mCurrLocationMarker);
                    updateCircle(context,KEY,prefs.getAccuracy(context,KEY),pos);
                    if(!nombre.equalsIgnoreCase("error")){
                        addOrUpdateListItem(context,KEY,nombre.split(" ")[0],prefs.getDatePosition(context,KEY),prefs.getLat(context,KEY),prefs.getLng(context,KEY),"200");
                    }
                    // The saved index is the marker's position in markers, which holds until
                    // reloadMap clears the list.
                    prefs.setMarkerIndex(context,KEY,""+(markers.size()-1),false);
                    Log.d(TAG,"FlujoPL CUmaker"+" AGREGO MARKER idex->"+(markers.size()-1)+"-->"+prefs.getMarkerIndex(context,KEY));
                }else if(pos==null){
                    Log.d(TAG,"FlujoPL CUmaker"+" pos es null");
                }
            }
            // Every call re-frames the map, so a burst of arrivals re-centres once for each member
            // placed.
            centerMapOnPin(context);
        }else{
            Log.d(TAG,"FlujoPL CUmaker"+" googlemap null");
        }
    }
    /**
     * The host activity must implement OnFragmentInteractionListener; attaching to any other
     * context throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG,"mapx onAttach 1");
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        Log.d(TAG,"mapx onAttach 2 FIN");
    }

    /**
     * Shared click handler for the buttons that onCreateView registers with this. Each id is
     * tested in turn and runs at most one block.
     */
    @Override
    public void onClick(View view) {
        int i=view.getId();
        Log.d(TAG,"onClick i="+i);
        // Same toggle as the listVisibility button, but it also relabels this text button; an
        // unset preference counts as visible, so the first press hides the list.
        if (i==R.id.hide_show){
            String listaVisible=getMapPref(getContext(),"listaVisible");
            if(listaVisible.equalsIgnoreCase("error")||listaVisible.equalsIgnoreCase("visible")){
                mapList.setVisibility(View.GONE);toggleListButton.setText(getString(R.string.show_list));
                saveMapPref(getContext(),"listaVisible","noVisible");
            }else {
                mapList.setVisibility(View.VISIBLE);toggleListButton.setText(getString(R.string.hide_list));
                saveMapPref(getContext(),"listaVisible","visible");
            }
        }
        if (i==R.id.button_snooze){
            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_snooze");
            com.afollestad.materialdialogs.MaterialDialog.Builder cupain = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
            cupain.title(getString(R.string.Snooze));
            cupain.content(getString(R.string.See_a_short_video_and1)+" 5 "+getString(R.string.See_a_short_video_and2));
            cupain.positiveText(getString(R.string.si));
            cupain.neutralText(getString(R.string.suscribase_a_premium));
            cupain.negativeText(getString(R.string.no));
            // Accepting sends a local "intentAvisos" broadcast with emisor "snooze"; the neutral
            // button opens the billing screen instead.
            cupain.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_dialog_snooze_si");
                    Intent msjIntentAvisos = new Intent("intentAvisos");
                    msjIntentAvisos.putExtra("emisor","snooze");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(msjIntentAvisos);
                }
            });
            cupain.onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_dialog_snooze_neutro");
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    startActivity(intent);
                }
            });
            cupain.onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_dialog_snooze_no");
                }
            });
            cupain.show();

        }
        if (i==R.id.button_nuevaGeovalla2){
            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla");
            Bundle bundle = new Bundle();
            bundle.putString("na","na");
            analytics.logEvent("MapFragment_boton_nueva_geovalla", bundle);
            Integer cantidad;
            // The free allowance is the number of top-level keys in the group's places JSON, and
            // unreadable JSON counts as 3. Non-premium users may add a geofence while they have 0
            // or 1 places; anyone else without premium is sent to billing.
            String jsonGeoreferencia=new PlacesRepository().getGroupPlaces(getContext());
            try {
                cantidad = new JSONObject(jsonGeoreferencia).length();
            } catch (JSONException err){
                cantidad=3;
               Log.d(TAG, "!!!!!!!!!!!!!!!!! JSONException:" + err.toString());
            }
            Log.d(TAG,"cantidad:"+cantidad);
            SharedPreferences pref = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            isPremium = pref.getBoolean("premium" , false);
            if(isPremium || (cantidad<=1 && cantidad>=0) ){
                if(latitude==null){
                    //no puedo agregar una geovalla si aun no veo mi propia posicion
                    es.dmoral.toasty.Toasty.error(getContext().getApplicationContext(),getString(R.string.debe_visualizarse_su_posicion_en_el_mapa),Toast.LENGTH_LONG,true).show();

                }else {
                    com.afollestad.materialdialogs.MaterialDialog.Builder cupain = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
                    cupain.title(getString(R.string.desea_agregar_una_geovalla_en_su_ultima_posicion));
                    cupain.content(getString(R.string.recibira_alertas_cuando));
                    cupain.positiveText(getString(R.string.si));
                    cupain.negativeText(getString(R.string.no));
                    cupain.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            geofenceConfirmed=true;
                        }
                    });
                    cupain.onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            Log.d(TAG, "onNeutral");

                            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla_neutro");
                            Bundle bundle = new Bundle();
                            bundle.putString("na","na");
                            analytics.logEvent("MapFragment_nueva_geo_neutro", bundle);
                        }
                    });
                    cupain.onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            geofenceConfirmed=false;
                            Log.d(TAG, "onNegative");
                            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla_no");
                            Bundle bundle = new Bundle();
                            bundle.putString("na","na");
                            analytics.logEvent("MapFragment_nueva_geo_no", bundle);
                        }
                    });
                    cupain.inputType(1);
                    cupain.input(R.string.nombre_de_la_geovalla, R.string.input_prefill, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                            // The typed name is handled only if the positive button set
                            // geofenceConfirmed; a single space or a name shorter than two
                            // characters is rejected with a toast.
                            MapFragment2.this.geofenceName = input.toString();
                            if (geofenceConfirmed) {
                                if (MapFragment2.this.geofenceName.equalsIgnoreCase(" ") || MapFragment2.this.geofenceName.length() < 2) {
                                    es.dmoral.toasty.Toasty.error(getContext().getApplicationContext(), getString(R.string.debe_ingresar_un_nombre), Toast.LENGTH_LONG, true).show();
                                    com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla_si_fallo_nombre");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("na", "na");
                                    analytics.logEvent("MapFragment_nueva_geo_si_malname", bundle);
                                } else {
                                    com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla_si");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("na", "na");
                                    analytics.logEvent("MapFragment_nueva_geo_si", bundle);
                                    com.amplitude.api.Amplitude.getInstance().logEvent("nueva_geovalla");
                                    analytics.logEvent("nueva_geovalla", bundle);
                                    Log.d("wsxc", "Positivo:" + geofenceName);
                                    es.dmoral.toasty.Toasty.success(getContext().getApplicationContext(), getString(R.string.hecho), Toast.LENGTH_LONG, true).show();
                                    auth = FirebaseAuth.getInstance();
                                    // Collects the position, the name, the value 300 under "r" and
                                    // the signed-in user's uid for the new geofence.
                                    Map map = new HashMap();
                                    map.put("lat", latitude);
                                    map.put("lng", longitude);
                                    map.put("n", MapFragment2.this.geofenceName);
                                    map.put("r", 300);
                                    map.put("u", auth.getCurrentUser().getUid());
                                    Date date = new Date();
                                    String ts = "" + date.getTime();
                                    String comoSoyRte = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                    String cualGrupoUso = UserPrefs.getInstance().getUserGroup(getContext());
                                    String userName = UserPrefs.getInstance().getUsername(getContext());

                                }
                            } else {
                                Log.d("wsxc", "negativo");
                            }
                        }
                    });
                    cupain.show();
                }
            }else{
                Intent intent = new Intent(getActivity(), BillingActivity.class);
                startActivity(intent);
            }

        }
        // Each navigation button replaces this fragment in content_main without adding the change
        // to the back stack.
        if(i==R.id.button_chat){
            ChatFragment fragment = new ChatFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_main, fragment);
            fragmentTransaction.commit();
        }
        if(i==R.id.button_todo){
            TodoFragment fragment = new TodoFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_main, fragment);
            fragmentTransaction.commit();
        }
        if(i==R.id.button_history){
            HistoryFragment fragment = new HistoryFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_main, fragment);
            fragmentTransaction.commit();
        }
        // Every click routed here leaves the progress bar hidden, since none of these buttons runs background work.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Passes destroy on to the MapView and unregisters from EventBus, which matches the register
     * call in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(NotificadorOrden);
        Log.d(TAG," MapFragment"+" porfi "+"Refrescar"+" onDestroy()");
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * MapView needs the fragment to pass low-memory and other lifecycle calls on to it.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
        Log.d(TAG," MapFragment"+" porfi "+"Refrescar"+" onLowMemory()");
    }

    /**
     * Handles pushed messages on the main thread. For type "80" from a sender in the active group,
     * situations "0" and "8" place the sender's marker, and "1" and "2" update its list row with
     * that situation. For type "70" from a member, the row's state becomes 150.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FcmMessage event) {
        Log.d(TAG,"MapFragmentPL porfi FlujoPL onMessageEvent message->"+event.value);
        Log.d(TAG,"MapFragmentPL porfi FlujoPL onMessageEvent origen->"+event.type);
        Log.d(TAG,"MapFragmentPL FlujoPL onMessageEvent rm->"+event.token.getData().toString());

        if (event.type.equalsIgnoreCase("80")) {
            Context context=getContext();
            GroupStore prefs2=new GroupStore();
            String miGrupoS=prefs2.getActiveGroup(context);
            // Membership is a String.contains test on the comma-separated member list. With no
            // active group ("error"), every message carrying a situation is accepted and its marker is placed.
            if((prefs2.getMembers(context,miGrupoS).contains(event.token.getData().get("rte"))||miGrupoS.equalsIgnoreCase("error"))
                    &&((event.token.getData().get("rte")!=null||miGrupoS.equalsIgnoreCase("error"))&&event.token.getData().get("sit")!=null)) {

                if (event.token.getData().get("sit").equalsIgnoreCase("0")||miGrupoS.equalsIgnoreCase("error")) {//situacion 0
                    groupManager.success();
                    placeMarker(getContext(),event.token.getData().get("rte"));
                }
                if (event.token.getData().get("sit").equalsIgnoreCase("8")) {//situacion 8
                    groupManager.success();
                    placeMarker(getContext(),event.token.getData().get("rte"));
                }
                String rteRecibido=event.token.getData().get("rte");
                PreferencesStore prefs=new PreferencesStore();
                // The row name is the first space-separated word of the stored name.
                String username=prefs.getName(context,rteRecibido);
                if(event.token.getData().get("sit").equalsIgnoreCase("1")){//situacion 1
                    addOrUpdateListItem(context,rteRecibido,username.split(" ")[0],prefs.getDatePosition(context,rteRecibido),prefs.getLat(context,rteRecibido),prefs.getLng(context,rteRecibido),"1");
                }
                if(event.token.getData().get("sit").equalsIgnoreCase("2")){//situacion 2
                    addOrUpdateListItem(context,rteRecibido,username.split(" ")[0],prefs.getDatePosition(context,rteRecibido),prefs.getLat(context,rteRecibido),prefs.getLng(context,rteRecibido),"2");
                }
            }
        }
        if (event.type.equalsIgnoreCase("70")&&event.token.getData().get("rte")!=null) {
            Context context=getContext();
            GroupStore prefs2=new GroupStore();
            String miGrupoS=prefs2.getActiveGroup(context);
            String miembrosGrupoS=prefs2.getMembers(context,miGrupoS);
            if(miembrosGrupoS.contains(event.token.getData().get("rte"))){
                updateListItemState(getContext(),event.token.getData().get("rte"),"150");
            }
        }
    }

    /**
     * Passes pause on to the MapView and unregisters the order receiver on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(NotificadorOrden);
        Log.d(TAG," MapFragment porfi  Refrescar onPause()");
    }
    /**
     * mapView.onResume runs before super here. Normally a resume starts refreshPositions. When the
     * "flagCambioDeGrupoParaMapfragment" flag is set, the pin is cleared, the map is fully
     * reloaded and the flag is reset to "error", so the reload happens once per change.
     */
    @Override
    public void onResume()
    {
        mapView.onResume();
        super.onResume();
        Log.d(TAG," MapFragment porfi Refrescar onResume()");
        PreferencesStore pref=new PreferencesStore();
        Boolean gruposCambiaron=false;
        String hagocambioDeGrupos=pref.getComun(getActivity(),"flagCambioDeGrupoParaMapfragment");
        if (hagocambioDeGrupos.equalsIgnoreCase("error")) gruposCambiaron=false; else gruposCambiaron=true;
        if(!gruposCambiaron){refreshPositions();Log.d(TAG,"Refrescar onResume() no llamo a CUinicio");}
        else{
            Log.d(TAG,"Refrescar onResume() llamo a CUinicio");
            // The pin is cleared before reloadMap so the reload frames all visible markers instead
            // of one pinned member.
            pref.putComun(getContext(),"pin","error");
            reloadMap(getActivity());

            pref.putComun(getActivity(),"flagCambioDeGrupoParaMapfragment","error");

        }
    }
    @Override
    public void onStart()
    {   super.onStart();
        Log.d(TAG," MapFragment porfi onStart()");

    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG," MapFragment porfi Refrescar onStop()");
    }
    /**
     * Wires the MapView into the lifecycle and requests the map asynchronously; onMapReady arrives
     * later. It also marks the current screen as "map" in LOCATOR preferences, replacing the
     * "otra" written by onCreateView, which runs first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.map);
        if (mapView != null) {
            Log.d(TAG,"onCreateView"+" OK");
            // Initialise the MapView
            mapView.onCreate(savedInstanceState);
            // Set the map ready callback to receive the GoogleMap object
            mapView.onResume();
            mapView.getMapAsync(this);
        }
        Log.d(TAG,"llamo a CUinicio por inicio");

        // primeraVezMapFragment is set to "ok" at the end of the help tour; here it only selects
        // which log line is written.
        String needToPrompt= getMapPref(getContext(),"primeraVezMapFragment");
        if(needToPrompt.equalsIgnoreCase("error")){
            Log.d(TAG,"mapx primeraVezMapFragment SI"+getMapPref(getContext(),"primeraVezMapFragment"));
        }else{
            if(getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("SituacionUsuario","-1").equalsIgnoreCase("1")){
                Log.d(TAG,"mapx adxx primeraVezMapFragment NO envío MapFragment_Boton_Refrescar");
            }
            Log.d(TAG,"mapx primeraVezMapFragment NO"+getMapPref(getContext(),"primeraVezMapFragment"));
        }

        SharedPreferences.Editor prefEditor = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit();
        prefEditor.putString("pantallaActual","map");
        prefEditor.apply();
        Spinner spinner = (Spinner) getView().findViewById(R.id.tiposMapa);
    }

    /**
     * Resets "bajarGrupoEnProceso" to "NO", creates the loading toast and initializes the Maps SDK
     * before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        LocatorDataStore storex = new LocatorDataStore();
        storex.escribirComun(getContext().getApplicationContext(), "bajarGrupoEnProceso","NO");
        groupManager = new net.steamcrafted.loadtoast.LoadToast(getActivity());
        Log.d(TAG," MapFragment porfi "+"mapx onCreate 1");
        analytics = FirebaseAnalytics.getInstance(getContext());
        Log.d(TAG,"mapx onCreate 2");
        // Initialization must come before BitmapDescriptorFactory is used, which placeMarker does
        // for every marker icon.
        MapsInitializer.initialize(getContext());
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 =  getArguments().getString(ARG_PARAM2);
        }
        Log.d(TAG,"mapx onCreate 4 FIN");
    }

    /**
     * Builds the view, registers this fragment on EventBus, creates a new mapItems list and
     * adapter, and wires every button and the sharing switch. It also writes "error" to
     * refrescoEnCurso, so no refresh counts as in progress for the new view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG," MapFragment porfi "+"mapx onCreateView 1");
        // Events can arrive before onMapReady; in that case placeMarker finds googleMap null and
        // only logs.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_mappl, container, false);


        // The list starts hidden; addItemToList shows it with the first row unless the user hid
        // it.
        mapList = (ListView) view.findViewById(R.id.eventsLV); mapList.setVisibility(View.GONE);
        LinearLayout caritas=(LinearLayout) view.findViewById(R.id.caritas);
        mapItems = new ArrayList<MapItem>();
        // Each new view gets its own adapter.
        listAdapter = new MapItemAdapter(mapItems, getContext(), getFragmentManager());
        mapList.setAdapter(listAdapter);

        Log.d(TAG,"mapx onCreateView 2");
        feedback=(FloatingActionButton) view.findViewById(R.id.feedback);
        feedback.bringToFront();
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_Boton_Feedback");
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
            }
        });


        refreshButton=(Button)view.findViewById(R.id.button_refresh);
        refrescarFloating=(FloatingActionButton) view.findViewById(R.id.refrescar_floating) ;
        refrescarFloating.bringToFront();
        refrescarFloating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"adxx OPRIMO BOTON FLOTANTE");
                Log.d(TAG," refrescart llamo a "+" RefrescoAccionRefrescar() desde Boton Flotante");
                Context context = getContext();
                // Refreshing needs location permission; without it the permission screen opens in
                // a new task.
                if(new EmobiApiHelper().checkLocationPermission(context)){
                    refreshAction();
                }else{
                    com.amplitude.api.Amplitude.getInstance().logEvent("emobi_veDeGruposYDL_2_PidePermisoActivity");
                    Intent intent = new Intent(getContext(), PidePermisoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });

        refrescarFloating.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
        refrescarFloating=(FloatingActionButton) view.findViewById(R.id.refrescar_floating) ;

        // Hint tooltip above the refresh button that hides itself after 7 s; a 10 s version is
        // shown again whenever a refresh timer ends.
        com.github.florent37.viewtooltip.ViewTooltip tooltip = com.github.florent37.viewtooltip.ViewTooltip.on(refrescarFloating);
        tooltip.autoHide(true, 7000L);
        tooltip.clickToHide(true);
        tooltip.align(com.github.florent37.viewtooltip.ViewTooltip.ALIGN.CENTER);
        tooltip.position(com.github.florent37.viewtooltip.ViewTooltip.Position.TOP);
        tooltip.text(getString(R.string.Press_to_update_positions));
        tooltip.textColor(Color.BLACK);
        tooltip.color(Color.GREEN);
        tooltip.corner(10);
        tooltip.arrowWidth(15);
        tooltip.arrowHeight(15);
        tooltip.distanceWithView(0);
        tooltip.onDisplay(new com.github.florent37.viewtooltip.ViewTooltip.ListenerDisplay() {
            @Override
            public void onDisplay(View view) {
            }
        });
        tooltip.onHide(new com.github.florent37.viewtooltip.ViewTooltip.ListenerHide() {
            @Override
            public void onHide(View view) {
            }
        });
        tooltip.show();
        ImageButton ayuda=(FloatingActionButton) view.findViewById(R.id.ayudaHF) ;
        ayuda.bringToFront();
        ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTour(getView());
                Log.d(TAG,"Ayuda");
            }
        });
        listVisibility=(FloatingActionButton) view.findViewById(R.id.listVisibility) ;
        listVisibility.setImageResource(R.drawable.com_facebook_close);
        listVisibility.bringToFront();
        // Same preference toggle as the hide_show button, but it tracks listVisible instead of
        // relabelling a button.
        listVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"Ayuda");
                String listaVisible=getMapPref(getContext(),"listaVisible");
                if(listaVisible.equalsIgnoreCase("error")||listaVisible.equalsIgnoreCase("visible")){
                    mapList.setVisibility(View.GONE);listVisible=false;
                    saveMapPref(getContext(),"listaVisible","noVisible");
                }else{
                    mapList.setVisibility(View.VISIBLE);listVisible=true;
                    saveMapPref(getContext(),"listaVisible","visible");
                }
            }
        });
        ImageButton tiposDeMapa=(FloatingActionButton) view.findViewById(R.id.tipoDeMapa) ;
        tiposDeMapa.bringToFront();
        tiposDeMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map-type button also recalculates the list height before switching the map
                // type.
                adjustListHeight();
                toggleMapType(getContext());
            }
        });


        SharedPreferences.Editor prefEditor = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit();
        prefEditor.putString("pantallaActual","otra");
        prefEditor.apply();

        localizacionSwitch = (Switch) view.findViewById(R.id.ubicacion);
        // Location sharing defaults to on when the LOCATOR flag was never written.
        Boolean compartirUbicacion = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("compartirUbicacion", true);
        localizacionSwitch.setChecked(compartirUbicacion);
        toggleListButton = (Button) view.findViewById(R.id.hide_show);
        view.findViewById(R.id.button_chat).setOnClickListener(this);
        view.findViewById(R.id.hide_show).setOnClickListener(this);
        view.findViewById(R.id.button_todo).setOnClickListener(this);
        view.findViewById(R.id.button_history).setOnClickListener(this);
        view.findViewById(R.id.button_nuevaGeovalla2).setOnClickListener(this);



        // Turning sharing on saves the flag and, unless GPS is enabled and getLocationMode returns
        // 3, offers to open the system location settings; turning it off only saves the flag.
        localizacionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (localizacionSwitch.isChecked()) { // El Switch está encendido
                    Bundle bundle = new Bundle();
                    bundle.putString("na", "na");
                    analytics.logEvent("mapFragment_comparteUbi_aON", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_comparteUbi_aON");
                    Log.d(TAG, "onCheckedChanged sw ON");
                    SharedPreferences.Editor eqeditor = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit();
                    eqeditor.putBoolean("compartirUbicacion", true);
                    eqeditor.apply();
                    LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                    if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)&&getLocationMode(getContext())==3){
                        Log.d(TAG,"ProviderEnabled");
                    }else{
                        Log.d(TAG,"Provider NOT Enabled");
                        com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_Compartir_ubicacion");
                        new AlertDialog.Builder(getContext(),R.style.AlertDialogTheme)
                                .setTitle(getString(R.string.gps_desactivado))
                                .setMessage(R.string.activelo_en)
                                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("na","na");
                                        analytics.logEvent("GPS_PROVIDER_not_enabled_SI_conf", bundle);
                                        com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_SI_conf_Compartir_ubicacion");
                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("na","na");
                                        analytics.logEvent("GPS_PROVIDER_not_enabled_NO_conf", bundle);
                                        com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_NO_conf");
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else { // El Switch está apagado
                    Bundle bundle = new Bundle();
                    bundle.putString("na", "na");
                    analytics.logEvent("mapFragment_comparteUbi_aOFF", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_comparteUbi_aOFF");
                    Log.d(TAG, "onCheckedChanged sw OFF");
                    SharedPreferences.Editor eqeditor = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit();
                    eqeditor.putBoolean("compartirUbicacion", false);
                    eqeditor.apply();
                }
            }
        });

        progressBar=(ProgressBar) view.findViewById(R.id.progressBar2);
        refreshButton.setOnClickListener(this);
        PreferencesStore prefs2=new PreferencesStore();
        prefs2.putComun(getContext(),"refrescoEnCurso","error");
        snoozeButton=(Button)view.findViewById(R.id.button_snooze);
        snoozeButton.setOnClickListener(this);

        Log.d(TAG,"onCreateView");
        Log.d(TAG,"mapx onCreateView FIN");
        return view;
    }

    /**
     * Stores the map for all later drawing. A refresh starts here only when an active group exists
     * and has exactly one member. The help tour may call this once more when the stored user count
     * is 0.
     */
    @Override
    public void onMapReady(GoogleMap map2) {
        Log.d(TAG," MapFragment porfi "+"Refrescar"+" onMapReady()");
        googleMap = map2;
        PreferencesStore prefs2=new PreferencesStore();
        if(!prefs2.getGrupoActivo(getActivity()).equalsIgnoreCase("error")
                &&new GroupStore().countMembers(getContext(),prefs2.getGrupoActivo(getActivity()))==1){
            Log.d(TAG," refrescart LLAMO intentar_actualizar_posiciones DESDE 1102");
            refreshPositions();
        }
    }

    /**
     * Moves the help tour on: after step 0 the showcase goes to the refresh button, after step 1
     * to the help button, and after step 2 it is removed and the first-run flag is saved. tourStep
     * grows after each hide, so later hides do nothing.
     */
    @Override
    public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d(TAG,"onShowcaseViewDidHide");
        Log.d(TAG,"paso:"+tourStep);
        Context context = getContext();
        if(context!=null){
            if(tourStep==0){
                showcaseView.setContentTitle(getString(R.string.tour_mapa_t00));
                refrescarFloating.setEnabled(true);
                refrescarFloating.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setContentText(getString(R.string.Press_to_update_positions));
                showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.refrescar_floating)));
                showcaseView.show();

            }
            if(tourStep==1){
                showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setContentText(getString(R.string.tour_historial_6));
                showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.ayudaHF)));
                showcaseView.show();

            }
            if(tourStep==2){
                showcaseView.removeAllViews();
                saveMapPref(getContext(),"primeraVezMapFragment","ok");
                // At the end of the tour, if the map is ready and the stored group user count is
                // 0, onMapReady runs once more; mapReadyHandled limits this to one call.
                if(!mapReadyHandled){
                    if(googleMap!=null){
                        Long users=context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getLong("cantidadUsuariosGrupo",-1L);
                        if(users==0){
                            mapReadyHandled=true;
                            onMapReady(googleMap);
                            Log.d(TAG,"leoFirebaseDeNuevo 0 uarios en lectura de mapa");
                        }
                    }
                }
            }
            tourStep+=1;
        }
    }

    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d(TAG,"onShowcaseViewShow");
    }

    /**
     * Common path for manual and automatic refreshes: writes "ok" to "habilitoMostrarAD", runs
     * refreshPositions and logs the refresh to both analytics services.
     */
    void refreshAction(){
        Log.d(TAG,"refrescart RefrescoAccionRefrescar()");
        new LocatorDataStore().escribirComun(getContext(),"habilitoMostrarAD","ok");
        Intent intent = new Intent(getContext(), LocationUpdatesService3PL.class);
        intent.putExtra("fbdb","NO");
        intent.putExtra("userIdDestino","sinDB");
        intent.putExtra("idRefrescoOK","sinDB");
        Log.d(TAG," refrescart LLAMO intentar_actualizar_posiciones DESDE RefrescoAcccionRefrescar");
        refreshPositions();
        com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_actualizar");
        Bundle bundle = new Bundle();
        bundle.putString("na","na");
        analytics.logEvent("MapFragment_actualizar", bundle);
    }

    // from 44 rows on the list gets a fixed height plus room for each row marked "e"
    void adjustListHeight(){
        // For example, 50 rows with 3 of them in share status "e" give 108 + 3 × 22 = 174 in the
        // list's layout params; below 44 rows the height is only logged.
        int adicionales=0;
        for(int i=0;i<mapItems.size();i++){
            if(mapItems.get(i).getShareStatus().equalsIgnoreCase("e"))adicionales++;
        }
        if(mapItems.size()<44){
            ViewGroup.LayoutParams params=mapList.getLayoutParams();
            Log.d(TAG,"XSLPc menor dataModels.size()-->"+mapItems.size());
            Log.d(TAG,"XSLPc menor adicionales-->"+adicionales);
            Log.d(TAG,"XSLPc menor MapList h-->"+params.height);
        }else{
            ViewGroup.LayoutParams params=mapList.getLayoutParams();
            Log.d(TAG,"XSLPc mayor dataModels.size()-->"+mapItems.size());
            Log.d(TAG,"XSLPc mayor adicionales-->"+adicionales);
            params.height=108;
            params.height=108+adicionales*22;
            Log.d(TAG,"XSLPc mayor MapList h-->"+params.height);
        }
    }

    /**
     * Dispatches app-internal events on the main thread by event.origen; nothing happens while the
     * fragment has no context. Every origin check runs in turn, but each event carries one origin.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {

        if(getContext()!=null){
            Log.d(TAG,"MapFragmentPL event.origen "+event.origen);
            Log.d(TAG,"MapFragmentPL event.message "+event.message);

            // Server answer to a group refresh. When "encontrados" is not "0", "archivos" holds
            // one JSON string per member with rte, lat, lon, acu, bat and sit. For each member the
            // refresh id is stored first. Situation "0" stores position, accuracy, battery, time
            // and state 200 and then places the marker. "1" and "2" store that state and update
            // the row with the name plus the does-not-share text, plus " GPS" for "2". A
            // JSONException stops the loop, so members after a bad entry are skipped.
            if(event.origen.equalsIgnoreCase("finrefrescogrupo")){
                Log.d(TAG,"DebugRefresco finRefresco"+" onMessageEvent message->"+event.message);

                EmobiApiHelper api = new EmobiApiHelper();
                JSONObject mensaje= null;
                try {
                    mensaje = new JSONObject(event.message);
                    String misPosiciones=api.extractObjectFromJson(mensaje,"encontrados");
                    Log.d(TAG,"DebugRefresco finRefresco encontrados->"+misPosiciones);
                    if(!misPosiciones.equalsIgnoreCase("0")){
                        Log.d(TAG,"DebugRefresco finRefresco grupo->"+api.extractObjectFromJson(mensaje,"grupo"));
                        String idp=api.extractObjectFromJson(mensaje,"idp");
                        Log.d(TAG,"DebugRefresco finRefresco idp->"+idp);
                        String jsonArchivos=api.extractObjectFromJson(mensaje,"archivos");
                        Log.d(TAG,"DebugRefresco finRefresco archivos->"+jsonArchivos);
                        JSONObject jsonfinrefresco = new JSONObject(jsonArchivos);
                        Iterator<String> keys = jsonfinrefresco.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            String archivo=jsonfinrefresco.get(key).toString();
                            Log.d(TAG,"DebugRefresco finRefresco key->"+key);
                            Log.d(TAG,"DebugRefresco finRefresco contenido->"+archivo);
                            JSONObject jsonfinrefrescodetalle = new JSONObject(archivo);
                            String rte=api.extractObjectFromJson(jsonfinrefrescodetalle,"rte");
                            String lon=api.extractObjectFromJson(jsonfinrefrescodetalle,"lon");
                            String lat=api.extractObjectFromJson(jsonfinrefrescodetalle,"lat");
                            String acu=api.extractObjectFromJson(jsonfinrefrescodetalle,"acu");
                            String bat=api.extractObjectFromJson(jsonfinrefrescodetalle,"bat");
                            String sit=api.extractObjectFromJson(jsonfinrefrescodetalle,"sit");
                            PreferencesStore prefs=new PreferencesStore();
                            Context context=getContext();
                            prefs.setIdpestado(context,rte,idp,false);
                            prefs.setIdRefresco(context,rte,idp,false);
                            if(sit.equalsIgnoreCase("0"))
                            {
                                prefs.setLng(context,rte,lon,false);
                                prefs.setLat(context,rte,lat,false);
                                prefs.setAcu(context,rte,acu,false);
                                prefs.setBateria(context,rte,bat,false);
                                // The refresh id is stored as the position date, so the list shows
                                // it after timestamp2fechahora turns it into a time.
                                prefs.setDatePosition(context,rte,idp,false);
                                prefs.setEstado(context,rte,"200",false);
                            }

                            if(sit.equalsIgnoreCase("1"))
                            {
                                prefs.setEstado(context,rte,"1",false);
                            }
                            if(sit.equalsIgnoreCase("2"))
                            {
                                prefs.setEstado(context,rte,"2",false);
                            }

                            if((rte!=null&&sit!=null)) {
                                if (sit.equalsIgnoreCase("0")) {//situacion 0
                                    groupManager.success();placeMarker(getContext(),rte);
                                }
                                String comostoygraphS=prefs.getName(context,rte);
                                if (sit.equalsIgnoreCase("1")) {
                                    String totalS=comostoygraphS.split(" ")[0]+" "+context.getString(R.string.does_not_share_location);
                                    String crS=prefs.getDatePosition(context,rte);
                                    String LATS=prefs.getLat(context,rte);
                                    String LONGS=prefs.getLng(context,rte);
                                    addOrUpdateListItem(context,rte,totalS,crS,LATS,LONGS,"1");
                                }
                                if (sit.equalsIgnoreCase("2")) {
                                    String totalS=comostoygraphS.split(" ")[0]+" "+context.getString(R.string.does_not_share_location)+" GPS";
                                    String crS=prefs.getDatePosition(context,rte);
                                    String LATS=prefs.getLat(context,rte);
                                    String LONGS=prefs.getLng(context,rte);
                                    addOrUpdateListItem(context,rte,totalS,crS,LATS,LONGS,"2");
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            if(event.origen.equalsIgnoreCase("RefrescoPorVueltaAApp")){
                Log.d(TAG," refrescart llamo a "+" RefrescoAccionRefrescar() desde onMessage RefrescoPorVueltaAApp AUTOMATICO");
                refreshAction();
            }
            // An automatic refresh from the bar happens only once per authorization: the "si"
            // value is reset to "error" before refreshAction runs.
            if(event.origen.equalsIgnoreCase("ordenBarraLocatorPL")&&event.message.equalsIgnoreCase("0")){
                PreferencesStore prefs=new PreferencesStore();
                if(prefs.getComun(getContext(),"AutorizoRefrescoAutomatico").equalsIgnoreCase("si")){
                    prefs.putComun(getContext(),"AutorizoRefrescoAutomatico","error");
                    Log.d(TAG," refrescart llamo a "+" RefrescoAccionRefrescar() desde onMessage OrdenBarra AUTOMATICO");
                    refreshAction();
                }
            }

            if(event.origen.equalsIgnoreCase("refrescarTodo")){
                reloadMap(getContext());
            }
            event.origen.equalsIgnoreCase("cambioGrupoActivo");
            // Applies the stored getVer value of the member in the message to its marker and
            // circle: "no" hides both, any other value shows them.
            if(event.origen.equalsIgnoreCase("customAdapterMapListPL_ver")){
                String key=event.message.toString();
                Integer indexUID = findMarkerIndex(key);
                Integer index = findCircleIndex(key);
                if (indexUID>-1) {
                    PreferencesStore prefs = new PreferencesStore();
                    String situacionAnterior=prefs.getVer(getContext(),key);
                    if (situacionAnterior.equalsIgnoreCase("no")) {
                        markers.get(indexUID).setVisible(false);
                    } else {
                        markers.get(indexUID).setVisible(true);
                    }
                }
                if (index>-1) {
                    PreferencesStore prefs = new PreferencesStore();
                    String situacionAnterior=prefs.getVer(getContext(),key);
                    if (situacionAnterior.equalsIgnoreCase("no")) {
                        circles.get(index).setVisible(false);
                    } else {
                        circles.get(index).setVisible(true);
                    }
                }
            }
            // Moves the camera to the member's stored position; coordinates that do not parse are
            // ignored.
            if(event.origen.equalsIgnoreCase("customAdapterMapListPL_centrarEn")){
                PreferencesStore prefs = new PreferencesStore();

                String key=event.message.toString();

                LatLng latLng=parseLatLng(prefs.getLat(getContext(),key),prefs.getLng(getContext(),key));
                if(latLng!=null){
                    centerMapOn(getContext(),latLng);
                }


            }
            // Re-frames the map on the stored pin, or on all visible markers when no pin is set.
            if(event.origen.equalsIgnoreCase("customAdapterMapListPL_pin")){
                String pin= new PreferencesStore().getComun(getContext(),"pin");
                centerMapOnPin(getContext());
            }
            // Opens member editing, passing the member key from the message as "usuario".
            if(event.origen.equalsIgnoreCase("customAdapterMapListPL_editMember")){
                startActivity(new Intent(getActivity(), ar.com.garveto.emobi.locator.activities.EditMemberPLActivity.class).putExtra("usuario", event.message));
            }
            // Sends a refrescogrupo request with the message as its payload. On "ok", every member
            // of the active group moves to state 100; members without a row are skipped by
            // updateListItemState.
            if(event.origen.equalsIgnoreCase("refrescogrupo")){
                String respuesta= new EmobiApiHelper().refreshGroup(getContext(),event.message.toString(),event.origen.toString());
                Log.d(TAG,"estadorefresco 100 resultado->"+respuesta);
                if(respuesta.equalsIgnoreCase("ok")){
                    GroupStore groupStore=new GroupStore();
                    String miGrupoS=groupStore.getActiveGroup(getContext());
                    String miembrosGrupoS=groupStore.getMembers(getContext(),miGrupoS);
                    for(Integer i=0;i<miembrosGrupoS.split(",").length;i++) {
                        String uid=miembrosGrupoS.split(",")[i];
                        updateListItemState(getContext(),uid,"100");
                        Log.d(TAG,"estadorefresco 100 name->"+new PreferencesStore().getName(getContext(),uid));
                    }
                }
            }
            if(event.origen.equalsIgnoreCase("accionTokensMal_usuario_en_300")){
                Log.d(TAG,"waso MapFragmentPL FlujoPL onMessageEvent respuesta refrescogrupo->" + event.message
                        .toString());
                Log.d(TAG,"waso MapFragmentPL FlujoPL onMessageEvent respuesta refrescogrupo paso a estado 300->" + event.message
                        .toString());
                // Sets state 300 on the row of the member key carried in the message.
                updateListItemState(getContext(),event.message.toString(),"300");

                Log.d(TAG,"estadorefresco 300 ->" + event.message.toString());

            }

        }else{
            Log.d(TAG,"waso MapFragmentPL FlujoPL onMessageEvent respuesta refrescogrupo-> getcontext==NULL");
        }

    }

    /**
     * Listener interface for communication between this Fragment and parent activity.
     */
    public interface OnFragmentInteractionListener {
    }
}
