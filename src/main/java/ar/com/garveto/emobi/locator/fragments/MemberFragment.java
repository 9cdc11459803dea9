/*
 * Shows one group member's profile, passed in through the fragment arguments, and lets a signed-in
 * owner rename the member, change its subtype or remove it from the group in Firebase Realtime
 * Database. onCreateView copies the arguments into fields, sets button visibility from the
 * signed-in user's type, and routes every button to the single onClick handler, which branches on
 * the view id. onActivityCreated then fills the text views and the token status. The preset avatar
 * is stored per member key in LocatorDataStore as "100" to "500" or "error", and updateImages
 * redraws both image views from it after each change. Each database path is keyed by the group
 * read from UserPrefs plus the member key.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.ConfigStore;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for every button and as the showcase event listener that showHelp
 * registers, so the four showcase callbacks must exist even though they do nothing.
 */
public class MemberFragment extends Fragment implements View.OnClickListener, com.github.amlcurran.showcaseview.OnShowcaseEventListener {
    /**
     * Log tag shared by every Log call in this class, including the usage-trace lines.
     */
    private final String tag = MemberFragment.class.getName();
    Button userButton, childButton, maidButton, deleteButton, changeNameButton;

    ImageView image, pickImage;
    TextView userNameText, emailText, typeText;
    Bundle arguments;
    /**
     * Copied from the fragment arguments in onCreateView; key is the member id used both in every
     * database path and as the LocatorDataStore key for avatar and token state.
     */
    String username, email, type, subtype, key;
    TextView tokenStatusText;
    /**
     * Root database reference, fetched again at the start of every click and again inside the
     * delete confirmation.
     */
    private DatabaseReference database;
    /**
     * Per-member stored configuration loaded from ConfigStore and keyed by member key; only
     * updateUI reads it.
     */
    HashMap<String, Object> settings = new HashMap<>();
    EditText nameField;

    @Override
    public void onClick(View v) {

        // Every branch below writes relative to this root reference, so it has to be set before
        // any branch runs.
        database = FirebaseDatabase.getInstance().getReference();


        // Steps the preset avatar one place forward: "error" (no preset) becomes "100", "100" to
        // "400" each move up one, and "500" stays at the top.
        if(v.getId()==R.id.mas){
            LocatorDataStore dataStore = new LocatorDataStore();
            String data = dataStore.readAvatar(getActivity().getApplication().getBaseContext(),this.key);
            if(data.equalsIgnoreCase("error") ){
                data = "100";
            } else if (!data.equalsIgnoreCase("500")){
                data = data.equalsIgnoreCase("400") ? "500" : data;
                data = data.equalsIgnoreCase("300") ? "400" : data;
                data = data.equalsIgnoreCase("200") ? "300" : data;
                data = data.equalsIgnoreCase("100") ? "200" : data;
            }
            dataStore.saveAvatar(getActivity().getApplication().getBaseContext(),this.key,data,false);
            updateImages();
        }

        // Steps the preset avatar one place back: "100" becomes "error", which makes updateImages
        // show the stored photo again, and "error" stays as it is.
        if(v.getId()==R.id.menos){
            LocatorDataStore dataStore = new LocatorDataStore();
            String data = dataStore.readAvatar(getActivity().getApplication().getBaseContext(),this.key);
            if(data.equalsIgnoreCase("error") ){
                // already below the first preset avatar: value stays as read
            } else {
                data = data.equalsIgnoreCase("100")? "error" : data;
                data = data.equalsIgnoreCase("200")? "100" : data;
                data = data.equalsIgnoreCase("300")? "200" : data;
                data = data.equalsIgnoreCase("400")? "300" : data;
                data = data.equalsIgnoreCase("500")? "400" : data;
            }
            dataStore.saveAvatar(getActivity().getApplication().getBaseContext(),this.key,data,false);
            updateImages();
        }


        // Renames the member. An empty field only shows an error, and one exact literal value is
        // accepted without any write or message.
        if(v.getId()==R.id.change_name){
            if (nameField.getText().toString().length()==0) {
                nameField.setError(getString(R.string.entre_nuevo_nombre_aqui));
            }else{
                if(nameField.getText().toString().equalsIgnoreCase("750920")){
                }else{
                    // split drops trailing empty strings, so "Ana Paz" gives 2 parts and is
                    // accepted, "Ana Paz " also gives 2, "Ana de Paz" gives 3 and is rejected, and
                    // "Ana  Paz" with a double space gives ["Ana","","Paz"], 3 parts, and is
                    // rejected too.
                    if(!(nameField.getText().toString().split(" ").length>2)){
                        com.amplitude.api.Amplitude.getInstance().logEvent("MF_FBDBW_1");
                        Log.d(tag,"CONSUMOFBDB"+"  "+"FBDBTW"+" "+"MF_FBDBW_1");
                        // The name is written to both the group member node and the group location
                        // node so that each list shows the new name.
                        database.child("groups")
                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                .child(this.key)
                                .child("username")
                                .setValue(nameField.getText().toString());
                        Log.d(tag,"nombre en grupo-->esteType:"+this.type);
                        database.child("groups-location")
                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                .child(this.key)
                                .child("username")
                                .setValue(nameField.getText().toString(), new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                                        System.out.println("nombre en grupo-->Error = " + error);
                                    }
                                });
                        // Only an owner member also has its name under the top-level users node,
                        // keyed by the same member key.
                        if(this.type.equalsIgnoreCase("owner")){
                            Log.d(tag,"nombre en grupo-->esteTypeOK:"+this.type+" esteKey:"+this.key+" n:"+nameField.getText().toString());
                            database.child("users")
                                    .child(this.key)
                                    .child("username")
                                    .setValue(nameField.getText().toString(), new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                                            System.out.println("nombre en grupo-->Error = " + error);
                                        }
                                    });
                            com.amplitude.api.Amplitude.getInstance().logEvent("MF_FBDBW_2");
                            Log.d(tag,"CONSUMOFBDB"+"  "+"FBDBTW"+" "+"MF_FBDBW_2");
                            Log.d(tag,"nombre en grupo-->esteTypeOK:"+this.type+" esteKey:"+this.key+" n:"+nameField.getText().toString());
                        }
                        // Shown as soon as the writes are queued. setValue is asynchronous, so
                        // this message doesn't confirm that they reached the server.
                        Toast.makeText(getActivity(), getString(R.string.hecho) , Toast.LENGTH_LONG).show();
                    }else{
                        nameField.setError(getString(R.string.solo_puede_tener_un_espacio));
                    }

                }
            }
        }

        // Each help button opens a showcase overlay with its own title and text; see showHelp.
        if(v.getId()==R.id.help_accept_as_user){
            showHelp(getString(R.string.help_accept_as_user_t), getString(R.string.help_accept_as_user_c));
        }

        if(v.getId()==R.id.help_accept_as_child){
            showHelp(getString(R.string.help_accept_as_child_t), getString(R.string.help_accept_as_child_c));
        }

        if(v.getId()==R.id.help_accept_as_maid){
            showHelp(getString(R.string.help_accept_as_maid_t), getString(R.string.help_accept_as_maid_c));
        }

        // Makes the member a plain user. The full member map is written to groups/<group>/<key>,
        // and setValue replaces that whole node with exactly these five fields. The same map goes
        // into the users subtype list, and the key is removed from the child and maid lists, so
        // the member sits in only one of the three subtype lists.
        if(v.getId()==R.id.configurarComoUser){
            Map<String, Object> configuracionUser= new HashMap<>();

            configuracionUser.put("email", this.email);
            configuracionUser.put("group", UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()));
            configuracionUser.put("type", "user");
            configuracionUser.put("subtype", "user");
            configuracionUser.put("username", this.username);

            com.amplitude.api.Amplitude.getInstance().logEvent("MF_FBDBW_3");
            Log.d(tag,"CONSUMOFBDB"+"  "+"FBDBTW"+" "+"MF_FBDBW_3");
            database.child("groups")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .setValue(configuracionUser);
            database.child("groups-subtype-users")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .setValue(configuracionUser);
            // These removals keep a member from appearing in two subtype lists after a change from
            // child or maid. Removing a key that is absent has no effect.
            database.child("groups-subtype-childs")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .removeValue();
            database.child("groups-subtype-maids")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .removeValue();
            Toast.makeText(getActivity(), getString(R.string.hecho) , Toast.LENGTH_LONG).show();
        }
        // Same pattern as the user branch: type stays "user", subtype becomes "child", the map is
        // written to the child list, and the key is removed from the users and maids lists.
        if(v.getId()==R.id.configurarComoChild){
            Log.d(tag, "configurarComoChild");
            Map<String, Object> configuracionChild= new HashMap<>();
            configuracionChild.put("email", this.email);
            configuracionChild.put("group", UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()));
            configuracionChild.put("type", "user");
            configuracionChild.put("subtype", "child");
            configuracionChild.put("username", this.username);


            database.child("groups")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .setValue(configuracionChild);
            database.child("groups-subtype-childs")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .setValue(configuracionChild);
            database.child("groups-subtype-users")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .removeValue();
            database.child("groups-subtype-maids")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .removeValue();
            Toast.makeText(getActivity(), getString(R.string.hecho) , Toast.LENGTH_LONG).show();
            com.amplitude.api.Amplitude.getInstance().logEvent("MF_FBDBW_4");
            Log.d(tag,"CONSUMOFBDB"+"  "+"FBDBTW"+" "+"MF_FBDBW_4");


        }
        // Same pattern again with subtype "maid": written to the maids list and removed from the
        // childs and users lists.
        if(v.getId()==R.id.configurarComoMaid){
            Map<String, Object> configuracionMaid= new HashMap<>();
            configuracionMaid.put("email", this.email);
            configuracionMaid.put("group", UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()));
            configuracionMaid.put("type", "user");
            configuracionMaid.put("subtype", "maid");
            configuracionMaid.put("username", this.username);

            database.child("groups")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .setValue(configuracionMaid);
            database.child("groups-subtype-maids")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .setValue(configuracionMaid);
            database.child("groups-subtype-childs")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .removeValue();
            database.child("groups-subtype-users")
                    .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                    .child(this.key)
                    .removeValue();
            Toast.makeText(getActivity(), getString(R.string.hecho) , Toast.LENGTH_LONG).show();
            com.amplitude.api.Amplitude.getInstance().logEvent("MF_FBDBW_5");
            Log.d(tag,"CONSUMOFBDB"+"  "+"FBDBTW"+" "+"MF_FBDBW_5");


        }
        // Deletion happens only when the signed-in user is an owner and the viewed member is not.
        // In every other case the branch skips to the toast at the end.
        if(v.getId()==R.id.borrarMiembro){
                if(!UserPrefs.getInstance().getUserType(getActivity().getApplicationContext().getApplicationContext()).equalsIgnoreCase("owner")){

                }else {
                    if(this.type.equalsIgnoreCase("owner")){
                    }else {
                        // The removal runs only from the dialog's positive button. The negative
                        // button just closes the dialog.
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                .setTitle(getString(R.string.borrar_miembro))
                                .setMessage(getString(R.string.confirma_que_desea_borrar_miembro))
                                .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        database = FirebaseDatabase.getInstance().getReference();
                                        // Clears the member from all three subtype lists first,
                                        // whichever one it was in.
                                        database.child("groups-subtype-childs")
                                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                                .child(key)
                                                .removeValue();
                                        database.child("groups-subtype-maids")
                                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                                .child(key)
                                                .removeValue();
                                        database.child("groups-subtype-users")
                                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                                .child(key)
                                                .removeValue();

                                        Log.d(tag,"delete:groups-fbmt");
                                        FcmTokenManager2 fcmTokenManager = new FcmTokenManager2();
                                        // Called after the subtype lists are cleared and before
                                        // the location and group nodes are removed. What it syncs
                                        // is decided inside FcmTokenManager2.
                                        fcmTokenManager.keepGroupSynced(getActivity().getApplication().getBaseContext());

                                        Log.d(tag,"delete:groups-location");
                                        database.child("groups-location")
                                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                                .child(key)
                                                .removeValue();
                                        Log.d(tag,"delete:groups-locations-by-user");
                                        database.child("groups-locations-by-user")
                                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                                .child(key)
                                                .removeValue();

                                       FirebaseAuth.getInstance().getCurrentUser();
                                        Log.d(tag,"delete:groups");
                                        // The member's main group node is removed last among the
                                        // database writes.
                                        database.child("groups")
                                                .child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext()))
                                                .child(key)
                                                .removeValue();


                                        // Deletes this member's local SharedPreferences file by
                                        // scanning the app's shared_prefs directory for a name
                                        // equal, ignoring case, to "user_" + key + ".xml". All
                                        // other files are only logged.
                                        String packagename = getActivity().getApplication().getPackageName();
                                        File dirSPF = new File(getActivity().getApplicationInfo().dataDir + "/"+ "shared_prefs/");
                                        File files[]= dirSPF.listFiles();
                                        for (File f: files
                                                ) {
                                            if(f.getName().equalsIgnoreCase("user_"+key+".xml")){
                                                Log.d(tag,"borrarMiembro SI PUDE Borrar miembro SPF  --------------------->"+f.getName());
                                                f.delete();
                                            }else{
                                                Log.d(tag,"borrarMiembro NO BORRO SPF  --------------------->"+f.getName());
                                            }
                                        }


                                        Log.d(tag,"--------------------->MEMBERS");
                                        // Replaces the main content with the members list once the
                                        // deletion calls have been issued.
                                        MembersFragment fragMembers = new MembersFragment();
                                        FragmentTransaction fragMembersTransaction =  getFragmentManager().beginTransaction();
                                        fragMembersTransaction.replace( R.id.content_main, fragMembers);
                                        fragMembersTransaction.commit();
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                }
            // Runs on every click of the delete button, including when deletion is not allowed,
            // and before the dialog is answered.
            Toast.makeText(getActivity(), getString(R.string.hecho) , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The fragment arguments must contain username, email, type, subtype and key, because the
     * strings are used directly. A null type, for example, fails at the owner check below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arguments = getArguments();

        Log.d(tag, "x--------------------->" + arguments.getString("username"));
        Log.d(tag, "x--------------------->" + arguments.getString("email"));
        Log.d(tag, "x--------------------->" + arguments.getString("type"));
        Log.d(tag, "x--------------------->" + arguments.getString("subtype"));
        Log.d(tag, "x--------------------->" + arguments.getString("key"));
        Log.d(tag, "x--------------------->" + arguments.getString("group"));


        username = arguments.getString("username");
        email = arguments.getString("email");
        type = arguments.getString("type");
        subtype = arguments.getString("subtype");
        key = arguments.getString("key");
        String group = arguments.getString("group");

        // Loaded before updateUI, which looks up this member's key in it.
        settings = ConfigStore.getMembersConfig(getContext());

        View view = inflater.inflate(R.layout.fragment_view_member, container, false);
        updateUI(view);
        image = (ImageView) view.findViewById(R.id.imageView3);
        pickImage = (ImageView) view.findViewById(R.id.imageView3Elegir);
        // Must run after image and pickImage are found on the two lines above, since it writes
        // into both of them.
        updateImages();


        view.findViewById(R.id.mas).setOnClickListener(this);
        view.findViewById(R.id.menos).setOnClickListener(this);

        view.findViewById(R.id.configurarComoUser).setOnClickListener(this);
        view.findViewById(R.id.configurarComoChild).setOnClickListener(this);
        view.findViewById(R.id.configurarComoMaid).setOnClickListener(this);

        view.findViewById(R.id.help_accept_as_user).setOnClickListener(this);
        view.findViewById(R.id.help_accept_as_child).setOnClickListener(this);
        view.findViewById(R.id.help_accept_as_maid).setOnClickListener(this);

        userButton = (Button) view.findViewById(R.id.configurarComoUser);
        childButton = (Button) view.findViewById(R.id.configurarComoChild);
        maidButton = (Button) view.findViewById(R.id.configurarComoMaid);

        changeNameButton = (Button) view.findViewById(R.id.change_name);
        changeNameButton.setOnClickListener(this);

        nameField = (EditText) view.findViewById(R.id.field_name);


        deleteButton = (Button) view.findViewById(R.id.borrarMiembro);
        deleteButton.setOnClickListener(this);

        // A signed-in user whose type is not "owner" cannot rename or delete anyone, so the name
        // field and both buttons are hidden, and the role buttons below stay disabled.
        boolean signedInOwner = UserPrefs.getInstance().getUserType(getContext()).equalsIgnoreCase("owner");
        if(!signedInOwner){
            changeNameButton.setVisibility(View.GONE);
            nameField.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }else {
            changeNameButton.setVisibility(View.VISIBLE);
            nameField.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }


        // An owner member can never be reconfigured or deleted from this screen, so its delete and
        // role buttons are disabled whoever is viewing.
        if(type.equalsIgnoreCase("owner")){
            deleteButton.setEnabled(false);
            userButton.setEnabled(false);
            childButton.setEnabled(false);
            maidButton.setEnabled(false);
            Log.d(tag,"btnBorrarMiembro.setVisibility(View.GONE);");
        }else{
            deleteButton.setEnabled(true);
            // For other members, the role buttons follow the viewer's owner status. The delete
            // button is enabled, but a non-owner viewer already has it hidden by the block above.
            userButton.setEnabled(signedInOwner);
            childButton.setEnabled(signedInOwner);
            maidButton.setEnabled(signedInOwner);
            Log.d(tag,"btnBorrarMiembro.setVisibility(View.VISIBLE)");
        }

        return view;
    }



    /**
     * Fills the labels once the view exists and the arguments have been read. It relies on
     * arguments and subtype having been set in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userNameText = (TextView) getView().findViewById(R.id.userNameTV);
        emailText = (TextView) getView().findViewById(R.id.emailTV);
        typeText = (TextView) getView().findViewById(R.id.typeTV);

        userNameText.setText(arguments.getString("username"));
        emailText.setText(arguments.getString("email"));
        // Shows type and subtype together, separated by two spaces, for example "user  child".
        typeText.setText(arguments.getString("type")+"  "+this.subtype);

        tokenStatusText = (TextView) getView().findViewById(R.id.estadoToken);
        LocatorDataStore dataStore = new LocatorDataStore();
        String data = dataStore.readTokenState(getContext(),this.key);

        // "valido" clears the label. "invalido" or "error" shows the app-uninstalled message. Any
        // other value leaves the label's layout text as it is.
        if(data.equalsIgnoreCase("valido")){
            tokenStatusText.setText("");
        }
        if(data.equalsIgnoreCase("invalido")||data.equalsIgnoreCase("error")){
            tokenStatusText.setText(getString(R.string.app_uninstalled));
        }
    }

    /**
     * The showcase overlay callbacks need no action here; they exist only because showHelp
     * registers this fragment as the listener.
     */
    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    /**
     * Builds a showcase overlay on the activity with the given title and text, using the custom
     * theme, and reports its events back to this fragment.
     */
    void showHelp(final String title, final String content) {
        com.github.amlcurran.showcaseview.ShowcaseView.Builder mShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity());
        mShowcase.setStyle(R.style.CustomShowcaseTheme3);
        mShowcase.setContentTitle(title);
        mShowcase.setContentText(content);
        mShowcase.setShowcaseEventListener(this);
        mShowcase.build();
    }


    /**
     * Only logs the stored configuration for this member, if there is one, and leaves the passed
     * view untouched. A missing key skips the block.
     */
    public void updateUI(View view) {
        if (settings.containsKey(arguments.getString("key"))) {
            String userSettingString = (String) settings.get(arguments.getString("key")).toString();

            // Gson's getAsJsonObject throws if the stored string parses to something other than a
            // JSON object, so each stored entry must be an object.
            com.google.gson.JsonElement userSettingJson = new com.google.gson.JsonParser().parse(userSettingString).getAsJsonObject();

            Log.d(tag, "updateUI->Configuración ALMACENADA:" + userSettingJson.toString());


        }
    }


    public void updateImages() {
        ContextWrapper cw = new ContextWrapper(getContext());
        // getDir returns the app-private directory for this name, creating it if needed. The
        // member photo is expected there as <key>.jpg.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        LocatorDataStore dataStore = new LocatorDataStore();
        // "error" means no preset avatar is chosen: show the stored profile photo
        if (dataStore.readAvatar(getActivity(), this.key).equalsIgnoreCase("error")) {
            // If no file exists for this key, Picasso simply fails to load it into the two views.
            File f = new File(directory, this.key + ".jpg");

            Picasso.get().load(f).into(image);
            Picasso.get().load(f).into(pickImage);
        } else {
            // Each preset value maps to its drawable and is shown in both views. A stored value
            // outside "100" to "500" that is not "error" leaves both images as they were.
            if (dataStore.readAvatar(getActivity(), this.key).equalsIgnoreCase("100")) {
                image.setImageResource(R.drawable.a100);
                pickImage.setImageResource(R.drawable.a100);
            }
            if (dataStore.readAvatar(getActivity(), this.key).equalsIgnoreCase("200")) {
                image.setImageResource(R.drawable.a200);
                pickImage.setImageResource(R.drawable.a200);
            }
            if (dataStore.readAvatar(getActivity(), this.key).equalsIgnoreCase("300")) {
                image.setImageResource(R.drawable.a300);
                pickImage.setImageResource(R.drawable.a300);
            }
            if (dataStore.readAvatar(getActivity(), this.key).equalsIgnoreCase("400")) {
                image.setImageResource(R.drawable.a400);
                pickImage.setImageResource(R.drawable.a400);
            }
            if (dataStore.readAvatar(getActivity(), this.key).equalsIgnoreCase("500")) {
                image.setImageResource(R.drawable.a500);
                pickImage.setImageResource(R.drawable.a500);
            }
        }
    }


}
