/*
 * Lists the members of the user's current group from the Firebase Realtime Database. loadMembers
 * makes one single-value read of groups/<group>, turns each child into a MemberItem and binds an
 * ItemListAdapter to the list. While doing so it builds a comma-separated list of the member keys
 * and hands it to LocatorDataStore.limpiarUsuariosGuardadosNoGrupo. The read is not repeated, so
 * the list reflects the group as it was when the view was created. A help button runs a two-step
 * ShowcaseView tour tracked by showcaseStep.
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

import androidx.fragment.app.Fragment;

import ar.com.garveto.emobi.locator.ItemListAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.MemberItem;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersFragment extends Fragment implements OnShowcaseEventListener {
    private final String logTag = MembersFragment.class.getName();
    private DatabaseReference dbRef;
    ArrayList<MemberItem> members;
    /**
     * Static, so it holds the adapter built by whichever instance loaded last.
     */
    private static ItemListAdapter membersAdapter;
    ListView memberList;
    /**
     * Accumulates child keys inside the read callback, so loadMembers resets it and memberCount
     * before each request.
     */
    String groupIdsCsv = "";
    /**
     * Counts the children handled so far; zero means the next key is written without a leading
     * comma.
     */
    Integer memberCount = 0;
    int showcaseStep = 0;


    private void startTour(View v) {
        showcaseStep = 0;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this.getActivity());
        builder.setStyle(R.style.CustomShowcaseTheme3);
        CharSequence para = getString(R.string.tour_miembros_t00);
        builder.setContentTitle(para);
        para = getString(R.string.tour_miembros_00);
        builder.setContentText(para);
        builder.setShowcaseEventListener(this);
        builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        FloatingActionButton fabr = rootView.findViewById(R.id.ayudaHF);
        fabr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTour(getView());
                Log.d(logTag, "Ayuda");
            }

        });
        // Runs once per view creation; the data arrives later on the database callback, not before
        // this method returns.
        loadMembers(rootView);


        return rootView;
    }

    /**
     * Takes the root view because it looks up the list itself; the group path is read from
     * UserPrefs on each call, so a different stored group reads a different node.
     */
    private void loadMembers(View rootView){
        memberList = rootView.findViewById(R.id.eventsLV);
        members = new ArrayList<>();
        dbRef = FirebaseDatabase.getInstance().getReference();
        showLoading(getString(R.string.un_momento_por_favor));
        groupIdsCsv = "";
        memberCount = 0;
        // addListenerForSingleValueEvent delivers the whole node once and then stops listening, so
        // later changes to the group are not shown.
        dbRef.child("groups").child(UserPrefs.getInstance().getUserGroup(getActivity())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(logTag, "writeNewUser 2");
                Log.w(logTag, "getUser:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject json = new JSONObject();
                try {
                    // Uses the length of the snapshot's text form as a rough size for the
                    // analytics event; a JSONException leaves the field out and the event is still
                    // logged.
                    json.put("size", dataSnapshot.toString().length());
                } catch (JSONException e) {
                }
                Amplitude.getInstance().logEvent("MeF_FBDB_1", json);
                Log.d(logTag, "CONSUMOFBDB " + " FBDBTR MeF_FBDB_1");
                hideLoading();
                Log.d(logTag, "Members:" + dataSnapshot.getChildrenCount());
                // With no children the store cleanup is not called at all, and the adapter is set
                // on an empty list.
                if (dataSnapshot.getChildrenCount() != 0) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // Each child's value is cast to a map of strings; a child stored as a
                        // plain value rather than an object makes the field lookups below fail.
                        Map<String, String> frog = (Map<String, String>) child.getValue();
                        // For keys k1, k2, k3 the string becomes "k1", then "k1,k2", then
                        // "k1,k2,k3".
                        if (memberCount == 0) {
                            groupIdsCsv = child.getKey();
                        } else {
                            groupIdsCsv = groupIdsCsv + "," + child.getKey();
                        }
                        Log.d(logTag, " limpiarUsuariosGuardadosNoGrupo PARCIAL listaSeparadaPorComasDeIdsDeGrupo-->" + groupIdsCsv);
                        ++memberCount;
                        members.add(new MemberItem(child.getKey(), frog.get("email"), frog.get("group"), frog.get("type"), frog.get("username")));
                    }
                    LocatorDataStore locatorDataStore = new LocatorDataStore();
                    locatorDataStore.limpiarUsuariosGuardadosNoGrupo(getActivity(), groupIdsCsv);
                }

                // The callback can arrive after the fragment has left its activity; getActivity()
                // is only used when attached.
                if (!isAdded()) {
                    Log.d(logTag, "::::::::>>> isAdded()==false");
                } else {
                    membersAdapter = new ItemListAdapter(members, getActivity().getApplicationContext(), getFragmentManager());
                    memberList.setAdapter(membersAdapter);
                    memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final MemberItem item = members.get(position);
                        }
                    });
                }


            }
        });
    }

    // The title argument is ignored; the toast always shows the "please wait" text
    public void showLoading(String title) {

        Toasty.info(this.getContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

    }

    public void hideLoading() {
    }

    /**
     * Same two-step sequence as the other tour fragments: the first hide points the overlay at the
     * help button, the second clears its views, and the counter rises on every hide until
     * startTour sets it back to 0.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d(logTag, "onShowcaseViewDidHide");
        Log.d(logTag, "paso:a-" + showcaseStep);
        if (showcaseStep == 0) {
            Log.d(logTag, "paso:b-" + showcaseStep);
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }
        Log.d(logTag, "paso:c-" + showcaseStep);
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
