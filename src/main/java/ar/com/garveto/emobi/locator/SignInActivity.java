/*
 * Signs users in or up with Firebase email and password, and moves to LocatorPL once group data
 * has been processed. Tab buttons on one screen switch between sign-in and sign-up modes. Each
 * submit validates the fields, calls FirebaseAuth, and on success passes the user to
 * handleAuthResult. A verified user goes on to obtainIdToken; an unverified one is sent a
 * verification email. Between onStart and onStop the activity is registered on the default
 * EventBus, and each StringPair it receives is parsed by EmobiApiHelper.parseGroupsAndMembers.
 */
package ar.com.garveto.emobi.locator;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Set in onCreate. onStart and both submit paths depend on it, which holds because Android
     * calls onCreate before onStart.
     */
    private FirebaseAuth auth2;

    private EditText emailField;
    private EditText passwordField;
    /**
     * Visible only in sign-up mode, and read only by validateSignUp.
     */
    private EditText confirmPasswordField;

    private Button signInButton;
    private Button signUpButton;
    private Button signInTabButton;
    private Button signUpTabButton;
    private com.google.firebase.database.DatabaseReference database;


    /**
     * The username is the part of the email before '@'. Only the user.isEmailVerified() branch saves the user.
     * Otherwise nothing is saved and a dialog asks the user to validate the email.
     */
    private void handleAuthResult(FirebaseUser user) {
        // user.getEmail() must be non-null here, because extractUsername calls contains on it.
        String username = extractUsername(user.getEmail());
        Log.d("SignInActivity", "OAT 4");
        if (user.isEmailVerified()) {

            com.amplitude.api.Amplitude.getInstance().logEvent("mail_onAuthSuccess_ok");
            obtainIdToken(user.getUid(), username, user.getEmail(),database);
        }
        else{
            com.amplitude.api.Amplitude.getInstance().logEvent("mail_onAuthSuccess_nv");
            // The verification email is sent every time an unverified user reaches this branch.
            // That includes each onStart while the unverified session is still active.
            user.sendEmailVerification();
            Toast.makeText(this,getString(R.string.debe_validar_email),Toast.LENGTH_LONG).show();

            // Every button callback in this dialog only logs, so dismissing it leaves the user on
            // this screen.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(getString(R.string.debe_validar_email));
            builder.content(getString(R.string.debe_validar_email));
            builder.positiveText(getString(R.string.ok));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                    Log.d("SignInActivity", "onPositive");
                }
            });
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                    Log.d("SignInActivity", "onNegative");
                }
            });
            builder.show();
        }

    }

    /**
     * An empty email or password stops the method before any network call. A successful sign-in
     * goes to handleAuthResult. A failed one reaches both listeners: the complete listener shows a
     * generic failure toast, and the failure listener shows the exception message.
     */
    private void signIn() {
        Log.d("SignInActivity", "signIn");
        if (!validateSignIn()) {
            return;
        }

        es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

        es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

        es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Sets the language of the emails Firebase sends, such as the verification email, to the
        // device language.
        auth2.setLanguageCode(Locale.getDefault().getLanguage());
        auth2.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<com.google.firebase.auth.AuthResult> task) {
                        Log.d("SignInActivity", "signIn:onComplete:" + task.isSuccessful());
                        if (task.isSuccessful()) {
                            com.amplitude.api.Amplitude.getInstance().logEvent("mail_ok");
                            FirebaseUser user = task.getResult().getUser();
                            handleAuthResult(user);

                        } else {
                            com.amplitude.api.Amplitude.getInstance().logEvent("mail_error");
                            es.dmoral.toasty.Toasty.error(SignInActivity.this, ""+ getString(R.string.fallo_ingreso), Toast.LENGTH_LONG, true).show();
                        }
                    }
                }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("SignInActivity", "Sign ip Failed:-->" + e.getLocalizedMessage());

                es.dmoral.toasty.Toasty.error(SignInActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG, true).show();

                es.dmoral.toasty.Toasty.error(SignInActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG, true).show();

                e.getLocalizedMessage();
            }
        });
    }

    /**
     * Validation here also requires the confirm field to match the password. Success goes to
     * handleAuthResult, the same path as sign-in. A failure triggers both failure listeners, one
     * logging only an analytics event and the other showing a dialog, and the complete listener
     * also logs a separate failure event.
     */
    private void signUp() {
        Log.d("SignInActivity", "signUp");
        if (!validateSignUp()) {
            return;
        }
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        auth2.setLanguageCode(Locale.getDefault().getLanguage());

        auth2.createUserWithEmailAndPassword(email, password)
                .addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("SignInActivity", "onFailure:" + e.toString());

                        // The JSONException from put is ignored, so the analytics event is still
                        // logged with whatever data was added.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("falla",e.toString());
                        } catch (JSONException e1) {

                        }
                        com.amplitude.api.Amplitude.getInstance().logEvent("mail_signup_fail", data);


                    }

                })
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<com.google.firebase.auth.AuthResult> task) {
                        Log.d("SignInActivity", "createUser:onComplete:" + task.isSuccessful());
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            handleAuthResult(user);
                            com.amplitude.api.Amplitude.getInstance().logEvent("mail_signup_ok");
                        }
                        else{
                            com.amplitude.api.Amplitude.getInstance().logEvent("mail_signup_fail2");
                        }
                    }


                }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("SignInActivity", "Sign Up Failed:-->" + e.getLocalizedMessage());

                String falla = e.getLocalizedMessage();
                JSONObject data = new JSONObject();
                try {
                    data.put("falla",falla);
                } catch (JSONException e1) {

                }
                com.amplitude.api.Amplitude.getInstance().logEvent("mail_signup_fail3", data);


                // The localized message is checked for a fixed English phrase. Only that match
                // shows the "email already used" dialog, and only when the window has focus. Any
                // other message gets toasts plus a dialog that shows the message. A null message
                // gets a generic toast and a dialog with empty content.
                if(falla != null)
                {
                    if(falla.contains("The email address is already in use by another account") ){

                        if(hasWindowFocus()) {

                            MaterialDialog.Builder builder = new MaterialDialog.Builder(SignInActivity.this);
                            builder.title(getString(R.string.email_ya_usado));
                            builder.content(getString(R.string.por_favor_cambie_el_email));
                            builder.positiveText(getString(R.string.ok));
                            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Log.d("SignInActivity", "onPositive");
                                }
                            });
                            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                }
                            });
                            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Log.d("SignInActivity", "onNegative");
                                }
                            });
                            builder.show();
                        }


                    }
                    else {
                        Toast.makeText(SignInActivity.this, getString(R.string.fallo_ingreso)+"..",
                                Toast.LENGTH_SHORT).show();

                        Toast.makeText(SignInActivity.this, falla,
                                Toast.LENGTH_SHORT).show();

                        Toast.makeText(SignInActivity.this, falla,
                                Toast.LENGTH_SHORT).show();


                        MaterialDialog.Builder builder = new MaterialDialog.Builder(SignInActivity.this);
                        builder.title(getString(R.string.fallo_ingreso));
                        builder.content(falla);
                        builder.positiveText(getString(R.string.ok));
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Log.d("SignInActivity", "onPositive");
                            }
                        });
                        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        });
                        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Log.d("SignInActivity", "onNegative");
                            }

                        });
                        builder.show();


                    }

                }
                else{
                    Toast.makeText(SignInActivity.this, getString(R.string.fallo_ingreso) + "...",
                            Toast.LENGTH_SHORT).show();

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SignInActivity.this);
                    builder.title(getString(R.string.fallo_ingreso));
                    builder.content("");
                    builder.positiveText(getString(R.string.ok));
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Log.d("SignInActivity", "onPositive");
                        }
                    });
                    builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                        }
                    });
                    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Log.d("SignInActivity", "onNegative");
                        }
                    });
                    builder.show();



                }


            }








        });



    }

    private String extractUsername(String email){
        if(email.contains("@")){
            String[] emailParts = email.split("@");
            email = emailParts[0];
            return email;
        }
        return email;
    }

    /**
     * Both fields are checked without returning early, so every empty field shows its error at
     * once. A field that is filled has its earlier error cleared.
     */
    private boolean validateSignIn() {
        boolean valid = true;

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.requerido));
            valid = false;
        } else {
            emailField.setError(null);
        }

        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.requerido));
            valid = false;
        } else {
            passwordField.setError(null);
        }

        return valid;
    }
    /**
     * The equality check runs last. Its result replaces any error set above on both password
     * fields: a mismatch marks both fields, and a match clears both.
     */
    private boolean validateSignUp() {
        boolean valid = true;

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.requerido));
            valid = false;
        } else {
            emailField.setError(null);
        }

        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.requerido));
            valid = false;
        } else {
            passwordField.setError(null);
        }


        String password2 = confirmPasswordField.getText().toString();
        if (TextUtils.isEmpty(password2)) {
            confirmPasswordField.setError(getString(R.string.requerido));
            valid = false;
        } else {
            confirmPasswordField.setError(null);
        }


        //validar igualdad de password
        if(!confirmPasswordField.getText().toString().equals( password)){
            confirmPasswordField.setError(getString(R.string.passwords_do_not));
            passwordField.setError(getString(R.string.passwords_do_not));
            valid = false;
        }
        else{
            confirmPasswordField.setError(null);
            passwordField.setError(null);
        }



        return valid;
    }


    @Override
    public void onClick(View v) {
        // The checks are independent ifs on distinct ids, so at most one branch runs per click.
        int i = v.getId();

        if (i == R.id.button_sign_in) {
            signIn();

        }
        // Sign-in tab: shows the sign-in button and the sign-up tab, and hides the sign-up button
        // and the confirm field. The sign-up tab below does the reverse, so each mode shows the
        // tab for the other mode.
        if (i == R.id.button_sign_in2) {
            signInButton.setVisibility(View.VISIBLE);
            signInTabButton.setVisibility(View.GONE);
            signUpButton.setVisibility(View.GONE);
            signUpTabButton.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.GONE);


        }
        if (i == R.id.button_sign_up2) {
            signInButton.setVisibility(View.GONE);
            signInTabButton.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);
            signUpTabButton.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.VISIBLE);


        }
        if (i == R.id.button_sign_up) {
            signUp();


        }
    }







        /**
         * Gets the FirebaseAuth instance and looks up the fields and buttons. All four buttons are
         * routed to onClick, which tells them apart by view id.
         */
        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.activity_sign_in);

            // Database reference handed to obtainIdToken after a successful authentication.
            database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();

            auth2 = FirebaseAuth.getInstance();

            // Views
            emailField = (EditText) findViewById(R.id.field_email);
            passwordField = (EditText) findViewById(R.id.field_password);
            confirmPasswordField = (EditText) findViewById(R.id.field_password2);
            signInButton = (Button) findViewById(R.id.button_sign_in);
            signInTabButton = (Button) findViewById(R.id.button_sign_in2);
            signUpButton = (Button) findViewById(R.id.button_sign_up);
            signUpTabButton = (Button) findViewById(R.id.button_sign_up2);
            EditText nameField = (EditText) findViewById(R.id.field_name);



            signInButton.setOnClickListener(this);
            signInTabButton.setOnClickListener(this);
            signUpButton.setOnClickListener(this);
            signUpTabButton.setOnClickListener(this);
            Log.d("SignInActivity", "onCreate");

        }



    /**
     * Runs on the main thread for any StringPair posted while the activity is registered. Both
     * "ok" and "mal" open LocatorPL, each with a different toast; any other result does nothing. A
     * null result from parseGroupsAndMembers would throw at the comparison.
     */
    @Override
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event){
        EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
        // realizar aqui el cmabio de actividad al finalizar leergruposymiembros
        Log.d("SignInActivity", "SignInActivity leergruposymiembros onMessageEvent" );
        String falla = emobiApiHelper.parseGroupsAndMembers(getApplicationContext(), event.first, event.second );
        if(falla.equalsIgnoreCase("ok")) {
            es.dmoral.toasty.Toasty.success(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " ok bg", Toast.LENGTH_LONG, true).show();
            startActivity(new Intent(getApplication().getBaseContext(), LocatorPL.class));
        }
        else if(falla.equalsIgnoreCase("mal")){
            startActivity(new Intent(getApplication().getBaseContext(), LocatorPL.class));
            es.dmoral.toasty.Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " error bg", Toast.LENGTH_LONG, true).show();
        }

    }

    /**
     * Registration happens before the signed-in check below and is undone in onStop. This pairing
     * keeps EventBus from being asked to register the same subscriber twice, which it rejects with
     * an exception.
     */
    @Override
    public void onStart() {
        super.onStart();

            org.greenrobot.eventbus.EventBus.getDefault().register(this);

        Log.d("SignInActivity", "onStart");
        // An already signed-in user goes through the same handling on every start. If user.isEmailVerified() is
        // false, the validation dialog appears again.
        if (auth2.getCurrentUser() != null) {
            Log.d("SignInActivity", "onStart  user" + auth2.getCurrentUser() );

            handleAuthResult(auth2.getCurrentUser());
        }

    }

    @Override
    public void onStop() {
        // Unregistering stops event delivery while the activity is not visible.
        super.onStop();

            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        Log.d("SignInActivity", "onStop");
    }



}
