/*
 * Loads the latest group events from Firebase Realtime Database into a list, and runs a short help
 * tour. onCreateView inflates the layout, wires the help button and calls loadEvents. loadEvents
 * makes one read of the last 50 children under "groups-events"/<user group>, turns each child's
 * map into a HistoryEntry, sorts them with TimestampComparator and binds them through an
 * EventsAdapter. The fragment is also the ShowcaseView listener, and tourStep counts how many
 * times the showcase has hidden, which decides what the next hide does.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ar.com.garveto.emobi.locator.EventsAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.HistoryEntry;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment implements com.github.amlcurran.showcaseview.OnShowcaseEventListener {

    /**
     * Both are assigned in loadEvents; the async callback fills events, and the click listener
     * reads the same list by position, so the adapter and the listener share one list.
     */
    ListView eventsListView;
    ArrayList<HistoryEntry> events;
    private final String tag = EventsFragment.class.getName();
    private static EventsAdapter adapter;
    private com.google.firebase.database.DatabaseReference databaseReference;

    /**
     * Shows the given text as a long Toasty info toast; loadEvents calls it before starting the
     * database read.
     */
    public void showProgress(String str){
        es.dmoral.toasty.Toasty.info(getContext(), str, Toast.LENGTH_LONG, true).show();
        es.dmoral.toasty.Toasty.info(getContext(), str, Toast.LENGTH_LONG, true).show();

    }
    public  void hideProgress(){

    }
    /**
     * Must get the inflated view, because it looks up eventsLV there. The read happens once, so
     * later database changes do not reach the list.
     */
    private void loadEvents(View view) {
        eventsListView = (ListView) view.findViewById(R.id.eventsLV);
        events = new ArrayList<HistoryEntry>();
        databaseReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        showProgress(getString(R.string.un_momento_por_favor));

        // Without an orderBy call, limitToLast(50) keeps the last 50 children in key order; the
        // group id comes from UserPrefs for the current activity.
        databaseReference.child("groups-events").child(UserPrefs.getInstance().getUserGroup(getActivity())).limitToLast(50).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(final com.google.firebase.database.DataSnapshot snapshot) {

                    JSONObject jo = new JSONObject();
                    try {
                        // The logged size is the character length of the snapshot's string form,
                        // not the byte size of the stored data.
                        jo.put("size",snapshot.toString().length());
                    } catch (JSONException e) {
                        // the size is only informational, a failure is ignored
                    }
                com.amplitude.api.Amplitude.getInstance().logEvent("RSS_EV_1", jo);
                Log.d(tag, "CONSUMOFBDB  FBDBTR RSS_EV_1");

                hideProgress();
                Log.d(tag, "Eventos:" +snapshot.getChildrenCount());
                // An empty snapshot skips parsing and sorting, but the adapter below is still set,
                // with the empty list.
                if (snapshot.getChildrenCount() != 0L) {
                    for (com.google.firebase.database.DataSnapshot equipoSnapshot : snapshot.getChildren()) {
                        // Each child is read as a Map by key. The date is passed through toString
                        // before Long.parseLong, so a stored number and a numeric string both
                        // parse; a missing date throws a NullPointerException, and non-numeric
                        // text throws a NumberFormatException.
                        Map map = (Map) equipoSnapshot.getValue();
                        String userId = (String) map.get("userid");
                        events.add(new HistoryEntry(
                                (String) map.get("userid"),
                                Long.parseLong(map.get("date").toString()),
                                (String) map.get("group"),
                                (String) map.get("type"),
                                (String) map.get("username"),
                                (String) map.get("text")));
                    }
                    Collections.sort(events, new TimestampComparator());
                }
                // The callback can arrive after the fragment is detached, when getActivity would
                // return null, so binding happens only while the fragment is added.
                if (!isAdded()){
                    Log.d(tag,"::::::::>>> isAdded()==false");
                }else
                {
                    // The adapter gets the application context rather than the activity.
                    adapter = new EventsAdapter(events, getActivity().getApplicationContext());
                    eventsListView.setAdapter(adapter);
                    eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HistoryEntry lt = events.get(position);
                        }
                    });

                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                Log.d(tag,"writeNewUser 2");
                // On cancellation the error is only logged, and the list keeps whatever adapter it
                // had before.
                Log.w(tag, "getUser:onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Reset to 0 by startTour and increased on every hide in onShowcaseViewDidHide.
     */
    int tourStep=0;

    /**
     * Builds a showcase with title and text but no target, and registers this fragment as its
     * listener so that each hide moves the tour along.
     */
    private void startTour(View view){
        tourStep = 0;

        com.github.amlcurran.showcaseview.ShowcaseView.Builder showcaseViewBuilder = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity());
        showcaseViewBuilder.setStyle(R.style.CustomShowcaseTheme3);
        showcaseViewBuilder.setContentTitle(getString(R.string.tour_eventos_t00));
        showcaseViewBuilder.setContentText(getString(R.string.tour_eventos_t0));
        showcaseViewBuilder.setShowcaseEventListener(this);

        showcaseViewBuilder.build();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_events, container, false);
         FloatingActionButton btnHelp = (FloatingActionButton) view.findViewById(R.id.ayudaHF);
         btnHelp.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 startTour(getView());
                 Log.d(tag,"Ayuda");
             }
         });

        // Runs on every view creation, so the query repeats whenever the view is recreated.
        loadEvents(view);

        return view;
    }

    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {
        Log.d(tag,"onShowcaseViewDidHide");
        Log.d(tag,"paso:"+tourStep);

        // Trace: the first hide (step 0) reuses the same showcase, points it at the help button
        // and shows it again, then tourStep becomes 1. The second hide (step 1) removes its views,
        // and tourStep becomes 2. Later hides only increment tourStep.
        if (tourStep==0){
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            // Needs getView() to be non-null, so the fragment's view must still exist when the
            // showcase hides.
            com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget(this.getView().findViewById(R.id.ayudaHF));
            showcaseView.setTarget(target);

            showcaseView.show();
        }

        if (tourStep ==1){
            showcaseView.removeAllViews();
        }
        tourStep++;

    }

    /**
     * Required by OnShowcaseEventListener; this touch event and the show event below cause no
     * action.
     */
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }
}
