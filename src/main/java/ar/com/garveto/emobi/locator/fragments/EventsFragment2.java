/*
 * Shows the locally stored event list and keeps it current. loadEvents reads events from
 * EventStore, copies them into the events field and binds a PlEventsAdapter to the list view. It
 * runs when the view is created, when onResume finds the group-change flag set in preferences, and
 * when an EventBus StringPair tagged "nuevoEvento" arrives. A "borrarEvento" message instead
 * removes matching items through the existing adapter, so loadEvents must have run first. The help
 * button starts a two-step ShowcaseView tour driven by showcaseStep.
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

import androidx.fragment.app.Fragment;

import ar.com.garveto.emobi.locator.PlEventsAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EventItem;
import ar.com.garveto.emobi.locator.models.EventStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsFragment2 extends Fragment implements OnShowcaseEventListener {

    /**
     * Logging tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String logTag = this.getClass().getName();
    /**
     * Rebuilt from scratch by every loadEvents call; onMessageEvent searches it by date to find
     * the items to delete.
     */
    ArrayList<EventItem> events;
    /**
     * Static, so it holds the adapter built most recently by any instance of this fragment;
     * onMessageEvent removes items through it.
     */
    private static PlEventsAdapter eventsAdapter;
    ListView eventList;
    int showcaseStep = 0;
    /**
     * Needs eventList already set, which onCreateView does before calling this; an empty store
     * yields an empty list and an empty adapter.
     */
    private void loadEvents(){
        events = new ArrayList<>();
        EventStore eventStore = new EventStore();
        PreferencesStore pl2PreferencesStore = new PreferencesStore();
        String grupo = pl2PreferencesStore.getGrupoActivo(getContext());
        ArrayList<Integer> idsVisibles = new ArrayList<Integer>();
        idsVisibles.clear();
        events.clear();
        ArrayList<EventItem> eventsReaded = eventStore.readEvents(getContext());

        if (eventsReaded.size() > 0) {

            for (int i = 0; i < eventsReaded.size(); i++) {
                Log.d(logTag, "listarEventos ii->" + i + " date->" + eventsReaded.get(i).getDate());
                Log.d(logTag, "listarEventos ii->" + i + " group->" + eventsReaded.get(i).getGroup());
                Log.d(logTag, "listarEventos ii->" + i + " text->" + eventsReaded.get(i).getText());
                Log.d(logTag, "listarEventos ii->" + i + " text1->" + eventsReaded.get(i).getText1());
                Log.d(logTag, "listarEventos ii->" + i + " text2->" + eventsReaded.get(i).getText2());
                Log.d(logTag, "listarEventos ii->" + i + " text3->" + eventsReaded.get(i).getText3());
                Log.d(logTag, "listarEventos ii->" + i + " Type->" + eventsReaded.get(i).getType());
                Log.d(logTag, "listarEventos ii->" + i + " Userid->" + eventsReaded.get(i).getUserId());
                Log.d(logTag, "listarEventos ii->" + i + " Username->" + eventsReaded.get(i).getUsername());

                // The date is turned into text and parsed as a long, so a stored date that is not
                // a plain integer string throws NumberFormatException here and stops the whole
                // load.
                events.add(new EventItem(
                        eventsReaded.get(i).getUserId(),
                        Long.parseLong(eventsReaded.get(i).getDate().toString()),
                        eventsReaded.get(i).getGroup(),
                        eventsReaded.get(i).getType(),
                        eventsReaded.get(i).getUsername(),
                        eventsReaded.get(i).getText(),
                        eventsReaded.get(i).getText1(),
                        eventsReaded.get(i).getText2(),
                        eventsReaded.get(i).getText3()));

            }
        }


        // The adapter needs the hosting activity's application context, so binding is skipped when
        // the fragment is not attached; events still holds the fresh copy in that case.
        if (!isAdded()) {
            Log.d(logTag, "::::::::>>> isAdded()==false");
        } else {
            eventsAdapter = new PlEventsAdapter(events, getActivity().getApplicationContext());
            eventList.setAdapter(eventsAdapter);

            eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final EventItem item = events.get(position);
            }
            });
        }


    }
    /**
     * Resets showcaseStep so each press of the help button restarts the tour at its first screen;
     * the following screens are shown from onShowcaseViewDidHide.
     */
    private void startTour(View v) {
        showcaseStep = 0;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this.getActivity());
        builder.setStyle(R.style.CustomShowcaseTheme3);
        CharSequence para = getString(R.string.tour_eventos_t00);
        builder.setContentTitle(para);
        para = getString(R.string.tour_eventos_t0);
        builder.setContentText(para);
        builder.setShowcaseEventListener(this);
        builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_eventspl, container, false);
        // Must be assigned before loadEvents runs, because loadEvents sets the adapter on this
        // list.
        eventList = rootView.findViewById(R.id.eventsLV);
        FloatingActionButton fabr = rootView.findViewById(R.id.ayudaHF);
        fabr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTour(getView());
                Log.d(logTag, "Ayuda");
            }

        });
        loadEvents();


        return rootView;
    }


    /**
     * Delivered on the main thread, and only between onStart and onStop while this fragment is
     * registered with the default bus. sp.second selects the action and sp.first carries an
     * event's date as text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair sp) {
        Log.d(logTag,"LocatorPL FlujoPL refrescarEventos onMessageEvent message->"+sp.first);
        Log.d(logTag,"LocatorPL FlujoPL refrescarEventos onMessageEvent origen->"+sp.second);
        Log.d(logTag,"refrescarEventos 1");

    if(sp.second.equalsIgnoreCase("nuevoEvento")){
        loadEvents();
    }
    if(sp.second.equalsIgnoreCase("borrarEvento")){
        Log.d(logTag,"refrescarEventos 2");
        // Compares each item's date, written as a decimal string, with sp.first ignoring case; for
        // example an item dated 12345 is removed when sp.first is "12345". The adapter is told of
        // the change after each removal.
        for(int ii=0;ii<events.size();ii++){
            if(String.valueOf(events.get(ii).getDate()).equalsIgnoreCase(sp.first)){
                eventsAdapter.remove(events.get(ii));
                eventsAdapter.notifyDataSetChanged();
            }
        }
    }
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag,"EventsFragmentPL onResume()");
        PreferencesStore preferencesStore = new PreferencesStore();
        // Another screen stores a value under this key to ask for a reload; the text "error" is
        // treated as meaning no change is pending.
        String flagCambioDeGrupoOff = preferencesStore.getComun(getActivity(),"flagCambioDeGrupoParaEventsfragmentPL");
       if(flagCambioDeGrupoOff.equalsIgnoreCase("error")){
        Log.d(logTag,"EventsFragmentPL onResume() no llamo a inicializar();");
       } else {
           Log.d(logTag,"EventsFragmentPL onResume() llamo a inicializar();");
           loadEvents();
           // Writes "error" back so the reload happens once per flag change rather than on every
           // resume.
           preferencesStore.putComun(getActivity(),"flagCambioDeGrupoParaEventsfragmentPL","error");
       }

    }
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the bus only holds this fragment while it is
        // started.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.d(logTag,"Refrescar onStop()");
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d(logTag, "onShowcaseViewDidHide");
        Log.d(logTag, "paso:" + showcaseStep);
        // First hide (step 0) reuses the same overlay to point at the help button; second hide
        // (step 1) clears the overlay's views. The counter rises on every hide, 0 to 1 to 2, so
        // later hides do nothing until startTour resets it.
        if (showcaseStep == 0) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }
        if (showcaseStep == 1) {
            showcaseView.removeAllViews();
        }
        showcaseStep++;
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
}
