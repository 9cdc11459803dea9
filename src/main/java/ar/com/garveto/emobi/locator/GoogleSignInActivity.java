/*
 * Signs the user in with a Google account and exchanges that account's ID token for a Firebase
 * login, then reacts to group data that arrives on the EventBus. onCreate builds a GoogleApiClient
 * that the activity manages automatically. Its first onConnected call launches the Google sign-in
 * intent through signIn, and the answer comes back in onActivityResult under RC_SIGN_IN, where it
 * is passed to firebaseAuthWithGoogle. The Firebase auth-state listener is attached in onStart and
 * removed in onStop; it calls updateUI with the current user, which swaps the buttons and hands
 * the user's uid, display name and email to obtainIdToken. While started, the activity also
 * receives StringPair events in onMessageEvent, parses them into groups and members and moves on
 * to LocatorPL.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;
import net.steamcrafted.loadtoast.LoadToast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own connection listener for the GoogleApiClient and as the click listener for the
 * sign-in, sign-out and disconnect buttons, which onClick tells apart by view id.
 */
public class GoogleSignInActivity extends BaseActivity implements
    GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
    View.OnClickListener {
    private static final String TAG = "GoogleActivity";
    /**
     * Request code used when launching the sign-in intent; onActivityResult ignores every other
     * code.
     */
    private static final int RC_SIGN_IN = 9001;

     /**
      * Only onConnected reads and sets it, and nothing resets it, so within one activity instance
      * the automatic sign-in runs at most once.
      */
     Boolean connectAttempted = false; //para no iniciar el sign in dos veces


    private Boolean signingOut = false; // en onActivityResult pregunto si estoy saliendo o entrando

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private DatabaseReference database;
    /**
     * Loading toast shown in onCreate and again on each sign-in click; updateUI switches it to
     * success and a failed Google result switches it to error.
     */
    LoadToast sessionHelper;
    private GoogleApiClient googleApiClient;
    private TextView statusText;
    private TextView detailText;

    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google);
        Log.d(TAG, "onCreate");

        // Shown at once because onConnected starts the sign-in by itself, without any button
        // press.
        sessionHelper = new LoadToast(this);
        sessionHelper.show();

        com.amplitude.api.Amplitude.getInstance().logEvent("google_onCreate");

        // Para databaase firebase
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // Root reference of the Firebase Realtime Database, handed to obtainIdToken once a user is
        // signed in.
        database = firebaseDatabase.getReference();

        // Views
        statusText = (TextView) findViewById(R.id.status);
        detailText = (TextView) findViewById(R.id.detail);

        // Button listeners
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);

        // Configure Google Sign In
        GoogleSignInOptions.Builder gsoBuilder=new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requesting an ID token for the web client id is what gives firebaseAuthWithGoogle a
        // token to turn into a Firebase credential; requestEmail adds the email address to the
        // returned account.
        gsoBuilder.requestIdToken(getString(R.string.default_web_client_id));
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso=gsoBuilder.build();

        // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
        // unresolved connection errors to onConnectionFailed, while a successful connection
        // arrives in onConnected, which starts the sign-in.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();


        firebaseAuth = FirebaseAuth.getInstance();

        //quedo escuchando a firebase a ver si hay signin/signup
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Reads the current user again; it is null after a sign-out, which sends updateUI
                // to the signed-out layout.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }

                // Runs on every auth change, including the first callback Firebase delivers when
                // the listener is added in onStart, so the screen matches the current user each
                // time the activity starts.
                updateUI(user);
            }
        };


    } // onCreate


        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "onDestroy");
        }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means onMessageEvent is only delivered
        // while the activity is started; the auth listener uses the same start/stop pairing.
        EventBus.getDefault().register(this);
        firebaseAuth.addAuthStateListener(authStateListener);
        Log.d(TAG, "onStart");
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "onStop");

        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");

    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult" + "------------------------------------------------------------------------");

        // Result returned from launching the sign in intent
        if (requestCode == RC_SIGN_IN) {

            // Decodes the Google sign-in response carried by the returned intent; a null result is
            // handled like a failure and shows the signed-out layout.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result != null)
            {
                Log.d(TAG, "onActivityResult" + "--result->" + result.getStatus().getStatusMessage());
                Log.d(TAG, "onActivityResult" + "--result->" + result.getStatus().getStatus() );
                Log.d(TAG, "onActivityResult" + "--result->" + result.toString());

                // On success the account goes on to Firebase. The screen is not updated here but
                // by the auth-state listener, once Firebase reports the user.
                if (result.isSuccess())
                {
                    // Google Sign In was successful, authenticate with Firebase
                    // Authenticate with Firebase, enviando el token de autorizacion de Google
                    GoogleSignInAccount account = result.getSignInAccount();
                    firebaseAuthWithGoogle(account);
                    // When signingOut is true, revokeAccess2 runs right after
                    // firebaseAuthWithGoogle has started, and then the flag is cleared; otherwise
                    // only a log line is written.
                    if (signingOut)
                    {
                        Log.d(TAG, "OK SALIR DE GOOGLE ");
                        revokeAccess2();
                        signingOut = false;
                    }
                    else
                    {
                        Log.d(TAG, "NO OK SALIR DE GOOGLE ");
                    }
                }
                else
                {
                    // Google Sign In failed, update UI appropriately
                    sessionHelper.error();
                    Log.d(TAG, "onActivityResult" + "--result->isSuccess() false"  );
                    updateUI(null);
                }
            }
            else
                updateUI(null);

        }
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        // Builds a Firebase credential from the Google ID token with no access token and signs in
        // with it. Both listeners are bound to this activity, so they are dropped if it stops
        // before the task ends. On failure both listeners run, each showing a toast and logging
        // google_error. The progress dialog shown here is dismissed on either outcome.
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        showProgressDialog2("Ingresando...");

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        dismissProgressDialog();
                        // If sign in fails, display a message to the user.
                        Toast.makeText(GoogleSignInActivity.this, "Authentication failed.",
                                Toast.LENGTH_SHORT).show();
                        JSONObject eventData = new JSONObject();
                        try {
                            eventData.put("tipo", "mAuth");
                            eventData.put("error", exception.getMessage());
                        } catch (JSONException e) {
                        }

                        com.amplitude.api.Amplitude.getInstance().logEvent("google_error");
                        Log.d(TAG, "addOnFailureListener" );
                    }
                })
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

            // If sign in fails, display a message to the user. If sign in succeeds
            // the auth state listener will be notified and logic to handle the
            // signed in user can be handled in the listener.
            if (!task.isSuccessful()) {
                // Unlike the failure listener, this path attaches the tipo/error data to the
                // google_error event, while google_ok is logged without data.
                Log.w(TAG, "signInWithCredential", task.getException());
                Toast.makeText(GoogleSignInActivity.this, "Authentication failed.",
                        Toast.LENGTH_SHORT).show();
                JSONObject eventData = new JSONObject();
                try {
                    eventData.put("tipo", "task");
                    eventData.put("error", task.getException());
                } catch (JSONException e) {
                }
                com.amplitude.api.Amplitude.getInstance().logEvent("google_error", eventData);
            }else{
                com.amplitude.api.Amplitude.getInstance().logEvent("google_ok");
            }
             // Dismissed on both outcomes; on success updateUI also dismisses it from the auth
             // listener.
             dismissProgressDialog();
    }
 });
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private void signIn() {
        // si tenia hecho el signin
        if (googleApiClient.isConnected()) {
            // Clears the cached Google account before building the sign-in intent; the signOut
            // call is not awaited, so the intent is built right after it.
            Log.d(TAG, "mGoogleApiClient.isConnected()");
            Auth.GoogleSignInApi.signOut(googleApiClient);
            }
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // The answer arrives in onActivityResult with RC_SIGN_IN; the helper returns without
            // doing anything if the intent is null.
            startActivityForResultSafely(this, signInIntent, RC_SIGN_IN);
        }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private void signOut() {
        // Firebase sign out
        firebaseAuth.signOut();

        // Google sign out
        if (googleApiClient.isConnected())
        {
            // Firebase has already been signed out, which makes the auth listener show the
            // signed-out layout; this callback repeats updateUI(null). If the client is not
            // connected, only the Firebase session ends.
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            updateUI(null);
                        }
                    });
        }
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private void revokeAccess2()
    {
        // Same sequence as signOut, except that it revokes the app's access to the Google account
        // instead of only signing out of it.
        Log.d(TAG, "BaseActivity revokeAccess()");
               // Firebase sign out
        firebaseAuth.signOut();

        if (googleApiClient.isConnected())
        {
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            updateUI(null);
                        }
                    });
        }

    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private void updateUI(FirebaseUser user) {
        Log.d(TAG, "updateUI");
        // A non-null user hides the sign-in button, shows the sign-out/disconnect group and starts
        // loading the user's data; null shows the sign-in button again and clears both texts.
        if (user != null) {

            statusText.setText(getString(R.string.google_status_fmt, user.getEmail()));
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);

            // Going by the values, userId holds the display name and idToken holds the Firebase
            // uid; obtainIdToken, inherited from the base activity, receives the uid first, then
            // the display name, the email and the database root.
            String userId = user.getDisplayName();

            String idToken = user.getUid();
            obtainIdToken(idToken, userId, user.getEmail(), database);

            // Because updateUI runs on every auth callback, a signed-in user who returns to this
            // screen marks the toast success again and triggers obtainIdToken again.
            sessionHelper.success();

            dismissProgressDialog();
        } else {
            statusText.setText(R.string.signed_out);
            detailText.setText(null);

            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // The sign-in branch shows the loading toast again before starting the Google flow,
        // matching the automatic start in onCreate.
        int i = v.getId();
        if (i == R.id.sign_in_button) {
            Log.d(TAG, "sign_in_button" );
            sessionHelper.show();
            signIn();
        } else if (i == R.id.sign_out_button) {
            Log.d(TAG, "sign_out_button" );
            signOut();
        } else if (i == R.id.disconnect_button) {
            Log.d(TAG, "disconnect_button" );
            revokeAccess2();
        }
    }

    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    /**
     * Called when the Activity could not connect to Google Play services.
     * Notifies the user.
     *
     * @param connectionResult can be inspected to determine the cause of the failure
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected" );

        // connectAttempted is set only after signIn returns, so the first connection of this
        // instance opens the sign-in screen and later ones do nothing.
        if (!connectAttempted ) {
            signIn();
            connectAttempted = true;
        }
    }

    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
    }
    // ---------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair strings) {

        // strings.first and strings.second go straight to parseGroupsAndMembers, which returns a
        // status string. Only "ok" and "mal" are handled, ignoring case; any other value leaves
        // the activity as it is.
        EmobiApiHelper mEmobiApiHelper = new EmobiApiHelper();
        Log.d(TAG, "GoogleSignInActivity leergruposymiembros onMessageEvent");
        String resultado = mEmobiApiHelper.parseGroupsAndMembers(getApplicationContext(), strings.first, strings.second);

        // Both handled outcomes open LocatorPL and differ only in the toast shown; this activity
        // is not finished.
        if (resultado.equalsIgnoreCase("ok")) {
            es.dmoral.toasty.Toasty.success(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " ok bg", Toast.LENGTH_LONG, true).show();
            startActivitySafely(this, new Intent(getApplication().getBaseContext(), LocatorPL.class));

        } else if (resultado.equalsIgnoreCase("mal")) {
            startActivitySafely(this, new Intent(getApplication().getBaseContext(), LocatorPL.class));
            es.dmoral.toasty.Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) +" error bg", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Writes a log marker, then starts the activity unless the intent is null, in which case it
     * returns without effect.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as startActivitySafely but starts for a result with the given request code; a null
     * intent is ignored.
     */
    public static void startActivityForResultSafely(FragmentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
