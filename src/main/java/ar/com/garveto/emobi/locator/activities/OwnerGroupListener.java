/*
 * Handles the read of "ownered/<userId>" for users whose type is not "user". With no children, it
 * refreshes the FCM sign-in and opens CodeActivity. Otherwise it stores each child's "group" with
 * type "owner" and subtype "user", then calls startLocator.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.CodeActivity;

import com.amplitude.api.Amplitude;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OwnerGroupListener implements ValueEventListener {
    final UserLoadListener parent;

    OwnerGroupListener(UserLoadListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        JSONObject properties;
        properties = new JSONObject();
        try {
            properties.put("size", dataSnapshot.toString().length());
        } catch (JSONException ee) {
        }
        Amplitude.getInstance().logEvent("RSS" + "_" + "BA" + "_"+"3", properties);
        Log.d("BaseActivity", "CONSUMOFBDB " + " " + "FBDBTR" + " " + "RSS_BA_3");

        Log.d("BaseActivity", "Grupos:" + dataSnapshot.getChildrenCount());
        Log.d("BaseActivity", "OWNERED dataSnapshot.toString():" + dataSnapshot.toString());
        // An owner-type user with no group entries has to enter or create a code first.
        if (dataSnapshot.getChildrenCount() == 0) {
            Log.d("BaseActivity", "Usuario no tiene grupo");


            Log.d("BaseActivity", "NoGroupActivity.class");

            FcmTokenManager2 fTokenManager= new FcmTokenManager2();
            fTokenManager.onSignIn(parent.activity.getApplication().getBaseContext());

            parent.activity.startActivity(new Intent(parent.activity.getApplication().getBaseContext(), CodeActivity.class));
            parent.activity.finish();
        } else { //Hay al menos un grupo
            Log.d("BaseActivity", "Usuario tiene grupo/s");
            // Each non-null child overwrites the stored group, so the last one in iteration order
            // wins. Children with g1 and g2 leave g2 in UserPrefs.
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                Map<String, Object> esteGrupo = (Map<String, Object>) postSnapshot.getValue();
                if (esteGrupo == null) {
                    Log.d("BaseActivity", "map==null");
                } else {


                    String groupName = (String) esteGrupo.get("group");
                    UserPrefs.getInstance().setUserGroup(parent.activity.getApplication().getBaseContext(), groupName);
                    // Stored in lower case; startLocator's comparison ignores case, so it still
                    // matches "Owner".
                    UserPrefs.getInstance().setUserType(parent.activity.getApplication().getBaseContext(), "owner");
                    UserPrefs.getInstance().setUserSubType(parent.activity.getApplication().getBaseContext(), "user");


                }


            }
            parent.activity.startLocator(parent.databaseRef);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.d("BaseActivity", "writeNewUser 2");
        Log.w("BaseActivity", "getUser:onCancelled", databaseError.toException());
        // Same handling as the other reads, with "caso" 2.
        if (databaseError.toException().toString().contains("Permission denied")) {
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("caso", "2");

            } catch (JSONException eeee) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "NoAuthLeerGrupo", properties);
            parent.activity.startActivity(new Intent(parent.activity.getApplication().getBaseContext(), LeaveGroupctivity.class));

        } else {
            JSONObject properties;
            properties = new JSONObject();
            try {
                properties.put("caso", "2");
                properties.put("databaseError.toException()", databaseError.toException().toString());
            } catch (JSONException eeee) {
            }
            Amplitude.getInstance().logEvent("BaseActivity" + "_" + "Parche_FBDB_Error", properties);
        }
    }
}
