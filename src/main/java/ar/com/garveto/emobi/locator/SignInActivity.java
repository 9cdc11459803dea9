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

import c.a.a.b_2;
import c.a.a.f_2;
import c.a.a.f_2.d_2;
import c.e.b.b.l.i_2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.s;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email sign-in and sign-up screen. One set of fields switches between the two modes through the
 * tab buttons. Moving on to LocatorPL happens only in onMessageEvent, not right after
 * authentication.
 */
public class SignInActivity extends BaseActivity implements
        View.OnClickListener {

    private FirebaseAuth auth2;

    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;

    private Button signInButton;
    private Button signUpButton;
    private Button signInTabButton;
    private Button signUpTabButton;
    private com.google.firebase.database.d_2 database;


    /**
     * The username is the part of the email before '@'. Only the user.w() branch saves the user.
     * Otherwise nothing is saved and a dialog asks the user to validate the email.
     */
    private void handleAuthResult(s user) {
        String username = extractUsername(user.X0());
        Log.d("SignInActivity", "OAT 4");
        if (user.w()) {

            c.b.a.a_2.a().D("mail_onAuthSuccess_ok");
            saveUser(user.d1(), username, user.X0(),database);
        }
        else{
            c.b.a.a_2.a().D("mail_onAuthSuccess_nv");
            user.f1();
            Toast.makeText(this,getString(R.string.debe_validar_email),Toast.LENGTH_LONG).show();

            d_2 builder = new d_2(this);
            builder.q(getString(R.string.debe_validar_email));
            builder.c(getString(R.string.debe_validar_email));
            builder.o(getString(R.string.ok));
            builder.n(new f_2.m() {
                @Override public void a( f_2 dialog,  b_2 which) {
                    Log.d("SignInActivity", "onPositive");
                }
            });
            builder.m(new f_2.m() {
                @Override public void a( f_2 dialog,  b_2 which) {
                }
            });
            builder.l(new f_2.m() {
                @Override public void a( f_2 dialog,  b_2 which) {
                    Log.d("SignInActivity", "onNegative");
                }
            });
            builder.p();
        }

    }

    private void signIn() {
        Log.d("SignInActivity", "signIn");
        if (!validateSignIn()) {
            return;
        }

        d.a.a.d_2.d(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

        d.a.a.d_2.d(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

        d.a.a.d_2.d(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        auth2.h(Locale.getDefault().getLanguage());
        // The email and password are passed as typed. validateSignIn only checks that they are
        // non-empty.
        auth2.k(email, password)
                .c(this, new c.e.b.b.l.d_2<com.google.firebase.auth.e_2>() {
                    @Override
                    public void onComplete(@NonNull i_2<com.google.firebase.auth.e_2> task) {
                        Log.d("SignInActivity", "signIn:onComplete:" + task.u());
                        if (task.u()) {
                            c.b.a.a_2.a().D("mail_ok");
                            s user = task.q().k();
                            handleAuthResult(user);

                        } else {
                            c.b.a.a_2.a().D("mail_error");
                            d.a.a.d_2.b(SignInActivity.this, ""+ getString(R.string.fallo_ingreso), Toast.LENGTH_LONG, true).show();
                        }
                    }
                }).g(new c.e.b.b.l.e_2() {
            @Override
            public void c(@NonNull Exception e) {
                Log.d("SignInActivity", "Sign ip Failed:-->" + e.getLocalizedMessage());

                d.a.a.d_2.b(SignInActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG, true).show();

                d.a.a.d_2.b(SignInActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG, true).show();

                e.getLocalizedMessage();
            }
        });
    }

    private void signUp() {
        Log.d("SignInActivity", "signUp");
        if (!validateSignUp()) {
            return;
        }
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        auth2.h(Locale.getDefault().getLanguage());

        auth2.d(email, password)
                .f(this, new c.e.b.b.l.e_2() {
                    @Override
                    public void c(@NonNull Exception e) {
                        Log.d("SignInActivity", "onFailure:" + e.toString());

                        JSONObject data = new JSONObject();
                        try {
                            data.put("falla",e.toString());
                        } catch (JSONException e1) {

                        }
                        c.b.a.a_2.a().E("mail_signup_fail", data);


                    }

                })
                .c(this, new c.e.b.b.l.d_2<com.google.firebase.auth.e_2>() {
                    @Override
                    public void onComplete(@NonNull i_2<com.google.firebase.auth.e_2> task) {
                        Log.d("SignInActivity", "createUser:onComplete:" + task.u());
                        if (task.u()) {
                            s user = task.q().k();
                            handleAuthResult(user);
                            c.b.a.a_2.a().D("mail_signup_ok");
                        }
                        else{
                            c.b.a.a_2.a().D("mail_signup_fail2");
                        }
                    }


                }).g(new c.e.b.b.l.e_2() {
            @Override
            public void c(@NonNull Exception e) {
                Log.d("SignInActivity", "Sign Up Failed:-->" + e.getLocalizedMessage());

                String falla = e.getLocalizedMessage();
                JSONObject data = new JSONObject();
                try {
                    data.put("falla",falla);
                } catch (JSONException e1) {

                }
                c.b.a.a_2.a().E("mail_signup_fail3", data);


                // With no message text, the generic failure dialog is shown with an empty body.
                if(falla != null)
                {
                    // This matches the English message text. If the wording changes or the message
                    // is localized, the case falls to the generic branch that shows the raw
                    // message.
                    if(falla.contains("The email address is already in use by another account") ){

                        // Without window focus no dialog is shown for this case. The analytics
                        // event above is still logged.
                        if(hasWindowFocus()) {

                            d_2 builder = new d_2(SignInActivity.this);
                            builder.q(getString(R.string.email_ya_usado));
                            builder.c(getString(R.string.por_favor_cambie_el_email));
                            builder.o(getString(R.string.ok));
                            builder.n(new f_2.m() {
                                @Override
                                public void a(f_2 dialog, b_2 which) {
                                    Log.d("SignInActivity", "onPositive");
                                }
                            });
                            builder.m(new f_2.m() {
                                @Override
                                public void a(f_2 dialog, b_2 which) {
                                }
                            });
                            builder.l(new f_2.m() {
                                @Override
                                public void a(f_2 dialog, b_2 which) {
                                    Log.d("SignInActivity", "onNegative");
                                }
                            });
                            builder.p();
                        }


                    }
                    else {
                        Toast.makeText(SignInActivity.this, getString(R.string.fallo_ingreso)+"..",
                                Toast.LENGTH_SHORT).show();

                        Toast.makeText(SignInActivity.this, falla,
                                Toast.LENGTH_SHORT).show();

                        Toast.makeText(SignInActivity.this, falla,
                                Toast.LENGTH_SHORT).show();


                        d_2 builder = new d_2(SignInActivity.this);
                        builder.q(getString(R.string.fallo_ingreso));
                        builder.c(falla);
                        builder.o(getString(R.string.ok));
                        builder.n(new f_2.m() {
                            @Override
                            public void a(f_2 dialog, b_2 which) {
                                Log.d("SignInActivity", "onPositive");
                            }
                        });
                        builder.m(new f_2.m() {
                            @Override
                            public void a(f_2 dialog, b_2 which) {
                            }
                        });
                        builder.l(new f_2.m() {
                            @Override
                            public void a(f_2 dialog, b_2 which) {
                                Log.d("SignInActivity", "onNegative");
                            }

                        });
                        builder.p();


                    }

                }
                else{
                    Toast.makeText(SignInActivity.this, getString(R.string.fallo_ingreso) + "...",
                            Toast.LENGTH_SHORT).show();

                    d_2 builder = new d_2(SignInActivity.this);
                    builder.q(getString(R.string.fallo_ingreso));
                    builder.c("");
                    builder.o(getString(R.string.ok));
                    builder.n(new f_2.m() {
                        @Override
                        public void a(f_2 dialog, b_2 which) {
                            Log.d("SignInActivity", "onPositive");
                        }
                    });
                    builder.m(new f_2.m() {
                        @Override
                        public void a(f_2 dialog, b_2 which) {
                        }
                    });
                    builder.l(new f_2.m() {
                        @Override
                        public void a(f_2 dialog, b_2 which) {
                            Log.d("SignInActivity", "onNegative");
                        }
                    });
                    builder.p();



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
     * Only checks for empty input. Both fields are always checked, so both errors can show at
     * once.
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
     * Every field is checked before returning, so all errors show together.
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


    /**
     * Tab buttons only swap which action button and the confirm field are visible. The action
     * buttons run the flows.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == R.id.button_sign_in) {
            signIn();

        }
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







        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.activity_sign_in);

            // Database reference handed to saveUser after a successful authentication.
            database = com.google.firebase.database.g_2.b().e();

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
     * Every StringPair posted on the bus lands here while the activity is registered, delivered on
     * the main thread. A result of "ok" or "mal" opens LocatorPL, and any other result keeps this
     * screen.
     */
    @Override
    @org.greenrobot.eventbus.m(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event){
        EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
        // realizar aqui el cmabio de actividad al finalizar leergruposymiembros
        Log.d("SignInActivity", "SignInActivity leergruposymiembros onMessageEvent" );
        String falla = emobiApiHelper.parseGroupsAndMembers(getApplicationContext(), event.first, event.second );
        if(falla.equalsIgnoreCase("ok")) {
            d.a.a.d_2.e(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " ok bg", Toast.LENGTH_LONG, true).show();
            startActivity(new Intent(getApplication().getBaseContext(), LocatorPL.class));
        }
        else if(falla.equalsIgnoreCase("mal")){
            startActivity(new Intent(getApplication().getBaseContext(), LocatorPL.class));
            d.a.a.d_2.b(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " error bg", Toast.LENGTH_LONG, true).show();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

            // Registered in onStart and unregistered in onStop. Events posted while the activity
            // is stopped are not delivered here.
            org.greenrobot.eventbus.c_2.c().o(this);

        Log.d("SignInActivity", "onStart");
        // An already signed-in user goes through the same handling on every start. If user.w() is
        // false, the validation dialog appears again.
        if (auth2.e() != null) {
            Log.d("SignInActivity", "onStart  user" + auth2.e() );

            handleAuthResult(auth2.e());
        }

    }

    @Override
    public void onStop() {
        super.onStop();

            org.greenrobot.eventbus.c_2.c().q(this);

        Log.d("SignInActivity", "onStop");
    }



}
