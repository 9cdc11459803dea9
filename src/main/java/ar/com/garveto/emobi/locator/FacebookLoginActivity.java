/*
 * Signs a user in with Facebook and then into Firebase Auth with the Facebook access token, and
 * shows either the signed-in name and uid or a signed-out screen. The LoginButton callback is
 * registered with callbackManager in onCreate, and onActivityResult forwards login results to that
 * manager so the callback can fire. On success, handleFacebookAccessToken exchanges the token for
 * a Firebase credential, then updates the UI and calls obtainIdToken with the user's uid, name,
 * email and databaseRef. While the activity is started it is registered on the default EventBus,
 * and a StringPair event whose parsed result is "ok" or "mal" opens LocatorPL.
 */
package ar.com.garveto.emobi.locator;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginActivity extends BaseActivity implements View.OnClickListener  {

    private TextView statusText;
    private TextView detailText;

    private FirebaseAuth firebaseAuth;
    /**
     * Created in onCreate and used both to register the login callback and to receive results in
     * onActivityResult; the callback only fires for results passed through it.
     */
    private CallbackManager callbackManager;
    /**
     * Root reference of the Firebase database, handed to obtainIdToken after a successful Firebase
     * sign-in.
     */
    private DatabaseReference databaseRef;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        com.amplitude.api.Amplitude.getInstance().logEvent("facebook_onCreate");
        // The app id is set and the SDK initialized before setContentView, so the SDK is ready by
        // the time the LoginButton in the layout is inflated.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Views
        setContentView(R.layout.activity_facebook);
        databaseRef = FirebaseDatabase.getInstance().getReference();

        statusText = (TextView) findViewById(R.id.status);

        detailText = (TextView) findViewById(R.id.detail);

        // Buttons
        findViewById(R.id.button_facebook_signout).setOnClickListener(this);


        /**
         * Firebase configuration
         */
        firebaseAuth = FirebaseAuth.getInstance();

        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.button_facebook_login);
        // Asks for email and public_profile, so the Firebase user created from this token can
        // carry the email passed to obtainIdToken.
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.d("FacebookLogin", "zzxxcc 2.1 facebook:  onSuccess:" + loginResult);

                // Reads the token from AccessToken.getCurrentAccessToken() rather than from
                // loginResult; loginResult.getAccessToken() is only logged below.
                AccessToken accesToken = AccessToken.getCurrentAccessToken();
                // The result is acted on only when the token is non-null and isExpired() is false.
                // Otherwise the screen is left as it is.
                boolean loggedIn = accesToken != null && !accesToken.isExpired();
                if (loggedIn) {
                    Log.d("FacebookLogin", "zzxxcc 2.1.1 LOGUEADO OK");
                    Log.d("FacebookLogin", "zzxxcc 2.1.2 permisos: " + accesToken.getPermissions().toString());
                    Log.d("FacebookLogin", "zzxxcc 2.1.3 token: [hidden]");
                    Log.d("FacebookLogin", "zzxxcc 2.1.4 DeniedPermissions: " + loginResult.getRecentlyDeniedPermissions());
                    Log.d("FacebookLogin", "zzxxcc 2.1.5 GrantedPermissions: " + loginResult.getRecentlyGrantedPermissions());
                    Log.d("FacebookLogin", "zzxxcc 2.1.6 token: " + loginResult.getAccessToken());
                    handleFacebookAccessToken(accesToken);

                    } else{
                    Log.d("FacebookLogin", "zzxxcc 2.1.0 NO LOGUEADO");
                    }
            }

            @Override
            public void onCancel() {
                Log.d("FacebookLogin", "zzxxcc 2.2 facebook:  onCancel");
                // A cancelled login restores the signed-out screen, showing the login button
                // again.
                updateUI(null);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FacebookLogin", "zzxxcc facebook:  onError", error);

                JSONObject parametros = new JSONObject();
                try {
                    parametros.put("tipo", "facebook");
                    parametros.put("error", error.toString());
                } catch (JSONException ex) {

                }
                com.amplitude.api.Amplitude.getInstance().logEvent("facebook_error");

                updateUI(null);
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so onMessageEvent receives events only
        // while the activity is started.
        EventBus.getDefault().register(this);

        // Check auth on Activity start
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        // With no Firebase user, signOut also logs out of Facebook, so a Facebook session never
        // outlives a missing Firebase session. updateUI then runs a second time with null, giving
        // the same screen.
        if (currentUser == null) {
            Log.d("FacebookLogin", "zzxxcc 1 Salgo de Face");
            signOut();
        }
        updateUI(currentUser);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.d("FacebookLogin", "onStop");
    }


    public void signOut() {
        firebaseAuth.signOut();
        LoginManager.getInstance().logOut();
        updateUI(null);
    }


    //Facebook login:

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleFacebookAccessToken(AccessToken token) {
        Log.d("FacebookLogin", "zzxxcc handleFacebookAccessToken:" + token);
        firebaseAuth.getCurrentUser();

        // Turns the Facebook token string into a Firebase credential; the Firebase sign-in result
        // arrives asynchronously in onComplete.
        AuthCredential credenialPRueba = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credenialPRueba)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("FacebookLogin", "zzxxcc signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            updateUI(user);
                            com.amplitude.api.Amplitude.getInstance().logEvent("facebook_ok");
                            // Runs only after signInWithCredential succeeded, reading uid, display
                            // name and email from the now-current Firebase user.
                            obtainIdToken(user.getUid(), user.getDisplayName(), user.getEmail(), databaseRef);

                        } else {
                            // If sign in fails, display a message to the user.
                            JSONObject parametros = new JSONObject();
                            try {
                                parametros.put("tipo", "task");
                                parametros.put("error", task.getException());
                            } catch (JSONException ex) {

                            }
                            com.amplitude.api.Amplitude.getInstance().logEvent("facebook_error");

                            Log.w("FacebookLogin", "zzxxcc signInWithCredential:failure", task.getException());
                            // On failure the user sees the fallo_ingreso message and the screen
                            // returns to signed-out.
                            Toast.makeText(FacebookLoginActivity.this, getString(R.string.fallo_ingreso),
                                    Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }

                        // Runs on both the success and the failure path; updateUI also dismisses
                        // the dialog, so it is dismissed either way.
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * A non-null user shows the display name and uid and swaps the login button for sign-out. Null
     * shows signed_out, clears the detail text and shows only the login button.
     */
    private void updateUI(FirebaseUser user) {
        dismissProgressDialog();

        if (user != null) {
            statusText.setText(getString(R.string.facebook_status_fmt, user.getDisplayName()));
            detailText.setText(getString(R.string.firebase_status_fmt, user.getUid()));

            findViewById(R.id.button_facebook_login).setVisibility(View.GONE);
            findViewById(R.id.button_facebook_signout).setVisibility(View.VISIBLE);
        } else {
            statusText.setText(R.string.signed_out);
            detailText.setText(null);

            findViewById(R.id.button_facebook_login).setVisibility(View.VISIBLE);
            findViewById(R.id.button_facebook_signout).setVisibility(View.GONE);

        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.button_facebook_signout) {
            signOut();
        }
    }


    /**
     * Delivered on the main thread. first and second go to readGroupsAndMembers as given; "ok" and
     * "mal" open LocatorPL, as in GoogleSignInActivity.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair message) {
        EmobiApiHelper converner = new EmobiApiHelper();
        Log.d("FacebookLogin", "GoogleSignInActivity leergruposymiembros onMessageEvent");
        String resultado = converner.parseGroupsAndMembers(getBaseContext(), message.first, message.second);
        // Any result other than "ok" or "mal", compared case-insensitively, leaves this activity
        // in place.
        if (resultado.equalsIgnoreCase("ok") || resultado.equalsIgnoreCase("mal")) {
            startActivity(new Intent(getApplication().getBaseContext(), LocatorPL.class));
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FacebookLogin", "onDestroy");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d("FacebookLogin", "onPause");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("FacebookLogin", "onRestart");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("FacebookLogin", "onResume");
    }
}
