package ar.com.garveto.emobi.locator.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ar.com.garveto.emobi.locator.AddToDoActivity;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.TodoAdapter;
import ar.com.garveto.emobi.locator.models.MemberRecord;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TodoFragment extends Fragment implements View.OnClickListener, OnShowcaseEventListener {
    /**
     * Looked up by loadTodos, which must run before the first data callback binds an adapter to
     * it.
     */
    ListView todoList;
    /**
     * Root reference saved by loadTodos; every lifecycle method builds its path from it, so they
     * all rely on loadTodos having run in onCreateView.
     */
    private DatabaseReference dbRef;
    ArrayList<MemberRecord> todos;
    /**
     * Static, so it is shared across instances and holds the adapter from the most recent
     * callback.
     */
    private static TodoAdapter todoAdapter;
    Button addButton;
    int showcaseStep = 0;
    /**
     * The same listener object is used for every remove and add in the lifecycle methods; it stays
     * null until loadTodos assigns it.
     */
    private ValueEventListener dataListener;
    private void startTour(View v) {
        showcaseStep = 0;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this.getActivity());
        builder.setStyle(R.style.CustomShowcaseTheme3);
        CharSequence para = getString(R.string.tour_todo_t00);
        builder.setContentTitle(para);
        para = getString(R.string.tour_todo_00);
        builder.setContentText(para);
        builder.setShowcaseEventListener(this);
        builder.build();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_todo, container, false);
        // This variable is reused below for the add button, so the help listener must be set
        // before it is reassigned.
        FloatingActionButton fab = rootView.findViewById(R.id.ayudaHF);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTour(getView());
                Log.d("ToDoFragment", "Ayuda");
            }

        });
        // Registers the database listener; on first display onResume runs after this and registers
        // the same listener object again.
        loadTodos(rootView);

         // This floating button and button_add both start AddToDoActivity.
         fab = rootView.findViewById(R.id.addtodo);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AddToDoActivity.class));
                Log.d("ToDoFragment", "addtodo fab");
            }

        });
         addButton = (Button) rootView.findViewById(R.id.button_add);
        addButton.setOnClickListener(this);
        return rootView;
    }
    /**
     * Shows the given title three times in a row as long info toasts.
     */
    public void showLoading(String title) {
        Toasty.info(this.getContext(), title, Toast.LENGTH_LONG, true).show();
        Toasty.info(this.getContext(), title, Toast.LENGTH_LONG, true).show();
        Toasty.info(this.getContext(), title, Toast.LENGTH_LONG, true).show();
    }
    public void hideLoading(){
    }


    private void loadTodos(View rootView) {
        todoList = rootView.findViewById(R.id.eventsLV);
        todos = new ArrayList<>();
        dbRef = FirebaseDatabase.getInstance().getReference();
        showLoading(getString(R.string.un_momento_por_favor));
        // addValueEventListener keeps firing on every change until removed; limitToLast(60) caps
        // each snapshot at the last 60 children in the node's default ordering.
        dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getActivity())).limitToLast(60).addValueEventListener(dataListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("ToDoFragment", "writeNewUser 2");
                Log.w("ToDoFragment", "getUser:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject json = new JSONObject();
                try {
                    json.put("size", dataSnapshot.toString().length());
                } catch (JSONException e) {}
                Amplitude.getInstance().logEvent("TDF_FBDB_1", json);
                Log.d("ToDoFragment", "CONSUMOFBDB " + " FBDBTR TDF_FBDB_1");
                Log.d("ToDoFragment", "Members:" + dataSnapshot.getChildrenCount());
                hideLoading();
                // Clears the previous items and notifies the adapter from the previous callback
                // before refilling, so a second callback replaces the first one's list instead of
                // appending to it.
                if (dataSnapshot.getChildrenCount() != 0) {
                    Log.d("ToDoFragment", "dataModels.size()" + todos.size());
                    if(todos.size()>0){
                        todos.clear();
                         todoAdapter.notifyDataSetChanged();
                    }
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Map<String, String> frog = (Map<String, String>) child.getValue();
                        // created and updated pass through String.valueOf, so a missing value
                        // becomes the text "null"; the other fields are passed as they are and may
                        // be null.
                        todos.add(new MemberRecord(child.getKey(), frog.get("userEmail"), frog.get("userGroup"), frog.get("userType"), frog.get("userSubType"), frog.get("userName"), frog.get("userKey"), String.valueOf(frog.get("created")), String.valueOf(frog.get("updated")), frog.get("a"), frog.get("b"), frog.get("c"), frog.get("d"), frog.get("e"), frog.get("f"), frog.get("g"), frog.get("h"), frog.get("i"), frog.get("j")));
                    }

                    // The displayed order is the one RankComparator defines, not the order in
                    // which the snapshot delivered the children.
                    Collections.sort(todos, new RankComparator());
                } else {
                    // An empty node leaves an empty list, which the block below still binds to a
                    // new adapter.
                    todos.clear();
                }
                // A callback can arrive while the fragment is detached; getActivity() is only used
                // when attached.
                if (!isAdded()) {
                    Log.d("ToDoFragment", "::::::::>>> isAdded()==false");
                } else {
                    todoAdapter = new TodoAdapter(todos, getActivity().getApplicationContext(), getFragmentManager());
                    todoList.setAdapter(todoAdapter);
                    todoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final MemberRecord item = todos.get(position);
                        }
                    });
                }


            }
        });
    }


    /**
     * Handles only button_add; the floating addtodo button starts the same activity through its
     * own listener.
     */
    @Override
    public void onClick(View view) {


        if (view.getId() == R.id.button_add) {
            Log.d("ToDoFragment", "button_add");
            startActivity(new Intent(getActivity(), AddToDoActivity.class));

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("ToDoFragment", "onDestroyView()");

        // The path uses the group stored in UserPrefs at this moment, so it names the node the
        // listener was added to only if the group has not changed since.
        if(dataListener!=null){
            dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getContext())).removeEventListener(dataListener);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ToDoFragment", "onDestroy()");

        // Repeats the removal done in onDestroyView, so this path also calls removeEventListener.
        if(dataListener!=null){
            dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getContext())).removeEventListener(dataListener);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d("ToDoFragment", "onPause()");
        // Removes the listener while the fragment is out of the foreground; onResume adds it back.
        if(dataListener!=null){
            dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getContext())).removeEventListener(dataListener);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("ToDoFragment", "onDetach()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ToDoFragment", "onResume()");
        // Calls remove before add for the same listener object, then attaches it to the same
        // limitToLast(60) query that loadTodos uses; it does nothing before loadTodos has assigned
        // dataListener.
        if(dataListener!=null){
            dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getContext())).removeEventListener(dataListener);
            dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getContext())).limitToLast(60).addValueEventListener(dataListener);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("ToDoFragment", "onStart()");

    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("ToDoFragment", "onStop()");
        // Also removes on stop; nothing adds the listener again until onResume.
        if(dataListener!=null){
            dbRef.child("groups-todo").child(UserPrefs.getInstance().getUserGroup(getContext())).removeEventListener(dataListener);
        }
    }

    /**
     * Three screens follow the intro from startTour: the first hide points at button_add, the
     * second at the help button, and the third clears the overlay's views. showcaseStep rises on
     * every hide, 0 to 3, so further hides do nothing until startTour resets it to 0.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("ToDoFragment", "onShowcaseViewDidHide");
        Log.d("ToDoFragment", "paso:" + showcaseStep);
        if (showcaseStep == 0) {
            showcaseView.setContentTitle(getString(R.string.tour_todo_t0));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_todo_0));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.button_add)));
            showcaseView.show();
        }
        if (showcaseStep == 1) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }
        if (showcaseStep == 2) {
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
