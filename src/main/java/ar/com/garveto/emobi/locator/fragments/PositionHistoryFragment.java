/*
 * Shows a chosen group member's stored position history for one day on a map, with numbered,
 * time-stamped markers and a seek bar that steps the camera through them. The map becomes ready
 * asynchronously. Then the member spinner is filled from the active group and, if arguments were
 * passed, the member named by their uid is loaded at once. Loading goes through refrescarMapa,
 * which either asks the API helper to download or posts an event back to this fragment.
 * onMessageEvent then reads the cached JSON, and showPositions turns it into markers plus the
 * positions and horas lists that the seek bar indexes in parallel. Day buttons move the date shown
 * in fecha back a limited number of days, and a help button runs a guided tour over the controls.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.safedk.android.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, as the click listener for the five day and step buttons, and
 * as the tour listener. Each event is dispatched on the clicked view's id or on the tour counter.
 */
public class PositionHistoryFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, com.github.amlcurran.showcaseview.OnShowcaseEventListener {

    final static String TAG="historyFragmentPL.java";
    private HistoryListener listener;
    private SeekBar timeSeekBar;
    /**
     * userNames and userIds are filled in step by cargarUsuarios with the same placeholder at
     * index 0, so a spinner position is also an index into userIds.
     */
    ArrayList<String> userNames;
    ArrayList<String> userIds;
    /**
     * Formatted timestamps, one per entry in positions at the same index. Created in
     * cargarUsuarios, so showPositions can only run after that method has been called at least
     * once.
     */
    ArrayList<String> horas;
    TextView fecha;
    /**
     * Days before today shown in fecha. It starts at 0, never goes above 0 and is floored at -14
     * for premium users and at -2 for everyone else.
     */
    Integer offsetDias=0;
    Spinner usuario;
    MapView mapView;
    Button buttonRefresh;
    Button buttonMenos;
    Button buttonMas;
    Button buttonMenosi;
    Button buttonMasi;
    TextView textViewHora;
    GoogleMap map;
    Bitmap markerIcon;
    /**
     * Set from the arguments bundle in onCreateView. When true, onMapReady loads the history for
     * pedido without waiting for a button press.
     */
    Boolean hayPedido=false;
    String pedido="";
    /**
     * Mirrors the seek bar's progress so the single-step buttons can move it by one from the
     * current point.
     */
    Integer progresoActual=0;
    /**
     * Premium flag read once in onCreate; it decides how far back button_menos may go.
     */
    Boolean premi=false;

    net.steamcrafted.loadtoast.LoadToast loader;

    Bundle bundle;

    /**
     * markers holds one Marker per plotted position. positions holds the matching coordinates that
     * the seek bar centres the camera on.
     */
    public ArrayList<Marker> markers = new ArrayList<>();
    List<LatLng> positions = new ArrayList<LatLng>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HistoryListener) {
            listener = (HistoryListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_historypl, container, false);

        FloatingActionButton fabH=(FloatingActionButton)rootView.findViewById(R.id.ayudaHF);
        fabH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTour(getView());
                Log.d(TAG, "Ayuda");
            }
        });

        buttonRefresh = (Button) rootView.findViewById(R.id.button_refresh);

        buttonMenos=(Button)rootView.findViewById(R.id.button_menos);
        buttonMenos.setOnClickListener(this);
        buttonMas=(Button)rootView.findViewById(R.id.button_mas);
        buttonMas.setOnClickListener(this);
        buttonMenosi=(Button)rootView.findViewById(R.id.button_menosi);
        buttonMenosi.setOnClickListener(this);
        buttonMasi=(Button)rootView.findViewById(R.id.button_masi);
        buttonMasi.setOnClickListener(this);
        fecha=(TextView)rootView.findViewById(R.id.fecha);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(new Date());
        fecha.setText(formattedDate);
        offsetDias = 0;

        buttonRefresh.setOnClickListener(this);

        // Any non-null arguments bundle counts as a request, and its "uid" string becomes the
        // member whose history is loaded once the map is ready.
        bundle = getArguments();
        if(bundle == null){
            Log.d("xxxxy", "uid--------------------->NADA!!!!!");
            hayPedido=false;
        }else{
            Log.d("xxxxy", "uid--------------------->" + bundle.getString("uid"));
            hayPedido=true;
            pedido=bundle.getString("uid");
        }

        return rootView;
    }

    /**
     * Expects a JSON object with useridh, iddia and posiciones. posiciones is an array whose
     * elements hold a "paquete" object, keyed by Unix time in seconds, of position objects. If the
     * outer parse fails, posicionesString becomes "error". That fails as an array, jArrayPositions
     * stays null, and the no-positions toast branch runs.
     */
    private void showPositions(Context mContext, String data, String id){//recibe la cadena con las posiciones, la parsea y muestra
        Log.d(TAG, "PosThitorialBajar mostrarHistorial recibo cadena-->"+data);
        JSONArray jArrayPositions = null;
        JSONObject jObjectPositions = null;
        String posicionesString="";
        try {
            jObjectPositions=new JSONObject(data);
            Log.d(TAG,"PosThitorialBajar mostrarHistorial valuesJSO-->"+jObjectPositions.toString());
            Log.d(TAG,"PosThitorialBajar mostrarHistorial useridh-->"+jObjectPositions.get("useridh").toString());
            String useridh=jObjectPositions.get("useridh").toString();
            Log.d(TAG,"PosThitorialBajar mostrarHistorial iddia-->"+jObjectPositions.get("iddia").toString());
            String iddia=jObjectPositions.get("iddia").toString();
            Log.d(TAG,"PosThitorialBajar mostrarHistorial posiciones-->"+jObjectPositions.get("posiciones").toString());
            posicionesString=jObjectPositions.get("posiciones").toString();
        } catch (JSONException e) {
            Log.d(TAG,"PosThitorialBajar mostrarHistorial JSONException-->"+e.toString());
            posicionesString="error";
        }

        try {
            jArrayPositions = new JSONArray(posicionesString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String paquete="";

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // All three collections are rebuilt from scratch, so markers and indexes from an earlier
        // user or day never mix with the new ones.
        positions.clear();
        horas.clear();
        markers.clear();



        if (jArrayPositions != null && jArrayPositions.length()>0) {//jArrayPositions tiene al menos 1
            // i numbers markers from 1 across all packets. It is the label on each marker, and i-1
            // is the list index; because i only grows after a marker is added, the two lists grow
            // in step.
            int i=1;
            for (int a = 0; a < jArrayPositions.length(); a++){
                try {
                    Log.d(TAG,"PosThitorialBajar mostrarHistorial posiciones indice-->"+a+")"+jArrayPositions.get(a).toString());
                    paquete=jArrayPositions.get(a).toString();
                    JSONObject jPaq=new JSONObject(paquete);
                    Log.d(TAG,"PosThitorialBajar mostrarHistorial LINEA-->"+jPaq.toString());
                    String paquete2=jPaq.get("paquete").toString();
                    JSONObject jPaq2=new JSONObject(paquete2);
                    Log.d(TAG,"PosThitorialBajar mostrarHistorial PAQUETE-->"+jPaq2.toString());
                    // Each key in a packet is one fix's timestamp, and its value holds the fields
                    // read below.
                    Iterator<?> keysPaq2 = jPaq2.keys();
                    while( keysPaq2.hasNext() ) {
                        String keyPaq2 = (String) keysPaq2.next();
                        Log.d(TAG,"PosThitorialBajar mostrarHistorial PAQUETE KEY-->"+keyPaq2);
                        Log.d(TAG,"PosThitorialBajar mostrarHistorial PAQUETE dataposicion--> ("+i+")"+jPaq2.get(keyPaq2));

                        String dataposicion=jPaq2.get(keyPaq2).toString();
                        JSONObject jdataposicion=new JSONObject(dataposicion);

                        Log.d(TAG,"PosThitorialBajar mostrarHistorial dataposicion-->"+jdataposicion.toString());
                        Log.d(TAG,"PosThitorialBajar mostrarHistorial ##########################");
                        String time=keyPaq2;
                        Log.d(TAG,"PosThitorialBajar mostrarHistorialtime-->"+time);
                        Log.d(TAG,"PosThitorialBajar mostrarHistorial lat-->"+jdataposicion.get("l").toString());
                        Log.d(TAG,"PosThitorialBajar mostrarHistorial lon-->"+jdataposicion.get("o").toString());

                        String lat=jdataposicion.get("l").toString();
                        String lon=jdataposicion.get("o").toString();
                        String precision=jdataposicion.get("c").toString();

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        // The key is seconds since the epoch, so it is scaled to milliseconds and
                        // then formatted in the device's time zone.
                        calendar.setTimeInMillis(Long.parseLong(time) * 1000L);
                        String timeHumano=simpleDateFormat.format(calendar.getTime());

                        Log.d(TAG,"MAPITA; "+lat+","+lon+",red,marker,'("+String.valueOf(i)+") "+timeHumano+"'");

                        // Double.parseDouble throws NumberFormatException, which the JSONException
                        // handler below does not catch, so a non-numeric "l" or "o" value ends the
                        // whole method with an exception.
                        double ddlat = Double.parseDouble(lat);
                        double ddlon = Double.parseDouble(lon);
                        LatLng vladivostok = new LatLng(ddlat, ddlon);

                        positions.add(i-1,vladivostok);
                        horas.add(i-1,timeHumano);

                        // The default marker style is "negro". It becomes "azul" with a " P"
                        // suffix on its number only when "e" is "si", "t" is "iE" and "x" is
                        // anything but "#".
                        String esWiFiym="negro";
                        String letrita="";

                        if (jdataposicion.get("e").toString().equalsIgnoreCase("si")){
                            if(jdataposicion.get("t").toString().equalsIgnoreCase("iE")){
                                if (!jdataposicion.get("x").toString().equalsIgnoreCase("#")) {
                                    esWiFiym = "azul";
                                    letrita=" P";
                                }
                            }
                        }


                        if (jdataposicion.get("e").toString().equalsIgnoreCase("si")){
                            if(jdataposicion.get("t").toString().equalsIgnoreCase("fE")){
                                //solo lee el campo x, sin usar el resultado
                                jdataposicion.get("x").toString().equalsIgnoreCase("#");
                            }
                        }

                        // Title reads "time +-precision m" followed by the "k" field. The icon
                        // shows the number plus suffix over an HH:mm subtitle cut from timeHumano;
                        // for example, a time part of 14:05:33 gives 14:05.
                        Marker marker = map.addMarker(new MarkerOptions().position(vladivostok)
                                .title(timeHumano+" +-"+precision+"m "+jdataposicion.get("k").toString())
                                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(markerIcon, String.valueOf(i)+letrita, timeHumano.split(" ")[1].toString().split(":")[0]+":"+timeHumano.split(" ")[1].toString().split(":")[1], esWiFiym))));
                        i++;
                        markers.add(marker) ;
                        // Every plotted point widens the bounds used below to fit the camera
                        // around the whole day.
                        builder.include(vladivostok);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            // After n markers, i is n+1, so the seek bar's max is one above the last index in
            // horas; onProgressChanged clamps that top value. For example, with 3 positions the
            // max is 4, and progress of 3 or 4 shows index 2.
            timeSeekBar.setMax(i);

            // i greater than 1 means at least one point was included; building bounds from no
            // points would throw IllegalStateException.
            if (i > 1) {
                LatLngBounds bounds = builder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // Padding is 20% of the screen width with a floor of 150 px. For example, 1080 px
                // gives 216, while 600 px gives 120, raised to 150.
                int padding = (int) (width *0.20);
                if(padding<150) padding=150;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                map.animateCamera(cu);
            }

            // Dismisses the loading toast that refrescarMapa shows, whether or not any points were
            // drawn.
            loader.success();
        }else{
            loader.success();
            Log.d(TAG,"PosThitorialBajar mostrarHistorial SIN POSICIONES ALMACENADAS");
            es.dmoral.toasty.Toasty.info(getContext(),getString(R.string.no_hay_posiciones_guardadas),Toast.LENGTH_LONG,true).show();

        }
    }

    // Convert a view to bitmap
    private Bitmap createMarkerBitmap(Bitmap bmIcon, String title, String subtitle, String color) {

        if (getActivity() != null){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View markerView = inflater.inflate(R.layout.view_custom_marker2, null);

            TextView nombre2 = (TextView) markerView.findViewById(R.id.textView2);//titulo
            TextView horaMarker=(TextView)markerView.findViewById(R.id.textView3);//hora
            nombre2.setTextColor(Color.rgb(255,255,255));
            if (color.equalsIgnoreCase("azul")){
                nombre2.setBackgroundColor(Color.rgb(51,181,229));
                horaMarker.setBackgroundColor(Color.rgb(0,0,0));
            }else{
                nombre2.setBackgroundColor(Color.rgb(0,0,0));
                horaMarker.setBackgroundColor(Color.rgb(0,0,0));
            }
            nombre2.setText(title);
            horaMarker.setTextColor(Color.rgb(255,255,255));
            horaMarker.setText(subtitle);
            markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            markerView.layout(0, 0, markerView.getMeasuredWidth(),
                    markerView.getMeasuredHeight());
            markerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(),
                    markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = markerView.getBackground();
            if (drawable != null) {
                drawable.draw(canvas);
                markerView.draw(canvas);
                return returnedBitmap;
            }
        }
        return null;
    }



    /**
     * Resets the step counter and shows the first card. Setting this fragment as listener makes
     * each dismissal call onShowcaseViewDidHide, which advances the tour.
     */
    void showTour(View view){
        tour=0;
        com.github.amlcurran.showcaseview.ShowcaseView.Builder svb=new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity());
        svb.setStyle(R.style.CustomShowcaseTheme3);
        svb.setContentTitle(getString(R.string.historial_de_posiciones));
        svb.setContentText(getString(R.string.tour_historial_0));
        svb.setShowcaseEventListener(this);
        svb.build();

    }

    /**
     * Kept in a field so it can be cancelled in onDestroy. On load it adds a marker at a fixed
     * coordinate and moves the camera to fit every marker in the list with 150 px padding.
     */
    private Target markerTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            LatLng latLng = new LatLng(-34.5813433, -58.4110741);
            Marker mMarker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("pepe4")
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .snippet("pepe4"));
            markers.add(mMarker) ;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker5 : markers) {
                builder.include(marker5.getPosition());
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            map.moveCamera(cu);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };


    /**
     * Clears the map and rebuilds the spinner from the active group's comma-separated member ids,
     * using each id's stored name as its label. Because String.split on an empty string returns
     * one empty element, an empty member list still adds one entry. Needs getView(), so it runs
     * only once the view exists.
     */
    void cargarUsuarios(){
        if(map!=null)
            map.clear();
        usuario=(Spinner)getView().findViewById(R.id.usuario);
        userNames = new ArrayList<String>();
        userNames.clear();
        userNames.add(0,getString(R.string.elija_un_usuario));
        userIds = new ArrayList<>();
        userIds.clear();
        // horas is recreated here, not in showPositions, so this method must run before any
        // history is shown.
        horas = new ArrayList<>();
        userIds.add(0,getString(R.string.elija_un_usuario));
        PreferencesStore preferencesStore=new PreferencesStore();
        String grupoId=preferencesStore.getGrupoActivo(getContext());
        GroupStore groupStore=new GroupStore();
        String members=groupStore.getMembers(getContext(),grupoId);
        String userIdTemp;
        String userNameTemp;
        Integer x=1;
        for ( Integer i=0;i<members.split(",").length;i++){
            userIdTemp=members.split(",")[i];
            userNameTemp=preferencesStore.getName(getContext(),userIdTemp);
            userNames.add(x,userNameTemp);

            userIds.add(x,userIdTemp);
            x++;
        }
        Log.d(TAG,"3");
        ArrayAdapter dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, userNames);
        Log.d(TAG,"4");
        usuario.setAdapter(dataAdapter);
        Log.d(TAG,"5");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences shared = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        premi=(shared.getBoolean("premium",false));



        MapsInitializer.initialize(getContext());

        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        loader = new net.steamcrafted.loadtoast.LoadToast(getActivity());
    }



    public PositionHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "PosThitorialBajar DESDE HISTORYFRAGMENT onStart()");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        map = googleMap;
        // Below API 23 permissions are granted at install time, so only newer versions need the
        // runtime check before the my-location layer is turned on.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>22) {
            Log.d("historyFragment","NO TIENE PERMISOS");
        }else{
            Log.d("historyFragment","TIENE PERMISOS");
            map.setMyLocationEnabled(true);
        }

        cargarUsuarios();//carga el spinner de usuarios
        usuario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        timeSeekBar=(SeekBar)getView().findViewById(R.id.seekBar);
        textViewHora=(TextView)getView().findViewById(R.id.textViewHora);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                progresoActual=progresValue;
                Log.d(TAG,"progress:"+progress);

                // Progress at or past the end of horas is pulled back to its last index. With no
                // data that gives -1, which the next branch avoids using.
                if(progress>=horas.size()){
                    progress=horas.size()-1;
                    progresoActual=horas.size()-1;
                    Log.d(TAG,"!!!!progress:"+progress);
                }

                if(horas.size()==0) {//no se eligio un usuario o no hay datos
                    progresoActual=0;
                    Toast.makeText(getContext(), getString(R.string.debe_elegir_un_usuario) + "...", Toast.LENGTH_LONG).show();
                }else{
                    textViewHora.setVisibility(View.VISIBLE);
                    textViewHora.setText(horas.get(progress));


                    CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
                    cameraPositionBuilder.target(positions.get(progress));
                    // Each step centres on one fix at a fixed street-level zoom rather than
                    // keeping the fitted bounds.
                    cameraPositionBuilder.zoom(15.f);
                    CameraPosition cameraPosition = cameraPositionBuilder.build();
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    map.animateCamera(cameraUpdate);
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if (hayPedido){
            Log.d(TAG,"hayPedido:"+pedido);
            refrescarMapa(pedido);
        }else{
            Log.d(TAG,"NO hayPedido:");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        Log.d(TAG, "PlacesFragmentPL onResume()");
        PreferencesStore preferencesStore = new PreferencesStore();
        // The flag acts as a one-shot signal. Any value other than "error" reloads the member list
        // and is then set back to "error", so the reload happens once per change.
        if (preferencesStore.getComun(getActivity(), "flagCambioDeGrupoParaHistoryfragmentPL").equalsIgnoreCase("error")) {
            Log.d(TAG, "HistoryFragmentPL onResume() no llamo a inicializar();");
        } else {
            Log.d(TAG, "HistoryFragmentPL onResume() llamo a inicializar();");
            cargarUsuarios();
            preferencesStore.putComun(getActivity(), "flagCambioDeGrupoParaHistoryfragmentPL", "error");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mapView.onDestroy();
        // Stops a pending image load from calling markerTarget after the fragment is gone.
        Picasso.get().cancelRequest(markerTarget);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Turns the yyyy-MM-dd text in fecha into its eight digits, the date part of the cache keys.
     */
    private String getFechaKey(){
        return fecha.getText().toString().replace("-","");
    }

    /**
     * Loads the history of member lakey for the date in fecha. Cached data and a last-read time
     * are stored under keys made of group, member and date. It downloads when the time is missing,
     * not a number or older than five minutes, or when the data is missing. Otherwise it posts an
     * event that onMessageEvent answers by drawing from the cache.
     */
    public void refrescarMapa(String lakey){//versatil, la fecha es tomada del textview

        loader.show();
        map.clear();
        String fechaRequerida=getFechaKey();
        // A stored value of "error" is treated as no cached data.
        String rdata="error";
        String rur="error";
        PreferencesStore preferencesStr = new PreferencesStore();
        rdata = preferencesStr.getComun(getContext(), "posiciones_datos_"+preferencesStr.getGrupoActivo(getContext())+"_"+lakey+"_"+fechaRequerida);
        rur = preferencesStr.getComun(getContext(), "posiciones_ultimalectura_"+preferencesStr.getGrupoActivo(getContext())+"_"+lakey+"_"+fechaRequerida);
        Log.d(TAG,"PosThitorialBajar refrescarMapa fechaRequerida:"+fechaRequerida);
        Log.d(TAG,"PosThitorialBajar refrescarMapa lakey:"+lakey);
        Log.d(TAG,"PosThitorialBajar refrescarMapa PD:"+rdata);
        Log.d(TAG,"PosThitorialBajar refrescarMapa UL:"+rur);
        Boolean bajar=false;
        Date date = new Date();
        try {
            long milis=Long.parseLong(rur);
            Log.d(TAG,"PosThitorialBajar UL long:"+milis);
            // 1000*60*5 is 300000 ms. A read 6 minutes ago gives 360000, which is more and
            // triggers a download; a read 2 minutes ago gives 120000, so the cache is used.
            if((date.getTime()-milis)>(1000*60*5)){//si pasaron mas de 5 minutos
                bajar=true;
                Log.d(TAG,"PosThitorialBajar refrescarMapa BAJAR POR ANTIGUEDAD DE DATOS ->minutos:"+((date.getTime()-milis)/(1000*60)));
            }else{
                Log.d(TAG,"PosThitorialBajar refrescarMapa NO BAJAR POR ANTIGUEDAD DE DATOS ->minutos:"+((date.getTime()-milis)/(1000*60)));
            }
        } catch(NumberFormatException nfe) {
            Log.d(TAG,"PosThitorialBajar refrescarMapa  NumberFormatException: " + nfe.getMessage());
            bajar=true;
            Log.d(TAG,"PosThitorialBajar refrescarMapa BAJAR POR no haber bajado antes UL");
        }
        if(rdata.equalsIgnoreCase("error")) {
            bajar = true;
            Log.d(TAG,"PosThitorialBajar refrescarMapa BAJAR POR no haber bajado antes PD");
        }


        GroupStore groupStore=new GroupStore();
        String grupo = groupStore.getActiveGroup(getContext());

        if(bajar){
            Log.d(TAG,"PosThitorialBajar refrescarMapa BAJO DEL SERVIDOR");
            preferencesStr.putComunInt(getContext(),"historialOut",1);
            EmobiApiHelper emobiApiHelper=new EmobiApiHelper();
            emobiApiHelper.requestPositionHistory(getContext(), lakey,fechaRequerida,grupo);
        }else{
            Log.d(TAG,"PosThitorialBajar refrescarMapa LEO DE SP");//leo de SP
            // first carries group_member_date, so onMessageEvent rebuilds the same
            // "posiciones_datos_" key. Here the group comes from GroupStore, while the cache
            // lookup above used PreferencesStore.getGrupoActivo.
            EventBus.getDefault().post(new StringPair("PosicionesPL->desarmarPost",grupo+"_"+lakey+"_"+fechaRequerida));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "PosThitorialBajar DESDE HISTORYFRAGMENT onStop()");
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair message){
        Log.d(TAG, "PosThitorialBajar DESDE HISTORYFRAGMENT  onMessageEvent()");

        if(getContext()!=null) {//solo procesa los eventos mientras el fragment esta adjunto
            if (message.second.equalsIgnoreCase("PosicionesPL->desarmarPost")) {
                Log.d(TAG, "PosThitorialBajar recibo eventbus PosicionesPL->desarmarPost leo SP y muestro");
                String rdata;
                PreferencesStore preferencesStore = new PreferencesStore();
                rdata = preferencesStore.getComun(getContext(), "posiciones_datos_" + message.first);
                Log.d(TAG, "PosThitorialBajar recibo eventbus PosicionesPL->desarmarPost datos->" + rdata);
                showPositions(getContext(), rdata, message.first);

            }
            if (message.second.equalsIgnoreCase("PosThitorialBajar")) {
                Log.d(TAG, "PosThitorialBajar recibo eventbus PosThitorialBajar pero NO HAGO NADA");
            }
        }
    }

    /**
     * Tour step counter: reset by showTour and raised after each dismissal.
     */
    int tour = 0;

    @Override
    public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d(TAG,"paso:"+tour);
        if (tour == 0) {
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentTitle(getString(R.string.tour_historial_t1));
            showcaseView.setContentText(getString(R.string.tour_historial_1));
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.usuario)));
            showcaseView.show();

        }
        if (tour == 1) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t2));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_2));
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.button_menos)));
            showcaseView.show();
        }
        if (tour == 2) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t3));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_3));
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.button_mas)));
            showcaseView.show();
        }
        if (tour == 3) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t4));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_4));
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.button_refresh)));
            showcaseView.show();
        }
        if (tour == 4) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t5));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_5));
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.seekBar)));
            showcaseView.show();
        }
        if (tour == 5) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }

        if (tour == 6) {
            showcaseView.removeAllViews();
        }
        tour++;

    }


    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.button_masi && timeSeekBar!=null){
            progresoActual++;
            if(progresoActual>timeSeekBar.getMax())
                progresoActual=timeSeekBar.getMax();
            timeSeekBar.setProgress(progresoActual);
        }
        if (view.getId()==R.id.button_menosi && timeSeekBar!=null){
            progresoActual--;
            if(progresoActual<0)
                progresoActual=0;
            timeSeekBar.setProgress(progresoActual);
        }
        if (view.getId()==R.id.button_refresh && timeSeekBar!=null) {
            Log.d(TAG,"PosThitorialBajar DESDE HISTORYFRAGMENT button_refresh");

            // Position 0 is the placeholder entry, so no member has been chosen.
            if (usuario.getSelectedItemPosition()==0) {
                Toast.makeText(getContext(), getString(R.string.debe_elegir_un_usuario) + ".", Toast.LENGTH_LONG).show();
                textViewHora.setVisibility(View.GONE);
            }else if ((usuario.getSelectedItemPosition()>userIds.size())||(usuario.getSelectedItemPosition()<0)){
                Toast.makeText(getContext(), getString(R.string.debe_elegir_un_usuario) + "..", Toast.LENGTH_LONG).show();
                es.dmoral.toasty.Toasty.error(getContext().getApplicationContext(),"error hF943", Toast.LENGTH_LONG,true).show();
            }else{
                // A valid choice sends a local broadcast, logs an analytics event and stores a
                // flag before loading. The spinner position indexes userIds directly because both
                // lists share the placeholder at 0.
                Intent intent = new Intent("intentAvisos");
                intent.putExtra("emisor", "historyFragment_Boton_Refrescar");
                com.amplitude.api.AmplitudeClient analyticsTrackerLPL=com.amplitude.api.Amplitude.getInstance();
                analyticsTrackerLPL.logEvent("historyFragment_Boton_Refrescar");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                LocatorDataStore lds=new LocatorDataStore();
                lds.escribirComun(getContext(),"habilitoMostrarAD","ok");



                refrescarMapa(userIds.get(usuario.getSelectedItemPosition()));
                textViewHora.setVisibility(View.GONE);
            }
        }
        // Goes back one day. The offset is decremented first and then clamped. For example, a
        // non-premium user at -2 goes to -3, is reset to -2 and sent to BillingActivity, and the
        // date stays as it was.
        if (view.getId()==R.id.button_menos){
            offsetDias--;
            Log.d(TAG,"offsetDias:"+offsetDias);
            boolean sePuede=false;
            if (premi==true){
                Log.d(TAG,"ES PREMIUM");
                if (offsetDias<-14) {
                    offsetDias=-14;
                    sePuede=false;
                }
                else {
                    sePuede=true;
                }
            }else{
                Log.d(TAG,"NO ES PREMIUM");
                if (offsetDias<-2) {
                    Log.d(TAG,"offerPremiumActivity");
                    offsetDias=-2;
                    sePuede=false;
                    Intent ii=new Intent(getActivity(), BillingActivity.class);
                    safeStartActivity(this,ii);
                }else{
                    sePuede=true;
                }
            }


            if (sePuede) {
                String f = fecha.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                try {
                    // If fecha cannot be parsed, the calendar keeps the current time, so the shift
                    // is counted from now.
                    calendar.setTime(sdf.parse(f));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.add(Calendar.DATE, -1);
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                fecha.setText(formattedDate);
            }
        }

        if (view.getId()==R.id.button_mas){
            // At offset 0 fecha already shows today, so the date cannot move into the future.
            if (offsetDias==0) {
                Log.d(TAG,"TOPE->offsetDias:"+offsetDias);
            }else{
                offsetDias++;
                Log.d(TAG,"offsetDias:"+offsetDias);
                String f=fecha.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(sdf.parse(f));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.add(Calendar.DATE, 1);
                String formattedDate=new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                fecha.setText(formattedDate);

                if (usuario!=null) Log.d(TAG,"SP:"+usuario.getSelectedItemPosition());
            }
        }
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mapView = (MapView) v.findViewById(R.id.map);
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    /**
     * Empty interface; a host activity that implements it is stored by onAttach.
     */
    public interface HistoryListener {
    }

    /**
     * A null intent is ignored; otherwise the call is logged and the activity is started from the
     * given fragment.
     */
    public static void safeStartActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        fragment.startActivity(intent);
    }
}
