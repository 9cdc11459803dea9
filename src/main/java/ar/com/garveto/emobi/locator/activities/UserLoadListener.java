/*
 * Handles the single read of "users/<userId>" that loadUserData starts. It stops the watchdog and
 * saves the snapshot key for the nested listeners. A missing record creates one with placeholder
 * values and sends the user to CodeActivity. An existing record is copied into UserPrefs and
 * LocatorDataStore; then type "user" reads its group entry with GroupUserListener, and any other
 * type refreshes the record and reads "ownered/<userId>" with OwnerGroupListener.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.CodeActivity;

import com.amplitude.api.Amplitude;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserLoadListener implements ValueEventListener {
    final BaseActivity activity;
    /**
     * Shared with loadUserData. Element 0 receives this snapshot's key, which is userId because
     * the read path ends with it, and the nested listeners read it from here.
     */
    final String[] keyHolder;
    final String email;
    final String username;
    final DatabaseReference databaseRef;
    final String userId;
    UserLoadListener(BaseActivity activity, String[] keyHolder, String email, String username, DatabaseReference databaseRef, String userId) {
        this.activity = activity;
        this.keyHolder = keyHolder;
        this.email = email;
        this.username = username;
        this.databaseRef = databaseRef;
        this.userId = userId;
    }

    /**
     * Called once on the main thread with the whole user record, or a null value when it does not
     * exist.
     */
    @Override
    public void onDataChange(final DataSnapshot dataSnapshot) {
        JSONObject properties;

        properties = new JSONObject();
        try {
            properties.put("size", dataSnapshot.toString().length());
        } catch (JSONException ee) {
        }
        Amplitude.getInstance().logEvent("BA_FBDB_1", properties);
        Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTR" + " " + "BA_FBDB_1");

        Log.d("BaseActivity", "writeNewUser 1");
        Log.d("BaseActivity", "dataSnapshot.toString():" + dataSnapshot.toString());
        Log.d("BaseActivity", "key:" + dataSnapshot.getKey());
        keyHolder[0] = dataSnapshot.getKey();
        Log.d("BaseActivity", "value:" + dataSnapshot.getValue());
        // Set before branching, so the watchdog's next tick stops in both paths.
        activity.loading = false; //detiene el timer

        if (dataSnapshot.getValue() == null) {
            //Usuario no existe, se crea.
            Log.d("BaseActivity", "No existe usuario, se crea");
            // A new user gets the placeholders "nogroup", "notype" and "nosubtype" until joining a
            // group.
            UserPrefs.getInstance().setUserEmail(activity.getApplication().getBaseContext(), email);
            UserPrefs.getInstance().setUsername(activity.getApplication().getBaseContext(), username);


            UserPrefs.getInstance().setUserGroup(activity.getApplication().getBaseContext(), "nogroup");
            UserPrefs.getInstance().setUserType(activity.getApplication().getBaseContext(), "notype");
            UserPrefs.getInstance().setUserSubType(activity.getApplication().getBaseContext(), "nosubtype");

            // keyHolder[0] is already set above, so the local member cache is keyed by the same id
            // as the record.
            LocatorDataStore ldb=new LocatorDataStore();
            ldb.escribirUsername(activity.getApplicationContext(),keyHolder[0],username,true);
            ldb.escribirEmail(activity.getApplicationContext(),keyHolder[0],email,true);
            ldb.escribirType(activity.getApplicationContext(),keyHolder[0],"notype",true);

            ldb.escribirSubType(activity.getApplicationContext(),keyHolder[0],"nosubtype",true);


            EmobiApiHelper emobiApiHelper= new EmobiApiHelper();
            emobiApiHelper.sendContact(activity.getApplication().getBaseContext(), "0", "10");


            Log.d("BaseActivity", "username:" + UserPrefs.getInstance().getUsername(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "email:" + UserPrefs.getInstance().getUserEmail(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "group:" + UserPrefs.getInstance().getUserGroup(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "type:" + UserPrefs.getInstance().getUserType(activity.getApplication().getBaseContext()));
            //Save user data

            //AppVersion
            int versionCode = -1;

            try {
                versionCode = activity.getApplication().getBaseContext().getPackageManager()
                        .getPackageInfo(activity.getApplication().getBaseContext().getPackageName(), 0)
                        .versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Map<String, Object> postValues;
            postValues = new HashMap<String, Object>();
            postValues.put("email", UserPrefs.getInstance().getUserEmail(activity.getApplication().getBaseContext()));
            postValues.put("group", UserPrefs.getInstance().getUserGroup(activity.getApplication().getBaseContext()));
            postValues.put("type", UserPrefs.getInstance().getUserType(activity.getApplication().getBaseContext()));
            postValues.put("subtype", UserPrefs.getInstance().getUserSubType(activity.getApplication().getBaseContext()));
            postValues.put("username", UserPrefs.getInstance().getUsername(activity.getApplication().getBaseContext()));

            postValues.put("l", Locale.getDefault().getLanguage());
            postValues.put("v", Integer.toString(versionCode));

            // setValue replaces the whole node with these seven keys. Unlike the updates
            // elsewhere, it writes no "ld".
            databaseRef.child("users").child(userId).setValue(postValues);

            Amplitude.getInstance().logEvent("BA_FBDBW_1");
            Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTW" + " " + "BA_FBDBW_1");
            Log.d("BaseActivity", "NoGroupActivity.class");

            FcmTokenManager2 fTokenManager= new FcmTokenManager2();
            fTokenManager.onSignIn(activity.getApplication().getBaseContext());

            activity.startActivity(new Intent(activity.getApplication().getBaseContext(), CodeActivity.class));
            activity.finish();
        } else {
            Log.d("BaseActivity", "Existe usuario, lo leo");
            Log.d("BaseActivity", "dataSnapshot.getValue().toString():" + dataSnapshot.getValue().toString());
            // Missing fields come through as null and are stored in UserPrefs and LocatorDataStore
            // as they are.
            Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
            String email = (String) map.get("email");
            String group = (String) map.get("group");
            String type = (String) map.get("type");
            String subtype = (String) map.get("subtype");
            String username = (String) map.get("username");

            Log.d("BaseActivity", "email" + "::::::::>>>" + email);
            Log.d("BaseActivity", "group" + "::::::::>>>" + group);
            Log.d("BaseActivity", "type" + "::::::::>>>" + type);
            Log.d("BaseActivity", "subtype" + "::::::::>>>" + subtype);
            Log.d("BaseActivity", "username" + "::::::::>>>" + username);

            UserPrefs.getInstance().setUsername(activity.getApplication().getBaseContext(), username);
            UserPrefs.getInstance().setUserEmail(activity.getApplication().getBaseContext(), email);
            UserPrefs.getInstance().setUserGroup(activity.getApplication().getBaseContext(), group);
            UserPrefs.getInstance().setUserType(activity.getApplication().getBaseContext(), type);
            UserPrefs.getInstance().setUserSubType(activity.getApplication().getBaseContext(), subtype);

            LocatorDataStore ldb=new LocatorDataStore();
            ldb.escribirUsername(activity.getApplicationContext(),keyHolder[0],username,true);
            ldb.escribirEmail(activity.getApplicationContext(),keyHolder[0],email,true);
            ldb.escribirType(activity.getApplicationContext(),keyHolder[0],type,true);
            ldb.escribirSubType(activity.getApplicationContext(),keyHolder[0],subtype,true);
            // The picture is cached too, possibly null, which the member download in
            // loadGroupMembers guards against but this path does not.
            ldb.escribirPicture(activity.getApplicationContext(),keyHolder[0],(String) map.get("picture"),true);

            Log.d("BaseActivity", "username:" + UserPrefs.getInstance().getUsername(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "email:" + UserPrefs.getInstance().getUserEmail(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "group:" + UserPrefs.getInstance().getUserGroup(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "type:" + UserPrefs.getInstance().getUserType(activity.getApplication().getBaseContext()));
            Log.d("BaseActivity", "subtype:" + UserPrefs.getInstance().getUserSubType(activity.getApplication().getBaseContext()));

            // Type "user", ignoring case, is the regular-member path; the subtype test on the next
            // line has no effect.
            if (UserPrefs.getInstance().getUserType(activity.getApplication().getBaseContext()).equalsIgnoreCase("user")) {   //USUARIO
                if (UserPrefs.getInstance().getUserSubType(activity.getApplication().getBaseContext()).equalsIgnoreCase("user")) {}
                Log.d("BaseActivity", "Usuario es user");

                FcmTokenManager2 fTokenManager2= new FcmTokenManager2();
                fTokenManager2.onSignIn(activity.getApplication().getBaseContext());
                Log.d("BaseActivity","LEO groups."+UserPrefs.getInstance().getUserGroup(activity.getApplication().getBaseContext())+"."+keyHolder[0]);
                // Reads only this user's entry inside the group, keyed by keyHolder[0].
                databaseRef.child("groups").child(UserPrefs.getInstance().getUserGroup(activity.getApplication().getBaseContext())).child(keyHolder[0]).addListenerForSingleValueEvent(new GroupUserListener(this));


            } else {

                // This is the user record again, not a group entry, so subtype and username get
                // the same values already read above.
                Map<String, Object> esteGrupo = (Map<String, Object>) dataSnapshot.getValue();
                Log.d("BaseActivity","groups.esteGrupo.esteUusario"+"-->"+map.toString());



                subtype = (String) esteGrupo.get("subtype");
                username = (String) esteGrupo.get("username");



                int versionCode = -1;
                try {
                    versionCode = activity.getApplication().getBaseContext().getPackageManager()
                            .getPackageInfo(activity.getApplication().getBaseContext().getPackageName(), 0)
                            .versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Log.d("BaseActivity","nombre en grupo-->SI cambio subtype o usename");
                //actualizo users

                Log.d("BaseActivity","Cambio subtype=>actualizo users-->"+keyHolder[0]);

                // Writes the same subtype back to UserPrefs, so the merge below sends the stored
                // values along with the current language and version.
                UserPrefs.getInstance().setUserSubType(activity.getApplication().getBaseContext(), subtype);

                Map<String, Object> postValues;
                postValues = new HashMap<String, Object>();

                postValues.put("email", UserPrefs.getInstance().getUserEmail(activity.getApplication().getBaseContext()));
                postValues.put("group", UserPrefs.getInstance().getUserGroup(activity.getApplication().getBaseContext()));
                postValues.put("type", UserPrefs.getInstance().getUserType(activity.getApplication().getBaseContext()));
                postValues.put("subtype", UserPrefs.getInstance().getUserSubType(activity.getApplication().getBaseContext()));
                postValues.put("username", username);

                postValues.put("l", Locale.getDefault().getLanguage());
                postValues.put("v", Integer.toString(versionCode));

                // For every type other than "user", the listed fields of the record are updated on
                // each start, refreshing language and version.
                databaseRef.child("users").child(userId).updateChildren(postValues);
                Amplitude.getInstance().logEvent("BA_FBDBW_4");
                Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTW" + " " + "BA_FBDBW_4");

                // An owner's group comes from "ownered/<userId>" rather than from the "group"
                // field of the user record.
                databaseRef.child("ownered").child(userId).addListenerForSingleValueEvent(new OwnerGroupListener(this));
            }

        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.d("BaseActivity", "writeNewUser 2");
        Log.w("BaseActivity", "getUser:onCancelled", databaseError.toException());
        // Same handling as the other reads, with "caso" 3.
        if (databaseError.toException().toString().contains("Permission denied")){
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("caso", "3");

            } catch (JSONException e) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo", properties);
            activity.startActivity(new Intent(activity.getApplication().getBaseContext(), LeaveGroupctivity.class));

        }else {
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("caso", "3");
                properties.put("databaseError.toException()", databaseError.toException().toString());
            } catch (JSONException e) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "Parche_FBDB_Error", properties);
        }
    }

}
