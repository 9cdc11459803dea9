/*
 * All group setup happens in onCreate before any tap. The group is chosen, saved to UserPrefs and
 * written to Firebase; then the activity registers on EventBus and asks EmobiApiHelper for a code.
 * The code comes back later as a StringPair named "codigopersonalgenerar" whose JSON payload holds
 * it under "c". onMessageEvent stores it in the LOCATOR preferences and shows it, and the share
 * button reads the stored text from there.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;

/**
 * Legacy generation: a signed-in user with no group becomes the owner of one, entered under
 * "ownered" and "groups"; the code that others enter to ask to join comes
 * from the server, is kept as "ultimoCodigo" and can be shared. Continue goes on to the map.
 */
public class CodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String uid = UserPrefs.getInstance().getUserId(getApplicationContext());
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        // The group gets its own key (the app leaves out names that contain the group id); shown
        // again, the screen keeps the group it already made.
        String group = UserPrefs.getInstance().getUserGroup(getApplicationContext());
        // Only a user whose stored type is already "owner" keeps the stored group. Any other type,
        // including none, gets a fresh push key, which is generated on the device and writes
        // nothing by itself.
        if (!"owner".equalsIgnoreCase(UserPrefs.getInstance().getUserType(getApplicationContext()))) {
            group = database.child("groups").push().getKey();
        }
        // The local profile becomes owner of this group without waiting on the database writes
        // below, whose results are not checked.
        UserPrefs.getInstance().setUserGroup(getApplicationContext(), group);
        UserPrefs.getInstance().setUserType(getApplicationContext(), "owner");
        UserPrefs.getInstance().setUserSubType(getApplicationContext(), "user");
        Map<String, Object> owned = new HashMap<>();
        owned.put("group", group);
        database.child("ownered").child(uid).child(group).setValue(owned);
        Map<String, Object> member = new HashMap<>();
        member.put("email", UserPrefs.getInstance().getUserEmail(getApplicationContext()));
        member.put("group", group);
        member.put("type", "owner");
        member.put("subtype", "user");
        member.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
        // setValue replaces any earlier record at this path, so reopening the screen rewrites the
        // owner's member entry.
        database.child("groups").child(group).child(uid).setValue(member);
        new LocatorDataStore().escribirPasoCodigo(getApplicationContext(), uid, "300", false);

        findViewById(R.id.buttonShareCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitacion_1));
                // Reads the text that onMessageEvent stored; before any code has ever arrived it
                // is empty, so an empty message is shared.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("ultimoCodigoInvitacion", ""));
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.invitacion_5)));
            }
        });
        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions(FirebaseDatabase.getInstance().getReference());
            }
        });
        // Registered before the code request below so that its reply, delivered on EventBus, finds
        // a subscriber.
        EventBus.getDefault().register(this);
        // The server that hands out the code sends its owner the join requests (tipo 1) by this token.
        new EmobiApiHelper().sendFcmTokenUpdate(getApplicationContext(), "CodeActivity");
        new EmobiApiHelper().generatePersonalCode(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair message) {
        // StringPair keeps the message name in second and the payload in first; every other
        // EventBus message is ignored here.
        if (!message.second.equalsIgnoreCase("codigopersonalgenerar")) {
            return;
        }
        try {
            // A payload that is not JSON or lacks "c" throws JSONException, which is only logged,
            // leaving the stored code and the screen unchanged.
            String code = new JSONObject(message.first).getString("c");
            SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
            editor.putString("ultimoCodigo", code);
            // For example, code ABC123 is stored as the invitacion_1 text, a space, then ABC123.
            editor.putString("ultimoCodigoInvitacion", getString(R.string.invitacion_1) + " " + code);
            // apply writes to disk later, but the in-memory preferences change at once, so the
            // share button already reads the new text.
            editor.apply();
            ((TextView) findViewById(R.id.textViewCodigo)).setText(code);
        } catch (JSONException e) {
            Log.d("CodeActivity", "codigopersonalgenerar: " + e);
        }
    }
}
