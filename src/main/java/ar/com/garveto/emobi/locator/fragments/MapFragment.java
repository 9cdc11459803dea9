/*
 * Shows the group's members on a Google map with one marker, an optional accuracy circle and one
 * list row each, and keeps them current from local broadcasts on the "intentMap" action.
 * Per-member data sits in parallel lists indexed by the member's position in userIds, which
 * addMarker appends to, while markers and circles hold the map objects in creation order.
 * updateMarker, updateCircle and updateMarkerState locate a member through markerIds or circleIds
 * at that index, redraw its icon and replace its list row. requestRefresh starts a refresh round
 * at state 50 and, thirty seconds later, verifyRefreshResult tallies which members answered.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.AddToDoActivity;
import ar.com.garveto.emobi.locator.LocationUpdatesService3;
import ar.com.garveto.emobi.locator.MapUserAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.activities.FeedbackActivity;
import ar.com.garveto.emobi.locator.activities.MessageActivity;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.CircleTransformation;
import ar.com.garveto.emobi.locator.models.FcmMapSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.MapItem;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.AloneActivity2;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, com.github.amlcurran.showcaseview.OnShowcaseEventListener {
    /**
     * Starts from the "compartirUbicacion" flag in the LOCATOR preferences; its listener writes
     * the flag back and either starts the location service or removes this user's shared location.
     */
    Switch locationSwitch;
    /**
     * Read from the "premium" preference only when the new-place button is pressed, so it stays
     * null until then.
     */
    Boolean premium;
    /**
     * Hosts the map; the lifecycle overrides forward to it, and onDestroy, onLowMemory, onPause
     * and onResume dereference it without a check, so they rely on onViewCreated having found it.
     */
    MapView mapView;
    Target[] targets = new Target[50];
    /**
     * Own latitude as the text last received in a "Refrescar" broadcast sent by this user; the
     * new-place dialog is refused while it is null and otherwise stores it, with currentLng, as
     * the place centre.
     */
    String currentLat = null;
    String currentLng = null;
    /**
     * Registered in onCreate for the "intentMap" action and unregistered in onDestroy on the same
     * LocalBroadcastManager, so it outlives view recreation.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Entry i of times, accuracies, userNames, userIds, userInfos, markerIds and circleIds all
     * describe the same member, because addMarker appends one value to each of them in a single
     * call. times holds the short "HH:mm" or full date text shown on the marker and accuracies the
     * raw accuracy text.
     */
    ArrayList<String> times=new ArrayList<>();
    ArrayList<String> accuracies=new ArrayList<>();
    ArrayList<String> horas = new ArrayList<>();
    ArrayList<String> userNames = new ArrayList<>();
    ArrayList<String> userIds = new ArrayList<>();
    ArrayList<String> userInfos = new ArrayList<>();
    /**
     * Holds Marker.getId() for each member, or "" while the member has no marker; updateMarker and
     * updateMarkerState compare it against the markers entries, since markers can be shorter than
     * userIds.
     */
    ArrayList<String> markerIds = new ArrayList<>();
    /**
     * Holds Circle.getId() for each member, or "" when no circle was drawn, which no real circle
     * id equals, so such members are never matched by updateCircle.
     */
    ArrayList<String> circleIds = new ArrayList<>();
    /**
     * Rows shown by the list adapter, created in onCreateView and handed to MapUserAdapter; rows
     * are inserted at the member's userIds index, and each change is followed by
     * notifyDataSetChanged so the list redraws.
     */
    ArrayList<MapItem> dataModels;
    ListView listView;
    RelativeLayout listContainer;
    /**
     * Launcher bitmap decoded whenever a photo marker can't be rendered and passed to
     * createMarkerBitmap as the fallback picture.
     */
    Bitmap markerIcon;
    private MapUserAdapter adapter;
    FloatingActionButton refreshFab;
    FloatingActionButton feedbackFab;
    /**
     * Set the first time updateMarker meets a user it can't index while the map exists, so later
     * misses log a different line.
     */
    Boolean warnedMissingMap = false;
    /**
     * Counts finished tutorial steps: showTutorial resets it to 0 and onShowcaseViewDidHide picks
     * the next target from it before advancing it.
     */
    int showcaseStep=0;
    /**
     * Markers in creation order; the index saved per user with saveMarkerId is a position in this
     * list, which setMarkerVisibility reads back, so entries are never removed or reordered here.
     */
    public ArrayList<Marker> markers =new ArrayList<>();
    public ArrayList<Circle> circles =new ArrayList<>();
    /**
     * Lets the tutorial's last step rerun onMapReady at most once per fragment instance.
     */
    Boolean firstLoadDone = false;
    Spinner messageSpinner;
    Spinner mapTypeSpinner;
    MapHost host;
    GoogleMap mGoogleMap;
    Button refreshButton;
    Button snoozeButton;
    ProgressBar progressBar;
    /**
     * Shared between createMarkerBitmapWithPhoto and its Picasso callback; true means the profile
     * photo is not in the view and the logo should be drawn.
     */
    Boolean imageFailed = false;
    private FirebaseAuth auth;
    private DatabaseReference databaseRef;
    /**
     * Empty Picasso target whose only use is as the handle cancelled in onPause and onDestroy.
     */
    private Target picassoTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        }
    };
    /**
     * Text typed into the new-place dialog; its input callback sets it and checks its length
     * before a place is created.
     */
    String geofenceName = "";
    /**
     * Set by the positive or negative button of the new-place dialog and read by the dialog's
     * input callback, which creates a place only while it is true.
     */
    Boolean geofenceConfirmed = false;
    /**
     * In-memory list visibility flipped by both visibility buttons; the floating listVisibility
     * button also saves "listaVisible", the hide_show button does not.
     */
    Boolean listVisible = true;

    public MapFragment()
    {
    }

    /**
     * Returns the device location mode. From KitKat on it reads Settings.Secure.LOCATION_MODE
     * directly and returns LOCATION_MODE_OFF when the setting is missing. Earlier versions derive
     * the mode from the allowed-providers list: only when both the GPS and network providers
     * appear is HIGH_ACCURACY returned, so a list with GPS alone gives OFF. The location switch
     * compares the result with HIGH_ACCURACY before starting the service.
     */
    public static int getLocationMode (Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                }
            }
        }

        return Settings.Secure.LOCATION_MODE_OFF;
    }
    /**
     * Renders the custom marker layout with the given picture, name and time text into a new ARGB
     * bitmap of the layout's own size. It returns the bitmap only when the layout root has a
     * background drawable; a root without one, or any exception while inflating or drawing, such
     * as getActivity() returning null after detach, yields null. updateMarker and
     * updateMarkerState call it as the fallback when the photo version returns null.
     */
    private Bitmap createMarkerBitmap(Bitmap src, String userName, String textoy) {
        Bitmap customMarker = null;
        try {

            FragmentActivity prueba = getActivity();
            LayoutInflater inflater = (LayoutInflater) prueba
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.view_custom_marker, null);
            ImageView markerImageView = (ImageView) customMarkerView.findViewById(R.id.profile_image);
            markerImageView.setImageBitmap(src);
            markerImageView.setBackgroundColor(Color.rgb(255,255,255));
            TextView textoZeta = (TextView) customMarkerView.findViewById(R.id.textView2);
            textoZeta.setTextColor(Color.rgb(0,0,0));
            textoZeta.setBackgroundColor(Color.rgb(255,255,255));
            textoZeta.setText(userName);

            TextView haceCuanto = (TextView) customMarkerView.findViewById(R.id.textView3);
            haceCuanto.setTextColor(Color.rgb(0,0,0));
            haceCuanto.setBackgroundColor(Color.rgb(255,255,255));

            haceCuanto.setText(textoy);


            // Measuring with UNSPECIFIED lets the layout take its wrap-content size, and layout()
            // fixes those bounds; without both steps the measured width and height would be 0 and
            // createBitmap would throw.
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            customMarker = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(customMarker);
            // SRC_IN keeps the colour only where the destination already has alpha, so on the
            // fresh fully transparent bitmap this leaves it transparent before the background and
            // the view are painted over it.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null) {
                drawable.draw(canvas);
                customMarkerView.draw(canvas);
                return customMarker;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Builds the full marker icon for a member: picture, state badge, battery badge, first name
     * and time text. The picture comes from the avatar code stored for userId; with none stored it
     * loads imageDir/<userId>.jpg through Picasso with CircleTransformation, falling back to the
     * logo while imageFailed is still true. estado picks the state badge and textox, when it holds
     * "metres;percent", picks the battery badge. It returns null on the same conditions as
     * createMarkerBitmap, and also when textox has a ';' but no integer second part.
     */
    private Bitmap createMarkerBitmapWithPhoto(String userId, String userName, String textoy, String textox, String estado) {
        Log.d("MapFragment.java","MapList Refrescar getMarkerBitmapFromView2: key->"+ userId+" textoz->"+userName+" textoy->"+textoy+" textox"+textox+" estado->"+estado);
        Bitmap customMarker = null;
        // Assume failure until Picasso's onSuccess clears the flag; the check after the load
        // decides from this flag whether the logo replaces the photo.
        imageFailed=true;
        try {

            FragmentActivity prueba = getActivity();
            LayoutInflater inflater = (LayoutInflater) prueba
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.view_custom_marker, null);
            ImageView markerImageView = (ImageView) customMarkerView.findViewById(R.id.profile_image);

            LocatorDataStore burbuja = new LocatorDataStore();
            String ave = burbuja.readAvatar(getContext(),userId);
            // readAvatar's "error" result is handled as the case with no stored avatar, where the
            // user's own photo file is used instead.
            if(ave.equalsIgnoreCase("error")) {

                ContextWrapper cw = new ContextWrapper(getContext());
                Context context = getContext();
                // getDir creates the app-private "imageDir" directory if needed; the photo is
                // looked up there by user id, so for id "abc" the file is imageDir/abc.jpg.
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File file = new File(directory, userId + ".jpg");
                if(file.exists()) {
                    Log.d("MapFragment.java","PhotoLoader ARCHIVO EXISTE:" + file.toString());

                    Picasso.get().setIndicatorsEnabled(false);
                    RequestCreator requestCreator = Picasso.get().load(file);
                    requestCreator.priority(Picasso.Priority.HIGH);
                    requestCreator.noFade();
                    requestCreator.transform(new CircleTransformation());
                    requestCreator.into(markerImageView, new Callback() {

                        @Override
                        public void onError(Exception e) {
                            Log.d("MapFragment.java", "PhotoLoader Error!!! " + userId);
                            imageFailed = true;
                        }

                        @Override
                        public void onSuccess() {
                            Log.d("MapFragment.java", "PhotoLoader Success image loading..." + userId);
                            imageFailed = false;

                        }
                    });
                } else {
                    Log.d("MapFragment.java", "PhotoLoader ARCHIVO NO EXISTE!!!:" + file.toString());

                }

                // Reached with the flag still true when the file is missing or when Picasso's
                // success callback has not run yet; in both cases the bundled logo is put into the
                // picture view.
                if (imageFailed) {
                    Log.d("MapFragment.java", "PhotoLoader ERROR=TRUE!!!! cargo logo y RECARGA EN PRIMERA VEZ" + userId);
                    markerImageView.setImageResource(R.drawable.logo200x200);


                }

            } else { // a stored avatar was chosen

                // Avatar codes are compared one by one; a code other than 100, 200, 300, 400 or
                // 500 leaves the image view with whatever the layout supplies.
                if(ave.equalsIgnoreCase("100")){
                    markerImageView.setImageResource(R.drawable.a100);
                }
                if(ave.equalsIgnoreCase("200")){
                    markerImageView.setImageResource(R.drawable.a200);
                }
                if(ave.equalsIgnoreCase("300")){
                    markerImageView.setImageResource(R.drawable.a300);
                }
                if(ave.equalsIgnoreCase("400")){
                    markerImageView.setImageResource(R.drawable.a400);
                }
                if(ave.equalsIgnoreCase("500")){
                    markerImageView.setImageResource(R.drawable.a500);
                }

            }

            ImageView estadoImageView = (ImageView) customMarkerView.findViewById(R.id.imageViewEstado);
            // State codes set elsewhere in this class: 50 when requestRefresh starts a round, 100
            // when the FCMmap all-tokens-valid action arrives, 150 on RefrescarACK, 200 on a
            // received position and 300 for an invalid token. Each code with a case here picks its
            // badge; 150 has none, so it keeps the layout's default badge, and "noDefinido" shares
            // the clock with 50.
            if(estado.equalsIgnoreCase("50")){
                estadoImageView.setImageResource(R.drawable.clock);
            }
            if(estado.equalsIgnoreCase("100")){
                estadoImageView.setImageResource(R.drawable.untildegris);
            }
            if(estado.equalsIgnoreCase("200")){
                estadoImageView.setImageResource(R.drawable.dostildescelestes);
            }
            if(estado.equalsIgnoreCase("300")){
                estadoImageView.setImageResource(R.drawable.contramano);
            }
            if(estado.equalsIgnoreCase("400")){
                estadoImageView.setImageResource(R.drawable.warning);
            }
            if(estado.equalsIgnoreCase("noDefinido")){
                estadoImageView.setImageResource(R.drawable.clock);
            }



            ImageView markerBatteryImageView = (ImageView) customMarkerView.findViewById(R.id.imageViewBat);
            // textox is split at ';' as metres then battery percent. Example: "25;80" shows b75,
            // because 80 is not above 90 but is above 72; exactly 90 also lands in b75. Without a
            // ';' the battery badge is hidden. A second part that is not an integer, or a missing
            // second part as in "25;", throws, and the catch below turns that into a null result.
            if(textox.contains(";")) {
                String metros = textox.split(";")[0];
                String porcent = textox.split(";")[1];
                markerBatteryImageView.setVisibility(View.VISIBLE);
                if (Integer.parseInt(porcent) > 90) {
                    markerBatteryImageView.setImageResource(R.drawable.b100);
                } else if (Integer.parseInt(porcent) > 72) {
                    markerBatteryImageView.setImageResource(R.drawable.b75);
                } else if (Integer.parseInt(porcent) > 50) {
                    markerBatteryImageView.setImageResource(R.drawable.b50);
                } else if (Integer.parseInt(porcent) > 25) {
                    markerBatteryImageView.setImageResource(R.drawable.b25);
                } else {
                    markerBatteryImageView.setImageResource(R.drawable.b0);
                }
            } else {
                markerBatteryImageView.setVisibility(View.GONE);
            }



            TextView textoZeta = (TextView) customMarkerView.findViewById(R.id.textView2);
            textoZeta.setTextColor(Color.rgb(0,0,0));
            textoZeta.setBackgroundColor(Color.rgb(255,255,255));
            textoZeta.setText(userName);
            markerImageView.setBackgroundColor(Color.rgb(255,255,255));
            TextView haceCuanto = (TextView) customMarkerView.findViewById(R.id.textView3);
            haceCuanto.setTextColor(Color.rgb(0,0,0));
            haceCuanto.setBackgroundColor(Color.rgb(255,255,255));
            haceCuanto.setText(textoy);


            // Same measure, layout and draw sequence as createMarkerBitmap, so the bitmap again
            // has the layout's wrap-content size.
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            customMarker = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(customMarker);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null) {
                Log.d("MapFragment.java", "PhotoLoader customMarkerView.getBackground() no es null " + userId);
                drawable.draw(canvas);
                customMarkerView.draw(canvas);
                return customMarker;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("MapFragment.java","PhotoLoader todo MAL devuelvo null "+ userId);
        Log.d("MapFragment.java","PhotoLoader RETURN 3 "+ userId);
        return null;
    }
    /**
     * Starts the first tutorial step, highlighting InnerRelativeLayout inside the given root view,
     * and registers this fragment as listener so onShowcaseViewDidHide can chain the next steps.
     * Resetting showcaseStep to 0 makes a replay from the help button start again from the first
     * target.
     */
    private void showTutorial(View i)
    {
        showcaseStep=0;

        com.github.amlcurran.showcaseview.ShowcaseView.Builder blockBuilder = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity());
        blockBuilder.setStyle(R.style.CustomShowcaseTheme3);
        blockBuilder.setContentTitle(getString(R.string.tour_mapa_t0));
        blockBuilder.setContentText(getString(R.string.tour_mapa_0));
        blockBuilder.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(i.findViewById(R.id.InnerRelativeLayout)));

        blockBuilder.setShowcaseEventListener(this);
        final com.github.amlcurran.showcaseview.ShowcaseView showcaseView = blockBuilder.build();
        showcaseView.setGravity(Gravity.TOP);
    }

    /**
     * Inserts the list row for a member at that member's position in userIds, so row order follows
     * the order in which members were registered. It shows the list unless the saved
     * "listaVisible" choice is something other than "visible", saves estado as the member's
     * refresh state, and appends the not-sharing label for other members whose stored condition
     * contains "noComparteUbicacion". With estado 200 the row shows textoy as its update time, any
     * other state shows "- -". A key absent from userIds adds no row.
     */
    private void addItemToList(Context context, String key, String textoz, String textoy, String textox, String textooa, String estado){

        // The key "sinDefinir" is skipped entirely, so it produces no row, no visibility change
        // and no stored refresh state.
        if(key.equalsIgnoreCase("sinDefinir")) {
            // entries without a key are not added
        } else {

            if(key.contains("bak")){
                Log.d("MapFragment.java", " ALARMA bak ->" + key + " AddItemToList estado " + estado);
            }


            // A missing preference reads as "error", so the list appears with its first row by
            // default until the user hides it.
            String esta = getPreference(context, "listaVisible");
            if(esta.equalsIgnoreCase("error")||esta.equalsIgnoreCase("visible")){
                listView.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.VISIBLE);
            }

            Log.d("MapFragment.java","contramano MapList AddItemToList-->key:"+key+" username->"+textoz+" updated->"+textoy+" estado->"+estado);
            Log.d("MapFragment.java","Inicio AddItemToList customAdapterMap --> key:"+key+" username->"+textoz);

            String condicion = "";
            String energia = "";

            String updated = textoy;
            String created = "created";

            LocatorDataStore baluarte = new LocatorDataStore();
            condicion = baluarte.leerCondicion(context, key);
            energia = baluarte.readEnergy(context, key);

            String geovallaActual = baluarte.leerGeovallaActual(context, key);
            String estadoGeovalla = baluarte.leerGeovallaActualEstado(context, key);

            Boolean charging = false;
            if (energia.equalsIgnoreCase("idle")) {
                charging = false;
            } else {
                charging = true;
            }

            // Saving estado as this member's refresh state sets the baseline that modifyItemToList
            // compares later states against.
            baluarte.saveRefresh(context, key, estado, false);

            if(textoz.equalsIgnoreCase("sinDefinir")){
                textoz = "..";
            }
            String invisible = "";
            if(condicion.contains("noComparteUbicacion")){ // member of the group that does not share its location
                invisible = context.getResources().getString(R.string.does_not_share_location);
            }
            // The current user never gets the not-sharing label, even when the stored condition
            // would give it one.
            if(UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(key)){
                invisible = "";
            }




            // List.add accepts an index up to size, so with userIds [a, b] and one row present, b
            // goes in at index 1, the end; an index of 3 with two rows is logged and the row
            // dropped.
            if (userIds.indexOf(key) != -1){
                if(estado.equalsIgnoreCase("200")) {
                    if(userIds.indexOf(key)<=dataModels.size()) {
                        dataModels.add(userIds.indexOf(key), new MapItem(key, "userEmail", "userGroup", "userType", "userSubType", textoz + " " + invisible, key, created, updated, textox, textooa, condicion, "d", estado, "f", "g", "h", "i", "j"));
                    } else {
                        Log.d("MapFragment.java","MapList AddItemToList OJO 200c uidUsuario.indexOf(key)->"+userIds.indexOf(key)+" dataModels.size()->"+dataModels.size());
                    }
                } else {
                    if(userIds.indexOf(key)<=dataModels.size()) {
                        dataModels.add(userIds.indexOf(key),new MapItem(key, "userEmail", "userGroup", "userType", "userSubType", textoz + " " + invisible, key, created, "- -", textox, textooa, condicion, "d", estado, "f", "g", "h", "i", "j"));
                    } else {
                        Log.d("MapFragment.java","MapList AddItemToList OJO 200d uidUsuario.indexOf(key)->"+userIds.indexOf(key)+" dataModels.size()->"+dataModels.size());
                    }
                }
            }

            Log.d("MapFragment.java", "MapList getChildCount-->" + dataModels.size());

            // Beyond four rows the list height is fixed at 220 pixels, so it stops growing with
            // each new row.
            if (dataModels.size() > 4) {
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = 220;
                listView.setLayoutParams(params);
                listView.requestLayout();
            }

            // The adapter holds this same dataModels list, so this call is what makes the insert
            // visible.
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Replaces a member's list row only when the new state should win over the stored one. The
     * stored refresh state and estado are parsed as integers, with "error" or non-numeric text
     * counting as 0. The row is kept when the stored state is higher or the new one is 0, but a
     * new state of 50 or a stored 0 always forces the replacement. Replacing removes the row at
     * the member's userIds index, re-reads the stored condition, saves the new state and inserts a
     * row built as in addItemToList.
     */
    private void modifyItemToList(Context context, String key, String textoz, String textoy, String textox, String textooa, String estado){

        if(key.equalsIgnoreCase("sinDefinir")) {
            // entries without a key are not modified
        } else {

            if(key.contains("bak")){
                Log.d("MapFragment.java", " ALARMA bak ->" + key + " ModifyItemToList estado " + estado);
            }

            Log.d("MapFragment.java","contramano MapList ModifyItemToList-->key:"+key+" username->"+textoz+" updated->"+textoy+" estado->"+estado);

            LocatorDataStore baluarte = new LocatorDataStore();

            String estadoRefrescarAlmacenado = baluarte.readRefresh(context,key);
            int alm = 0;
            int nuev = 0;
            if(!estadoRefrescarAlmacenado.equalsIgnoreCase("error")) {
                try {
                    alm = Integer.parseInt(estadoRefrescarAlmacenado);
                } catch (NumberFormatException nfe) {
                    // not a valid int
                }
            }
            if(!estado.equalsIgnoreCase("error")) {
                try {
                    nuev = Integer.parseInt(estado);
                } catch (NumberFormatException nfe) {
                    // not a valid int
                }
            }

            Boolean quitarPorque=true;
            String textoNo = "";


            // Example: stored 200 and new 150 keeps the row, so a late acknowledgement does not
            // overwrite a received position; stored 100 and new 200 replaces it; stored 200 and
            // new 50 is replaced anyway by the override below.
            if(alm > nuev  || nuev==0) {
                quitarPorque=false;
                textoNo = textoz+" MapList XCV NO REFRESCO-->estadoRefrescarAlmacenado:"+alm+">estadoRefrescarNuevo:"+nuev;
            } else {
                quitarPorque=true;
                textoNo = textoz+" MapList XCV REFRESCO POR DEFECTO-->estadoRefrescarAlmacenado:"+alm+">estadoRefrescarNuevo:"+nuev;
            }

            // This override runs after the comparison, so the state 50 that requestRefresh sets,
            // and members with no usable stored state, always get a fresh row.
            if(nuev==50 || alm==0){
                quitarPorque=true;
                textoNo = textoz+" MapList XCV FUERZO REFRESCO-->estadoRefrescarAlmacenado:"+alm+" estadoRefrescarNuevo:"+nuev;
            }
            Log.d("MapFragment.java",textoNo);

            // Remove the old entry
            if(quitarPorque) {

                String key2 = "";
                // The removal happens only when the index is below the list size; otherwise key2
                // stays "" and the log below reports that no row was removed.
                if (userIds.indexOf(key) < dataModels.size()) {
                    key2 = dataModels.remove(userIds.indexOf(key)).getKey();
                } else {
                    Log.d("MapFragment.java", "ModifyItemToList MapList OJO remove uidUsuario.indexOf(key)->" + userIds.indexOf(key) + " dataModels.size()->" + dataModels.size());
                }


                // Comparing the removed row's key with the requested key shows whether rows and
                // userIds were in step; the result only goes to the log.
                if (key2.equalsIgnoreCase(key)) {
                    Log.d("MapFragment.java", "MapList REMOVI-->" + key);
                } else {
                    Log.d("MapFragment.java", "MapList NO REMOVI-->" + key + " REMOVI->" + key2);

                }

                // Add the new entry

                String updated = textoy;
                String created = "created";

                String condicion = "";
                String energia = "";


                condicion = baluarte.leerCondicion(context, key);
                energia = baluarte.readEnergy(context, key);

                String geovallaActual = baluarte.leerGeovallaActual(context, key);
                String estadoGeovalla = baluarte.leerGeovallaActualEstado(context, key);

                Boolean charging = false;
                if (energia.equalsIgnoreCase("idle")) {
                    charging = false;
                } else {
                    charging = true;
                }

                // The newly saved state becomes the baseline for the next comparison against this
                // member.
                baluarte.saveRefresh(context, key, estado, false);

                if(textoz.equalsIgnoreCase("sinDefinir")){
                    textoz = "..";
                }
                String invisible = "";
                if(condicion.contains("noComparteUbicacion")){ // member of the group that does not share its location
                    invisible = context.getResources().getString(R.string.does_not_share_location);
                }
                if(UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(key)){
                    invisible = "";
                }





                if(estado.equalsIgnoreCase("200")) {
                    if(userIds.indexOf(key)<=dataModels.size()) {
                        dataModels.add(userIds.indexOf(key), new MapItem(key, "userEmail", "userGroup", "userType", "userSubType", textoz + " " + invisible, key, created, updated, textox, textooa, condicion, "d", estado, "f", "g", "h", "i", "j"));
                    } else {
                        Log.d("MapFragment.java","ModifyItemToList MapList OJO 200a uidUsuario.indexOf(key)->"+userIds.indexOf(key)+" dataModels.size()->"+dataModels.size());
                    }
                } else {
                    if(userIds.indexOf(key)<=dataModels.size()) {
                        dataModels.add(userIds.indexOf(key), new MapItem(key, "userEmail", "userGroup", "userType", "userSubType", textoz + " " + invisible, key, created, "- -", textox, textooa, condicion, "d", estado, "f", "g", "h", "i", "j"));
                    } else {
                        Log.d("MapFragment.java","ModifyItemToList MapList OJO 200b uidUsuario.indexOf(key)->"+userIds.indexOf(key)+" dataModels.size()->"+dataModels.size());
                    }
                }


                adapter.notifyDataSetChanged();


            } else {
                // the stored entry has a better state, keep it

            }
        }
    }

    /**
     * Writes one string into the "MapFragment" preferences file; commit() writes synchronously, so
     * the value is on disk when this returns.
     */
    public void savePreference(Context context, String theKey, String theValue) {
        Context mContext = context;
        SharedPreferences settings = mContext.getSharedPreferences("MapFragment", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(theKey, theValue);
        editor.commit();
    }

    /**
     * Records the time of the latest refresh request as milliseconds since the epoch in text form,
     * under "timestampUltimoRefrescarMapa".
     */
    public void saveRefreshTimestamp(Context context) {
        String key = "timestampUltimoRefrescarMapa";

        Date date = new Date();
        long timestamp = date.getTime();
        savePreference(context,key,String.valueOf(timestamp));
    }

    /**
     * Flips the saved map type between "Calle" and "Hibrido", logs the change and applies it to
     * the map when it is ready. getMapType turns a missing value into "Calle", so the first press
     * switches to hybrid.
     */
    public void toggleMapType(Context context) {
        String selected = getMapType(context);
        if(selected.equalsIgnoreCase("Calle")) {
            savePreference(context,"tipoDeMapa","Hibrido");
            com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_cambio_tipo_mapa_a_Hibrido");
            if (mGoogleMap != null) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        } else {
            savePreference(context,"tipoDeMapa","Calle");
            com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_cambio_tipo_mapa_a_Calle");
            if (mGoogleMap != null) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }
    /**
     * Starts a refresh round for the whole group and blocks the refresh controls for 30 seconds.
     * Stored members without a marker are added first, then every other member with a usable token
     * is set to state 50 under a process id taken from the current time. A group message of
     * subtipo 3 with this device's token and that id is sent, the id is saved as
     * "idProcesoControl", and when no "ver" record exists for the current user the location
     * service is started directly. Nothing happens when the fragment has no context.
     */
    public void requestRefresh() {
        if (getContext() != null) {
            addMissingMarkers(getContext(), false);

            com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_intentar_actualizar_posiciones");
            // tsLong doubles as the process id of this round: it goes into the state-50 log, the
            // group message and "idProcesoControl", which parseLocationInfo and the FCMmap handler
            // read back.
            Long tsLong = System.currentTimeMillis();

            updateAllMarkerStates(getContext(), "50", String.valueOf(tsLong));


            SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);

            // Counts refresh requests sent from this device in the "refrescosout" entry of the
            // LOCATOR preferences.
            int cant = prefs.getInt("refrescosout", 0);
            int cantOut = cant + 1;
            SharedPreferences.Editor editorf = prefs.edit();
            editorf.putInt("refrescosout", cantOut);
            editorf.commit();

            JSONObject jsoni = null;
            try {
                jsoni = new JSONObject();
                jsoni.put("subtipo", "3");
                FcmTokenManager2 toki = new FcmTokenManager2();
                jsoni.put("mitoken", toki.getPref(getContext().getApplicationContext(), "tokenActual"));
                jsoni.put("idproceso", String.valueOf(tsLong));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            FcmMapSender cartero = new FcmMapSender();
            cartero.sendMapToGroup(getContext().getApplicationContext(), jsoni.toString());

            saveRefreshTimestamp(getContext().getApplicationContext());

            AuthorizedAccounts yoI = new AuthorizedAccounts();
            yoI.checkAuthorizedAccounts("1", String.valueOf(tsLong), "1", "", getContext().getApplicationContext());


            final SharedPreferences prefs2 = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs2.edit();
            Log.d("MapFragment.java", "jsoni Refresh set idProcesoControl:" + tsLong);
            editor.putString("idProcesoControl", String.valueOf(tsLong));
            editor.apply();

            int cont = prefs2.getInt("contadorActualizar", 0);
            int cont2 = cont + 1;
            SharedPreferences prefs6 = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs6.edit();
            editor.putInt("contadorActualizar", cont2);
            editor.apply();

            SharedPreferences prefs7 = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
            SharedPreferences.Editor phi = prefs7.edit();
            phi.putString("idProceso", "sol:" + tsLong);
            phi.apply();
            LocatorDataStore baluarte = new LocatorDataStore();
            // leerver returning "error" is handled as no record for the current user, and only
            // then is the location service started here with the "sinDB" extras.
            String existeRegistro = baluarte.leerver(getContext(),UserPrefs.getInstance().getUserId(getContext()));

            if(existeRegistro.equalsIgnoreCase("error")){
                Log.d("MapFragment.java","sinDB compartirUbicacion Creo servicio LocationUpdatesService3 fuerzo actualización de posición");
                Log.d("MILOG","Refrescar compartirUbicacion Creo servicio LocationUpdatesService3 fuerzo actualización de posición");
                Intent forceRefreshIntent = new Intent(getContext(), LocationUpdatesService3.class);
                forceRefreshIntent.putExtra("fbdb", "NO");
                forceRefreshIntent.putExtra("userIdDestino", "sinDB");
                forceRefreshIntent.putExtra("idRefrescoOK", "sinDB");
                // From Android O a service started from the background must go through
                // startForegroundService; earlier versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(forceRefreshIntent);
                } else {
                    getContext().startService(forceRefreshIntent);
                }
            }


            // block the refresh controls until the timer expires
            refreshButton.setEnabled(false);
            refreshFab.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            // After 30000 ms the controls are enabled again and the round is evaluated; when the
            // fragment has lost its context by then, the checks are skipped and only logged.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d("MapFragment.java", "Refrescar CADUCA TIMER llamo a handler2");

                    refreshButton.setEnabled(true);
                    refreshFab.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    if(getContext()!=null) {
                        checkSharedPrefsUsers(getContext());
                        verifyRefreshResult(getContext());
                    } else {
                        Log.d("MapFragment.java","verificarResultadoRefresco getContext()==null");
                    }
                    handler.removeCallbacks(this);
                }
            }, 30000);
        }

    }
    /**
     * Reads from the same "MapFragment" file as savePreference; a missing key returns the text
     * "error", which every caller here treats as unset.
     */
    public String getPreference(Context context, String theKey) {
        Context mContext = context;
        SharedPreferences settings = mContext.getSharedPreferences("MapFragment", 0);
        return settings.getString(theKey, "error");
    }

    /**
     * Normalises the saved map type to exactly "Calle" or "Hibrido" whatever was stored: "hibrido"
     * becomes "Hibrido", while a missing value or any other text such as "Satelite" becomes
     * "Calle".
     */
    public String getMapType(Context context) {


        String result = getPreference(context,"tipoDeMapa");

        if(result.equalsIgnoreCase("error")){
            result = "Calle";
        }
        if(result.equalsIgnoreCase("Calle")) {
            result = "Calle";
        } else if(result.equalsIgnoreCase("Hibrido")){
            result = "Hibrido";
        } else {
            result="Calle";
        }

        return result;


    }

    /**
     * Sets up analytics, resets "bajarGrupoEnProceso" to "NO" and registers the receiver that
     * drives the live updates. The receiver branches on the "emisor" extra: centrarEn moves the
     * camera, hacerInvisibleMarker and hacerVisibleMarker hide or show a member,
     * avisoTokenNoValido marks state 300, Refrescar applies a received position, RefrescarACK
     * marks 150, and FCMmap with the all-tokens-valid action marks 100. Because registration
     * happens here, broadcasts are received for the fragment's whole life, not just while its view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(getContext());

        LocatorDataStore eventuali = new LocatorDataStore();
        eventuali.escribirComun(getContext().getApplicationContext(), "bajarGrupoEnProceso", "NO");


        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("emisor")) {
                    Log.d("MapFragment.java", "MapFragment Refrescar onReceive");

                    // Moves the camera to the broadcast lat and lng at zoom 15 once the map is
                    // ready; a coordinate that does not parse sets validas to false and cancels
                    // the move.
                    if (intent.getStringExtra("emisor").equalsIgnoreCase("centrarEn")) {
                        Log.d("MapFragment.java", "MapFragment Refrescar onReceive avisoTokenNoValido contramano");
                        if (mGoogleMap != null) {


                            Double latD;
                            Double lngD;
                            Boolean validas = true;


                            try {
                                latD = Double.parseDouble(intent.getStringExtra("lat"));
                            } catch (NumberFormatException nfe) {
                                latD = -1.0;
                                validas = false;
                                // not a valid number
                            }
                            try {
                                lngD = Double.parseDouble(intent.getStringExtra("lng"));
                            } catch (NumberFormatException nfe) {
                                lngD = -1.0;
                                validas = false;
                                // not a valid number
                            }
                            if (validas) {

                                LatLng latLng = new LatLng(latD, lngD);
                                CameraPosition.Builder builder = new CameraPosition.Builder();
                                builder.target(latLng);
                                builder.zoom(15.0F);
                                CameraPosition cameraPosition = builder.build();
                                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }

                        }

                    }


                    if (intent.getStringExtra("emisor").equalsIgnoreCase("hacerInvisibleMarker")) {
                        Log.d("MapFragment.java", "MapFragment Refrescar onReceive avisoTokenNoValido contramano");
                        setMarkerVisibility(context, intent.getStringExtra("user_id"), false);
                    }

                    if (intent.getStringExtra("emisor").equalsIgnoreCase("hacerVisibleMarker")) {
                        Log.d("MapFragment.java", "MapFragment Refrescar onReceive avisoTokenNoValido contramano");
                        setMarkerVisibility(context, intent.getStringExtra("user_id"), true);
                    }



                    if (intent.getStringExtra("emisor").equalsIgnoreCase("avisoTokenNoValido")) {
                        Log.d("MapFragment.java", "MapFragment Refrescar onReceive avisoTokenNoValido contramano");
                        // Only the first word of the username is shown. With state 300
                        // updateMarker only rewrites the list row, and updateCircle gets empty
                        // coordinates that fail to parse, so the circle and marker stay as they
                        // are.
                        updateMarker(intent.getStringExtra("user_id"), "300", intent.getStringExtra("username").split(" ")[0],"","","","");
                    }


                    if (intent.getStringExtra("emisor").equalsIgnoreCase("Refrescar")) {
                        if(intent.hasExtra("fuente")) {
                            Log.d("MapFragment.java", "RECIBO OS en MapFragment OneSignal_ rx 222 Refrescar-->" + intent.getExtras().toString());
                        } else {
                            Log.d("MapFragment.java", "RECIBO FB en MapFragment OneSignal_ rx 222 Refrescar-->" + intent.getExtras().toString());

                        }
                        Log.d("MapFragment.java", "MapFragment Refrescar  " + intent.getStringExtra("mensaje"));
                        // A sender condition of "noInformada" only produces an error toast naming
                        // the sender; none of the position data is applied.
                        if (intent.getStringExtra("condicion").equalsIgnoreCase("noInformada")) {
                            if(getContext()!=null) {
                                es.dmoral.toasty.Toasty.error(getContext().getApplicationContext(), intent.getStringExtra("username") + " " + getString(R.string.debe_actulizar_la_aplicacion_a_la_ultima_version) + " ERROR:MF858", 1, true).show();
                            }

                        } else {

                            Log.d("MapFragment.java", "MapFragment MapList Refrescar aux!=null VERSION >=92 condicion:" + intent.getStringExtra("condicion"));

                            LocatorDataStore baluarte = new LocatorDataStore();

                            if(getContext()!=null) {
                                Log.d("MapFragment.java", "rx 222 896");
                                String listaGrupoSeparadosPorComa = baluarte.listUserIds(getContext().getApplicationContext());
                                String idEmisorEnGrupo = intent.getStringExtra("user_id");
                                // A fix sent by this device's own user is kept in currentLat and
                                // currentLng, which the new-place dialog uses as the place centre.
                                if (idEmisorEnGrupo.equalsIgnoreCase(UserPrefs.getInstance().getUserId(getContext()))) { currentLat = intent.getStringExtra("lat"); currentLng = intent.getStringExtra("lng"); } // own fix: where a new place goes
                                // The sender must appear in the stored comma list of user ids and
                                // must not be "admob_agent", "error" or the group id itself;
                                // contains() on that list also accepts an id that is a substring
                                // of a listed one.
                                if(listaGrupoSeparadosPorComa.contains(idEmisorEnGrupo)&&!idEmisorEnGrupo.equalsIgnoreCase("admob_agent")&&!idEmisorEnGrupo.equalsIgnoreCase("error")&&!idEmisorEnGrupo.equalsIgnoreCase(UserPrefs.getInstance().getUserGroup(getContext().getApplicationContext()))){

                                    String latExtra = intent.getStringExtra("lat");

                                    Log.d("MapFragment.java", "cambiarVisiabilidadMarkeruidUsuario ->" + intent.getStringExtra("user_id") + "  864 uidUsuario:" + userIds.toString());
                                    // A sender that already has a userIds entry is redrawn with
                                    // state 200; an unknown sender gets a new marker, with the
                                    // stored username used when the broadcast carries none.
                                    if (userIds.contains(intent.getStringExtra("user_id"))) {
                                        Log.d("MapFragment.java", "MarkerDinamico MapList emisor registrado");
                                        if (intent.getStringExtra("username") != null) {
                                            updateMarker(intent.getStringExtra("user_id"), "200", intent.getStringExtra("username").split(" ")[0], intent.getStringExtra("aux"), latExtra, intent.getStringExtra("lng"), intent.getStringExtra("time"));
                                        } else {
                                            updateMarker(intent.getStringExtra("user_id"), "200", baluarte.leerUsername(getContext().getApplicationContext(), intent.getStringExtra("user_id")).split(" ")[0], intent.getStringExtra("aux"), latExtra, intent.getStringExtra("lng"), intent.getStringExtra("time"));
                                        }
                                    } else {
                                        addMarker(getContext().getApplicationContext(), intent.getStringExtra("user_id"), intent.getStringExtra("username") != null ? intent.getStringExtra("username") : baluarte.leerUsername(getContext().getApplicationContext(), intent.getStringExtra("user_id")), intent.getStringExtra("acu"), intent.getStringExtra("time"), intent.getStringExtra("lat"), intent.getStringExtra("lng"), true);
                                    }

                                    if(getContext()!=null) {
                                        es.dmoral.toasty.Toasty.success(getContext().getApplicationContext(), intent.getStringExtra("mensaje"), 1, true).show();
                                        // The received time, coordinates, accuracy and condition
                                        // are stored for the sender, which is where
                                        // addMarkerForUser reads them from when it rebuilds a
                                        // marker later.
                                        baluarte.escribirdatePosition(getContext().getApplicationContext(), intent.getStringExtra("user_id"), intent.getStringExtra("time"), false);
                                        baluarte.escribirLat(getContext().getApplicationContext(), intent.getStringExtra("user_id"), intent.getStringExtra("lat"), false);
                                        baluarte.escribirLng(getContext().getApplicationContext(), intent.getStringExtra("user_id"), intent.getStringExtra("lng"), false);
                                        baluarte.escribirAcu(getContext().getApplicationContext(), intent.getStringExtra("user_id"), intent.getStringExtra("acu"), false);
                                        if (intent.hasExtra("condicion")) {
                                            baluarte.escribirCondicion(getContext().getApplicationContext(), intent.getStringExtra("user_id"), intent.getStringExtra("condicion"), false);
                                        }
                                    }

                                } else {
                                    Log.d("MapFragment.java", "PARCHE 1126 id que llega con 222 no está en grupo");
                                }
                            } else {
                                Log.d("MapFragment.java", "rx 222 PARCHE 1132 getContext()==null");
                            }
                        }
                    }

                    if (intent.getStringExtra("emisor").equalsIgnoreCase("RefrescarACK")) {
                        if(intent.hasExtra("fuente")) {
                            Log.d("MapFragment.java", "rx 222 RECIBO OS en MapFragment OneSignal_ 333 RefrescarACK-->" + intent.getDataString());
                        } else {
                            Log.d("MapFragment.java", "rx 222 RECIBO FB en MapFragment OneSignal_ 333 RefrescarACK-->" + intent.getDataString());
                        }
                        Log.d("MapFragment.java", "MapFragment RefrescarACK aux!=null VERSION >=92 ESTADO 150 DOBLE TILDE GRIS");

                        // State 150 passes through modifyItemToList, which keeps a row already
                        // holding 200, while the marker icon is redrawn with the 150 state
                        // regardless.
                        updateMarker(intent.getStringExtra("user_id"), "150", intent.getStringExtra("username").split(" ")[0], intent.getStringExtra("aux"), intent.getStringExtra("lat"), intent.getStringExtra("lng"), intent.getStringExtra("time"));

                    }

                    if (intent.getStringExtra("emisor").equalsIgnoreCase("FCMmap")) {
                        Log.d("MapFragment.java", "MapFragment emisor FCMmap 1");
                        if(intent.getStringExtra("accion")!=null) {
                            Log.d("MapFragment.java", "MapFragment emisor FCMmap 2");
                            if (intent.getStringExtra("accion").equalsIgnoreCase("enTokensDeGrupoTodosValidosDetectados")) {
                                Log.d("MapFragment.java", "MapFragment emisor FCMmap 3");
                                if(getContext()!=null) {
                                    final SharedPreferences prefs2 = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                                    String idControlDeProceso = prefs2.getString("idProcesoControl", "error");
                                    // Marks every other member with a usable token as 100, passing
                                    // the process id saved for the current round.
                                    updateAllMarkerStates(getContext().getApplicationContext(), "100", idControlDeProceso);
                                }
                            }
                        }
                    }

                    if (intent.getStringExtra("emisor").equalsIgnoreCase("snooze")) {
                    }

                }
            }

        };

        // Only broadcasts with the "intentMap" action on the local manager reach the receiver;
        // sendBroadcast on a Context would not.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("intentMap"));

        Log.d("MapFragment.java","mapx onCreate 1");
        analytics = FirebaseAnalytics.getInstance(getContext());
        Log.d("MapFragment.java","mapx onCreate 2");
        // MapsInitializer readies the map classes so BitmapDescriptorFactory can be used for icons
        // before onMapReady has run.
        MapsInitializer.initialize(getContext());

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        Log.d("MapFragment.java","mapx onCreate 4 FIN");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("MapFragment.java","mapx onCreateView 1");
        View myInflate = inflater.inflate(R.layout.fragment_map, container, false);

        listView =(ListView)myInflate.findViewById(R.id.eventsLV);
        // Hidden until the first row is inserted; addItemToList shows it unless the user chose to
        // hide the list.
        listView.setVisibility(View.GONE);

        listContainer=(RelativeLayout)myInflate.findViewById(R.id.caritas);
        listContainer.setVisibility(View.GONE);

        dataModels= new ArrayList<>();

        // The adapter keeps this dataModels reference, so later inserts and removals only need
        // notifyDataSetChanged to appear.
        adapter = new MapUserAdapter(dataModels,getContext(),getFragmentManager());

        listView.setAdapter(adapter);
        Log.d("MapFragment.java","mapx onCreateView 2");
        feedbackFab = (FloatingActionButton) myInflate.findViewById(R.id.feedback);
        feedbackFab.bringToFront();
        feedbackFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewi) {

                com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_Boton_Feedback");

                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                startActivitySafely(MapFragment.this, feedbackIntent);
            }
        });

        refreshFab = (FloatingActionButton) myInflate.findViewById(R.id.refrescar_floating);
        refreshFab.bringToFront();
        refreshFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewi) {


                Log.d("MapFragment.java","adxx OPRIMO BOTON FLOTANTE");
                LocatorDataStore baluarte = new LocatorDataStore();
                baluarte.escribirComun(getContext(),"habilitoMostrarAD","ok");

                SharedPreferences prefs6 = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                String situacionGeneral = prefs6.getString("SituacionUsuario", "-1");

                // With a SituacionUsuario other than "1", including the default "-1", the button
                // announces itself on "intentAvisos" and runs the full requestRefresh; with "1" it
                // only starts the location service with the "sinDB" extras and opens
                // AloneActivity2.
                if(!situacionGeneral.equalsIgnoreCase("1")) {
                    Intent new2Intent = new Intent("intentAvisos");
                    new2Intent.putExtra("emisor", "MapFragment_Boton_Refrescar");


                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new2Intent);
                    requestRefresh();
                } else {
                    Intent forceRefreshIntent = new Intent(getContext(), LocationUpdatesService3.class);
                    forceRefreshIntent.putExtra("fbdb", "NO");
                    forceRefreshIntent.putExtra("userIdDestino", "sinDB");
                    forceRefreshIntent.putExtra("idRefrescoOK", "sinDB");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getContext().startForegroundService(forceRefreshIntent);
                    } else {
                        getContext().startService(forceRefreshIntent);
                    }


                    Log.d("MapFragment.java","mapfragment AloneActivity2.class");
                    Intent changeActivityIntent = new Intent(getActivity(), AloneActivity2.class);
                    startActivitySafely(MapFragment.this, changeActivityIntent);
                }
                com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_actualizar");
                Bundle bundle = new Bundle();
                bundle.putString("na","na");
                analytics.logEvent("MapFragment_actualizar", bundle);
            }
        });

        ImageButton ayuda = (FloatingActionButton) myInflate.findViewById(R.id.ayudaHF);
        ayuda.bringToFront();
        ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showTutorial(getView());
                Log.d("MapFragment.java","Ayuda");
            }
        });

        ImageButton veAoculta = (FloatingActionButton) myInflate.findViewById(R.id.listVisibility);
        veAoculta.bringToFront();
        veAoculta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("MapFragment.java","Ayuda");
                // The toggle is decided from the saved preference rather than from listVisible, so
                // the choice survives recreating the fragment; a missing value counts as visible,
                // so the first press hides the list.
                String esta = getPreference(getContext(), "listaVisible");
                if(esta.equalsIgnoreCase("error")||esta.equalsIgnoreCase("visible")){
                    listView.setVisibility(View.GONE);
                    listContainer.setVisibility(View.GONE);
                    listVisible=false;
                    savePreference(getContext(), "listaVisible","noVisible");
                } else {
                    listView.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.VISIBLE);
                    listVisible=true;
                    savePreference(getContext(), "listaVisible","visible");
                }
            }
        });

        ImageButton tipo = (FloatingActionButton) myInflate.findViewById(R.id.tipoDeMapa);
        tipo.bringToFront();
        tipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleMapType(getContext());
            }
        });


        SharedPreferences prefsx = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
        SharedPreferences.Editor editx = prefsx.edit();
        editx.putString("pantallaActual", "otra");
        editx.apply();

        locationSwitch = (Switch) myInflate.findViewById(R.id.ubicacion);

        Boolean sw = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE).getBoolean("compartirUbicacion", true);
        // The switch is set before its listener is attached, so restoring the saved value does not
        // run the start or stop logic below.
        locationSwitch.setChecked(sw);

        myInflate.findViewById(R.id.button_chat).setOnClickListener(this);
        myInflate.findViewById(R.id.hide_show).setOnClickListener(this);
        myInflate.findViewById(R.id.button_todo).setOnClickListener(this);
        myInflate.findViewById(R.id.button_history).setOnClickListener(this);
        myInflate.findViewById(R.id.button_nuevaGeovalla2).setOnClickListener(this);
        final ListView listViewi = (ListView) myInflate.findViewById(R.id.eventsLV);

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning sharing on saves the flag and starts the location service only when the
                // GPS provider is enabled and the mode is high accuracy; otherwise a dialog offers
                // to open the system location settings.
                if (locationSwitch.isChecked()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("na","na");
                    analytics.logEvent("mapFragment_comparteUbi_aON", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_comparteUbi_aON");
                    Log.d("MapFragment.java", "onCheckedChanged sw ON");
                    Toast.makeText(getActivity(), getString(R.string.compartir_mi_ubicacion) + " : " + getString(R.string.si), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editori = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE).edit();
                    editori.putBoolean("compartirUbicacion", true);
                    editori.apply();
                    LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && getLocationMode(getContext()) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        Log.d("MapFragment.java","ProviderEnabled");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(new Intent(getContext(), LocationUpdatesService3.class));
                        } else {
                            Intent prueba7 = new Intent(getContext(), LocationUpdatesService3.class);
                            getContext().startService(prueba7);
                        }
                    } else {
                        Log.d("MapFragment.java", "Provider NOT Enabled");

                        com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_Compartir_ubicacion");


                        // ask the user to enable the location provider
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                        dialog.setTitle( getString(R.string.gps_desactivado));
                        dialog.setMessage(R.string.activelo_en);
                        dialog.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                                Bundle bundle = new Bundle();
                                bundle.putString("na","na");
                                analytics.logEvent("GPS_PROVIDER_not_enabled_SI_conf", bundle);
                                com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_SI_conf_Compartir_ubicacion");

                                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResultSafely(MapFragment.this, myIntent, 0);
                            }
                        });
                        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                Bundle bundle = new Bundle();
                                bundle.putString("na","na");
                                analytics.logEvent("GPS_PROVIDER_not_enabled_NO_conf", bundle);
                                com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_NO_conf");
                            }
                        });
                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                        dialog.show();
                    }



                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("na","na");
                    analytics.logEvent("mapFragment_comparteUbi_aOFF", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_comparteUbi_aOFF");
                    Log.d("MapFragment.java", "onCheckedChanged sw OFF");
                    Toast.makeText(getActivity(), getString(R.string.compartir_mi_ubicacion) + " : " + getString(R.string.no), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editorf = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE).edit();
                    editorf.putBoolean("compartirUbicacion", false);
                    editorf.apply();
                    // Turning sharing off saves the flag and deletes this user's entry at
                    // groups-location/<group>/<user> in the Firebase database.
                    databaseRef = FirebaseDatabase.getInstance().getReference();

                    databaseRef.child("groups-location").child(UserPrefs.getInstance().getUserGroup(getContext())).child(UserPrefs.getInstance().getUserId(getContext())).removeValue();
                }
            }
        });

        progressBar = (ProgressBar)myInflate.findViewById(R.id.progressBar2);

        refreshButton = (Button) myInflate.findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(this);

        snoozeButton = (Button) myInflate.findViewById(R.id.button_snooze);
        snoozeButton.setOnClickListener(this);



        Log.d("MapFragment.java", "onCreateView");

        Log.d("MapFragment.java","mapx onCreateView FIN");
        return myInflate;
    }
    /**
     * Evaluates a refresh round when the 30-second timer ends. For each other member without a
     * "ver" record, a stored refresh state of 200 counts as a success and anything else as a
     * failure, adding 1 to "refresco_bien" or "refresco_mal" and logging each failure with the
     * member's device details. Members with a record are only counted in z and listed in noVer.
     * The success rate is saved as "Calidad_Refresco" and sent as a user property, and a list
     * longer than the stored group size is reported as a list error event.
     */
    public void verifyRefreshResult(final Context context) {
        int z=0;
        String noVer="";
        String uidList="";
        LocatorDataStore baluarte = new LocatorDataStore();
        for (int i=0;i<userIds.size();i++) {

            if(!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(userIds.get(i))) {

                String w = baluarte.leerver(context, userIds.get(i));
                if (w.equalsIgnoreCase("error")) {
                    String estadoRefrescarAlmacenado = baluarte.readRefresh(context, userIds.get(i));
                    uidList=uidList+userIds.get(i)+",";

                    if (!estadoRefrescarAlmacenado.equalsIgnoreCase("200")) {
                        String rmis = baluarte.leerComun(context, "refresco_mal");
                        if (rmis.equalsIgnoreCase("error")) {
                            // Totals are kept as decimal text, so the first failure stores "1.0"
                            // and the next one reads it back with Double.valueOf and stores "2.0".
                            baluarte.escribirComun(context, "refresco_mal", String.valueOf(1 + 0.0));
                        } else {
                            baluarte.escribirComun(context, "refresco_mal", String.valueOf(1 + Double.valueOf(rmis)));
                        }

                        Log.d("MapFragment.java", " verificarResultadoRefresco ");
                        Log.d("MapFragment.java", " verificarResultadoRefresco ");
                        Log.d("MapFragment.java", " verificarResultadoRefresco uid->" + userIds.get(i));
                        Log.d("MapFragment.java", " verificarResultadoRefresco MALLLLL      Estado refrescar->" + estadoRefrescarAlmacenado);
                        JSONObject jsoni2 = new JSONObject();

                        try {
                            jsoni2.put("userid", userIds.get(i));
                            SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                            String idRefresco = prefs.getString("idProcesoControl", "error");
                            jsoni2.put("idRefresco", idRefresco);
                            jsoni2.put("grupo", UserPrefs.getInstance().getUserGroup(context));
                            jsoni2.put("marca", baluarte.readBrand(getContext().getApplicationContext(), userIds.get(i)));
                            jsoni2.put("modelo", baluarte.readModel(getContext().getApplicationContext(), userIds.get(i)));
                            jsoni2.put("whiteListed", baluarte.readWhiteListed(getContext().getApplicationContext(), userIds.get(i)));
                            jsoni2.put("ultimoUso", baluarte.readLastUse(getContext().getApplicationContext(), userIds.get(i)));
                        } catch (JSONException e) {
                        }



                        com.amplitude.api.Amplitude.getInstance().logEvent("RR_MAL_"+estadoRefrescarAlmacenado,jsoni2);



                        if(estadoRefrescarAlmacenado.equalsIgnoreCase("100")||estadoRefrescarAlmacenado.equalsIgnoreCase("150")){
                            String converso = baluarte.leerUsername(context, userIds.get(i));
                            if (converso.equalsIgnoreCase("error") || converso.equalsIgnoreCase("sinDefinir") ) {
                                Log.d("MapFragment.java", " verificarResultadoRefresco NO TENGO NOMBRE-->" + converso);
                            }
                        }

                    } else {

                        String rbis = baluarte.leerComun(context, "refresco_bien");
                        if (rbis.equalsIgnoreCase("error")) {
                            baluarte.escribirComun(context, "refresco_bien", String.valueOf(1 + 0.0));
                        } else {
                            baluarte.escribirComun(context, "refresco_bien", String.valueOf(1 + Double.valueOf(rbis)));
                        }

                        Log.d("MapFragment.java", " verificarResultadoRefresco ");
                        Log.d("MapFragment.java", " verificarResultadoRefresco ");
                        Log.d("MapFragment.java", " verificarResultadoRefresco uid->" + userIds.get(i));
                        Log.d("MapFragment.java", " verificarResultadoRefresco OKKKK Estado refrescar->"+estadoRefrescarAlmacenado);

                    }

                } else {
                    z++;
                    noVer=noVer+","+userIds.get(i);

                }
            }
        }

        // The rate is rbid / (rmid + rbid) * 100: 3 successes and 1 failure give 75.0. With both
        // totals still missing the division is 0.0/0.0, which Java evaluates to NaN, so "NaN" is
        // stored.
        String rbi = baluarte.leerComun(context, "refresco_bien");
        Double rbid = 0.0;
        if (!rbi.equalsIgnoreCase("error")) {
            rbid = Double.valueOf(rbi);
        }
        String rmi = baluarte.leerComun(context, "refresco_mal");
        Double rmid = 0.0;
        if (!rmi.equalsIgnoreCase("error")) {
            rmid = Double.valueOf(rmi);
        }

        Log.d("MapFragment.java", " verificarResultadoRefresco  calidadRx rbi:" + rbid);
        Log.d("MapFragment.java", " verificarResultadoRefresco  calidadRx rmi:" + rmid);
        Log.d("MapFragment.java", " verificarResultadoRefresco  calidadRx calidad string:" + (rbid / (rmid + rbid) * 100.0));
        Log.d("MapFragment.java", " verificarResultadoRefresco  calidadRx calidad Double:" + (rbid / (rmid + rbid) * 100.0));

        baluarte.escribirComun(context, "Calidad_Refresco", String.valueOf(rbid / (rmid + rbid) * 100.0));

        JSONObject jsoni2 = new JSONObject();

        try {

            jsoni2.put("Calidad_Refresco", String.valueOf(rbid / (rmid + rbid) * 100.0));
        } catch (JSONException e) {
        }

        com.amplitude.api.Amplitude.getInstance().setUserProperties(jsoni2);

        SharedPreferences prefsz = context.getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
        prefsz.getLong("cantidadUsuariosGrupo", -1);

        int vgroup = 0;
        // The group size comes from the common store as text; a missing value leaves vgroup at 0,
        // so any list row at all is then reported as a list error.
        String value2 = baluarte.leerComun(context, "cantidadUsuariosGrupo");
        if (!value2.equalsIgnoreCase("error")) {
            vgroup = Integer.parseInt(value2);
        }

        Log.d("MapFragment.java", " verificarResultadoRefresco  listView.getChildCount()" + listView.getChildCount());
        Log.d("MapFragment.java", " verificarResultadoRefresco  cantidadUsuariosGrupo:" + vgroup);
        Log.d("MapFragment.java", " verificarResultadoRefresco  dataModels.size():" + dataModels.size());


        String listaUsuariosPrueba = baluarte.listUserIds(context);
        Log.d("MapFragment.java", " verificarResultadoRefresco  listarUsusriosCadenaSeparadosPorComa:" + listaUsuariosPrueba);

        String etiquetas = "";
        for (int i = 0; i < dataModels.size(); i++) {

            Log.d("MapFragment.java", " verificarResultadoRefresco  dataModels.get(" + i + "):" + dataModels.get(i).getKey()+" "+dataModels.get(i).getUserName());
            etiquetas = etiquetas + dataModels.get(i).getKey()+"->"+dataModels.get(i).getUserName() + ",";


        }



        // listView.getChildCount() counts only the row views currently laid out, while dataModels
        // counts every row; either one exceeding the group size triggers the report.
        if ((listView.getChildCount() > vgroup) || (dataModels.size() > vgroup)) {
            Log.d("MapFragment.java", " verificarResultadoRefresco  LISTA ERROR!!!!");



            JSONObject jsoni = new JSONObject();

            try {

                jsoni.put("cantGrupo", value2);
                jsoni.put("cantListView", listView.getChildCount());
                jsoni.put("cantdataModels", dataModels.size());
                jsoni.put("dataModelsUsuarios", etiquetas);
                jsoni.put("uidUsuarios", uidList);
                jsoni.put("listaNoVer", noVer);
                jsoni.put("contadorNoVer", z);
                jsoni.put("archivosUsuarios", baluarte.listUserIds(context));

            } catch (JSONException e) {
            }

            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_ErrorLista", jsoni);

        } else {

            Log.d("MapFragment.java", " verificarResultadoRefresco  LISTA OK!!!!");

        }


    }

    /**
     * Logs, for each per-user preference file, whether its id already has an entry in userIds,
     * with the stored username and email for ids that don't. Files whose names contain verificar,
     * rechazar, admob_agent, request, error or the group id are passed over. Nothing on the map or
     * list changes.
     */
    public void checkSharedPrefsUsers(Context context) {
        // every user has its own shared preferences file named user_<id>.xml
        File[] files = new File(context.getApplicationInfo().dataDir + "/shared_prefs/").listFiles();
        Integer cantidad = 0;
        String listaUsuarios = "";
        for (File file : files) {
            if (file.getName().contains("user_") && !file.getName().contains("verificar")
                    && !file.getName().contains("rechazar") && file.getName().contains(".xml")
                    && !file.getName().contains("admob_agent") && !file.getName().contains("request")
                    && !file.getName().contains("error") && !file.getName().contains(UserPrefs.getInstance().getUserGroup(context))) {
                Log.d("MapFragment.java", " SPF  --------------------->" + file.getName());
                // replace removes both parts wherever they occur in the name, so "user_abc.xml"
                // yields the id "abc".
                String userId = file.getName().replace("user_", "").replace(".xml", "");
                Log.d("MapFragment.java", " user  --------------------->" + userId);
                listaUsuarios = cantidad == 0 ? userId : listaUsuarios + "," + userId;
                cantidad = cantidad + 1;
                if (userIds.contains(userId)) {
                    Log.d("MapFragment.java", " verificarResultadoRefresco ESTA EN LISTA->" + userId);
                } else {
                    LocatorDataStore baluarte = new LocatorDataStore();
                    Log.d("MapFragment.java", " verificarResultadoRefresco NO ESTA EN LISTA id->" + userId + "-username->"
                            + baluarte.leerUsername(context, userId) + "-email->" + baluarte.leerEmail(context, userId));
                }
            }
        }
    }

    /**
     * Forwards destroy to the map view, stops listening for "intentMap" and cancels the
     * placeholder Picasso request; the receiver is removed here because onCreate registered it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        Log.d("MapFragment.java","Refrescar onDestroy()");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        Picasso.get().cancelRequest(picassoTarget);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Marker interface for the host activity; onAttach keeps the context in host only when it
     * implements this interface.
     */
    public interface MapHost {

    }

    /**
     * MapView needs its host to forward lifecycle calls such as this one, so the map can release
     * its cached tiles.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
        Log.d("MapFragment.java","Refrescar onLowMemory()");
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        Log.d("MapFragment.java","Refrescar onPause()");
        Picasso.get().cancelRequest(picassoTarget);
    }

    /**
     * onViewCreated already resumed the map view once, so the first resume after creation resumes
     * it a second time.
     */
    @Override
    public void onResume() {

        mapView.onResume();
        super.onResume();
        Log.d("MapFragment.java","Refrescar onResume()");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MapFragment.java","Refrescar onStop()");
    }

    /**
     * Starts the map view and requests the map asynchronously; onMapReady receives it later, so
     * mGoogleMap stays null until then. On the first visit, with "primeraVezMapFragment" unset,
     * the tutorial starts; on later visits a refresh announcement goes out on "intentAvisos"
     * unless SituacionUsuario is "1". It then marks "pantallaActual" as "map" and fills the
     * map-type spinner and the quick-message spinner.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = (MapView) view.findViewById(R.id.map);
        if (mapView != null) {
            Log.d("MapFragment.java", "onCreateView OK");

                // MapView must get onCreate with the saved state before getMapAsync; the immediate
                // onResume starts its rendering without waiting for the fragment's resume.
                mapView.onCreate(savedInstanceState);
                mapView.onResume();
                mapView.getMapAsync(this);
        }

        String inicial = getPreference(getContext(),"primeraVezMapFragment");

        // The flag is written as "ok" only at the tutorial's last step, so leaving the tutorial
        // before that step shows it again on the next visit.
        if(inicial.equalsIgnoreCase("error")){

            Log.d("MapFragment.java","mapx primeraVezMapFragment SI"+getPreference(getContext(),"primeraVezMapFragment"));

            showTutorial(getView());

        } else {
            SharedPreferences prefs6v = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
            String situacionGeneral = prefs6v.getString("SituacionUsuario", "-1");

            if(!situacionGeneral.equalsIgnoreCase("1")) {
                LocatorDataStore baluarte = new LocatorDataStore();
                baluarte.escribirComun(getContext(),"habilitoMostrarAD","ok");
                Intent intenti = new Intent("intentAvisos");
                intenti.putExtra("emisor", "MapFragment_Boton_Refrescar");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intenti);
                Log.d("MapFragment.java","mapx adxx primeraVezMapFragment envío MapFragment_Boton_Refrescar");

            } else {
                Log.d("MapFragment.java","mapx adxx primeraVezMapFragment NO envío MapFragment_Boton_Refrescar");
            }
                Log.d("MapFragment.java","mapx primeraVezMapFragment NO"+getPreference(getContext(),"primeraVezMapFragment"));
        }



        SharedPreferences prefs = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
        SharedPreferences.Editor editori = prefs.edit();
        editori.putString("pantallaActual", "map");
        editori.apply();



        mapTypeSpinner = (Spinner) getView().findViewById(R.id.tiposMapa);

        // Spinner drop down elements
        ArrayList<String> categories = new ArrayList<String>();
        final ArrayList<String> values = new ArrayList<String>();


        // Positions are fixed: 0 is the title, then street, satellite, terrain and hybrid at 1 to
        // 4; the listener below branches on these indexes.
        categories.add(0, getString(R.string.Map_type));
        categories.add(1, getString(R.string.Street));
        categories.add(2, getString(R.string.Satellite));
        categories.add(3, getString(R.string.Terrain));
        categories.add(4, getString(R.string.Hybrid));


        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, categories);

        // attaching data adapter to spinner
        mapTypeSpinner.setAdapter(dataAdapter);

        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the title entry; the spinner selects it on its own when the
                // adapter is set, which calls this listener without touching the map. A choice
                // made here is not saved, unlike toggleMapType's.
                if (position == 1) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                if (position == 2) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                if (position == 3) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                if (position == 4) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        messageSpinner = (Spinner) getView().findViewById(R.id.mensajes);

        // Spinner drop down elements
        ArrayList<String> categories2 = new ArrayList<String>();
        final ArrayList<String> values2 = new ArrayList<String>();


        // Positions 0 and 3 are headings, 1 and 2 open the to-do and message screens, and 4 to 13
        // are canned messages; the listener below branches on these indexes.
        categories2.add(0, getString(R.string.quick_access));
        categories2.add(1, getString(R.string.New_ToDo_list_item));
        categories2.add(2, getString(R.string.New_messge_write));
        categories2.add(3, getString(R.string.Messages));
        categories2.add(4, getString(R.string.Hi));
        categories2.add(5, getString(R.string.Bye));
        categories2.add(6, getString(R.string.Yes));
        categories2.add(7, getString(R.string.No));
        categories2.add(8, getString(R.string.I_M_OK));

        categories2.add(9, getString(R.string.I_ve_arrived_OK));
        categories2.add(10, getString(R.string.Returning));
        categories2.add(11, getString(R.string.I_m_late));
        categories2.add(12, getString(R.string.How_are_you));
        categories2.add(13, getString(R.string.And_you));





        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, categories2);

        // attaching data adapter to spinner
        messageSpinner.setAdapter(dataAdapter2);

        messageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's automatic first selection of position 0 falls into this branch, so
                // opening the screen sends nothing.
                if (position == 0||position == 3) {
                    // header entries, nothing to do
                } else if (position == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("na","na");
                    analytics.logEvent("quick_nuevo_todo", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("quick_nuevo_todo");

                    Intent jj = new Intent(getActivity(), AddToDoActivity.class);
                    startActivitySafely(MapFragment.this, jj);


                } else if (position == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putString("na","na");
                    analytics.logEvent("quick_nuevo_chat", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("quick_nuevo_chat");

                    Intent jj = new Intent(getActivity(), MessageActivity.class);
                    startActivitySafely(MapFragment.this, jj);


                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("na","na");
                    analytics.logEvent("nuevo_mensaje", bundle);
                    com.amplitude.api.Amplitude.getInstance().logEvent("chat_nuevo_mensaje");

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("na","na");
                    analytics.logEvent("quick_nuevo_mensaje", bundle2);
                    com.amplitude.api.Amplitude.getInstance().logEvent("quick_chat_nuevo_mensaje");

                    // The canned text at the chosen position is passed to noOp, and the success
                    // toast is shown right after.
                    String selection = categories2.get(position);
                    noOp(selection, getContext().getApplicationContext());

                    es.dmoral.toasty.Toasty.success(getContext().getApplicationContext(),"Mensaje enviado",1,true).show();
                }


            }

            private void noOp(String x, Context context) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                es.dmoral.toasty.Toasty.info(getContext().getApplicationContext(),"Debe seleccionar un mensaje",1,true).show();
            }
        });
    }




    /**
     * Applies a member update to the circle, the marker and the list row. estado is the state
     * code, textoz the first name, texto the accuracy text (the "aux" extra in broadcasts), textoa
     * and textooa latitude and longitude, and textox the fix time in milliseconds or "error". It
     * finds the marker whose id equals markerIds at the member's userIds index. State 300 only
     * rewrites the list row; other states reformat the time, redraw the icon with the launcher
     * picture as fallback, move the marker to valid coordinates and refit the camera over all
     * visible markers.
     */
    public void updateMarker(String uidUsuarioEmisor, String estado, String textoz, String texto, String textoa, String textooa, String textox) {

        // The circle is updated first and on its own, locating its entry through circleIds rather
        // than markerIds.
        updateCircle(uidUsuarioEmisor, estado, texto,textoa, textooa);

        Log.d("MapFragment.java","actualizarMarker lat->" + textoa + " lng->" + textooa + " tsdate->" + textox + " acu->" + texto + " uid->" + uidUsuarioEmisor );

        Bitmap elbit = null;
        int indexMarker = -1;
        ArrayList<Marker> mm = markers;
        int indexUsuario = userIds.indexOf(uidUsuarioEmisor);
        for (int i=0;i<mm.size();i++) {
            Log.d("MapFragment.java", "mMarkerArray index UU:" + i + " tamaño:" + mm.size()+"indexOtros:"+indexUsuario+" tamaño idMarker:"+markerIds.size());
            // An unknown user, with index -1, never matches a marker and only produces log lines;
            // warnedMissingMap decides which of them is logged.
            if(indexUsuario > markerIds.size() || indexUsuario <0 ) {
                Log.d("MapFragment.java", "mMarkerArray index: -->indexOtros-->" + indexUsuario + " uid a buscar->"+uidUsuarioEmisor+" estado->"+estado);
                if(!estado.equalsIgnoreCase("150")) {
                    if (!warnedMissingMap) {
                        if (mGoogleMap != null) {
                            Log.d("MapFragment.java", "mMarkerArray index: CHUPPPPP-->Primer CHUPPPPP");
                            warnedMissingMap=true;
                        } else {
                            Log.d("MapFragment.java", "mMarkerArray index: CHUPPPPP-->mGoogleMap==null");
                        }
                    } else {
                        Log.d("MapFragment.java", "mMarkerArray index: CHUPPPPP-->Evito segundo CHUPPPPP");
                    }
                }
            } else if (i < mm.size()) {

                if(indexUsuario < markerIds.size() && i < mm.size()){
                    if (mm.get(i).getId().equalsIgnoreCase(markerIds.get(indexUsuario))) {
                        Log.d("MapFragment.java", "mMarkerArray index:" + i + " id-->" + mm.get(i).getId() + "<--");
                        indexMarker = i;
                        break;
                    }
                }
            }
        }

        if(estado.equalsIgnoreCase("300")){
            if (indexMarker != -1) {


                if (getContext() != null) {

                    Log.d("MapFragment.java", "contramano estado 300 L487");
                    modifyItemToList(getContext().getApplicationContext(), uidUsuarioEmisor, textoz, "", "0", "0", estado);
                }


            } else { // no marker found for this user

                Log.d("MapFragment.java", "465 CUANDO EL TOKEN ES INVALIDO Refrescar ERROR EN INDEXMARKER valor:" + indexMarker);
            }

        } else {

            if (indexMarker != -1) {
                Log.d("MapFragment.java", "Existente-> indexMarker->" + indexMarker);
                Log.d("MapFragment.java", "Existente-> nombreUsuario-->" + userNames.get(indexUsuario));
                Log.d("MapFragment.java", "Existente-> uidUsuario-->" + userIds.get(indexUsuario));
                Log.d("MapFragment.java", "Existente-> infoUsuario-->" + userInfos.get(indexUsuario));
                Log.d("MapFragment.java", "Existente-> dateUsuario-->" + times.get(indexUsuario));
                Log.d("MapFragment.java", "Existente-> acuUsuario-->" + accuracies.get(indexUsuario));
                Log.d("MapFragment.java", "Existente-> snippet-->" + mm.get(indexMarker).getSnippet());
                Log.d("MapFragment.java", "Existente-> title-->" + mm.get(indexMarker).getTitle());


                // A textox of "error" means no fix time came with the update, so the current time
                // is shown instead.
                String formattedDate;
                if (textox.equalsIgnoreCase("error")) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    Date date = new Date();
                    calendar.setTimeInMillis(date.getTime());
                    formattedDate = formatter.format(calendar.getTime());
                    Log.d("MapFragment.java", "formatter.format(calendar.getTime()):" + formatter.format(calendar.getTime()));
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Long.parseLong(textox));
                    formattedDate = formatter.format(calendar.getTime());
                    Log.d("MapFragment.java", "formatter.format(calendar.getTime()):" + formatter.format(calendar.getTime()));
                }
                // positions from today show only the time
                if (formattedDate.split(" ")[0].equalsIgnoreCase(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
                    formattedDate = formattedDate.split(" ")[1];
                }

                String informe;

                informe = formattedDate;
                // Keeps hours and minutes: "14:05:33" becomes "14:05". A full "yyyy-MM-dd
                // HH:mm:ss" text is cut the same way, keeping the date and hour:minute, since its
                // only ':' characters are in the time part.
                informe = informe.split(":")[0] + ":" + informe.split(":")[1];



                // The shortened time and new accuracy are stored at the member's index;
                // updateMarkerState later reuses them to redraw without new data.
                times.set(indexUsuario, informe);
                accuracies.set(indexUsuario, texto);

                Log.d("MapFragment.java", " llamo a getMarkerBitmapFromView2 desde actualizarMarker");
                    elbit = createMarkerBitmapWithPhoto(uidUsuarioEmisor, textoz, informe, texto, estado);

                if (getContext() != null) {

                    // Only a received position (state 200) from another member is logged as a
                    // successful refresh, together with that member's own stored refresh id.
                    if(estado.equalsIgnoreCase("200") && !UserPrefs.getInstance().getUserId(getContext()).equalsIgnoreCase(uidUsuarioEmisor)) {
                        SharedPreferences prefs4 = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                        String valor = prefs4.getString("idProcesoControl", "error");
                        JSONObject jsoni2 = new JSONObject();

                        try {
                            LocatorDataStore x = new LocatorDataStore();
                            jsoni2.put("idRefresco",x.readRefreshId(getContext(),uidUsuarioEmisor));
                            jsoni2.put("userid",uidUsuarioEmisor);
                            jsoni2.put("grupo",UserPrefs.getInstance().getUserGroup(getContext()));
                        } catch (JSONException e) {
                        }

                        com.amplitude.api.Amplitude.getInstance().logEvent("Refresco_200",jsoni2);

                    }

                    Log.d("MapFragment.java","contramano MITL L573 estado:"+estado);
                    // modifyItemToList decides whether this state may replace the row; the marker
                    // icon below is redrawn whatever it decides.
                    modifyItemToList(getContext().getApplicationContext(), uidUsuarioEmisor, textoz, formattedDate, textoa, textooa, estado);
                }


                if (elbit != null) {

                    Log.d("MapFragment.java", " elbit!= null");
                    BitmapDescriptor elNuevo = BitmapDescriptorFactory.fromBitmap(elbit);
                    mm.get(indexMarker).setIcon(elNuevo);
                    // A marker already hidden stays hidden on an acknowledgement (150); in other
                    // cases it is made visible only when the member has no "ver" record, otherwise
                    // its visibility is left unchanged.
                    if (estado.equalsIgnoreCase("150") && !mm.get(indexMarker).isVisible()) {
                        mm.get(indexMarker).setVisible(false);

                    } else {

                        LocatorDataStore eventuali = new LocatorDataStore();
                        String existeRegistro = eventuali.leerver(getContext().getApplicationContext(), uidUsuarioEmisor);
                        if (existeRegistro.equalsIgnoreCase("error")) {

                            mm.get(indexMarker).setVisible(true);
                        }
                    }

                    Double latD = 0.0;
                    Double lngD = 0.0;
                    Boolean validas = true;


                    try {
                        latD = Double.parseDouble(textoa);
                    } catch (NumberFormatException nfe) {
                        validas = false;
                        // not a valid number
                    }
                    try {
                        lngD = Double.parseDouble(textooa);
                    } catch (NumberFormatException nfe) {
                        validas = false;
                        // not a valid number
                    }
                    // Coordinates that fail to parse leave the marker where it was, while the new
                    // icon set above still applies.
                    if (validas == true) {
                        Log.d("MapFragment.java", " conversionOK");
                        LatLng elle = new LatLng(latD, lngD);
                        mm.get(indexMarker).setPosition(elle);
                        if (estado.equalsIgnoreCase("150") && !mm.get(indexMarker).isVisible()) {
                            mm.get(indexMarker).setVisible(false);

                        } else {

                            LocatorDataStore eventuali = new LocatorDataStore();
                            String existeRegistro = eventuali.leerver(getContext().getApplicationContext(), uidUsuarioEmisor);
                            if (existeRegistro.equalsIgnoreCase("error")) {

                                mm.get(indexMarker).setVisible(true);
                            }
                        }
                    } else {
                        Log.d("MapFragment.java", "Refrescar NO conversionOK");
                    }



                } else { // no photo bitmap, fall back to the launcher icon




                    Log.d("MapFragment.java", "Refrescar elbit== null");


                    if (getContext() != null) {
                        Log.d("MapFragment.java", "Refrescar getContext()!=null");
                        // Fallback icon: the launcher picture with the stored first name from
                        // userNames rather than textoz.
                        markerIcon = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(),
                                R.mipmap.ic_launcher);
                        elbit = createMarkerBitmap(markerIcon, userNames.get(indexUsuario)
                                , informe);


                        BitmapDescriptor elNuevo = BitmapDescriptorFactory.fromBitmap(elbit);
                        mm.get(indexMarker).setIcon(elNuevo);
                        if (estado.equalsIgnoreCase("150") && !mm.get(indexMarker).isVisible()) {
                            mm.get(indexMarker).setVisible(false);

                        } else {

                            LocatorDataStore eventuali = new LocatorDataStore();
                            String existeRegistro = eventuali.leerver(getContext().getApplicationContext(), uidUsuarioEmisor);
                            if (existeRegistro.equalsIgnoreCase("error")) {

                                mm.get(indexMarker).setVisible(true);
                            }
                        }
                        Double latD = 0.0;
                        Double lngD = 0.0;
                        Boolean validas = true;


                        try {
                            latD = Double.parseDouble(textoa);
                        } catch (NumberFormatException nfe) {
                            validas = false;
                            // not a valid number
                        }
                        try {
                            lngD = Double.parseDouble(textooa);
                        } catch (NumberFormatException nfe) {
                            validas = false;
                            // not a valid number
                        }
                        if (validas == true) {


                            LatLng elle = new LatLng(latD, lngD);
                            mm.get(indexMarker).setPosition(elle);
                            if (estado.equalsIgnoreCase("150") && !mm.get(indexMarker).isVisible()) {
                                mm.get(indexMarker).setVisible(false);

                            } else {

                                LocatorDataStore eventuali = new LocatorDataStore();
                                String existeRegistro = eventuali.leerver(getContext().getApplicationContext(), uidUsuarioEmisor);
                                if (existeRegistro.equalsIgnoreCase("error")) {

                                    mm.get(indexMarker).setVisible(true);
                                }
                            }
                        }
                    } else {
                        Log.d("MapFragment.java", "Refrescar getContext()==null");
                    }


                }

                // Fits the camera around every visible marker with 150 px padding; moveCamera with
                // bounds throws IllegalStateException when the map view has no size yet, and that
                // case is only counted in analytics.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                Integer contador = 0;
                for (Marker elmarker : mm) {
                    if (elmarker.isVisible()) {
                        contador++;
                        builder.include(elmarker.getPosition());
                    }
                }
                if (contador > 0) {
                    LatLngBounds bounds = builder.build();
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                    try {
                        Log.d("MapFragment.java", "animateCamera 669");
                        mGoogleMap.moveCamera(cu);

                    } catch (IllegalStateException apee) {
                        com.amplitude.api.Amplitude.getInstance().logEvent("MF_Parche_8");
                    }

                    // A single visible marker makes the bounds a point, so the camera then
                    // animates to a fixed zoom of 15 centred on it.
                    if (contador == 1) {
                        CameraPosition.Builder builder2 = new CameraPosition.Builder();
                        builder2.target(bounds.getCenter());
                        builder2.zoom(15.0F);
                        CameraPosition cameraPosition = builder2.build();
                        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            } else {
                Log.d("MapFragment.java", "633 Refrescar ERROR EN INDEXMARKER valor:" + indexMarker);
                Log.d("MapFragment.java","MarkerDinamico Refrescar estado:"+estado+"lat:" + textoa + " lng:" + textooa + " acu:" + texto+" eun:"+textoz+" tsdate:"+textox );


            }


        }
    }








    /**
     * Moves and resizes a member's accuracy circle, found by comparing circles entries with
     * circleIds at the member's userIds index. Nothing changes unless lat and lng both parse; then
     * the centre moves, and when textoz holds "metres;percent" the radius becomes the metres part,
     * the colours are set again and visibility follows the same rules as the marker. A textoz
     * without ';' moves only the centre.
     */
    public void updateCircle(String uidUsuarioEmisor, String estado, String textoz, String lat, String lng) {



        Log.d("MapFragment.java","DebugCircle actualizarCircle lat->" + lat + " lng->" + lng + " acu->" + textoz + " uid->" + uidUsuarioEmisor);



        int indexMarker = -1;
        int indexUsuario = userIds.indexOf(uidUsuarioEmisor);

        for (int i=0;i<circles.size();i++) {
            Log.d("MapFragment.java", "DebugCircle actualizarCircle mCircleArray index UU:" + i + " tamaño:" + circles.size()+" indexOtros:"+indexUsuario+" tamaño idCirculo:"+circleIds.size());
            // Members without a circle keep "" in circleIds, which no circle id equals, so the
            // loop ends with indexMarker still -1 for them.
            if(i < circles.size() && indexUsuario < circleIds.size() && indexUsuario >= 0) {

            if (circles.get(i).getId().equalsIgnoreCase(circleIds.get(indexUsuario))) {
                Log.d("MapFragment.java", "DebugCircle actualizarCircle mCircleArray index:" + i + " id-->" + circles.get(i).getId() + "<--");
                indexMarker = i;
                break;
            }

            } else {
                Log.d("MapFragment.java", "DebugCircle actualizarCircle mCircleArray index: -->indexOtros-->" + indexUsuario + " uid a buscar->"+uidUsuarioEmisor);
            }

        }



        if (indexMarker != -1) {
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> indexMarker->"+indexMarker);
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> nombreUsuario-->"+userNames.get(indexUsuario));
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> uidUsuario-->"+userIds.get(indexUsuario));
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> infoUsuario-->"+userInfos.get(indexUsuario));
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> dateUsuario-->"+times.get(indexUsuario));
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> acuUsuario-->"+accuracies.get(indexUsuario));
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> Center-->"+circles.get(indexMarker).getCenter().toString());
            Log.d("MapFragment.java","DebugCircle actualizarCircle Existente-> Radius-->"+circles.get(indexMarker).getRadius());




            Double latD=0.0;
            Double lngD=0.0;
            Boolean validas = true;


            try {

                latD =  Double.parseDouble(lat);
            } catch (NumberFormatException nfe) {
                validas = false;
                // not a valid number
            }
            try {
                lngD = Double.parseDouble(lng);
            } catch (NumberFormatException nfe) {
                validas = false;
                // not a valid number
            }
            if (validas == true) {
                Log.d("MapFragment.java","DebugCircle actualizarCircle conversionOK");

                LatLng latLng = new LatLng(latD,lngD);

                circles.get(indexMarker).setCenter(latLng);



                String valores ="";
                if(textoz.contains(";")){
                    valores = textoz;
                    String metros = valores.split(";")[0];
                    String porcentaje = valores.split(";")[1];
                    try {
                        Log.d("MapFragment.java","DebugCircle actualizarCircle radio modificado->"+metros);
                        // Example: "25;80" sets a 25 m radius. A metres part that does not parse
                        // throws inside this try and is swallowed, after the centre has already
                        // moved.
                        circles.get(indexMarker).setRadius(Double.parseDouble(metros));
                        // Same colour value addMarker uses for both stroke and fill when it
                        // creates the circle.
                        circles.get(indexMarker).setStrokeColor(354055679);
                        circles.get(indexMarker).setFillColor(354055679);
                        if(estado.equalsIgnoreCase("150") && !circles.get(indexMarker).isVisible()) {
                            Log.d("MapFragment.java","DebugCircle INVISIBLE POR 150 o POR ESTAR INVISIBLE ANTES");
                            circles.get(indexMarker).setVisible(false);
                        } else {
                            LocatorDataStore eventuali = new LocatorDataStore();
                            if (getContext() != null) {
                                String existeRegistro = eventuali.leerver(getContext().getApplicationContext(), uidUsuarioEmisor);
                                if (existeRegistro.equalsIgnoreCase("error")) {
                                    Log.d("MapFragment.java","DebugCircle VISIBLE ");
                                    circles.get(indexMarker).setVisible(true);
                                } else {
                                    Log.d("MapFragment.java","DebugCircle NO ALTERO VISIBLE ");
                                }
                            } else {
                                Log.d("MapFragment.java","DebugCircle getContext()==null");
                            }
                        }

                    } catch (NumberFormatException nfe) {
                        // not a valid number
                    }


                }



            } else {
                Log.d("MapFragment.java","DebugCircle actualizarCircle Refrescar NO conversionOK");
            }
        } else {

            Log.d("MapFragment.java", "DebugCircle ERROR actualizarCircle" + indexMarker+" uidABuscar"+uidUsuarioEmisor);

        }


    }















    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MapFragment.java","mapx onAttach 1");
        if (context instanceof MapHost) {
            this.host = (MapHost) context;
        }
        Log.d("MapFragment.java","mapx onAttach 2 FIN");
    }


    /**
     * Handles the buttons wired in onCreateView. The ids are tested in turn, and the progress bar
     * is shown at the end for the refresh button only.
     */
    @Override
    public void onClick(View v) {
        // Each id is tested in its own if, so the branches never fall through into one another.
        int i= v.getId();

        Log.d("MapFragment.java", "onClick i=" + i);

        // This button only flips listView; listContainer and the saved "listaVisible" stay as they
        // are, unlike the floating listVisibility button.
        if(i==R.id.hide_show){

            if(listVisible) {
                listView.setVisibility(View.GONE);
                listVisible=false;
            } else {
                listView.setVisibility(View.VISIBLE);
                listVisible=true;

            }
        }

        if(i==R.id.button_snooze){

            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_snooze");



            String mensaje = getString(R.string.See_a_short_video_and1)+" 5 "+ getString(R.string.See_a_short_video_and2);

            com.afollestad.materialdialogs.MaterialDialog.Builder dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
            {
                dialog.title(getString(R.string.Snooze));
                dialog.content(mensaje);
                dialog.positiveText(getString(R.string.si));
                dialog.neutralText(getString(R.string.suscribase_a_premium));
                dialog.negativeText(getString(R.string.no));

                // Accepting broadcasts "snooze" on "intentAvisos"; this fragment's own receiver
                // listens on "intentMap" and so does not receive it.
                dialog.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog clickedDialog, com.afollestad.materialdialogs.DialogAction which) {
                        com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_dialog_snooze_si");

                        Intent new2Intent = new Intent("intentAvisos");
                        new2Intent.putExtra("emisor", "snooze");


                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new2Intent);




                    }

                });
                dialog.onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog clickedDialog, com.afollestad.materialdialogs.DialogAction which) {
                        com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_dialog_snooze_neutro");

                        Intent comprarPremium = new Intent(getActivity(), BillingActivity.class);
                        startActivitySafely(MapFragment.this, comprarPremium);



                    }
                });
                dialog.onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog clickedDialog, com.afollestad.materialdialogs.DialogAction which) {

                        com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_dialog_snooze_no");



                    }
                });



            }
            dialog.show();








        }


        // Counts the group's places as the number of keys in the JSON object that getGroupPlaces
        // returns; unparsable text leaves the count at 3. Premium users, or others with zero or
        // one place, get the dialog; everyone else is sent to BillingActivity. Example: one place
        // gives 1 and is allowed, two places give 2 and lead to billing.
        if((i == R.id.button_nuevaGeovalla2)) {
            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla");
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("MapFragment_boton_nueva_geovalla", bundle);

            PlacesRepository geoevalla = new PlacesRepository();
            String listPlaces = geoevalla.getGroupPlaces(getContext());
            int cantidad = 3;
            try {
                JSONObject jsobjeto = new JSONObject(listPlaces);
                cantidad = jsobjeto.length();
            } catch (JSONException err) {
                Log.d("MapFragment.java", "!!!!!!!!!!!!!!!!! JSONException:"+err.toString());
            }
            Log.d("MapFragment.java", "cantidad:"+cantidad);

            premium = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE).getBoolean("premium", false);


            if (premium || (cantidad <= 1 && cantidad >= 0)) {

                // currentLat is only set by a "Refrescar" broadcast from this user, so before any
                // own fix the dialog is refused with a toast.
                if(currentLat==null) {
                    android.widget.Toast cartel = es.dmoral.toasty.Toasty.error(getContext().getApplicationContext(), getString(R.string.debe_visualizarse_su_posicion_en_el_mapa), Toast.LENGTH_LONG, true);
                    cartel.show();



                } else {

                    com.afollestad.materialdialogs.MaterialDialog.Builder dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
                    dialog.title(getString(R.string.desea_agregar_una_geovalla_en_su_ultima_posicion));
                    dialog.content(getString(R.string.recibira_alertas_cuando));
                    dialog.positiveText(getString(R.string.si));
                    dialog.negativeText(getString(R.string.no));

                    dialog.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog clickedDialog, com.afollestad.materialdialogs.DialogAction which) {
                            geofenceConfirmed = true;
                        }

                    });
                    dialog.onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog clickedDialog, com.afollestad.materialdialogs.DialogAction which) {
                            Log.d("MapFragment.java","onNeutral");
                            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla_neutro");

                            Bundle bundle2 = new Bundle();
                            bundle2.putString("na", "na");
                            analytics.logEvent("MapFragment_nueva_geo_neutro", bundle2);
                        }
                    });
                    dialog.onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog clickedDialog, com.afollestad.materialdialogs.DialogAction which) {
                            geofenceConfirmed = false;
                            Log.d("MapFragment.java","onNegative");

                            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_boton_nueva_geovalla_no");

                            Bundle bundle = new Bundle();
                            bundle.putString("na", "na");
                            analytics.logEvent("MapFragment_nueva_geo_no", bundle);
                        }
                    });


                    // The dialog carries a text input; onInput reads geofenceConfirmed, which the
                    // positive and negative buttons set, to decide whether the typed name is used.
                    dialog.inputType(InputType.TYPE_CLASS_TEXT);
                    dialog.input(R.string.nombre_de_la_geovalla, R.string.input_prefill, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {

                            geofenceName = input.toString();





                            if (geofenceConfirmed) {
                                // Names of fewer than two characters, or a single space, are
                                // refused with a toast: "A" fails and "Casa" passes.
                                if (geofenceName.equalsIgnoreCase(" ") || geofenceName.length() < 2) {
                                    android.widget.Toast cartelI = es.dmoral.toasty.Toasty.error(getContext().getApplicationContext(), getString(R.string.debe_ingresar_un_nombre), Toast.LENGTH_LONG, true);
                                    cartelI.show();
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

                                    android.widget.Toast txtabando6 = es.dmoral.toasty.Toasty.success(getContext().getApplicationContext(), getString(R.string.hecho), Toast.LENGTH_LONG, true);
                                    txtabando6.show();

                                    // The place is stored with the last own fix as text, the typed
                                    // name, 300 under "r" and the signed-in user's uid under "u",
                                    // and createPlace receives this map.
                                    auth = FirebaseAuth.getInstance();
                                    Map<String, Object> mapa = new HashMap<String, Object>();
                                    mapa.put("lat", currentLat);
                                    mapa.put("lng", currentLng);
                                    mapa.put("n", geofenceName);
                                    mapa.put("r", 300);
                                    mapa.put("u", auth.getCurrentUser().getUid());
                                    new PlacesRepository().createPlace(getContext(), mapa);

                                    Date date = new Date();
                                    String timeStamp = String.valueOf((date.getTime()));
                                    String userId2 = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                    String miGrupo = UserPrefs.getInstance().getUserGroup(getContext());
                                    String remitente = UserPrefs.getInstance().getUsername(getContext());
                                    String mensaje = geofenceName;


                                    databaseRef = FirebaseDatabase.getInstance().getReference();


                                }
                            } else {
                                Log.d("wsxc", "negativo");
                            }
                        }
                    });


                    dialog.show();

                }

            } else { // not premium

                Intent comprarPremium = new Intent(getActivity(), BillingActivity.class);
                startActivitySafely(this, comprarPremium);

            }

        }

        // Each navigation button replaces this fragment in content_main with a new instance and
        // commits without adding a back-stack entry.
        if (i == R.id.button_chat) {
            ChatFragment eventoz = new ChatFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, eventoz);
            transaction.commit();


        }
        if (i == R.id.button_todo) {

            TodoFragment eventoz = new TodoFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, eventoz);
            transaction.commit();
        }
        if (i == R.id.button_history) {

            HistoryFragment eventoz = new HistoryFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, eventoz);
            transaction.commit();
        }

        // The plain refresh button announces itself on "intentAvisos" and then runs
        // requestRefresh, which disables it and shows the progress bar for 30 seconds.
        if ((i == R.id.button_refresh)) {

            Intent new2Intent = new Intent("intentAvisos");
            Log.d("MapFragment.java","adxx OPRIMO BOTON COMUN");
            new2Intent.putExtra("emisor", "MapFragment_Boton_Refrescar");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new2Intent);

            com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_actualizar");

            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("MapFragment_actualizar", bundle);

            requestRefresh();


        }



        if (i == R.id.button_refresh) {
            progressBar.setVisibility(View.VISIBLE);  // show the progress bar
        }
    }
    /**
     * Firebase analytics instance created in onCreate; the click handlers log through it, so they
     * rely on onCreate having run.
     */
    private FirebaseAnalytics analytics;

    /**
     * Adds a marker for every id in the stored comma list that userIds does not hold yet, reading
     * each member's saved data through addMarkerForUser. Ids are matched exactly against userIds,
     * so calling it again adds nothing for members already registered.
     */
    public void addMissingMarkers(Context context, Boolean esPrimerMarker) {
        LocatorDataStore baluarte = new LocatorDataStore();
        String listaGrupoSeparadosPorComa = baluarte.listUserIds(context);
        Log.d("MapFragment.java","OJO listaGrupoSeparadosPorComa->"+listaGrupoSeparadosPorComa);
        for (int i=0; i < listaGrupoSeparadosPorComa.split(",").length;i++) {
            String busquedaNoGrupo = listaGrupoSeparadosPorComa.split(",")[i];


            for(int iop=0;iop<userIds.size();iop++){
                 Log.d("MapFragment.java","busquedaNoGrupo iop="+iop+" uidUsuario->"+userIds.get(iop));
            }

            Log.d("MapFragment.java", "cambiarVisiabilidadMarkeruidUsuario CHEQUEO->"+busquedaNoGrupo+"  3389 uidUsuario:" + userIds.toString());
            if (userIds.contains(busquedaNoGrupo)) {
                Log.d("MapFragment.java", "cambiarVisiabilidadMarkeruidUsuario OJO uidUsuario.contains TIENE A ->"+busquedaNoGrupo);
            } else {
                Log.d("MapFragment.java", "cambiarVisiabilidadMarkeruidUsuario OJO uidUsuario.contains NO TIENE A ->"+busquedaNoGrupo);
                addMarkerForUser(context, busquedaNoGrupo, esPrimerMarker);

            }


        }
    }

    /**
     * Rebuilds a member from storage: the stored username, accuracy, fix time and coordinates go
     * to addMarker, and each missing value arrives there as "error", which addMarker handles per
     * field.
     */
    public void addMarkerForUser(Context context, String key, Boolean esPrimerMarker) {


        LocatorDataStore eventuali = new LocatorDataStore();

        String eun = eventuali.leerUsername(context, key);

        String alias = eventuali.readName(context, key);

        String acu = eventuali.readAcu(context, key);
        String tsdate = eventuali.leerdatePosition(context, key);
        String lat = eventuali.leerLat(context, key);
        String lng = eventuali.leerLng(context, key);

        addMarker(context, key, eun, acu, tsdate, lat, lng, esPrimerMarker);
    }


    /**
     * Shows or hides a member's marker and circle through the list positions stored for the member
     * when they were created. A missing position ("error") or one past the end of markers or
     * circles is skipped, so a member without a circle only has its marker changed.
     */
    public void setMarkerVisibility(Context context, String uidUsuarioEmisor, Boolean esVisible) {
        LocatorDataStore eventuali = new LocatorDataStore();
        Integer antes;

        String indexM = eventuali.readMarkerId(context, uidUsuarioEmisor);
        if (indexM.equalsIgnoreCase("error")) {
            Log.d("MapFragment.java", "cambiarVisiabilidadMarker uid:" + uidUsuarioEmisor + " IdMarker: error");
        } else {
            antes = Integer.parseInt(eventuali.readMarkerId(context, uidUsuarioEmisor));

            if (antes < markers.size()) {
                markers.get(antes).setVisible(esVisible);

            }
        }

        String indexC = eventuali.readCircleId(context, uidUsuarioEmisor);
        if (!indexC.equalsIgnoreCase("error")) {
            antes = Integer.parseInt(eventuali.readCircleId(context, uidUsuarioEmisor));

            if (antes < circles.size()) {
                Log.d("MapFragment.java","DebugCircle setVisible:"+esVisible);
                circles.get(antes).setVisible(esVisible);

            }
        }


    }

    /**
     * Redraws a member's icon with a new state from the stored name, time and accuracy, without
     * moving it, and lets modifyItemToList decide on the row using the marker's current position.
     * The marker is looked up as in updateMarker, by matching markerIds at the member's userIds
     * index.
     */
    public void updateMarkerState(String userId, String estado) {
        int index = -1;
        int indexOtros = userIds.indexOf(userId);
        for (int i=0;i<markers.size();i++) {
            if (indexOtros < markerIds.size() && i < markers.size()) {
                if (markers.get(i).getId().equalsIgnoreCase(markerIds.get(indexOtros))) {
                    index = i;
                    break;
                }
            }
        }
        // Every parallel list is checked against the index first, since addMarker fills markers
        // only when a marker is actually created.
        if (index != -1 && indexOtros < userNames.size() && indexOtros < userIds.size() && indexOtros < userInfos.size() && indexOtros < times.size() && indexOtros < accuracies.size() && index < markers.size()) {

            Log.d("MapFragment.java","indexMarker->"+index);
            Log.d("MapFragment.java","nombreUsuario-->"+userNames.get(indexOtros));
            Log.d("MapFragment.java","uidUsuario-->"+userIds.get(indexOtros));
            Log.d("MapFragment.java","infoUsuario-->"+userInfos.get(indexOtros));
            Log.d("MapFragment.java","dateUsuario-->"+times.get(indexOtros));
            Log.d("MapFragment.java","acuUsuario-->"+accuracies.get(indexOtros));
            Log.d("MapFragment.java","snippet-->"+markers.get(index).getSnippet());
            Log.d("MapFragment.java","title-->"+markers.get(index).getTitle());
            Bitmap elbit = null;

            // The member's saved time and accuracy are reused, so only the state badge differs
            // from the last drawing.
            elbit = createMarkerBitmapWithPhoto(userIds.get(indexOtros),userNames.get(indexOtros),times.get(indexOtros),accuracies.get(indexOtros),estado);


            if (getContext() != null) {
                Log.d("MapFragment.java","contramano MITL L3620 estado:"+estado);
                // The marker position goes into the row as text, taking the place the latitude and
                // longitude strings have in updateMarker's call.
                modifyItemToList(getContext().getApplicationContext(), userIds.get(indexOtros), userNames.get(indexOtros), times.get(indexOtros), String.valueOf(markers.get(index).getPosition().latitude), String.valueOf(markers.get(index).getPosition().longitude), estado);
            }


            if (elbit==null) {
                if (getContext() != null) {

                    markerIcon = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources(),
                            R.mipmap.ic_launcher);
                    elbit = createMarkerBitmap(markerIcon, userNames.get(indexOtros)
                            , times.get(indexOtros));

                    BitmapDescriptor elNuevo = BitmapDescriptorFactory.fromBitmap(elbit);
                    markers.get(index).setIcon(elNuevo);



                }

            } else {
                BitmapDescriptor elNuevo = BitmapDescriptorFactory.fromBitmap(elbit);
                markers.get(index).setIcon(elNuevo);

            }
        } else {

            Log.d("MapFragment.java","ERROR EN INDEXMARKER valor:"+index);
        }

    }
    /**
     * Sets every other member to estado, except members whose stored token state is "invalido" or
     * missing, who are set to 300 instead. For those the token is read again from the database
     * when the stored token step is "error" or "valido", and left alone otherwise. With estado 50
     * each member is also logged as part of the round idProcesoControl1.
     */
    public void updateAllMarkerStates(Context context, String estado, String idProcesoControl1) {

        LocatorDataStore eventuali = new LocatorDataStore();

        for (int i=0;i<userIds.size();i++) {
            if(!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(userIds.get(i))) {
                String testToken = eventuali.readTokenState(context, userIds.get(i));
                if (!testToken.equalsIgnoreCase("invalido") && !testToken.equalsIgnoreCase("error")) {
                    if (estado.equalsIgnoreCase("50") && !UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(userIds.get(i))) {
                        JSONObject jsoni2 = new JSONObject();

                        try {
                            jsoni2.put("idRefresco",idProcesoControl1);
                            jsoni2.put("userid",userIds.get(i));
                            jsoni2.put("grupo",UserPrefs.getInstance().getUserGroup(context));


                        } catch (JSONException e) {
                        }



                        com.amplitude.api.Amplitude.getInstance().logEvent("Refresco_50",jsoni2);

                    }

                    updateMarkerState(userIds.get(i), estado);
                } else { // invalid token for this user
                    Log.d("MapFragment.java", "contramano TratamientoTokenInvalido detecto token invalido en cambio de estado a 50 uid->" + userIds.get(i) + "  -->" + eventuali.readTokenState(context, userIds.get(i)));


                    if (!eventuali.readTokenStep(context, userIds.get(i)).equalsIgnoreCase("error") && !eventuali.readTokenStep(context, userIds.get(i)).equalsIgnoreCase("valido")) {
                        Log.d("MapFragment.java", "contramano TratamientoTokenInvalido detecto token invalido NO leo FBDB dado que PasoToken es error o valido uid->" + userIds.get(i) + " Paso token->" + eventuali.readTokenStep(getContext(), userIds.get(i)));
                    } else {
                        FcmTokenManager2 rutina = new FcmTokenManager2();
                        if(userIds.get(i).contains(".bak")){
                        }
                        // The database read uses the id without ".bak" and then without any '.',
                        // so "ab.c.bak" is read as "abc". userIds keeps the id the markers use.
                        rutina.readTokenFromDatabase(context, userIds.get(i).replace(".bak","").replace(".",""));
                        Log.d("MapFragment.java", "dx TratamientoTokenInvalido detecto token invalido leo FBDB dado que PasoToken es error o valido uid->" + userIds.get(i) + " Paso token->" + eventuali.readTokenStep(context, userIds.get(i)));
                    }
                    Log.d("MapFragment.java", "contramano cambiarEstadoMarker 300");
                    updateMarkerState(userIds.get(i), "300");
                }
            }

        }
    }

    /**
     * Keeps the ready map and starts filling it: with SituacionUsuario "2" or "3" a full
     * requestRefresh adds markers for every stored member; otherwise only the location service is
     * started with the "sinDB" extras, and markers are added as "Refrescar" broadcasts arrive.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        String situacionGeneral="";
        SharedPreferences prefs = getContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
        situacionGeneral = prefs.getString("SituacionUsuario", "-1");

        if(situacionGeneral.equalsIgnoreCase("2")||situacionGeneral.equalsIgnoreCase("3")) {
            requestRefresh();
        } else {
            Intent oneSignalIntent = new Intent(getContext(), LocationUpdatesService3.class);
            oneSignalIntent.putExtra("fbdb", "NO");
            oneSignalIntent.putExtra("userIdDestino", "sinDB");
            oneSignalIntent.putExtra("idRefrescoOK", "sinDB");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(oneSignalIntent);
            } else {
                getContext().startService(oneSignalIntent);
            }
        }


    }

    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d("MapFragment.java", "onShowcaseViewHide");
    }

    /**
     * Chains the tutorial: each hide re-targets the same showcase view, first at the refresh
     * button (step 0), then at the help button (step 1); step 2 removes it, saves
     * "primeraVezMapFragment" and may reload the map. showcaseStep advances after each hide, but
     * only while the fragment has a context.
     */
    @Override
    public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d("MapFragment.java", "onShowcaseViewDidHide");
        Log.d("MapFragment.java", "paso:"+showcaseStep);
        Context context = getContext();
        if(context!=null) {
            if (showcaseStep == 0) {
                showcaseView.setContentTitle(getString(R.string.tour_mapa_t00));
                refreshFab.setEnabled(true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setContentText(getString(R.string.tour_mapa_00));
                showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.refrescar_floating)));
                showcaseView.show();
            }
            if (showcaseStep == 1) {

                showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setContentText(getString(R.string.tour_historial_6));
                showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(getView().findViewById(R.id.ayudaHF)));
                showcaseView.show();
            }

            if (showcaseStep == 2) {

                showcaseView.removeAllViews();

                savePreference(getContext(), "primeraVezMapFragment", "ok");

                // reload the map on the last step when the group had no users yet
                if (!firstLoadDone) {
                    if (mGoogleMap != null) {
                        if (context != null) {
                            SharedPreferences prefs2 = context.getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                            Long valor = prefs2.getLong("cantidadUsuariosGrupo", -1);
                            // A stored group size of exactly 0 reruns onMapReady once; the default
                            // -1 for a missing value does not trigger it.
                            if (valor == 0) {
                                firstLoadDone = true;
                                onMapReady(mGoogleMap);
                                Log.d("MapFragment.java", "leoFirebaseDeNuevo 0 uarios en lectura de mapa");
                            }
                        }
                    }
                }
            }
            showcaseStep++;
        }
    }

    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d("MapFragment.java", "onShowcaseViewShow");
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        Log.d("MapFragment.java", "onShowcaseViewTouchBlocked");
    }
    /**
     * Splits the accuracy text sent with a position. With four ';' parts, "25;80;12;77" gives es
     * "+-25 m Bat:80% 12 Km/h ", bate "80% ", vel "12 Km/h " and acuOK "25". With two or three
     * parts only the first two are used, so "25;80" gives es "+-25 m Bat:80%". Text without ';' is
     * returned unchanged as both es and acuOK. addMarker uses acuOK as the circle radius.
     */
    public Map<String, String> parseLocationInfo(String textox,String userId){
        String espantalla = "";
        String porcentaje = "";
        String bateria = "";
        String velocidad = "";
        Map<String, String> resultado = new HashMap<String, String>();

        if(textox.contains(";")){
            if(textox.split(";")!=null){
                if(textox.split(";").length==4){
                    porcentaje = textox.split(";")[0];
                    bateria = textox.split(";")[1] + "% ";
                    velocidad = textox.split(";")[2] + " Km/h ";
                    espantalla = "+-" + textox.split(";")[0] + " m Bat:"+ textox.split(";")[1] + "% " + textox.split(";")[2] + " Km/h ";

                    // remember that this user answered the current refresh process
                    SharedPreferences prefsc = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                    String idControlDeProceso = prefsc.getString("idProcesoControl", "error");
                    if (!idControlDeProceso.equalsIgnoreCase("error")) {
                        SharedPreferences prefsd = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);

                        String procesoCliente = prefsd.getString(("idProcesoControl") + userId, "error");

                        // The fourth part is the process id carried back with the position: with
                        // "idProcesoControl" equal to "77" and text "25;80;12;77", the key
                        // "idProcesoControl" followed by userId is set to "77", written only when
                        // it held something else.
                        if (idControlDeProceso.equalsIgnoreCase(textox.split(";")[3])) {


                            if (!procesoCliente.equalsIgnoreCase(idControlDeProceso)) {
                                SharedPreferences prefsdf = getContext().getApplicationContext().getSharedPreferences(("LOCATOR"), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editorids2 = prefsdf.edit();

                                editorids2.putString(("idProcesoControl") + userId, idControlDeProceso);
                                editorids2.apply();

                            }
                        }


                    }

                } else {
                    espantalla = "+-" + textox.split(";")[0] + " m Bat:"+ textox.split(";")[1] + "%";
                    bateria = textox.split(";")[1] + "%";
                    porcentaje = textox.split(";")[0];
                }
            } else {
                espantalla = "";
            }

        } else {
            espantalla = textox;
            porcentaje = textox;
        }

        resultado.put("es",espantalla);
        resultado.put("bate",bateria);
        resultado.put("acuOK",porcentaje);
        resultado.put("vel",velocidad);
        return resultado;
    }

    /**
     * Registers a new member and draws it. Ids containing user, verificar, rechazar, .xml,
     * admob_agent, error or the group id are refused. The shown name falls back to the stored name
     * and then ".", the current user always gets their own username, and only its first word is
     * kept. One value is appended to each parallel list before any map object is made, so the
     * member has an index even when no marker or circle can be created. The camera is then refit
     * to all visible markers.
     */
    public void addMarker(Context context,String userId, String userName, String textox, String textoy, String lat, String lng, Boolean visible) {
        Marker m = null;

        if(userId.contains("user")||userId.contains("verificar")||userId.contains("rechazar")||userId.contains(".xml")||userId.contains("admob_agent")||userId.contains("error")||userId.contains(UserPrefs.getInstance().getUserGroup(context))){
            Log.d("MapFragment.java","OJO ERROR  control de userid ->"+userId);

        } else {

            String pepe = userName;

            if(pepe.equalsIgnoreCase("error")) {

                LocatorDataStore espantapajaros = new LocatorDataStore();
                pepe = espantapajaros.readName(context, userId);
                if (pepe.equalsIgnoreCase("error")) {
                    pepe = ".";
                }
            }

            if(userId.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))){
                pepe=UserPrefs.getInstance().getUsername(context);
            }

            Log.d("MapFragment.java","MarkerDinamico MapList emisor NO registrado");
            String nombre="";
            if(pepe.contains(" ")) {
                nombre = pepe.split(" ")[0];
            } else {
                nombre = pepe;
            }


            String textoz = nombre;

            Map<String, String> valores= parseLocationInfo(textox,pepe);
            String espantalla = valores.get("es");
            String porcentaje = valores.get("acuOK");
            String bateria = valores.get("bate");
            String velocidad = valores.get("vel");

            Log.d("MapFragment.java","MarkerDinamico emisor NO registrado");

            String tsdate;

            // textoy is the fix time in milliseconds; "error" leaves the marker's time text empty.
            if (textoy.equalsIgnoreCase("error")) {
                tsdate="";
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(textoy));
                String y2 = formatter.format(calendar.getTime());

                // positions from today show only hours and minutes
                if (y2.split(" ")[0].equalsIgnoreCase(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
                    y2 = y2.split(" ")[1];
                    y2 = y2.split(":")[0] + ":" + y2.split(":")[1];

                    Log.d("MapFragment.java","MarkerDinamico MapList FECHA DE HOY-->"+y2);

                } else {
                    Log.d("MapFragment.java","MarkerDinamico MapList FECHA VIEJA-->"+y2);
                }

                tsdate=y2;




            }

            // markerIds and circleIds get "" here and are filled by set(size - 1) further down,
            // which relies on no other member being appended in between.
            times.add(tsdate);
            accuracies.add(textox);
            userNames.add(nombre);
            userIds.add(userId);
            userInfos.add("");
            circleIds.add("");
            markerIds.add("");



            Bitmap elbit;

            Log.d("MapFragment.java", "contramano AITL L4178 estado:200");
            // The row is added with state 200, and the coordinates take the row's location fields;
            // since userIds already holds this id, its index is where the row is inserted.
            addItemToList(getContext().getApplicationContext(),userId, textoz, tsdate, lat, lng,"200");

            elbit = createMarkerBitmapWithPhoto(userId, textoz, tsdate, textox,"200");

            if (elbit!=null) {
                BitmapDescriptor elNuevo = BitmapDescriptorFactory.fromBitmap(elbit);
                Double latITi = 0.0;
                Double lngITi = 0.0;
                LatLng elle = new LatLng(latITi, lngITi);
                // markers placed at the own position stay hidden
                Boolean markerVisible = visible;
                // Missing coordinates fall back to the current user's stored position, or to 0,0
                // when that is missing as well.
                if (!lat.equalsIgnoreCase("error") && !lng.equalsIgnoreCase("error")) {
                    elle = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                } else {
                    String idUsuarioActual = UserPrefs.getInstance().getUserId(context);
                    LocatorDataStore eventuali = new LocatorDataStore();
                    String lati = eventuali.leerLat(context,idUsuarioActual);
                    String lngi = eventuali.leerLng(context,idUsuarioActual);

                    if (!lati.equalsIgnoreCase("error") && !lngi.equalsIgnoreCase("error")) {
                        elle = new LatLng(Double.parseDouble(lati), Double.parseDouble(lngi));
                    } else {
                        elle = new LatLng(latITi, lngITi);
                    }
                    markerVisible = false;
                }

                if(mGoogleMap!=null) {




                    LocatorDataStore al = new LocatorDataStore();


                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(elle);
                    markerOptions.title(al.leerUsername(context, userId));
                    markerOptions.visible(markerVisible);
                    markerOptions.icon(elNuevo);
                    markerOptions.snippet("");

                    m = mGoogleMap.addMarker(markerOptions);

                    markers.add(m);
                    // The marker id fills this member's slot in markerIds, while the saved marker
                    // index is the position in markers, which can differ from the userIds index
                    // when an earlier member got no marker.
                    markerIds.set(markerIds.size() - 1, m.getId());


                    LocatorDataStore elguardar = new LocatorDataStore();


                    elguardar.saveMarkerId(context, userId, String.valueOf(markers.size() - 1), false);
                    Log.d("MapFragment.java", "cambiarVisiabilidadMarker 3240 AGREGO MARKER idex->" + (markers.size() - 1) +"-->"+al.leerUsername(context, userId));
                }

                // accuracy circle
                if (!porcentaje.equalsIgnoreCase("")) {
                    Double acuD = 0.0;
                    Boolean validas = true;
                    try {
                        acuD = Double.parseDouble(porcentaje);
                    } catch (NumberFormatException nfe) {
                        validas = false;
                        // not a valid number
                    }
                    if (validas) {
                        // No circle is drawn without real coordinates, without the map, or with a
                        // radius of 0 or less: acuOK "0" or "-5" skips it, while "25" draws a 25 m
                        // circle.
                        if ((lat.equalsIgnoreCase("error") || lng.equalsIgnoreCase("error")) || mGoogleMap==null || acuD <= 0) {
                            Log.d("MapFragment.java", "DebugCircle ALGUN ERROR-> latitud:" + lat + " longitud:" + lng + " acuD:"+acuD);
                            if(mGoogleMap==null){
                                Log.d("MapFragment.java", "DebugCircle ALGUN ERROR-> mGoogleMap==null");
                            }
                        } else {


                            Log.d("MapFragment.java", "DebugCircle TODO OK-> latitud:" + lat + " longitud:" + lng +" acuD:"+acuD+" esVisible:"+visible);
                            // The circle takes the visible argument rather than markerVisible, but
                            // this branch needs real coordinates, and markerVisible only differs
                            // from visible when they are missing, so both agree here.
                            Circle circle = mGoogleMap.addCircle(new CircleOptions()
                                    .center(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)))
                                    .radius(acuD) // In meters
                                    .strokeColor(354055679)
                                    .visible(visible)
                                    .fillColor(354055679));

                            circleIds.set(circleIds.size() - 1, circle.getId());
                            LocatorDataStore elguardar = new LocatorDataStore();
                            circles.add(circle);
                            elguardar.escribirIdCirculo(context, userId, String.valueOf(circles.size() - 1), false);



                        }
                    }
                }
            } else {
                Log.d("MapFragment.java", "MarkerDinamico elbit==null");
            }






            // Camera refit as in updateMarker; contador only exceeds 0 when markers holds
            // something, which requires the map to have existed.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Integer contador = 0;
            for(Marker elmarker : markers){
                if(elmarker.isVisible()) {
                    builder.include(elmarker.getPosition());
                    contador++;
                }
            }
            if (contador > 0) {
                LatLngBounds bounds = builder.build();
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                try {
                    Log.d("MapFragment.java", "animateCamera 4341");
                    mGoogleMap.moveCamera(cu);
                } catch (IllegalStateException appee) {
                    com.amplitude.api.Amplitude.getInstance().logEvent("MF_Parche_8");
                }
                if (contador == 1) {


                    CameraPosition.Builder builder2 = new CameraPosition.Builder();
                    builder2.target(bounds.getCenter());
                    builder2.zoom(15.0F);
                    CameraPosition cameraPosition = builder2.build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

            } else {
                Log.d("MapFragment.java", "contador2 =0");
            }
        }

    }

    // Logs the call for the SafeDK monitor before starting the activity.
    public static void startActivitySafely(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored, so callers may pass one without checking it first.
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    // Logs the call for the SafeDK monitor before starting the activity for a result.
    private static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is ignored here as well; the request code reaches startActivityForResult
        // unchanged.
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
