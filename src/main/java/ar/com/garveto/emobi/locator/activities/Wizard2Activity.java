/*
 * Second invitation step: shows the stored deep link and code from the LOCATOR preferences and
 * lets the user share the invitation text through the system chooser. The send button, the share
 * image and the link text each call shareInvitation, differing only in the analytics event they
 * log first. The done button moves on to Wizard3Activity. The problem button opens FaqActivity
 * with a support url built from the device language and the user id.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.MyBroadcastReceiver;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.FaqActivity;

import com.safedk.android.utils.Logger;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

public class Wizard2Activity  extends AppCompatActivity {
    private TextView linkView;
    private TextView codeView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard2);
        Toolbar myToolbar = findViewById(R.id.toolbar);        setSupportActionBar(myToolbar);

        Amplitude.getInstance().logEvent("W2_onCreate");
        SharedPreferences sp = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        // Missing values fall back to the literal "error" for the link and an empty string for the
        // code.
        String deepLink = sp.getString("deepLink", "error");
        linkView = (TextView) findViewById(R.id.Link);          linkView.setText(deepLink);
        // The code shown comes from key ultimoCodigo, while shareInvitation sends the text stored
        // under ultimoCodigoInvitacion; the two keys are read independently.
        String ultimoCodigo = sp.getString("ultimoCodigo", "");
        codeView = (TextView) findViewById(R.id.code);          codeView.setText(ultimoCodigo);

        View sendButton = findViewById(R.id.buttonSendw2);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W2_Send_ShareInstall");
                shareInvitation();
            }
        });
        View doneButton = findViewById(R.id.buttonDonew2);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W2_Done");
                // The intent is built on the application's base context but started from this
                // activity, so Wizard3Activity joins this task's back stack.
                Intent browserIntent0 = new Intent(Wizard2Activity.this.getApplication().getBaseContext(),
                        Wizard3Activity.class);
                Wizard2Activity.startActivitySafely(Wizard2Activity.this, browserIntent0);
            }
        });

        View buttonFAQ = findViewById(R.id.IHaveAProblem);
        buttonFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("W2_IHaveAProblem");
                Log.d("Wizard2Activity","buttonFAQ.........................");
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();;
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();;
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();;
                Intent myIntent = new Intent(Wizard2Activity.this.getApplicationContext(), FaqActivity.class);
                Bundle b = new Bundle();
                // For a device set to Spanish and user id 42, the url ends in /es/install/42/; it
                // is passed to FaqActivity as the extra named url.
                String serv = "https://app.example/support/v1/"+ Locale.getDefault().getLanguage()+"/install/";
                String url = serv + UserPrefs.getInstance().getUserId(getApplicationContext())+"/";
                b.putString("url", url);
                Log.d("Wizard2Activity","mando->"+url);
                myIntent.putExtras(b);
                Wizard2Activity.startActivitySafely(Wizard2Activity.this,myIntent);
            }
        });

        // el "envio" el ImageView Share y tmbn el Link (texto) desencadenan el share
        View shareButton = findViewById(R.id.buttonSharew2);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W2_Share_ShareInstall");
                shareInvitation();
            }
        });
        // Same view id as above, looked up again to attach the share handler.
        linkView = findViewById(R.id.Link);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W2_Link_ShareInstall");
                shareInvitation();
            }
        });


    }// oncreate

    /**
     * Builds a plain-text ACTION_SEND intent with the invitacion_1 subject and the stored
     * invitation text, then opens it through a chooser titled with invitacion_5.
     */
    public void shareInvitation(){
        Amplitude.getInstance().logEvent("Wizard2Activity_share");
        // Any exception while building or launching the share is caught and dropped, so the tap
        // then shows nothing.
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareSub = getString(R.string.invitacion_1);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            // Add data to the intent, the receiving app will decide what to do with it
            SharedPreferences sp = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            // With no invitation saved, the shared text is the literal "error".
            String ultimoCodigo = sp.getString("ultimoCodigoInvitacion", "error");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, ultimoCodigo);

            Amplitude.getInstance().logEvent("Wizard2Activity_share_muestro");
            // The createChooser overload that takes an IntentSender exists from API 22, which is
            // what SDK_INT > 21 selects; there the system reports the chosen target by
            // broadcasting to MyBroadcastReceiver.
            if(android.os.Build.VERSION.SDK_INT>21){
                Log.d("Wizard2Activity","Build.VERSION.SDK_INT>21");
                Intent receiver= new Intent(getApplicationContext(), MyBroadcastReceiver.class);
                // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code across shares
                // and refreshes its extras instead of creating a new one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 223344, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
                Wizard2Activity.startActivitySafely(this,Intent.createChooser(sharingIntent, getString(R.string.invitacion_5), pendingIntent.getIntentSender()));
            }else{
                Log.d("Wizard2Activity","Build.VERSION.SDK_INT<=21");
                // Older versions get the plain chooser, with no report of which app was picked.
                Wizard2Activity.startActivitySafely(this,Intent.createChooser(sharingIntent, getString(R.string.invitacion_5)));
            }
        }catch (Exception e){

        }
    }

    // Starts the activity unless the intent is null
    public static void startActivitySafely(Activity activity, Intent intent) {
        // The marker line is logged even when the intent is null and nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
