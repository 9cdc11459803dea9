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

import c.b.a.a_2;
import c.d.a.a.f_2;
import c.d.a.a.p;
import c.d.a.a.s.b_2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import d.a.a.d_2;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersFragment extends Fragment implements f_2 {
    private final String logTag = MembersFragment.class.getName();
    private DatabaseReference dbRef;
    ArrayList<MemberItem> members;
    private static ItemListAdapter membersAdapter;
    ListView memberList;
    String groupIdsCsv = "";
    Integer memberCount = 0;
    int showcaseStep = 0;


    private void startTour(View v) {
        showcaseStep = 0;
        p.e_2 builder = new p.e_2(this.getActivity());
        builder.e(R.style.CustomShowcaseTheme3);
        CharSequence para = getString(R.string.tour_miembros_t00);
        builder.c(para);
        para = getString(R.string.tour_miembros_00);
        builder.b(para);
        builder.d(this);
        builder.a();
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
        loadMembers(rootView);


        return rootView;
    }

    /**
     * Resets groupIdsCsv and memberCount so each load builds the id list from scratch. members is
     * also new, so earlier results are dropped.
     */
    private void loadMembers(View rootView){
        memberList = rootView.findViewById(R.id.eventsLV);
        members = new ArrayList<>();
        dbRef = FirebaseDatabase.b().e();
        showLoading(getString(R.string.un_momento_por_favor));
        groupIdsCsv = "";
        memberCount = 0;
        dbRef.s("groups").s(UserPrefs.getInstance().getUserGroup(getActivity())).b(new ValueEventListener() {
            @Override
            public void a(DatabaseError databaseError) {
                Log.d(logTag, "writeNewUser 2");
                Log.w(logTag, "getUser:onCancelled", databaseError.h());
            }

            @Override
            public void b(DataSnapshot dataSnapshot) {
                JSONObject json = new JSONObject();
                try {
                    // The snapshot's string length is recorded as "size". A JSONException is
                    // swallowed, and the event is then sent with an empty object.
                    json.put("size", dataSnapshot.toString().length());
                } catch (JSONException e) {
                }
                a_2.a().E("MeF_FBDB_1", json);
                Log.d(logTag, "CONSUMOFBDB " + " FBDBTR MeF_FBDB_1");
                hideLoading();
                Log.d(logTag, "Members:" + dataSnapshot.c());
                if (dataSnapshot.c() != 0) {
                    for (DataSnapshot child : dataSnapshot.b()) {
                        Map<String, String> frog = (Map<String, String>) child.f();
                        if (memberCount == 0) {
                            // groupIdsCsv joins the child.d() values with commas and no leading
                            // comma, so keys k1, k2, k3 give "k1,k2,k3". memberCount only decides
                            // whether a comma is needed.
                            groupIdsCsv = child.d();
                        } else {
                            groupIdsCsv = groupIdsCsv + "," + child.d();
                        }
                        Log.d(logTag, " limpiarUsuariosGuardadosNoGrupo PARCIAL listaSeparadaPorComasDeIdsDeGrupo-->" + groupIdsCsv);
                        ++memberCount;
                        members.add(new MemberItem(child.d(), frog.get("email"), frog.get("group"), frog.get("type"), frog.get("username")));
                    }
                    // The local cleanup runs only in the nonzero branch, so an empty result leaves
                    // stored users untouched. cleanUsersNotInGroup receives the full comma list
                    // built above.
                    LocatorDataStore locatorDataStore = new LocatorDataStore();
                    locatorDataStore.cleanUsersNotInGroup(getActivity(), groupIdsCsv);
                }

                // getActivity() can be null when detached, so the adapter is only built while
                // attached. membersAdapter is static and shared across instances.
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

        d_2.d(this.getContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

    }

    public void hideLoading() {
    }

    /**
     * At step 0 the view is retargeted to the help button with the second text. At step 1 its
     * child views are removed. showcaseStep keeps increasing after that.
     */
    @Override
    public void x(p showcaseView) {
        Log.d(logTag, "onShowcaseViewDidHide");
        Log.d(logTag, "paso:a-" + showcaseStep);
        if (showcaseStep == 0) {
            Log.d(logTag, "paso:b-" + showcaseStep);
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new b_2(getView().findViewById(R.id.ayudaHF)));
            showcaseView.x();
        }
        Log.d(logTag, "paso:c-" + showcaseStep);
        if (showcaseStep == 1) {
            showcaseView.removeAllViews();
        }
        showcaseStep++;
    }

    @Override
    public void k(p showcaseView) {

    }

    @Override
    public void q(p showcaseView) {

    }

    @Override
    public void e(MotionEvent motionEvent) {

    }
}
