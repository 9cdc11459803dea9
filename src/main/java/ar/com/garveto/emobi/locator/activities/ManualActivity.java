/*
 * Shows the last saved code and offers two actions: opening EnterCodeActivity, or sharing an
 * invitation through the system chooser. The code is read from the "LOCATOR" shared preferences
 * and put into codeView. Each button logs an Amplitude event before it acts. shareInvitation
 * builds its text from string resources, a Play Store link and whatever codeView currently shows,
 * so onCreate must fill codeView before a share can run.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.MyBroadcastReceiver;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.viewholder.EnterCodeActivity;

public class ManualActivity extends AppCompatActivity {
    private TextView codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        codeView = (TextView) findViewById(R.id.Code);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        // When "ultimoCodigo" has never been stored, the literal "error" is shown, and any
        // invitation sent afterwards carries that text.
        String group_code = prefs.getString("ultimoCodigo", "error");
        codeView.setText(group_code);


        findViewById(R.id.buttonEnterCodeActivity2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.amplitude.api.Amplitude.getInstance().logEvent("ManualActivity_EnterCode");
                startActivity(new Intent(getApplication().getBaseContext(), EnterCodeActivity.class));
            }

        });


        findViewById(R.id.buttonShareInstallM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostramos dialogo para compartir mensaje post instalacion
                com.amplitude.api.Amplitude.getInstance().logEvent("ManualActivity_ShareInstall");
                shareInvitation();
            }
        });
    }

    public void shareInvitation() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitacion_1));

            String textoAEnviar = "";
            textoAEnviar += "\n" + getString(R.string.invitacion_2) + "\n\n";
            textoAEnviar += "https://play.google.com/store/apps/details?id=ar.com.garveto.emobi.locator" + " \n\n";
            // The code comes from the visible TextView, not from a fresh preferences read, so the
            // invitation matches what the user sees.
            textoAEnviar += (getString(R.string.invitacion_3) + " " + codeView.getText() + " \n\n");
            sendIntent.putExtra(Intent.EXTRA_TEXT, textoAEnviar);

            com.amplitude.api.Amplitude.getInstance().logEvent("ManualActivity_share_muestro");

            // The three-argument createChooser overload exists only from API 22, which is what
            // "above 21" selects. There the chooser also gets an IntentSender that reports the
            // chosen target to MyBroadcastReceiver.
            if (android.os.Build.VERSION.SDK_INT > 21) {
                Log.d("ManualActivity", "Build.VERSION.SDK_INT>21");
                Intent push = new Intent(getApplicationContext(), MyBroadcastReceiver.class);
                // The fixed request code plus FLAG_UPDATE_CURRENT makes every share reuse and
                // refresh the same PendingIntent instead of piling up new ones.
                PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 223344, push, PendingIntent.FLAG_UPDATE_CURRENT);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.invitacion_5), pIntent.getIntentSender()));// Muestra app en lista de compartir
            } else {
                Log.d("ManualActivity", "Build.VERSION.SDK_INT<=21");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.invitacion_5)));
            }
        } catch (Exception e) {
            // Any exception, such as no app able to handle the chooser, ends here; the user sees
            // nothing and only this event is logged.
            com.amplitude.api.Amplitude.getInstance().logEvent("ManualActivity_share_muestro_ERROR");
        }
    }
}
