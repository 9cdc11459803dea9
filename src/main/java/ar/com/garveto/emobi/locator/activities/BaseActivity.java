/*
 * Runs the startup sequence after sign-in: it reads the signed-in user's record, decides which
 * screen comes next, and caches group data on the device before the map opens. When the ID token's
 * "db" claim is FB, the steps run obtainIdToken, loadUserData, the UserLoadListener family of
 * callbacks, startLocator, loadGroupMembers, loadGroupTokens and checkPermissions. Most steps
 * start inside a Firebase single-value callback, so each one runs only after the previous read has
 * returned. The steps share state through the "LOCATOR" SharedPreferences, LocatorDataStore keys
 * and UserPrefs, and download flags kept there let later launches skip data already fetched. Most
 * exits start another activity and finish this one.
 */
package ar.com.garveto.emobi.locator.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ar.com.garveto.emobi.locator.NoPermissionsActivity;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.GroupTokenCache;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PhotoLoader;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.TokenIdStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.CodeActivity;
import ar.com.garveto.emobi.locator.viewholder.EnterCodeActivity;

import com.amplitude.api.Amplitude;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase base para las actividades.
 */
public abstract class BaseActivity extends AppCompatActivity {
       /**
        * Reassigned on every loadProfilePhoto call, so it always holds the current FirebaseAuth
        * instance rather than one captured earlier.
        */
       private FirebaseAuth auth;
        /**
         * Holds the PhotoLoader for the user's own photo. Picasso keeps only a weak reference to a
         * Target, so this field is what keeps the loader alive until the download finishes.
         */
        Target photoTarget;
        private ProgressDialog progressDialog;
        /**
         * UserLoadListener sets this to false as soon as the user record arrives. Nothing here
         * sets it back to true, so on a second loadUserData call the watchdog fires once and then
         * stops.
         */
        Boolean loading=true; // mientras sea true el handler de loadUserData avisa error de conexión

        /**
         * Gives one strong reference per group member whose photo is being downloaded, indexed by
         * the count of parsed members. loadGroupMembers grows the array when a group has more than
         * 50 children; it never shrinks.
         */
        Target[] photoTargets= new Target[50];


    /**
     * Picks the next step from the user type and cached flags. For an owner with situation "1", it
     * goes straight to routeToCodeScreen. For an owner not yet marked as accepted, it reads the
     * group: more than one member means situation 2 and member loading, otherwise situation 1 and
     * the code screen. An owner already marked goes to situation 2. Any other type gets situation
     * 3 and loads members without reading the group.
     */
    public void startLocator(final DatabaseReference mDatabase){
            Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator");

            Log.d("BaseActivity", "ACU 1");
        AutoCodeEntry acu =new AutoCodeEntry();
        SharedPreferences prefs;

        // "-1" is the default when nothing is stored. Only "1" changes the path below, so any
        // other value, including the default, falls through to the acceptance check.
        prefs = getApplication().getBaseContext().getSharedPreferences(
                "LOCATOR", Context.MODE_PRIVATE);
        String sSituacionUuario= prefs.getString("SituacionUsuario", "-1");

            //Si es Owner se fija si ya aceptó sus usuarios y más de 1 usuario en el grupo
            if(UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("Owner")){
                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "esOwner" + "_" + "BA10");
                // The type stored by OwnerGroupListener is "owner" in lower case; the comparison
                // above ignores case, so it still matches "Owner".
                if(sSituacionUuario.equalsIgnoreCase("1")){
                    Amplitude.getInstance().logEvent("BaseActivity" + "_" + "esOwner" + "_" + "BA11" + "_" + "SUsi1");
                    routeToCodeScreen();

                }else {
                    Amplitude.getInstance().logEvent("BaseActivity" + "_" + "esOwner" + "_" + "BA12" + "_" + "SUno1");
                    /* nunca aceptó==error==la primera vez */
                    Log.d("BaseActivity", "ACU 2");
                    SharedPreferences preferencia= getApplication().getBaseContext().getSharedPreferences(
                            "LOCATOR", Context.MODE_PRIVATE);
                    // "error" is the default when the key is absent. Once the group read below
                    // writes "SI", every later launch takes the Caso 2 branch and no longer reads
                    // the group here.
                    String sAceptoUsuario= preferencia.getString("aceptoUsuario", "error");
                    if(sAceptoUsuario.equalsIgnoreCase("error") ) {
                        Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NuncaAceptoUsuario" + "_" + "BA20");
                    //caso1: nunca acepto usuario
                    //consulto si hacepto o no usuario

                    Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

                        Log.d("BaseActivity", "ACU 3");
                    // The whole group node is read once, and its child count is used as the member
                    // count. For example, an owner plus one member gives 2 children, which leads
                    // to situation 2. An owner alone gives 1 child, which leads to situation 1 and
                    // the code screen.
                    mDatabase.child("groups").child(UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext())).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            JSONObject properties;
                            properties = new JSONObject();
                            try {
                                // The "size" property is the length of the snapshot's string form.
                                // It is a rough measure of how much was read, not a byte count.
                                properties.put("size", dataSnapshot.toString().length());
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().logEvent("BA_FBDB_4", properties);
                            Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTR" + " " + "BA_FBDB_4" + " PARA SABER SI ACEPTO O NO USUARIOS SITUACION 1 o 2");
                            Log.d("BaseActivity", "Members count:" + dataSnapshot.getChildrenCount());
                            if (dataSnapshot.getChildrenCount() > 1) {
                                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "masDe1" + "_" + "BA30");

                                SharedPreferences preferencia = getApplicationContext().getSharedPreferences(
                                        "LOCATOR", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferencia.edit();

                                editor.putString("aceptoUsuario", "SI");//meto marca en preferencia que acepte a mi grupo no pregunte más
                                // commit() writes synchronously, so the acceptance mark is stored
                                // before the situation update and member loading start.
                                editor.commit();
                                Log.d("BaseActivity", "ACU SI 4");

                                //situacion 2
                                AutoCodeEntry acu =new AutoCodeEntry();
                                Log.d("BaseActivity", "ACU owner OK 8");
                                // The owner with members reaches the same three steps as Caso 2
                                // below: situation "2", a token refresh and loadGroupMembers.
                                acu.updateSituation(getApplicationContext(), "2", "0");

                                FcmTokenManager2 fTokenManager= new FcmTokenManager2();
                                fTokenManager.onNewToken(getApplicationContext().getApplicationContext());
                                loadGroupMembers(mDatabase, getApplicationContext());

                            }else {//si hay un usuario o menos
                                //situacion 1
                                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "1oMenos" + "_" + "BA40");

                                // With one child or none, the acceptance mark is not written. The
                                // next launch therefore reads the group again, unless the
                                // situation stored now is "1", which takes the shortcut above.
                                Log.d("BaseActivity", "ACU dejo error 5");

                                Log.d("BaseActivity", "ACU es error owner vacio 7");
                                AutoCodeEntry acu =new AutoCodeEntry();
                                acu.updateSituation(getApplicationContext(), "1", "0");
                                routeToCodeScreen();

                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Failures are classified by searching the exception text for
                            // "Permission denied". Only that case leaves the screen, opening
                            // LeaveGroupctivity without finishing this activity. Any other error
                            // is only sent to Amplitude, and the flow stops where it is. The
                            // "caso" number tells which of the six reads failed.
                            if (databaseError.toException().toString().contains("Permission denied")) {
                                JSONObject properties;
                                properties = new JSONObject();
                                try {
                                    properties.put("caso", "4");

                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo", properties);
                                startActivity(new Intent(getApplication().getBaseContext(), LeaveGroupctivity.class));

                            } else {
                                JSONObject properties;
                                properties = new JSONObject();
                                try {
                                    properties.put("caso", "4");
                                    properties.put("databaseError.toException()", databaseError.toException().toString());
                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "Parche_FBDB_Error", properties);
                            }
                        }
                    });
                }else{

                    /* Caso 2: ya acepto usuario */

                    AutoCodeEntry acu2 =new AutoCodeEntry();
                    // Caso 2 skips the group read entirely and trusts the stored acceptance mark.
                    Amplitude.getInstance().logEvent("BaseActivity" + "_" + "SiAceptoUsuario" + "_" + "BA80");
                    //situacion 2
                    Log.d("BaseActivity", "ACU owner OK 88");
                    acu2.updateSituation(getApplicationContext(), "2", "0");

                    FcmTokenManager2 fTokenManager= new FcmTokenManager2();
                    fTokenManager.onNewToken(getApplicationContext().getApplicationContext());

                    loadGroupMembers(mDatabase, getApplicationContext());

                }
            }
            }else{
                //Si es user siempre accede
                Log.d("BaseActivity", "ACU 9");
                // Every type other than owner, compared ignoring case, counts as a regular user.
                // It is never checked for members and always proceeds to the map flow.
                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "esUser" + "_" + "BA90");
                //situacion 3
                acu.updateSituation(getApplicationContext(), "3", "0");

                FcmTokenManager2 fTokenManager= new FcmTokenManager2();
                fTokenManager.onNewToken(getApplicationContext().getApplicationContext());

                loadGroupMembers(mDatabase, getApplicationContext());
            }

    };

    /**
     * Downloads the group's member list once per install and caches each member's email, picture,
     * type, subtype and username through LocatorDataStore. It then continues to loadGroupTokens
     * after a successful download, when another download is already in progress, and when a
     * download was done before. Only a cancelled read stops the chain.
     */
    public void loadGroupMembers(final DatabaseReference mDatabase, final Context context){

            Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2");


            LocatorDataStore ldb=new LocatorDataStore();

            // While this key reads "error", the group is treated as never downloaded. The value is
            // written as "si" and "SI" below, and only the comparison with "error" matters, so
            // letter case is irrelevant.
            if (  (ldb.leerComun(context, "bajoGrupoAlMenos1Vez").equalsIgnoreCase("error")) ){

                // "bajarGrupoEnProceso" is set to "SI" before the read and reset to "NO" on both
                // success and cancel. A second call made while the read is pending skips the
                // download and goes straight to the tokens.
                if(!(ldb.leerComun(context, "bajarGrupoEnProceso").equalsIgnoreCase("SI"))){

                    Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2" + "escribirFUN" + " " + "bajarGrupo" + "!!!!!!!!!!!!!!!!! :( DE INICIARLOCATOR2");
                    ldb.escribirComun(context, "bajarGrupoEnProceso", "SI");


                    mDatabase.child("groups").child(UserPrefs.getInstance().getUserGroup(context)).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ldb.escribirComun(context, "bajoGrupoAlMenos1Vez", "si");

                            SharedPreferences preferencia = context.getSharedPreferences(
                                    "LOCATOR", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferencia.edit();
                            // Stores the raw child count, which can differ from the string count
                            // written later under the same name through LocatorDataStore. For
                            // example, 5 children where one is not a map store 5 here and "4"
                            // later.
                            editor.putLong("cantidadUsuariosGrupo", dataSnapshot.getChildrenCount());
                            editor.commit();

                            new ImageView(context);

                            // i counts only members parsed as maps and indexes photoTargets. j
                            // counts every child and is used only to tell the first key from the
                            // rest.
                            int i = 0;
                            int j = 0;
                            // Grows the array to the child count so that index i can never pass
                            // its end. For example, 60 children give 60 slots.
                            if (photoTargets.length < dataSnapshot.getChildrenCount()) {
                                photoTargets = Arrays.copyOf(photoTargets, (int) dataSnapshot.getChildrenCount());
                            }

                            // The first key replaces the stored list and later keys are appended,
                            // so the list from a previous download is overwritten. Children u1, u2
                            // and u3 yield "u1,u2,u3"; children that are not maps are still
                            // listed.
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                if (j++ == 0) {
                                    ldb.escribirComun(context, "listaSeparadaPorComaUsuariosGrupo", postSnapshot.getKey());
                                } else {
                                    String parche = ldb.leerComun(context, "listaSeparadaPorComaUsuariosGrupo");
                                    ldb.escribirComun(context, "listaSeparadaPorComaUsuariosGrupo", parche + "," + postSnapshot.getKey());

                                }


                                Boolean parcheOk = true;
                                // Probe cast: a child holding a plain value instead of an object
                                // makes the cast to Map throw ClassCastException. That child is
                                // then skipped for field caching and photo download, and an event
                                // is logged.
                                try {
                                    Map<String, Object> map = (Map<String, Object>) postSnapshot.getValue();
                                } catch (ClassCastException cce) {
                                    parcheOk = false;
                                    JSONObject properties;
                                    properties = new JSONObject();
                                    try {
                                        properties.put("messageSnapshot", postSnapshot.getValue().toString());

                                    } catch (JSONException e) {
                                    }
                                    Amplitude.getInstance().logEvent("GD" + "_" + "Parche_1", properties);
                                }

                                if (parcheOk) {
                                    Map<String, Object> map = (Map<String, Object>) postSnapshot.getValue();
                                    //*****************************Levanto email********************************
                                    if (map.get("email") != null) {
                                        // Each field is written only when present. A missing
                                        // picture, type, subtype or username is logged with its
                                        // own event and leaves any previously cached value as it
                                        // was.
                                        ldb.escribirEmail(context, postSnapshot.getKey(), map.get("email").toString(), true);
                                    }

                                    //***************************Levanto picture********************************
                                    if (map.get("picture") != null) {
                                        ldb.escribirPicture(context, postSnapshot.getKey(), map.get("picture").toString(), true);
                                    }else{
                                        Amplitude.getInstance().logEvent("GD" + "_" + "Parche_2");
                                    }


                                    //************************Levanto type**************************************
                                    if (map.get("type") != null) {
                                        ldb.escribirType(context, postSnapshot.getKey(), map.get("type").toString(), true);
                                    }else{
                                        Amplitude.getInstance().logEvent("GD" + "_" + "Parche_3");
                                    }

                                    //********************Levanto subtype**************************************
                                    if (map.get("subtype") != null) {
                                        ldb.escribirSubType(context, postSnapshot.getKey(), map.get("subtype").toString(), true);
                                    }else{
                                        Amplitude.getInstance().logEvent("GD" + "_" + "Parche_4");
                                    }

                                    //********************Levanto userName**************************************
                                    if (map.get("username") != null) {
                                        ldb.escribirUsername(context, postSnapshot.getKey(), map.get("username").toString(), true);
                                    }else{
                                        Amplitude.getInstance().logEvent("GD" + "_" + "Parche_5");
                                    }

                                    Log.d("BaseActivity", "wwss" + " ::::::::>>>" + map.toString());


                                    //*******************Hago link a foto, o si existe localmente uso la local************

                                    String a = (String) map.get("picture");
                                    String b = (String) postSnapshot.getKey();
                                    Log.d("BaseActivity", "a-->" + a);
                                    Log.d("BaseActivity", "bb-->" + b);



                                    // The local photo file is named after the member key, for
                                    // example "u1.jpg", and lives in the app-private directory
                                    // "imageDir".
                                    String c = b + ".jpg";
                                    ContextWrapper cw = new ContextWrapper(context);
                                    // path to /data/data/yourapp/app_data/imageDir
                                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                                    File file = new File(directory + "/" + c);

                                    // Si la foto ya existe localmente y hay un último uso registrado no se descarga
                                    SharedPreferences prefs = context.getSharedPreferences(
                                            "LOCATOR", Context.MODE_PRIVATE);
                                    // -1 means no last-use time has been recorded. The download is
                                    // skipped only when the file exists and a time is recorded; a
                                    // file that exists with no recorded time is downloaded again.
                                    Long d = prefs.getLong("ultimoUso", -1);
                                    if (file.exists() && d != -1) {
                                        Log.w("BaseActivity", "PhotoLoader Picasso SERVICIO imagen existe:" + directory + "/" + c);
                                    } else {


                                        Log.w("BaseActivity", "PhotoLoader Picasso SERVICIO imagen NO existe:" + directory + "/" + c);
                                        // The slot is filled only for members whose photo is
                                        // fetched, so slots of members with a cached photo keep
                                        // whatever they held before.
                                        photoTargets[i] = new PhotoLoader(c, null, context);
                                        RequestCreator creator = Picasso.get().load(a);
                                        // Picasso scales the image to 50x50 pixels before handing
                                        // it to the PhotoLoader target.
                                        creator.resize(50, 50);

                                        creator.into(photoTargets[i]);
                                    }
                                    i++;

                                }
                            }
                            //cacheo cantidad usuarios, y lista separada por comas de usuarios
                            final LocatorDataStore options = new LocatorDataStore();
                            options.escribirComun(getApplication().getBaseContext(), "cantidadUsuariosGrupo", Integer.toString(i));
                            // Both calls receive the comma list just rebuilt, so they act on the
                            // group membership seen in this download.
                            options.verificarUsuarios(context, options.leerComun(context, "listaSeparadaPorComaUsuariosGrupo"));
                            options.limpiarUsuariosGuardadosNoGrupo(context, options.leerComun(context, "listaSeparadaPorComaUsuariosGrupo"));
                            //se acabo de bajar
                            options.escribirComun(context, "bajarGrupoEnProceso", "NO");
                            options.escribirComun(context, "bajoGrupoAlMenos1Vez", "SI");

                            JSONObject properties;
                            properties = new JSONObject();
                            try {
                                properties.put("cantidadUsuariosGrupo", options.leerComun(context, "cantidadUsuariosGrupo"));
                                properties.put("listaSeparadaPorComaUsuariosGrupo", options.leerComun(context, "listaSeparadaPorComaUsuariosGrupo"));
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().logEvent("BA_FBDB_5", properties);
                            Log.d("BaseActivity", "CONSUMOFBDB iniciarLocator2 FBDBTR BA_FBDB_5");

                            //LLAMADO A CACHEAR TOKENS EXTERNOS

                            loadGroupTokens(mDatabase, context);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.d("BaseActivity", "writeNewUser 2");

                            Log.w("BaseActivity", "CONSUMOFBDB iniciarLocator2 getUser:onCancelled", databaseError.toException());
                            // The in-progress flag is reset so that a later call can retry the
                            // download. This branch does not call loadGroupTokens, so the startup
                            // flow stops here.
                            ldb.escribirComun(context, "bajarGrupoEnProceso", "NO");
                            // This event carries no properties and is logged before the error is
                            // classified, so a permission failure produces it twice, once without
                            // and once with "caso" 5.
                            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo");
                            if (databaseError.toException().toString().contains("Permission denied")) {
                                JSONObject properties;
                                properties = new JSONObject();
                                try {
                                    properties.put("caso", "5");

                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo", properties);
                                startActivity(new Intent(getApplication().getBaseContext(), LeaveGroupctivity.class));

                            } else {
                                JSONObject properties;
                                properties = new JSONObject();
                                try {
                                    properties.put("caso", "5");
                                    properties.put("databaseError.toException()", databaseError.toException().toString());
                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "Parche_FBDB_Error", properties);
                            }
                        }
                    });
                }else{
                    Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2" + "  " + "escribirFUN" + " " + "bajarGrupo" + " " + "LLAMADO CUANDO OTRO ESTABA EN CURSO!!!");
                    // Another download is pending; tokens are loaded using whatever member data is
                    // already cached.
                    loadGroupTokens(mDatabase, context);

                }

            }else{
                //LLAMADO A CACHEAR TOKENS EXTERNOS
                Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2" + " " + "SALGO SIN BAJAR GRUPO");
                loadGroupTokens(mDatabase, context);
            }

    };

    /**
     * Reads "groups-fbmt/<group>" once to collect the FCM tokens of the other members. It stores
     * them per member and as one comma-joined string, then calls checkPermissions. The read uses
     * the default database reference, not the mDatabase argument.
     */
    public void loadGroupTokens(final DatabaseReference mDatabase, final Context mContext){
        Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2b");
        LocatorDataStore ldbt = new LocatorDataStore();
        // Any value other than "error" means the tokens were fetched before, so the read is
        // skipped.
        if(!(ldbt.leerComun(mContext, "bajoTokensFCMAlMenos1Vez").equalsIgnoreCase("error"))){
            Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2b" +" " +"SALGO SIN BAJAR TOKENS");
            checkPermissions(mDatabase);
        }else{
            FirebaseDatabase.getInstance().getReference().child("groups-fbmt").child(UserPrefs.getInstance().getUserGroup(mContext)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    LocatorDataStore ldd = new LocatorDataStore();

                    JSONObject properties;
                    properties = new JSONObject();
                    try {
                        properties.put("size", dataSnapshot.toString().length());
                    } catch (JSONException e) {
                    }
                    Amplitude.getInstance().logEvent("BA_FBDB_1_tokens", properties);
                    // If the node has no children, nothing is cached, the flag stays unset and
                    // checkPermissions is not reached inside this callback, so the flow stops on
                    // the current screen.
                    Log.d("BaseActivity", "CONSUMOFBDB iniciarLocator2b FBDBTR GTFCM_FBDB_1_tokens CANTIDAD->" + dataSnapshot.getChildrenCount());
                    Log.d("BaseActivity", "CONSUMOFBDB iniciarLocator2b info bajada->" + dataSnapshot.toString());
                    //
                    if(dataSnapshot.getChildrenCount()!=0){ /*Si el grupo no existe no se guarda la variable
                        y se considera que nunca se bajaron los tokens.
                        */
                        ldd.escribirComun(mContext, "bajoTokensFCMAlMenos1Vez", "si");


                    String tokensDelGrupo = "";
                    String usuariosConToken = "";

                    Log.d("BaseActivity", "refresco GTFCM_FBDB_1_tokens");
                    // The device's own token is dropped by a case-insensitive comparison. If
                    // getToken() returns null, equalsIgnoreCase(null) is false and every token is
                    // kept.
                    String miMiToken = FirebaseInstanceId.getInstance().getToken();


                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                        // Unlike loadGroupMembers, this cast has no guard, so each child is
                        // expected to be an object.
                        Map<String, Object> map = (Map<String, Object>) postSnapshot.getValue();


                        if(map.get("tokenFCM")!=null) {

                            if(map.get("tokenFCM").toString().equalsIgnoreCase(miMiToken)) {//descarto mi token
                                Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2b" +" " +"descarto token por ser el del usuario logueado");

                            }else {
                                Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2b" + " " + "GTFCM_FBDB_1_tokens" + " guardo token de->" + postSnapshot.getKey());
                                // Each kept member gets its token and the state "valido". The last
                                // argument differs from the true used for member fields in
                                // loadGroupMembers.
                                ldd.escribirTokenFCM(mContext, postSnapshot.getKey(), map.get("tokenFCM").toString(), false);
                                ldd.escribirEstadoToken(mContext, postSnapshot.getKey(), "valido", false);


                                // Joined without a leading comma. For members A with tokA, the
                                // device itself, and B with tokB, the result is "tokA,tokB". If
                                // only the device's own token exists, the result is the empty
                                // string.
                                if (tokensDelGrupo.isEmpty()) {
                                    tokensDelGrupo = map.get("tokenFCM").toString();
                                } else {
                                    tokensDelGrupo = tokensDelGrupo + "," + map.get("tokenFCM").toString();
                                }

                                if (postSnapshot.getKey() != null) {
                                    if (usuariosConToken.isEmpty()) {
                                        usuariosConToken = postSnapshot.getKey();
                                    } else {
                                        usuariosConToken = usuariosConToken + "," + postSnapshot.getKey();
                                    }
                                    Log.d("BaseActivity", "GUARDO" + "--> user->" + postSnapshot.getKey() + "  token" + "-->" + map.get("tokenFCM").toString());
                                }
                            }

                        }else{
                            Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2b" + " " + "tokenFCM==null");
                        }




                    }

                    if(tokensDelGrupo!=null) {
                        // The same string goes to GroupTokenCache and to key "tokensDelGrupo" of
                        // the "GestionTokenFCM" preferences.
                        GroupTokenCache.getInstance().saveTokens(mContext, tokensDelGrupo);
                        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                                "GestionTokenFCM", Context.MODE_PRIVATE).edit();
                        editor.putString("tokensDelGrupo", tokensDelGrupo);
                        editor.commit();
                        Log.d("BaseActivity", " " + "jsoni" + " " + "tokensDelGrupo" + ":" + tokensDelGrupo);


                    }

                    checkPermissions(mDatabase);

                }
                }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator2b" + " writeNewUser 2");
            Log.w("BaseActivity", "CONSUMOFBDB iniciarLocator2b" + " getUser:onCancelled", databaseError.toException());

            // Same handling as the other reads, with "caso" 6. As in every other cancel handler,
            // checkPermissions is not called.
            if (databaseError.toException().toString().contains("Permission denied")) {
                JSONObject properties;
                properties = new JSONObject();
                try {
                    properties.put("caso", "6");

                } catch (JSONException e) {
                }
                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo", properties);
                startActivity(new Intent(getApplication().getBaseContext(), LeaveGroupctivity.class));

            } else {
                JSONObject properties;
                properties = new JSONObject();
                try {
                    properties.put("caso", "6");
                    properties.put("databaseError.toException()", databaseError.toException().toString());
                } catch (JSONException e) {
                }
                Amplitude.getInstance().logEvent("BaseActivity" + "_" + "Parche_FBDB_Error", properties);
            }
        }
        });

        }

    };
    /**
     * Final gate before the map. It clears the deep-link code, starts the profile photo download
     * and flags testers. A tester without storage-write permission, or any user without fine
     * location, on API 23 or later, is sent to NoPermissionsActivity. Everyone else has the
     * battery-whitelist state recorded and is sent to Locator. Every exit calls onSignIn and
     * finish().
     */
    public void checkPermissions(DatabaseReference mDatabase){
        Log.d("BaseActivity", "CONSUMOFBDB " + "iniciarLocator3");

        Amplitude.getInstance().logEvent("BaseActivity"+"_"+"BORRO_DL"+"_"+"BA100");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "LOCATOR", MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs.edit();
        // Resetting "codigoDL" to "error" means a deep-link code is acted on only once;
        // routeToCodeScreen then takes its branch for no code.
        editor1.putString("codigoDL", "error");
        editor1.commit();

        loadProfilePhoto();

        // The user's email is compared, ignoring case, against six fixed tester addresses. A match
        // stores "tester" as true with apply(). Nothing here writes it back to false.
        boolean esTester=false;
        if(UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester1@tester.example")){
            esTester=true;
        }

        if(UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester2@tester.example")){
            esTester=true;
        }

        if(UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester3@tester.example")){
            esTester=true;
        }

        if(UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester4@tester.example")){
            esTester=true;
        }
        if(UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester5@tester.example")){
            esTester=true;
        }
        if(UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester6@tester.example")){
            esTester=true;
        }
        if(esTester){
            Toast.makeText(this, "Es tester", Toast.LENGTH_LONG).show();
            SharedPreferences prefsp = getApplicationContext().getSharedPreferences(
                    "LOCATOR", MODE_PRIVATE);
            SharedPreferences.Editor editorp = prefsp.edit();
            editorp.putBoolean("tester", true);
            editorp.apply();
        }

        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SDK_INT greater than LOLLIPOP_MR1 means API 23 or later, where permissions are granted
        // at runtime; on older versions both checks are bypassed. The storage check applies only
        // to testers.
        if(esTester && (permissionCheck != PackageManager.PERMISSION_GRANTED) && (android.os.Build.VERSION.SDK_INT> android.os.Build.VERSION_CODES.LOLLIPOP_MR1)){
            Log.d("BaseActivity", "NO TIENE PERMISOS escritura a disco y es tester...xxx...yyy");

            FcmTokenManager2 fTokenManager= new FcmTokenManager2();
            fTokenManager.onSignIn(getApplication().getBaseContext());

            startActivity(new Intent(this, NoPermissionsActivity.class));
            finish();

        }else {
            Log.d("BaseActivity", "TIENE PERMISOS");

            if ((ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
                //No tiene permisos, se lanza el que los pedira

                Log.d("BaseActivity", "NO TIENE PERMISOS");
                SharedPreferences prefs1 = getApplicationContext().getSharedPreferences(
                        "LOCATOR", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = prefs1.edit();

                // Only false is written here; a later entry with permission does not set it back
                // to true in this method.
                editor2.putBoolean("tienePermisos", false);

                editor2.apply();

                FcmTokenManager2 fTokenManager= new FcmTokenManager2();
                fTokenManager.onSignIn(getApplication().getBaseContext());

                startActivity(new Intent(this, NoPermissionsActivity.class));
                finish();
            } else {
                //Tiene permisos, antes de entrar se revisa si esta en la whitelist de bateria (solo desde api 23)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    String appPackage = getApplicationContext().getPackageName();
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

                    // Both outcomes open Locator. The check changes only the "whiteListed" value
                    // ("no" or "si") saved in LocatorDataStore and as an Amplitude user property.
                    if (!powerManager.isIgnoringBatteryOptimizations(appPackage)) {

                        FcmTokenManager2 fTokenManager= new FcmTokenManager2();
                        fTokenManager.onSignIn(getApplication().getBaseContext());


                        LocatorDataStore ldd=new LocatorDataStore();
                        ldd.escribirComun(getApplicationContext(),"whiteListed","no");
                        JSONObject properties;
                        properties = new JSONObject();
                        try {
                            properties.put("whiteListed", "no");
                        } catch (JSONException e) {
                        }
                        Amplitude.getInstance().setUserProperties(properties);

                        Log.d("BaseActivity", "TIENE PERMISOS");

                        FcmTokenManager2 fTokenManager2= new FcmTokenManager2();
                        fTokenManager2.onSignIn(getApplication().getBaseContext());

                        startActivity(new Intent(getApplication().getBaseContext(), Locator.class));
                        finish();
                    } else {
                        //Ya es whiteListed, por lo tanto iniciamos el locator (mapa)
                        LocatorDataStore ldd=new LocatorDataStore();
                        ldd.escribirComun(getApplicationContext(),"whiteListed","si");
                        JSONObject properties;
                        properties = new JSONObject();
                        try {
                            properties.put("whiteListed", "si");
                        } catch (JSONException e) {
                        }
                        Amplitude.getInstance().setUserProperties(properties);

                        Log.d("BaseActivity", "TIENE PERMISOS");
                        FcmTokenManager2 fTokenManager2= new FcmTokenManager2();
                        fTokenManager2.onSignIn(getApplication().getBaseContext());

                        startActivity(new Intent(getApplication().getBaseContext(), Locator.class));
                        finish();
                    }
                } else {
                    //Antes de api 23 no hay whitelist
                    LocatorDataStore ldd=new LocatorDataStore();
                    // Below API 23 there is no battery whitelist, so "na" is recorded and Locator
                    // opens directly.
                    ldd.escribirComun(getApplicationContext(),"whiteListed","na");
                    JSONObject properties;
                    properties = new JSONObject();
                    try {
                        properties.put("whiteListed", "na");
                    } catch (JSONException e) {
                    }
                    Amplitude.getInstance().setUserProperties(properties);
                    FcmTokenManager2 fTokenManager2= new FcmTokenManager2();
                    fTokenManager2.onSignIn(getApplication().getBaseContext());

                    startActivity(new Intent(getApplication().getBaseContext(), Locator.class));
                    finish();
                }

            }
        }

    }
    /**
     * The dialog is created once and cannot be cancelled. Its message is set only on creation, so
     * a call with "A" followed by one with "B" shows "A" both times.
     */
    public void showProgressDialog2(String sMensaje) {

        Log.d("BaseActivity","showProgressDialog("+sMensaje+")");
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(sMensaje);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Dismisses only a dialog that is showing, and skips the dismiss while the activity is
        // finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Downloads the signed-in user's photo to "imageDir/<uid>.jpg" through a PhotoLoader held in
     * photoTarget. The download is skipped when that file exists and a last-use time is recorded,
     * and nothing happens when no user is signed in. The URL is the auth photo URL or, when there
     * is none, the configured "url_base" plus "/logouser.png".
     */
    public void loadProfilePhoto(){


        //*******Recuperación foto usuario**********
        auth = FirebaseAuth.getInstance();
        String profilePhotoUrl;
        if (auth == null) {
            profilePhotoUrl=new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.photos.example") + "/logouser.png";

            Picasso.get()
                    .load(profilePhotoUrl)
                    .into(photoTarget);


        }else{

            if(auth.getCurrentUser()==null){

            }else {



                String fileName = auth.getCurrentUser().getUid() + ".jpg";
                ContextWrapper cw = new ContextWrapper(getApplication().getBaseContext());
                // path to /data/data/yourapp/app_data/imageDir
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                File file = new File(directory + "/" + fileName);
                SharedPreferences prefs = getApplication().getBaseContext().getSharedPreferences(
                        "LOCATOR", Context.MODE_PRIVATE);
                // Same rule as for member photos: the file alone is not enough, and a last-use
                // time must also be stored to skip the download.
                Long d = prefs.getLong("ultimoUso", -1);
                if (file.exists() && d != -1) {
                    Log.w("BaseActivity", "imagen existe:" + directory + "/" + fileName);
                } else {


                    Log.w("BaseActivity", "imagen NO existe:" + directory + "/" + fileName);

                    // Assigned to the field before Picasso starts, so the target stays referenced
                    // during the download.
                    photoTarget = new PhotoLoader(fileName, null, getApplication().getBaseContext());
                    if (auth.getCurrentUser().getPhotoUrl() == null) {
                        profilePhotoUrl = new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.photos.example") + "/logouser.png";
                    } else {
                        profilePhotoUrl = auth.getCurrentUser().getPhotoUrl().toString();
                    }
                    Picasso.get()
                            .load(profilePhotoUrl)
                            .into(photoTarget);
                }

            }
        }


    }



    // Sin código DL va a CodeActivity (o directo a checkPermissions si el paso de código es 300);
    // con código DL va a EnterCodeActivity.
    public void routeToCodeScreen(){

        SharedPreferences prefs;
        prefs = getApplicationContext().getSharedPreferences(
                "LOCATOR", Context.MODE_PRIVATE);
        // "error" means no deep-link code is pending. checkPermissions writes "error" back, so a
        // code leads to EnterCodeActivity at most once.
        String sCodigo= prefs.getString("codigoDL", "error");

        if(sCodigo.equalsIgnoreCase("error") ){
            Amplitude.getInstance().logEvent("Situacion1"+ "_" + "a" + "_" + "CodeActivity"+ "_" + "BA50");



            FcmTokenManager2 fTokenManager2= new FcmTokenManager2();
            fTokenManager2.onSignIn(getApplication().getBaseContext());

            LocatorDataStore ldd=new LocatorDataStore();
            // The code step is read per user id. "300" skips CodeActivity and goes straight to
            // checkPermissions with the default database reference.
            if(ldd.leerPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())).equalsIgnoreCase("300")){

                checkPermissions(FirebaseDatabase.getInstance().getReference());
                finish();




            }else{
                startActivity(new Intent(getApplication().getBaseContext(), CodeActivity.class));
                finish();
            }

        }
        else {
            //Vengo de un código DL
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("codigo", sCodigo);

            } catch (JSONException ee) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "situacion1" + "_"  + "con" + "_" + "DL" + "_" + "BA60" , properties);


            FcmTokenManager2 fTokenManager= new FcmTokenManager2();
            fTokenManager.onSignIn(getApplication().getBaseContext());

            // A pending deep-link code takes the user to EnterCodeActivity instead of
            // CodeActivity.
            startActivity(new Intent(getApplication().getBaseContext(), EnterCodeActivity.class));
            finish();
        }


    }


    /**
     * Prefers the photo of the second provider entry, then the first, then the configured default
     * image. For example, two entries where only the first has a photo give the first one's URL.
     * Only auth is checked for null, so a signed-in user is required.
     */
    String getProfilePhotoUrl(FirebaseAuth auth) {

        if (auth != null) {

            if(auth.getCurrentUser().getProviderData().size()>1){ //Si hay más de un proveedor se prefiere el segundo
                Log.d("BaseActivity", "urlDeFotoOk"+" "+"foto--> size"+auth.getCurrentUser().getProviderData().size());
                Log.d("BaseActivity", "urlDeFotoOk"+" "+"foto--"+0+">"+auth.getCurrentUser().getProviderData().get(0).getPhotoUrl());
                Log.d("BaseActivity", "urlDeFotoOk"+" "+"foto--"+0+">"+auth.getCurrentUser().getProviderData().get(0).getProviderId());
                Log.d("BaseActivity", "urlDeFotoOk"+" "+"foto--"+1+">"+auth.getCurrentUser().getProviderData().get(1).getPhotoUrl());
                Log.d("BaseActivity", "urlDeFotoOk"+" "+"foto--"+1+">"+auth.getCurrentUser().getProviderData().get(1).getProviderId());
                if(auth.getCurrentUser().getProviderData().get(1).getPhotoUrl()!=null) {
                    return auth.getCurrentUser().getProviderData().get(1).getPhotoUrl().toString();
                }else{
                    if(auth.getCurrentUser().getProviderData().get(0).getPhotoUrl()!=null) {

                        return auth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString();
                    }else{
                        return new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.photos.example") + "/logouser.png";
                    }
                }
            }else{

                if(auth.getCurrentUser().getProviderData().get(0).getPhotoUrl()!=null) {
                    return auth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString();
                }else{
                    return new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.photos.example") + "/logouser.png";
                }
            }
        }else{
            Log.d("BaseActivity", "urlDeFotoOk"+" "+"foto-->NULL");
        }
        // Reached only when auth is null; every branch above returns earlier.
        return new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.photos.example") + "/logouser.png";
    }

    /**
     * Forces a fresh ID token, stores it and its expiration with TokenIdStore, then routes on the
     * custom claim "db". "FB", ignoring case, continues to loadUserData. Any other value records
     * "PL" and calls EmobiApiHelper.loginUser. A missing claim calls registerUser and opens
     * EditUserPLActivity. On failure, both listeners run: one logs the failure and the other logs
     * "taskMal".
     */
    public void obtainIdToken (final String userId, final String username, final String email, final DatabaseReference mDatabase){
        // Captured once and used by the callbacks, which run after this method returns.
        final Context context = getBaseContext();


        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user != null){
            user.getIdToken(true).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Amplitude.getInstance().logEvent("BaseActivity" + "_" + "ObtenerIdToken" + "_OnFailureListener");
                    Log.d("BaseActivity", "BaseActivity" + " " + "FlujoPL [BA]" + " " + "IMPMYSQL" + " " + "ObtenerIdToken" + " " + "OnFailureListener");
                }
            }).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    Log.d("BaseActivity", "BaseActivity" + " " + "FlujoPL [BA] " + " " + "IMPMYSQL" + " " + "ObtenerIdToken" + " " + "onComplete");



                    if (task.isSuccessful()) {
                        // Get the ID token
                        String idToken = task.getResult().getToken();
                        Log.d("BaseActivity", " FlujoPL [BA]" + " jsoni " + " " + "IMPMYSQL" + " idTokenOK");

                        Log.d("BaseActivity","BaseActivity" + " " + "ObtenerIdToken" + " "  +"Claims->"+ task.getResult().getClaims().toString() );



                        TokenIdStore tIdStore = new TokenIdStore();
                        tIdStore.setTokenId(context, idToken);
                        // The expiration is stored as the decimal string of the timestamp.
                        tIdStore.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));




                        if(task.getResult().getClaims().containsKey("db")){
                            Log.d("BaseActivity", "BaseActivity" + " " + "ObtenerIdToken" + " " + "FlujoPL [BA] " + " " + "IMPMYSQL" + " " + "getClaims().containsKey(\"db\")");
                            if(task.getResult().getClaims().get("db").toString().equalsIgnoreCase("FB")) {
                               new LocatorDataStore().escribirComun(context, "db", "FB");
                                JSONObject properties;
                                properties = new JSONObject();
                                try {
                                    properties.put("db", "FB");
                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().setUserProperties(properties);

                                // Only this branch continues into the Firebase startup chain of
                                // this class.
                                loadUserData(userId, username,email, mDatabase);

                            }else {
                                Log.d("BaseActivity", "BaseActivity"+"  "+"IMPMYSQL"+" "+"ObtenerIdToken"+" "+"getClaims()"+" "+"MYSQL"+" "+"por"+" "+"db=FB");
                                /*
                                 * Se efectua el login y se espera devuelva real el id en casa de existir el usuario
                                 * si no existe se crea un contacto, y se obliga al mismo a llenar datos.
                                 */
                                new LocatorDataStore().escribirComun(context, "db", "PL");
                                JSONObject properties;
                                properties = new JSONObject();
                                try {
                                    properties.put("db", "PL");
                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().setUserProperties(properties);

                                EmobiApiHelper emobiApiHelper= new EmobiApiHelper();
                                emobiApiHelper.loginUser(context, task.getResult().getClaims(), user);




                            }

                        } else {

                            Log.d("BaseActivity", "BaseActivityFlujoPL [BA] " + " " + "IMPMYSQL" + " " + "ObtenerIdToken" + " " + "getClaims()" + " " + "MYSQL" + " " + "por" + " " + "db no definido");
                            EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                            emobiApiHelper.registerUser(context, task.getResult().getClaims(), user);


                            JSONObject properties;
                            properties = new JSONObject();
                            try {
                                properties.put("db", "alta_en_curso_PL");

                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().setUserProperties(properties);



                            // This activity is not finished here, unlike most other exits.
                            startActivity(new Intent(getApplication().getBaseContext(), EditUserPLActivity.class));

                        }


                    } else {
                        Log.d("BaseActivity","BaseActivity" + " " +" IMPMYSQL" +" "+"ObtenerIdToken" +" "+"isNOTSuccessful()" );

                        Amplitude.getInstance().logEvent("BaseActivity"+"_"+"ObtenerIdToken" +"_" +"taskMal");
                    }
                }
            });
        }else {
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "usernull");
        }



    }

    /**
     * Starts a watchdog that repeats every 10 seconds, then reads "users/<userId>" once with
     * UserLoadListener. keyHolder is a one-element array shared with that listener and its nested
     * listeners to pass the snapshot key along.
     */
    public void loadUserData(final String userId, final String username, final String email, final DatabaseReference mDatabase) {

        final String keyHolder[]=new String[1];
            //**************** dialog de avance
            final Handler handler = new Handler();
            // Ticks at 10 s, 20 s and so on. Each tick dismisses the progress dialog and, while
            // loading is still true, shows a connection-error toast and schedules the next tick.
            // The first tick after loading turns false stops the repetition.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() { //This method will be executed once the timer is over
                    dismissProgressDialog();
                    // Mientras no se haya leido el usuario se avisa error de conexión cada 10 segundos


                    Log.d("BaseActivity", "llamo a handler");
                    if(loading){
                        Toast.makeText(getApplicationContext(), getString(R.string.error_de_conexion), Toast.LENGTH_LONG).show();
                    }
                    if(loading) {
                        handler.postDelayed(this, 10000);// vuelve a iniciarse el cotador
                    }else{
                        handler.removeCallbacks(this);//deja de llamar al handler
                    }

                    }
            }, 10000);  //**************** fin dialog de avance

            Log.d("BaseActivity", "writeNewUser 0");
            // Saved before the read so that the listeners, and later steps that read the user id
            // from UserPrefs, already find it.
            UserPrefs.getInstance().setUserId(getApplication().getBaseContext(),userId);
            mDatabase.child("users").child(userId).addListenerForSingleValueEvent(new UserLoadListener(this, keyHolder, email, username, mDatabase, userId));
            Log.d("BaseActivity", "writeNewUser 3");

        }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("BaseActivity", "onCreate BaseActivity");
    }

    /**
     * Called by EventBus on the main thread for each StringPair posted while this activity is
     * registered. It passes both strings to parseGroupsAndMembers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair p) {

        EmobiApiHelper emobiApiHelper= new EmobiApiHelper();
        Log.d("BaseActivity", "GoogleSignInActivity leergruposymiembros onMessageEvent");
        emobiApiHelper.parseGroupsAndMembers(getApplicationContext(), p.first, p.second);

    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("BaseActivity", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
