/*
 * Handles the read of the current regular user's own entry under "groups/<group>/<key>". If the
 * stored picture differs from the provider photo URL, it rewrites the picture. If the group's
 * subtype or username differs from the local values, it adopts the group's subtype and updates the
 * user record. In both cases it continues with startLocator. The parent listener supplies the
 * activity, the database reference and the user id.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GroupUserListener implements ValueEventListener {
    /**
     * Gives access to the activity, database reference, user id and keyHolder from the user-record
     * read.
     */
    final UserLoadListener parent;

    GroupUserListener(UserLoadListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot1) {
        JSONObject properties;
        properties = new JSONObject();
        try {
            properties.put("size", dataSnapshot1.toString().length());
        } catch (JSONException eeee) {
        }
        Amplitude.getInstance().logEvent("BA_FBDB_2", properties);
        Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTR" + " " + "BA_FBDB_2");

        // When the entry is missing, the method only logs, so startLocator is not called and the
        // flow stays on the current screen.
        Map<String, Object> esteUsuario = (Map<String, Object>) dataSnapshot1.getValue();
        if (esteUsuario == null) {
            Log.d("BaseActivity", "map==null");
        } else {
            String subtype1 = (String) esteUsuario.get("subtype");
            String username2 = (String) esteUsuario.get("username");

            // Si la foto guardada en el grupo difiere de la del proveedor se actualiza
            if (FirebaseAuth.getInstance() != null && esteUsuario.get("picture") != null) {
                // Comparison ignores case. The new URL is written only when it differs, and
                // PictureSaveListener just logs the result.
                if (parent.activity.getProfilePhotoUrl(FirebaseAuth.getInstance()).equalsIgnoreCase(esteUsuario.get("picture").toString())) {
                    Log.d("BaseActivity", "PRUEBAescritura" + " " + "inicio NO HAY CAMBIO DE FOTO");
                } else {
                    Log.d("BaseActivity", "PRUEBAescritura" + " " + "inicio HAY CAMBIO DE FOTO");
                    Amplitude.getInstance().logEvent("BA_FBDBW_2");
                    Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTW" + " " + "BA_FBDBW_2");
                    FirebaseDatabase.getInstance().getReference().child("groups").child(UserPrefs.getInstance().getUserGroup(parent.activity.getApplication().getBaseContext()))
                            .child(UserPrefs.getInstance().getUserId(parent.activity.getApplication().getBaseContext())).child("picture")
                            .setValue(parent.activity.getProfilePhotoUrl(FirebaseAuth.getInstance()), new PictureSaveListener(this));
                }
            } else {
                Log.d("BaseActivity", "PRUEBAescritura" + " " + "NULL");
            }

            // Both fields come from the group entry and must be present. A match on both, ignoring
            // case, skips the user-record update.
            if ( subtype1.equalsIgnoreCase(UserPrefs.getInstance().getUserSubType(parent.activity.getApplication().getBaseContext()))&& username2.equalsIgnoreCase(UserPrefs.getInstance().getUsername(parent.activity.getApplication().getBaseContext()))) {
                Log.d("BaseActivity", "nombre en grupo-->No cambio subtype ni usename");

                Log.d("BaseActivity", "NO Cambio subtype");


                parent.activity.startLocator(parent.databaseRef);

            } else {

                int versionCode = -1;
                try {
                    versionCode = parent.activity.getApplication().getBaseContext().getPackageManager()
                            .getPackageInfo(parent.activity.getApplication().getBaseContext().getPackageName(), 0)
                            .versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Log.d("BaseActivity", "nombre en grupo-->SI cambio subtype o usename");
                //actualizo users

                Log.d("BaseActivity", "Cambio subtype=>actualizo users-->" + parent.keyHolder[0]);

                // The group's subtype wins over the local one. The group's username goes into the
                // user record but is not stored in UserPrefs.
                UserPrefs.getInstance().setUserSubType(parent.activity.getApplication().getBaseContext(), subtype1);

                Map<String, Object> postValues;
                postValues = new HashMap<String, Object>();


                postValues.put("email", UserPrefs.getInstance().getUserEmail(parent.activity.getApplication().getBaseContext()));
                postValues.put("group", UserPrefs.getInstance().getUserGroup(parent.activity.getApplication().getBaseContext()));
                postValues.put("type", UserPrefs.getInstance().getUserType(parent.activity.getApplication().getBaseContext()));
                postValues.put("subtype", UserPrefs.getInstance().getUserSubType(parent.activity.getApplication().getBaseContext()));
                postValues.put("username", username2);

                // Language code, for example "es", the locale's display name, and the app version
                // code, which stays -1 if the package lookup fails.
                postValues.put("l", Locale.getDefault().getLanguage());
                postValues.put("ld", Locale.getDefault().getDisplayName());
                postValues.put("v", Integer.toString(versionCode));

                // updateChildren merges only these keys, leaving other fields of the user record
                // untouched.
                parent.databaseRef.child("users").child(parent.userId).updateChildren(postValues);
                Amplitude.getInstance().logEvent("BA_FBDBW_3");
                Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTW" + " " + "BA_FBDBW_3");

                parent.activity.startLocator(parent.databaseRef);

            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.d("BaseActivity", "writeNewUser 2");
        Log.w("BaseActivity", "getUser:onCancelled", databaseError.toException());
        // Same handling as the other reads, with "caso" 1.
        if (databaseError.toException().toString().contains("Permission denied")) {
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("caso", "1");

            } catch (JSONException eee) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo", properties);
            parent.activity.startActivity(new Intent(parent.activity.getApplication().getBaseContext(), LeaveGroupctivity.class));

        } else {
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("caso", "1");
                properties.put("databaseError.toException()", databaseError.toException().toString());
            } catch (JSONException eee) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "Parche_FBDB_Error", properties);
        }
    }
}
