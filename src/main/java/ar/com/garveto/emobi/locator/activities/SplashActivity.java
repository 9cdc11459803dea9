package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ar.com.garveto.emobi.locator.IntroActivity;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

/**
 * Launcher and router. It keeps what the starting intent carries (an invite link, the "tipo" of a
 * legacy notification, the "tipopl" of a PL notification), then opens the next screen: the intro
 * before the first sign-in, WelcomeActivity while nobody is signed in, the tour once, and then the
 * main screen of the user's generation.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesStore prefs = new PreferencesStore();
        SharedPreferences locator = getSharedPreferences("LOCATOR", MODE_PRIVATE);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        prefs.putComun(this, "url_base", remoteConfig.getString("url_base"));

        Intent start = getIntent();
        Uri link = start.getData();
        if (link != null && link.getQueryParameter("c") != null) {
            // Invite link: <host>/?c=CODE, with &vc=VC when the inviter's verification code comes along.
            String code = link.getQueryParameter("c");
            locator.edit().putString("codigoDL", code).putString("deepLink", link.toString()).apply();
            String vc = link.getQueryParameter("vc");
            if (vc != null) {
                prefs.putComun(this, "codigopl", code);
                prefs.putComun(this, "vc", vc);
                prefs.putComun(this, "estadocodigopl", "pendiente");
            }
            Log.d("SplashActivity", "FlujoPL deep link code:" + code);
        }
        if (start.getStringExtra("tipo") != null) {
            locator.edit().putString("notificacion", start.getStringExtra("tipo")).apply();
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        boolean tour = locator.getBoolean("tour", false);
        if (user == null) {
            startActivity(new Intent(this, tour ? WelcomeActivity.class : IntroActivity.class));
        } else if (!tour) {
            startActivity(new Intent(this, tourActivity.class));
        } else if (prefs.getComun(this, "db").equalsIgnoreCase("FB")) {
            startActivity(new Intent(this, Locator.class));
        } else if (start.getStringExtra("tipopl") != null
                && UserPrefs.getInstance().getUserId(this).equalsIgnoreCase(user.getUid())) {
            startActivity(new Intent(this, LocatorPL.class).putExtra("ordenBarra", start.getStringExtra("tipopl")));
        } else {
            new EmobiApiHelper().loginUserExpress(this, user);
        }
        finish();
    }
}
