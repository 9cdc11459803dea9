/*
 * Shows one group member's saved positions for a single day as numbered markers on a Google map.
 * onMapReady keeps the map, fills the user spinner from the group's "groups" node in Firebase and
 * wires the seek bar. The refresh button then calls loadHistory with the chosen key. loadHistory
 * queries "groups-locations-by-user" between the start and end of the day shown in dateText,
 * rebuilds the shared positions, timestamps and markers lists, and fits the camera to the points.
 * The day buttons move dateText back or forward within a limit that depends on the premium flag.
 * The hour buttons and the seek bar step through the loaded points. loadHistory relies on fields
 * that onMapReady creates, so it must run after the map is ready. When the fragment gets
 * arguments, their "uid" is loaded as soon as the map is ready.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.safedk.android.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ar.com.garveto.emobi.locator.NoPermissionsActivity;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.FaqActivity;

import com.amplitude.api.Amplitude;
import es.dmoral.toasty.Toasty;

/**
 * Implements OnMapReadyCallback to receive the map, one click handler for all five buttons, and
 * the showcase listener that drives the help tour.
 */
public class HistoryFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener , OnShowcaseEventListener {
    /**
     * User key taken from the "uid" argument in onCreateView and loaded by onMapReady when
     * hasRequest is true.
     */
    String requestUid = "";
    /**
     * Replaced on every loadHistory call and dismissed by that call's Firebase callback, either on
     * cancel, when no positions are found, or after the markers are drawn.
     */
    ProgressDialog progressDialog;
    /**
     * Set in onAttach only when the host activity implements the interface, so the attach check is
     * its only use here.
     */
    private OnHistoryInteractionListener listener;
    Button refreshButton;
    Button minusDayButton;
    Button plusDayButton;
    Button minusHourButton;
    Button plusHourButton;
    /**
     * Root reference of the Firebase database, fetched again by both onMapReady and loadHistory
     * before each query.
     */
    private DatabaseReference databaseReference;
    /**
     * Its max is set from the number of loaded points, and its progress is the index of the point
     * the camera centres on; it stays null until onMapReady, which onClick checks.
     */
    private SeekBar seekBar;

    /**
     * True when the fragment was created with an arguments bundle, whether or not that bundle
     * holds a "uid".
     */
    Boolean hasRequest = Boolean.valueOf(false);

    TextView hourText;
    TextView dateText;
    Spinner userSpinner;

    /**
     * Both layouts are disabled in onCreateView and enabled again once loadHistory has sent its
     * query.
     */
    LinearLayout firstLayout;
    LinearLayout secondLayout;

    /**
     * Parallel to userKeys: index 0 of both holds the "choose a user" prompt, so spinner position
     * n maps to userKeys.get(n).
     */
    ArrayList<String> usernames;
    ArrayList<String> userKeys;
    /**
     * Days before today shown in dateText, kept between 0 and -14 for premium users and between 0
     * and -2 otherwise. It is reset to 0 together with the date text in onCreateView.
     */
    Integer dayOffset = 0;
    /**
     * Mirrors the seek bar progress, so the hour buttons step from whatever point the bar last
     * showed.
     */
    Integer hourOffset = 0;
    /**
     * Formatted local times, one per entry of positions and in the same order, read by the seek
     * bar listener.
     */
    ArrayList<String> timestamps;
    GoogleMap map;
    MapView mapView;
    Boolean isPremium=false;

    /**
     * Map points of the current load in query order; cleared at the start of each loadHistory
     * call.
     */
    List<LatLng> positions = new ArrayList();
    public ArrayList<Marker> markers = new ArrayList();
    /**
     * Launcher icon decoded in loadHistory and passed as the first argument of createMarkerIcon.
     */
    Bitmap markerIcon;

    /**
     * Kept from onCreateView so the fields set from it there can be read later in onMapReady.
     */
    Bundle arguments;


    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Renders a marker image: inflates the custom marker layout, writes the name and the time in
     * white on black, sizes the view to its content, and draws it into a new ARGB bitmap. It
     * returns null when the fragment has no activity or the layout root has no background
     * drawable.
     */
    private Bitmap createMarkerIcon(Bitmap bitmap, String name, String timestamp) {
        if (getActivity() != null) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = layoutInflater.inflate(R.layout.view_custom_marker2, null);
            TextView markerName = customMarkerView.findViewById(R.id.textView2);
            markerName.setTextColor(Color.rgb(255, 255, 255));
            markerName.setBackgroundColor(Color.rgb(0, 0, 0));
            markerName.setText(name);
            TextView markerTimestamp = customMarkerView.findViewById(R.id.textView3);
            markerTimestamp.setTextColor(Color.rgb(255, 255, 255));
            markerTimestamp.setBackgroundColor(Color.rgb(0, 0, 0));
            markerTimestamp.setText(timestamp);
            // Zero is MeasureSpec.UNSPECIFIED with size 0 for both axes, so the view measures to
            // its natural content size. The later layout call and the bitmap size both use that
            // size.
            customMarkerView.measure(0, 0);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            // -1 is the ARGB int 0xFFFFFFFF. With SRC_IN the result takes the destination's alpha,
            // which is zero in a newly created bitmap, so the canvas stays transparent until the
            // background and the view are drawn.
            canvas.drawColor(-1, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            // The background is drawn first and the view's own content on top of it. A bitmap is
            // only returned on this path.
            if (drawable != null) {
                drawable.draw(canvas);
                customMarkerView.draw(canvas);
                return returnedBitmap;
            }
        }
        return null;
    }

    /**
     * Starts the help tour at step 0 with a showcase that has no target. Each time it hides,
     * onShowcaseViewDidHide moves the same ShowcaseView on to the next control.
     */
    private void showTour(View view) {
        tourStep=0;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
        builder.setStyle(R.style.CustomShowcaseTheme3);
        builder.setContentTitle(getString(R.string.historial_de_posiciones));
        builder.setContentText(getString(R.string.tour_historial_0));
        builder.setShowcaseEventListener(this);
        builder.build();
    }

    /**
     * Counts how many times the tour has been hidden: values 0 to 5 pick the next control to
     * highlight, and 6 removes the showcase's views.
     */
    int tourStep = 0;

    /**
     * Loads the chosen user's points for the day in dateText and draws them. It needs map and
     * timestamps from onMapReady and a created view. It clears the map and all three lists before
     * querying, so markers and indexes never mix two loads.
     */
    public void loadHistory(String userKey) {
        this.progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.obteniendo_informacion), true);
        this.progressDialog.show();
        this.map.clear();
        this.positions.clear();
        this.timestamps.clear();
        this.markers.clear();
        String dateString = this.dateText.getText().toString();
        Log.d("historyFragment.java", "PIDO HISTORIAL 489");
        // Decoded on each call and read by createMarkerIcon for every marker drawn by this load.
        this.markerIcon = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
        Log.d("historyFragment.java", "PIDO HISTORIAL grupo:" + UserPrefs.getInstance().getUserGroup(getContext()));
        Date date = null;
        // The day range is built by appending the first and last second to the "yyyy-MM-dd" text
        // and parsing it in the device's default time zone.
        String startText = dateString + " 00:00:00";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // On a parse failure date stays null. The error and the text that failed are sent to
            // analytics, and the query and the layout enabling below are both skipped.
            date = simpleDateFormat.parse(startText);
        } catch (ParseException e) {
            e.printStackTrace();
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("e", e.toString() + "DATE:" + startText);
            } catch (JSONException e2) {
            }
            Amplitude.getInstance().logEvent("HF_exce_formatter", jSONObject);
        }
        if (date != null) {
            // Milliseconds are turned into seconds because the stored "date" values are seconds;
            // the callback multiplies them by 1000 again. On a day without a clock change, endTime
            // is time + 86399.
            long time = date.getTime() / 1000;
            Log.d("historyFragment.java", "inicio i:" + time);
            String endText = dateString + " 23:59:59";
            try {
                date = simpleDateFormat.parse(endText);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long endTime = date.getTime() / 1000;
            Log.d("historyFragment.java", "---fin i:" + endTime);
            // orderByChild("date") with startAt and endAt keeps children whose date lies in the
            // range, both ends included. addListenerForSingleValueEvent reads the result once
            // instead of staying subscribed.
            this.databaseReference.child("groups-locations-by-user").child(UserPrefs.getInstance().getUserGroup(getContext())).child(userKey).orderByChild("date").endAt(endTime).startAt(time).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("historyFragment.java", "getUser:onCancelled", databaseError.toException());
                    HistoryFragment.this.progressDialog.dismiss();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The result can arrive after the fragment has been detached. A null context
                    // then skips all drawing and dialog work.
                    if (HistoryFragment.this.getContext() != null) {
                        JSONObject jSONObject = new JSONObject();
                        try {
                            // Only the length of the snapshot's string form is logged as the
                            // event's size, not the data itself.
                            jSONObject.put("size", dataSnapshot.toString().length());
                        } catch (JSONException e) {
                        }
                        Amplitude.getInstance().logEvent("HF_FBDB_2", jSONObject);
                        Log.d("historyFragment.java", "CONSUMOFBDB  FBDBTR HF_FBDB_2");
                        // Runs before any marker is drawn; the method's body is empty here.
                        HistoryFragment.this.onLocationsLoaded();
                        Log.d("historyFragment.java", "Location count:" + dataSnapshot.getChildrenCount());
                        Log.d("historyFragment.java", "Location dataSnapshot.toString():" + dataSnapshot.toString());
                        // With no children, the user sees two toasts and a dialog whose help
                        // button opens the support page. The progress dialog is dismissed first so
                        // it does not stay over the dialog.
                        if (dataSnapshot.getChildrenCount() == 0) {
                            HistoryFragment.this.progressDialog.dismiss();
                            Toasty.info(HistoryFragment.this.getContext(), HistoryFragment.this.getString(R.string.no_hay_posiciones_guardadas), 1, true).show();
                            Toasty.info(HistoryFragment.this.getContext(), HistoryFragment.this.getString(R.string.to_be_able_to_see_locations_history), 1, true).show();
                            DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Amplitude.getInstance().logEvent("CodeActivity_FAQ");
                                    Log.d("historyFragment.java", "buttonFAQ.........................");
                                    Toasty.info(HistoryFragment.this.getContext(), HistoryFragment.this.getString(R.string.un_momento_por_favor), 1, true).show();
                                    Toasty.info(HistoryFragment.this.getContext(), HistoryFragment.this.getString(R.string.un_momento_por_favor), 1, true).show();
                                    Toasty.info(HistoryFragment.this.getContext(), HistoryFragment.this.getString(R.string.un_momento_por_favor), 1, true).show();
                                    Intent intent = new Intent(HistoryFragment.this.getActivity(), FaqActivity.class);
                                    Bundle bundle = new Bundle();
                                    // The page path includes the device's default language code,
                                    // and it is passed to FaqActivity through the "url" extra.
                                    String url = "http://locator-app.example/" + Locale.getDefault().getLanguage() + "/support/";
                                    bundle.putString("url", url);
                                    Log.d("historyFragment.java", "mando->" + url);
                                    intent.putExtras(bundle);
                                    HistoryFragment.this.startFragmentActivity(HistoryFragment.this,intent);
                                }
                            };
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            };
                            // A dialog is only built while the host activity is not finishing;
                            // otherwise the case is only logged.
                            if (!HistoryFragment.this.getActivity().isFinishing()) {
                                new AlertDialog.Builder(HistoryFragment.this.getActivity(), R.style.AlertDialogTheme)
                                        .setTitle(HistoryFragment.this.getString(R.string.no_hay_posiciones_guardadas))
                                        .setMessage(HistoryFragment.this.getString(R.string.to_be_able_to_see_locations_history))
                                        .setPositiveButton(HistoryFragment.this.getString(R.string.help), helpListener)
                                        .setNegativeButton(HistoryFragment.this.getString(R.string.ok), okListener).show();
                            } else {
                                Log.d("historyFragment.java", "onResume()  !((Activity) .this).isFinishing()");
                            }
                        } else {
                            // A one-based counter: it labels the markers and gives the list index
                            // i - 1. It advances once for each marker drawn.
                            int i = 1;
                            LatLngBounds.Builder builder = null;
                            // Children of an ordered query come back in "date" order, so marker
                            // numbers, list indexes and seek bar steps all follow time.
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                if (builder == null) {
                                    builder = new LatLngBounds.Builder();
                                }
                                // Each record is read as a map with string "lat", "lng", "acu" and
                                // "username", and a numeric "date". A value stored with another
                                // type makes the cast throw.
                                Map map = (Map) child.getValue();
                                String lat = (String) map.get("lat");
                                String lng = (String) map.get("lng");
                                String accuracy = (String) map.get("acu");
                                String username = (String) map.get("username");
                                child.getKey();
                                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                                // Inserting at i - 1 appends each point after the previous one,
                                // and timestamps gets the matching time at the same index.
                                HistoryFragment.this.positions.add(i - 1, latLng);
                                SimpleDateFormat simpleDateFormat =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Calendar instance =  Calendar.getInstance();
                                // The date in seconds is multiplied by 1000 to give milliseconds,
                                // then formatted in the default time zone.
                                instance.setTimeInMillis(((Long) map.get("date")).longValue() * 1000);
                                String format =simpleDateFormat.format(instance.getTime());
                                HistoryFragment.this.timestamps.add(i - 1, format);
                                if (HistoryFragment.this.getActivity() != null) {
                                    // A record that has an "est" entry is labelled as parked with
                                    // its ordinal. Every other record is labelled with the ordinal
                                    // alone.
                                    if (map.get("est") != null) {
                                        Log.d("historyFragment.java", "ESTACIONADO::::::::>>>" + i);
                                        GoogleMap googleMap = HistoryFragment.this.map;
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.position(latLng);
                                        // The title shows the full timestamp and the accuracy in
                                        // metres, for example "… 14:05:33 +-12m ".
                                        markerOptions.title(format + " +-" + accuracy + "m ");
                                        // The short time on the icon is the hour and the minute
                                        // taken from the time part of format. For example,
                                        // "14:05:33" gives "14:05".
                                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(HistoryFragment.this.createMarkerIcon(HistoryFragment.this.markerIcon, HistoryFragment.this.getActivity().getResources().getString(R.string.parked) + " " + i, format.split(" ")[1].toString().split(":")[0] + ":" + format.toString().split(" ")[1].split(":")[1])));
                                        HistoryFragment.this.markers.add(googleMap.addMarker(markerOptions));
                                    } else {
                                        Log.d("historyFragment.java", "NORMAL::::::::>>>" + i + " -->" + child.getKey() + "-->" + map.toString());
                                        GoogleMap googleMap2 = HistoryFragment.this.map;
                                        MarkerOptions markerOptions2 = new MarkerOptions();
                                        markerOptions2.position(latLng);
                                        markerOptions2.title(format + " +-" + accuracy + "m ");
                                        markerOptions2.icon(BitmapDescriptorFactory.fromBitmap(HistoryFragment.this.createMarkerIcon(HistoryFragment.this.markerIcon, String.valueOf(i), format.split(" ")[1].toString().split(":")[0] + ":" + format.split(" ")[1].toString().split(":")[1])));
                                        HistoryFragment.this.markers.add(googleMap2.addMarker(markerOptions2));
                                    }
                                    i++;
                                }
                                // Every point is added to the bounds, so the camera fit covers all
                                // of them.
                                builder.include(latLng);
                            }
                            // After n markers i equals n + 1, so the bar's max is n + 1. For
                            // example, 3 points give a max of 4. Progress 3 and 4 are then both
                            // clamped by the listener to index 2.
                            HistoryFragment.this.seekBar.setMax(i);
                            LatLngBounds bounds = builder.build();
                            int widthPixels = HistoryFragment.this.getResources().getDisplayMetrics().widthPixels;
                            int heightPixels = HistoryFragment.this.getResources().getDisplayMetrics().heightPixels;
                            double width = (double) widthPixels;
                            Double.isNaN(width);
                            // The padding is 20% of the screen width, but never under 150 px. A
                            // width of 1080 gives 216, and a width of 600 gives 120, which is
                            // raised to 150.
                            int padding = (int) (width * 0.2d);
                            if (padding < 150) {
                                padding = 150;
                            }
                            // Passing the screen width and height lets newLatLngBounds build the
                            // update without waiting for the map's own layout size.
                            HistoryFragment.this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, widthPixels, heightPixels, padding));
                            HistoryFragment.this.progressDialog.dismiss();
                        }
                    }
                }
            });
            // The layouts are enabled as soon as the query is sent, not when its result comes
            // back.
            this.firstLayout = (LinearLayout) getView().findViewById(R.id.ll1);
            this.firstLayout.setEnabled(true);
            this.secondLayout = (LinearLayout) getView().findViewById(R.id.ll2);
            this.secondLayout.setEnabled(true);
        }
    }

    /**
     * The same message is queued twice, so it stays on screen for two toast periods in a row.
     */
    public void showMessage(String msg) {
        Toasty.info(getContext(), msg, 1, true).show();
        Toasty.info(getContext(), msg, 1, true).show();
    }

    /**
     * The host activity must implement OnHistoryInteractionListener; any other host makes the
     * attach throw a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHistoryInteractionListener) {
            this.listener = (OnHistoryInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    /**
     * Dispatches all five buttons by view id. The hour buttons are ignored until onMapReady has
     * set seekBar.
     */
    @Override
    public void onClick(View view) {
        if (this.seekBar != null) switch (view.getId()) {
            // The next point is clamped to the bar's max. setProgress calls onProgressChanged only
            // when the value changes, and that listener then moves the camera.
            case R.id.button_masi:
                Integer num = this.hourOffset;
                this.hourOffset = Integer.valueOf(num.intValue() + 1);
                if (this.hourOffset.intValue() > this.seekBar.getMax()) {
                    this.hourOffset = Integer.valueOf(this.seekBar.getMax());
                }
                this.seekBar.setProgress(this.hourOffset.intValue());
                break;
            // Steps back one point and never below 0, which is the first loaded point.
            case R.id.button_menosi:
                Integer num2 = this.hourOffset;
                this.hourOffset = Integer.valueOf(num2.intValue() - 1);
                if (this.hourOffset.intValue() < 0) {
                    this.hourOffset = Integer.valueOf(0);
                }
                this.seekBar.setProgress(this.hourOffset.intValue());
                break;
        }
        // Position 0 of the spinner is the prompt, so refreshing needs a real user. For a real
        // user it sends the "intentAvisos" local broadcast, stores the "habilitoMostrarAD" value
        // and loads the key at the same position.
        if (view.getId() == R.id.button_refresh && this.userSpinner != null) {
            if (this.userSpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(getContext(), getString(R.string.debe_elegir_un_usuario), 1).show();
            } else {
                showMessage(getString(R.string.un_momento_por_favor));
                if (this.userSpinner.getSelectedItemPosition() <= this.userKeys.size() && this.userSpinner.getSelectedItemPosition() >= 0) {
                    Intent intent = new Intent("intentAvisos");
                    intent.putExtra("emisor", "historyFragment_Boton_Refrescar");
                    Amplitude.getInstance().logEvent("historyFragment_Boton_Refrescar");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    new LocatorDataStore().escribirComun(getContext(), "habilitoMostrarAD", "ok");
                    loadHistory((String) this.userKeys.get(this.userSpinner.getSelectedItemPosition()));
                } else {
                    Toast.makeText(getContext(), getString(R.string.debe_elegir_un_usuario), 1).show();
                    Toasty.error(getContext().getApplicationContext(), "error hF943", 1, true).show();
                }
            }
        }
        // The decrement is applied first and then clamped. The date text only moves back when the
        // new offset is inside the limit. For example, a non-premium user at -2 goes to -3, is
        // clamped back to -2, BillingActivity opens and the date stays the same.
        if (view.getId() == R.id.button_menos) {
            this.dayOffset = Integer.valueOf(this.dayOffset.intValue() - 1);
            Log.d("historyFragment.java", "offsetDias:" + this.dayOffset);
            Boolean bool = Boolean.valueOf(false);
            if (this.isPremium.booleanValue()) {
                Log.d("historyFragment.java", "ES PREMIUM");
                if (this.dayOffset.intValue() < -14) {
                    this.dayOffset = Integer.valueOf(-14);
                } else {
                    bool = Boolean.valueOf(true);
                }
            } else {
                Log.d("historyFragment.java", "NO ES PREMIUM");
                if (this.dayOffset.intValue() < -2) {
                    Log.d("historyFragment.java", "offerPremiumActivity");
                    this.dayOffset = Integer.valueOf(-2);
                    startFragmentActivity(this,new Intent(getActivity(), BillingActivity.class));
                } else {
                    bool = Boolean.valueOf(true);
                }
            }
            if (bool.booleanValue()) {
                String dateString = this.dateText.getText().toString();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar instance = Calendar.getInstance();
                try {
                    instance.setTime(simpleDateFormat.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Field 5 is Calendar.DATE. add() rolls over the month and the year, so
                // "2020-03-01" minus one day gives "2020-02-29".
                instance.add(5, -1);
                this.dateText.setText( new SimpleDateFormat("yyyy-MM-dd").format(instance.getTime()));
            }
        }
        // An offset of 0 means today, so nothing moves forward past it. Only the date text changes
        // here; new points are loaded only by the refresh button.
        if (view.getId() == R.id.button_mas) {
            if (this.dayOffset.intValue() == 0) {
                Log.d("historyFragment.java", "TOPE->offsetDias:" + this.dayOffset);
                return;
            }
            this.dayOffset = Integer.valueOf(this.dayOffset.intValue() + 1);
            Log.d("historyFragment.java", "offsetDias:" + this.dayOffset);
            String dateString2 = this.dateText.getText().toString();
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            Calendar instance2 =  Calendar.getInstance();
            try {
                instance2.setTime(simpleDateFormat2.parse(dateString2));
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
            instance2.add(5, 1);
            this.dateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(instance2.getTime()));
            Log.d("historyFragment.java", "SP:" + this.userSpinner.getSelectedItemPosition());
        }
    }

    /**
     * The premium flag comes from the "LOCATOR" preferences in mode 0 (MODE_PRIVATE). It sets how
     * far back the day buttons may go.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.isPremium = Boolean.valueOf(getContext().getSharedPreferences("LOCATOR", 0).getBoolean("premium", false));
        MapsInitializer.initialize(getContext());
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Inflates the layout and wires the buttons. It shows today's date with dayOffset at 0 and
     * disables the two layouts until a load. It also records whether a "uid" was requested through
     * the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String format;
        View inflate = layoutInflater.inflate(R.layout.fragment_history, viewGroup, false);
        ((FloatingActionButton) inflate.findViewById(R.id.ayudaHF)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HistoryFragment.this.showTour(HistoryFragment.this.getView());
                Log.d("historyFragment.java", "Ayuda");
            }
        });
        this.refreshButton = (Button) inflate.findViewById(R.id.button_refresh);
        this.minusDayButton = (Button) inflate.findViewById(R.id.button_menos);
        this.minusDayButton.setOnClickListener(this);
        this.plusDayButton = (Button) inflate.findViewById(R.id.button_mas);
        this.plusDayButton.setOnClickListener(this);
        this.minusHourButton = (Button) inflate.findViewById(R.id.button_menosi);
        this.minusHourButton.setOnClickListener(this);
        this.plusHourButton = (Button) inflate.findViewById(R.id.button_masi);
        this.plusHourButton.setOnClickListener(this);
        this.dateText = (TextView) inflate.findViewById(R.id.fecha);
        format = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        this.dateText.setText(format);
        this.dayOffset = Integer.valueOf(0);
        this.refreshButton.setOnClickListener(this);
        this.firstLayout = (LinearLayout) inflate.findViewById(R.id.ll1);
        this.firstLayout.setEnabled(false);
        this.secondLayout = (LinearLayout) inflate.findViewById(R.id.ll2);
        this.secondLayout.setEnabled(false);
        this.arguments = getArguments();
        if (this.arguments == null) {
            Log.d("xxxxy", "uid--------------------->NADA!!!!!");
            this.hasRequest =  Boolean.FALSE;
        } else {
            Log.d("xxxxy", "uid--------------------->" + this.arguments.getString("uid"));
            this.hasRequest =  Boolean.TRUE;
            this.requestUid = this.arguments.getString("uid");
        }
        return inflate;
    }

    /**
     * The MapView needs its lifecycle forwarded by hand. The pending Picasso request for
     * iconTarget is also cancelled so it cannot fire after the map is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mapView.onDestroy();
        Picasso.get().cancelRequest(this.iconTarget);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called from loadHistory's success callback before any marker is drawn; its body is empty.
     */
    public void onLocationsLoaded() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    /**
     * The MapView is resumed before the fragment's own onResume call.
     */
    @Override
    public void onResume() {
        this.mapView.onResume();
        super.onResume();
    }

    /**
     * The MapView is created with no saved state and resumed at once. getMapAsync later calls
     * onMapReady with this fragment as the callback.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.mapView = (MapView) view.findViewById(R.id.map);
        if (this.mapView != null) {
            this.mapView.onCreate(null);
            this.mapView.onResume();
            this.mapView.getMapAsync(this);
        }
    }

    /**
     * Keeps the map and turns on the my-location layer when fine location is granted. It builds
     * the spinner lists and the seek bar listener, and loads a requested user. Without the
     * permission it opens NoPermissionsActivity but still finishes this setup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        this.map = googleMap;
        // Runtime permissions apply above API 22, so on older versions the location layer is
        // enabled without a check.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != 0 && Build.VERSION.SDK_INT > 22) {
            Log.d("historyFragment", "NO TIENE PERMISOS");
            startFragmentActivity(this,new Intent(getActivity(), NoPermissionsActivity.class));
        } else {
            Log.d("historyFragment", "TIENE PERMISOS");
            this.map.setMyLocationEnabled(true);
        }
        this.userSpinner = (Spinner) getView().findViewById(R.id.usuario);
        // New lists are made here, each starting with the prompt at index 0, so loadHistory cannot
        // run before this point.
        this.usernames = new ArrayList();
        this.usernames.add(0, getString(R.string.elija_un_usuario));
        this.userKeys = new ArrayList();
        this.timestamps = new ArrayList();
        this.userKeys.add(0, getString(R.string.elija_un_usuario));
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
        // The group node is read once. Each child key becomes a user key, and its "username"
        // becomes the spinner label at the same index, starting from 1.
        this.databaseReference.child("groups").child(UserPrefs.getInstance().getUserGroup(getContext())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("historyFragment.java", "writeNewUser 2");
                Log.w("historyFragment.java", "getUser:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FragmentActivity activity = HistoryFragment.this.getActivity();
                // Skipped when the fragment is no longer added or has no activity. An empty group
                // leaves the spinner without an adapter.
                if (HistoryFragment.this.isAdded() && activity != null) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("size", dataSnapshot.toString().length());
                    } catch (JSONException e) {
                    }
                    Amplitude.getInstance().logEvent("HF_FBDB_1", jSONObject);
                    Log.d("historyFragment.java", "CONSUMOFBDB  FBDBTR HF_FBDB_1");
                    Log.d("historyFragment.java", "Members:" + dataSnapshot.getChildrenCount());
                    Log.d("historyFragment.java", "Eventos dataSnapshot.toString():" + dataSnapshot.toString());
                    if (dataSnapshot.getChildrenCount() != 0) {
                        Integer num = 1;
                        for (DataSnapshot member : dataSnapshot.getChildren()) {
                            Map map = (Map) member.getValue();
                            Log.d("historyFragment.java", "1 key->" + member.getKey());
                            String username = (String) map.get("username");
                            HistoryFragment.this.usernames.add(num.intValue(), username);
                            Log.d("historyFragment.java", "2");
                            HistoryFragment.this.userKeys.add(num.intValue(), member.getKey());
                            Integer next = Integer.valueOf(num.intValue() + 1);
                            num = next;
                        }
                        Log.d("historyFragment.java", "3");
                        ArrayAdapter arrayAdapter = new ArrayAdapter(HistoryFragment.this.getContext(), android.R.layout.simple_spinner_dropdown_item, HistoryFragment.this.usernames);
                        Log.d("historyFragment.java", "4");
                        HistoryFragment.this.userSpinner.setAdapter(arrayAdapter);
                        Log.d("historyFragment.java", "5");
                    }
                }
            }
        });
        // Selecting an item does nothing by itself; the selection is read only when refresh is
        // pressed.
        this.userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.seekBar = (SeekBar) getView().findViewById(R.id.seekBar);
        this.hourText = (TextView) getView().findViewById(R.id.textViewHora);
        // Maps bar progress to a point index, shows its timestamp and zooms the camera to it at
        // level 15. hourOffset follows the clamped index.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int position = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                this.position = i;
                HistoryFragment.this.hourOffset = Integer.valueOf(i);
                Log.d("historyFragment.java", "progress:" + this.position);
                // Progress at or past the list size is clamped to the last index. For example,
                // with 3 points, progress 4 shows index 2.
                if (this.position >= HistoryFragment.this.timestamps.size()) {
                    this.position = HistoryFragment.this.timestamps.size() - 1;
                    HistoryFragment.this.hourOffset = Integer.valueOf(this.position);
                    Log.d("historyFragment.java", "!!!!progress:" + this.position);
                }
                // With no loaded points there is nothing to show, so the offset goes back to 0 and
                // the user is asked to choose a user.
                if (HistoryFragment.this.timestamps.size() == 0) {
                    HistoryFragment.this.hourOffset = Integer.valueOf(0);
                    Toast.makeText(HistoryFragment.this.getContext(), HistoryFragment.this.getString(R.string.debe_elegir_un_usuario), 1).show();
                    return;
                }
                HistoryFragment.this.hourText.setText((CharSequence) HistoryFragment.this.timestamps.get(this.position));
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target((LatLng) HistoryFragment.this.positions.get(this.position));
                builder.zoom(15.0f);
                CameraPosition cameraPosition = builder.build();
                HistoryFragment.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A user requested through the arguments is loaded here, once the map, the lists and the
        // seek bar are all set.
        if (this.hasRequest.booleanValue()) {
            Log.d("historyFragment.java", "hayPedido:" + this.requestUid);
            loadHistory(this.requestUid);
            return;
        }
        Log.d("historyFragment.java", "NO hayPedido:");
    }

    /**
     * A Picasso target kept in a field, because Picasso holds targets only weakly. On a loaded
     * bitmap it adds a marker with fixed coordinates and text, then moves the camera to fit every
     * marker in the list with 150 px padding.
     */
    private Target iconTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            String str = "pepe4";
            LatLng latLng = new LatLng(-34.5813433d, -58.4110741d);
            GoogleMap googleMap = HistoryFragment.this.map;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title(str);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            markerOptions.snippet("pepe4");
            Marker marker = googleMap.addMarker(markerOptions);
            HistoryFragment.this.markers.add(marker);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker existing : HistoryFragment.this.markers) {
                builder.include(existing.getPosition());
            }
            LatLngBounds bounds = builder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 150);
            HistoryFragment.this.map.moveCamera(cameraUpdate);
        }

        @Override
        public void onBitmapFailed(Exception exception, Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    /**
     * Each hide moves the same showcase on to the next control: the user spinner, then the minus
     * and plus day buttons, refresh, the seek bar and the help button. It reshows the showcase
     * each time. At step 6 it removes the views, and the counter advances after every hide.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("historyFragment.java", "paso:" + this.tourStep);
        if (this.tourStep == 0) {
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentTitle(getString(R.string.tour_historial_t1));
            showcaseView.setContentText(getString(R.string.tour_historial_1));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.usuario)));
            showcaseView.show();
        }
        if (this.tourStep == 1) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t2));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_2));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.button_menos)));
            showcaseView.show();
        }
        if (this.tourStep == 2) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t3));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_3));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.button_mas)));
            showcaseView.show();
        }
        if (this.tourStep == 3) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t4));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_4));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.button_refresh)));
            showcaseView.show();
        }
        if (this.tourStep == 4) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t5));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_5));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.seekBar)));
            showcaseView.show();
        }
        if (this.tourStep == 5) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }
        if (this.tourStep == 6) {
            showcaseView.removeAllViews();
        }
        this.tourStep++;
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    /**
     * Logs through the SafeDK Logger, then starts the intent from the given fragment. A null
     * intent is ignored.
     */
    public static void startFragmentActivity(Fragment context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        context.startActivity(intent);
    }

    /**
     * Has no methods; the host activity only needs to implement it to pass the check in onAttach.
     */
    public interface OnHistoryInteractionListener {
    }
}
