/*
 * Runs a welcome screen that rotates a banner of text and images every two seconds while visible,
 * and lets the user pick a login route (mail, Google or Facebook) or open a terms page. A provider
 * click hands the choice to LocatorDataStore under "proveedorLogin". startProviderLogin then
 * records the sign-up date and device properties with Amplitude and the data store, and opens the
 * sign-in activity that matches the stored value; for mail it shows a dialog that offers all three
 * routes. onDateSet does the same recording and routing, but only after the picked birth date
 * gives an age of 13 or more. The lifecycle callbacks switch activityState between "si" and "no";
 * the banner runnable stops itself on "no", and onResume schedules it again.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.FacebookLoginActivity;
import ar.com.garveto.emobi.locator.GoogleSignInActivity;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.SignInActivity;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.viewholder.FaqActivity;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity  extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Assigned on every click in onClick; used there to sign out an existing Firebase user before
     * a Google or Facebook login.
     */
    private FirebaseAuth auth;
    /**
     * Index of the banner shown, 0 to 6. The runnable increments before it displays, so starting
     * at 1 makes the first banner shown step 2, followed by 3, 4, 5, 6, 0, 1, 2 and so on.
     */
    Integer bannerStep=1;
    /**
     * Only "no" stops the banner loop. The initial "noDefinido" differs from "no", so the first
     * run shows a banner before any lifecycle callback has set "si".
     */
    String activityState="noDefinido";
    /**
     * Set in onCreate and used by onResume to remove and repost the runnable. The no-argument
     * Handler is bound to the thread that creates it, here the main thread in onCreate, so the
     * runnable can touch views.
     */
    Handler bannerHandler;
    Runnable bannerRunnable;
    /**
     * Month is zero-based, as Calendar and DatePicker use it. Age is the difference in years,
     * minus one while this year's birthday (by month and day) has not come yet. For example, years
     * differing by 13 with the birthday still ahead give 12.
     */
    private Integer calculateAge(int day, int month,int  year) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Only the date fields are set. The time of day stays the current one, which does not
        // affect the year or month-and-day comparison.
        dob.set(year, month, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // A birthday that falls on today's month and day is not "less", so no year is taken off.
        // Born on this date 13 years ago gives 13; born one day later gives 12.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
            age--;
        }
        // The boxed result is unboxed again where onDateSet compares it with 12.
        Integer ageInt = new Integer(age);
        return ageInt;
    }


    public void startProviderLogin(  ) {
        // A fresh LocatorDataStore is created per call; every read and write below goes through it
        // with the application's base context.
        LocatorDataStore globalVariable = new LocatorDataStore();

        // Age is written as "0" here. Only onDateSet writes a computed age.
        globalVariable.escribirComun(this.getApplication().getBaseContext(),"edad","0");
        Date currentTime = Calendar.getInstance().getTime();//Get the current date:
        // The pattern-only constructor uses the default locale, giving dates such as "2000-01-31"
        // with zero-padded month and day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String reportDate = sdf.format(currentTime);//format date and time as we want
        Identify eventParams = new Identify();
        eventParams.set("sign_up_date", reportDate);
        // sign_up_date goes through Identify, while the device fields below go through
        // setUserProperties, each in its own single-key JSONObject.
        Amplitude.getInstance().identify(eventParams);
        globalVariable.escribirComun(this.getApplication().getBaseContext(),"sign_up_date",String.valueOf(reportDate));
        // Setters para brand
        JSONObject jsonmarca = new JSONObject();
        // The catch blocks are empty, so a failed put only leaves that property out of the object
        // sent to Amplitude; the store writes further down do not depend on it.
        try {
            jsonmarca.put("marca", Build.BRAND);
        } catch (JSONException e) {
        }
        Amplitude.getInstance().setUserProperties(jsonmarca);
        // Setters para model
        JSONObject jsonmodelo=new JSONObject();
        try {
            jsonmodelo.put("modelo",Build.MODEL);
        } catch (JSONException e) {
        }
        Amplitude.getInstance().setUserProperties(jsonmodelo);
        // Setters para SDK
        JSONObject jsonSDK=new JSONObject();
        try {
            jsonSDK.put("SDK",Build.VERSION.SDK_INT);
        } catch (JSONException e) {
        }
        Amplitude.getInstance().setUserProperties(jsonSDK);
        JSONObject jsonLogin=new JSONObject();
        try {
            jsonLogin.put("ultimoUso", reportDate);
        } catch (JSONException e) {
        }
        Amplitude.getInstance().setUserProperties(jsonLogin);
        globalVariable.escribirComun(this.getApplication().getBaseContext(),"marca", Build.BRAND);
        globalVariable.escribirComun(this.getApplication().getBaseContext(),"modelo", Build.MODEL);
        globalVariable.escribirComun(this.getApplication().getBaseContext(),"ultimoUso", reportDate);
        // Each check reads "proveedorLogin" again and compares it case-insensitively. The values
        // onClick writes ("google", "facebook", "mail") are distinct, so at most one branch starts
        // an activity for them.
        if(globalVariable.leerComun(this.getApplication().getBaseContext(),"proveedorLogin").equalsIgnoreCase("google")){
            Amplitude.getInstance().logEvent("Welcome_boton_google");

            startActivity(new Intent(this.getApplication().getBaseContext(), GoogleSignInActivity.class));
        }
        if(globalVariable.leerComun(this.getApplication().getBaseContext(),"proveedorLogin").equalsIgnoreCase("facebook")){
            Amplitude.getInstance().logEvent("Welcome_boton_facebook");
            startActivity(new Intent(this.getApplication().getBaseContext(), FacebookLoginActivity.class));
        }
        if(globalVariable.leerComun(this.getApplication().getBaseContext(),"proveedorLogin").equalsIgnoreCase("mail")){
        // No dialog is shown while the activity is finishing; the else branch only logs.
        if (!isFinishing()  ) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            // The dialog is kept in the loginDialog field so onDestroy can dismiss it. Each button
            // logs its own Amplitude event and then starts Google, Facebook or mail sign-in, so
            // choosing mail can still end in a Google or Facebook flow.
            loginDialog = builder.setTitle("")
                    .setMessage(getString(R.string.Email_is_not_recommended))
                    .setPositiveButton(getString(R.string.ingresar_con_google),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    Amplitude.getInstance().logEvent("Welcome_boton_google_de_mail");
                                    startActivity(new Intent(getApplication().getBaseContext(), GoogleSignInActivity.class));
                                }
                            })
                    .setNeutralButton(getString(R.string.ingresar_con_facebook), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Amplitude.getInstance().logEvent("Welcome_boton_facebook_de_mail");
                            startActivity(new Intent(getApplication().getBaseContext(), FacebookLoginActivity.class));
                        }
                    })
                    .setNegativeButton(getString(R.string.ingrse_con_mail),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    Amplitude.getInstance().logEvent("Welcome_boton_mail_de_mail");
                                    startActivity(new Intent(getApplication().getBaseContext(), SignInActivity.class));
                                }
                            }

                    )
                    .show();
            }else{
                Log.d( "WelcomeActivity","onResume()  !((Activity) CodeActivity.this).isFinishing()");
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The checks are independent ifs rather than else-ifs, but the view ids are distinct, so
        // one click matches at most one branch.
        int i = v.getId();
        LocatorDataStore globalVariable = new LocatorDataStore();

        if (i == R.id.siMail) {
            Log.d( "WelcomeActivity","sign_in_button");
            // For mail, the provider is stored before startProviderLogin runs, because that method
            // routes by reading the value back. No Firebase sign-out happens on this path.
            globalVariable.escribirComun(this.getApplication().getBaseContext(),"proveedorLogin", "mail");
            startProviderLogin();
        }
        auth = FirebaseAuth.getInstance();
        if (i == R.id.siGoogle) {
            // An existing Firebase user is signed out first, so the Google or Facebook flow starts
            // with no current user.
            if(auth.getCurrentUser() != null) {
                auth.signOut();
            }
            globalVariable.escribirComun(this.getApplication().getBaseContext(),"proveedorLogin", "google");
            startProviderLogin();
        }
        if (i == R.id.siFacebook) {
            if(auth.getCurrentUser() != null) {
                auth.signOut();
            }
            Log.d( "WelcomeActivity","sign_in_button");
            globalVariable.escribirComun(this.getApplication().getBaseContext(),"proveedorLogin", "facebook");
            startProviderLogin();

        }
        if (i == R.id.vertos) {
            Log.d( "WelcomeActivity","vertos");
            Amplitude.getInstance().logEvent("Welcome_boton_vertos");
            Log.d( "WelcomeActivity","buttonFAQ.........................");
            // The same "please wait" toast is queued three times; each lasts Toast.LENGTH_LONG, so
            // together they stay on screen longer than one.
            Toasty.info(WelcomeActivity.this.getApplication().getBaseContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG,true).show();
            Toasty.info(WelcomeActivity.this.getApplication().getBaseContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG,true).show();
            Toasty.info(WelcomeActivity.this.getApplication().getBaseContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG,true).show();
            Intent intent = new Intent(this.getApplication().getBaseContext(), FaqActivity.class);
            Bundle params = new Bundle();
            // The page path comes from the device's default language code. For example, language
            // "es" gives ".../es/terms/", which is passed to FaqActivity as the "url" extra.
            String url="http://app-site.example/"+Locale.getDefault().getLanguage()+"/terms/";
            params.putString("url", url);
            Log.d( "WelcomeActivity","mando->"+url);
            intent.putExtras(params);
            this.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Amplitude.getInstance().logEvent("WelcomeActivity");
        // Button listeners
        findViewById(R.id.siMail).setOnClickListener(this);
        findViewById(R.id.siGoogle).setOnClickListener(this);
        findViewById(R.id.siFacebook).setOnClickListener(this);
        findViewById(R.id.vertos).setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // onCreate schedules this runnable and onResume schedules it again, so the rotation
        // restarts after it stops on pause or stop.
        final Handler handler = new Handler();
        // The handler is stored in a field so onResume can remove and repost the same runnable on
        // it.
        bannerHandler = handler;
        // Rota el banner cada 2 segundos hasta que la actividad deja de estar visible
        handler.postDelayed(bannerRunnable = new Runnable() {
            @Override
            public void run() {
                // The step advances before the state check. If the activity is paused while step 3
                // is shown, the next run moves to 4 and stops; after resume the following run
                // shows 5, so step 4 is skipped.
                bannerStep=bannerStep+1;
                if(bannerStep>6){
                    bannerStep=0;
                }
                if(activityState.equalsIgnoreCase("no")){
                    Log.d( "WelcomeActivity","TERMINO HANDLER Paso="+bannerStep );
                    // removeCallbacks(this) drops any queued copy. Because this branch does not
                    // repost, the loop stays stopped until onResume posts it again.
                    handler.removeCallbacks(this);
                }
                else{
                    Log.d( "WelcomeActivity","Paso="+bannerStep );

                    // Views are looked up on each tick rather than cached; both must exist in
                    // activity_welcome or the setters below would fail.
                    TextView tvBanner = (TextView) findViewById(R.id.textViewBanner);
                    ImageView imgBanner= (ImageView) findViewById(R.id.ImageViewBanner);
                    // Every step from 0 to 6 reposts itself after 2000 ms. Steps 0 and 1 differ
                    // only in text and share the welcomebanner0 image.
                    if(bannerStep==0){
                        tvBanner.setText(getString(R.string.app_description0));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner0));
                        handler.postDelayed(this, 2000);
                    }
                    if(bannerStep==1){
                        tvBanner.setText(getString(R.string.app_description1));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner0));
                        handler.postDelayed(this, 2000);
                    }
                    if(bannerStep==2){
                        tvBanner.setText(getString(R.string.app_description2));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner2));
                        handler.postDelayed(this, 2000);
                    }if(bannerStep==3){
                        tvBanner.setText(getString(R.string.tour_mapa_t0));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner3));
                        handler.postDelayed(this, 2000);
                    }if(bannerStep==4){
                        tvBanner.setText(getString(R.string.historial_de_posiciones));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner4));
                        handler.postDelayed(this, 2000);
                    }
                    if(bannerStep==5){
                        tvBanner.setText(getString(R.string.geovallas));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner5));
                        handler.postDelayed(this, 2000);
                    }
                    if(bannerStep==6){
                        tvBanner.setText(getString(R.string.chat));
                        imgBanner.setImageDrawable(getResources().getDrawable(R.drawable.welcomebanner6));
                        handler.postDelayed(this, 2000);
                    }
                }
            }
        }, 2000);
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only year, month and day are replaced; the current time of day stays, but the yyyy-MM-dd
        // format drops it.
        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, month);
        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String fechaNacimiento = sdf.format(newDate.getTime());
        // calculateAge is called several times with the same arguments; each call reads the clock
        // again, so results agree unless the date changes between calls.
        Log.d( "WelcomeActivity","Edad->"+calculateAge(dayOfMonth, month,year));

        // Greater than 12 means 13 or older passes. A birth date exactly 13 years before today
        // gives 13 and passes; one day later gives 12 and goes to the else branch.
        if(calculateAge(dayOfMonth, month,year)>12) {

            LocatorDataStore globalVariable = new LocatorDataStore();
            // The age is written here and again after sign_up_date below, with the same value both
            // times.
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "edad", String.valueOf(calculateAge(dayOfMonth, month, year)));
            JSONObject jsonAge = new JSONObject();
            try {
                jsonAge.put("edad", calculateAge(dayOfMonth, month, year));
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(jsonAge);
            Log.d( "WelcomeActivity","fechaNacimiento->"+fechaNacimiento);
            JSONObject jsonFN = new JSONObject();
            try {
                jsonFN.put("fechaNacimiento", fechaNacimiento);
                // The birth date is written inside the try after the put, so it is skipped only if
                // that put throws.
                globalVariable.escribirComun(this.getApplication().getBaseContext(), "fechaNacimiento", fechaNacimiento);
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(jsonFN);
            Date currentTime = Calendar.getInstance().getTime();//Get the current date:
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            String reportDate = sdf2.format(currentTime);
            //format date and time as we want
            Identify eventParams = new Identify();
            eventParams.set("sign_up_date", reportDate);
            Amplitude.getInstance().identify(eventParams);
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "sign_up_date", String.valueOf(reportDate));
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "edad", String.valueOf(calculateAge(dayOfMonth, month, year)));
            // Setters para brand
            JSONObject jsonmarca = new JSONObject();

            try {
                jsonmarca.put("marca", Build.BRAND);
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(jsonmarca);
            // Setters para model
            JSONObject jsonmodelo = new JSONObject();
            try {
                jsonmodelo.put("modelo", Build.MODEL);
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(jsonmodelo);
            // Setters para SDK
            JSONObject jsonSDK = new JSONObject();
            try {
                jsonSDK.put("SDK", Build.VERSION.SDK_INT);
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(jsonSDK);
            JSONObject jsonLogin = new JSONObject();
            try {
                jsonLogin.put("ultimoUso", reportDate);
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(jsonLogin);
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "marca", Build.BRAND);
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "modelo", Build.MODEL);
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "ultimoUso", reportDate);
            // From here on, routing repeats startProviderLogin's: it reads "proveedorLogin" and
            // opens Google, Facebook, or the mail dialog. The difference is that a computed age is
            // stored instead of "0".
            if (globalVariable.leerComun(this.getApplication().getBaseContext(), "proveedorLogin").equalsIgnoreCase("google")) {
                Amplitude.getInstance().logEvent("Welcome_boton_google");
                startActivity(new Intent(this.getApplication().getBaseContext(), GoogleSignInActivity.class));
            }
            if (globalVariable.leerComun(this.getApplication().getBaseContext(), "proveedorLogin").equalsIgnoreCase("facebook")) {
                Amplitude.getInstance().logEvent("Welcome_boton_facebook");
                startActivity(new Intent(this.getApplication().getBaseContext(), FacebookLoginActivity.class));
            }
            if (globalVariable.leerComun(this.getApplication().getBaseContext(), "proveedorLogin").equalsIgnoreCase("mail")) {
                if (!isFinishing()  ) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    // Stored in loginDialog like the startProviderLogin dialog, so onDestroy
                    // dismisses whichever one was shown last.
                    loginDialog = builder.setTitle("")
                            .setMessage(getString(R.string.Email_is_not_recommended))
                            .setPositiveButton(getString(R.string.ingresar_con_google),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Amplitude.getInstance().logEvent("Welcome_boton_google_de_mail");
                                            startActivity(new Intent(getApplication().getBaseContext(), GoogleSignInActivity.class));
                                        }
                                    })
                            .setNeutralButton(getString(R.string.ingresar_con_facebook), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Amplitude.getInstance().logEvent("Welcome_boton_facebook_de_mail");
                                    startActivity(new Intent(getApplication().getBaseContext(), FacebookLoginActivity.class));
                                }
                            })
                            .setNegativeButton(getString(R.string.ingrse_con_mail),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Amplitude.getInstance().logEvent("Welcome_boton_mail_de_mail");
                                            startActivity(new Intent(getApplication().getBaseContext(), SignInActivity.class));
                                        }
                                    }

                            )
                            .show();

                } else {
                    Log.d("WelcomeActivity", "onResume()  !((Activity) CodeActivity.this).isFinishing()");
                }

            }
        }
        else{
            LocatorDataStore globalVariable = new LocatorDataStore();
            // For ages of 12 or less, no provider routing happens; the flag "esMenorDe13" is
            // written as "si" and an error toast is queued three times.
            globalVariable.escribirComun(this.getApplication().getBaseContext(), "esMenorDe13", "si");
            Toasty.error(WelcomeActivity.this.getApplication().getBaseContext(), getString(R.string.users_under_age_13_are_not_allowed), Toast.LENGTH_LONG, true).show();
            Toasty.error(WelcomeActivity.this.getApplication().getBaseContext(), getString(R.string.users_under_age_13_are_not_allowed), Toast.LENGTH_LONG, true).show();
            Toasty.error(WelcomeActivity.this.getApplication().getBaseContext(), getString(R.string.users_under_age_13_are_not_allowed), Toast.LENGTH_LONG, true).show();
    }
    }
    /**
     * Holds the last mail-route dialog from startProviderLogin or onDateSet; it is null until one
     * is shown and is cleared again in onDestroy.
     */
    AlertDialog loginDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting "no" makes any run still queued on the handler stop instead of updating views of
        // a destroyed activity.
        activityState="no";
        Log.d( "WelcomeActivity","onDestroy" );
        // Dismissing here closes the dialog window before the activity is gone; setting the field
        // to null drops the reference.
        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }
    @Override
    public void onPause() {
        // The flag is set before super.onPause; a banner run that fires while paused stops and
        // does not repost.
        activityState="no";
        super.onPause();
        Log.d( "WelcomeActivity","onPause" );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d( "WelcomeActivity","onRestart");
        // Coming back sets "si"; onResume then schedules the banner loop again.
        activityState="si";
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d( "WelcomeActivity","onResume");
        // This marks the activity as visible and reschedules the banner, replacing any queued copy.
        activityState="si";
        // This stays null only if onCreate did not get far enough to build the runnable. On the
        // first resume it removes the copy onCreate queued, so only one copy is pending.
        if (bannerRunnable != null) {
            bannerHandler.removeCallbacks(bannerRunnable);
            bannerHandler.postDelayed(bannerRunnable, 2000);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart sets "si" but does not repost the banner; onResume, which follows, is what
        // restarts it.
        activityState="si";
        Log.d( "WelcomeActivity","onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set here too, so the banner is also stopped when onStop runs.
        activityState="no";
        Log.d( "WelcomeActivity","onStop");

    }
}
