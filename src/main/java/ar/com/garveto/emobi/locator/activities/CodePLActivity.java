/*
 * Shows the invitation code of the active group and lets the user send an invitation text built
 * from that code and the group's deep link. onCreate, shareInvitation and shareViaWhatsapp each
 * find the active group the same way: the "grupoActivo" entry from LocatorDataStore gives a group
 * ID, and GroupStore turns that ID into the code and link. onCreate wires three buttons: a
 * WhatsApp help chat, a generic share and a WhatsApp share. The WhatsApp share falls back to the
 * generic share when it fails. Every activity launch goes through startActivitySafely, and the
 * toolbar's back arrow writes a preference before closing the screen.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.MyBroadcastReceiver;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.safedk.android.utils.Logger;

import es.dmoral.toasty.Toasty;

public class CodePLActivity extends BaseActivity {

    /**
     * Holds the view that shows the invitation code; it is looked up and filled once in onCreate.
     */
    private TextView codeView;

    /**
     * Must run after setContentView because it looks the toolbar up in the inflated layout. If the
     * layout has no toolbar, no action bar is installed and the back arrow never reaches
     * onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);

        if (myToolbar == null) {
            Log.d("CodePLActivity", "toolbar null");
            return;
        } else {
            Log.d("CodePLActivity", "toolbar NOT null");
            myToolbar.setTitle(getResources().getString(R.string.add));
            myToolbar.setSubtitle("locator.example");
            myToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CodePLActivity", "toolbar Clicked id:" + view.getId());
                }
            });
            // Installing the toolbar as the support action bar is what makes getSupportActionBar
            // non-null on the next two lines.
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);

        }


    }



    private final static String TAG = "CodePLActivity";

    /**
     * Builds a plain-text invitation and opens the system share chooser. With code ABC and link L,
     * the text reads "1) <invitacion_2> <invitacion_c>", newline, "L ", newline, "2)
     * <invitacion_3> ABC ", newline, "<invitacion_4>". Any exception while building or launching
     * is logged and swallowed, so the screen stays open.
     */
    public void shareInvitation() {

        Amplitude.getInstance().logEvent("CodePLActivity_sharePL");
        LocatorDataStore lds = new LocatorDataStore();
        String ID = lds.leerComun(getApplicationContext(), "grupoActivo");
        GroupStore cs = new GroupStore();
        String codigo = cs.getCode(getApplicationContext(), ID);
        String deep_ling = cs.getDl(getApplicationContext(), ID);


        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.invitacion_1));


            String X = "1) " + getString(R.string.invitacion_2) + " " + getString(R.string.invitacion_c)+"\n";
            X=X+deep_ling+" \n";
            X = X + "2) " + getString(R.string.invitacion_3) + " " + codigo + " \n";
            X = X + getString(R.string.invitacion_4);
            Log.d(TAG, "ALMACENO INVITACION->" + X);
            sendIntent.putExtra(Intent.EXTRA_TEXT, X);


            Amplitude.getInstance().logEvent("CodePLActivity_share_muestroPL");

            // The three-argument createChooser that takes an IntentSender exists from API 22, so
            // only levels above 21 get the chosen-target callback.
            if (android.os.Build.VERSION.SDK_INT > 21) {
                Log.d(TAG, "Build.VERSION.SDK_INT>21");
                // MyBroadcastReceiver is notified of the target picked in the chooser
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 223344, new Intent(getApplicationContext(), MyBroadcastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                startActivitySafely(this,
                        Intent.createChooser(sendIntent, getString(R.string.invitacion_5),
                                pendingIntent.getIntentSender()));
            } else {
                Log.d(TAG, "Build.VERSION.SDK_INT<=21");
                startActivitySafely(this,
                        Intent.createChooser(sendIntent, getString(R.string.invitacion_5)));
            }
        } catch (Exception e) {
            Log.d(TAG, "fallo shareInstall() estoyMostrandoAppExterna error");
        }


    }

    /**
     * Sends the same invitation text as shareInvitation, but restricted to the com.whatsapp
     * package. Any exception, including the one thrown when no app resolves the intent, logs a
     * failure event and calls shareInvitation, so the user still gets the generic chooser.
     */
    public void shareViaWhatsapp() {
        LocatorDataStore lds = new LocatorDataStore();
        String ID = lds.leerComun(getApplicationContext(), "grupoActivo");
        GroupStore cs = new GroupStore();
        String codigo = cs.getCode(getApplicationContext(), ID);
        String deep_ling = cs.getDl(getApplicationContext(), ID);
        Amplitude.getInstance().logEvent("CodeActivity_share");
        String X = "1) " + getString(R.string.invitacion_2) + " " + getString(R.string.invitacion_c)+"\n";
        X=X+deep_ling+" \n";
        X = X + "2) " + getString(R.string.invitacion_3) + " " + codigo + " \n";
        X = X + getString(R.string.invitacion_4);
        Log.d(TAG, "ALMACENO INVITACION->" + X);

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, X);
            // A chooser opens empty instead of throwing, so a missing WhatsApp goes to the catch.
            if (intent.resolveActivity(getPackageManager()) == null) throw new android.content.ActivityNotFoundException();
            Amplitude.getInstance().logEvent("CodeActivity_share_muestro_whatsapp");
            if (android.os.Build.VERSION.SDK_INT > 21) {
                Log.d(TAG, "Build.VERSION.SDK_INT>21");
                // MyBroadcastReceiver is notified of the target picked in the chooser
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 223344, new Intent(getApplicationContext(), MyBroadcastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                startActivitySafely(this,
                        Intent.createChooser(intent, getString(R.string.invitacion_5),
                                pendingIntent.getIntentSender()));
            } else {


                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();


                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();


                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();


                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.Select_all_the_contacts),
                        Toast.LENGTH_LONG, true).show();


                Log.d(TAG, "Build.VERSION.SDK_INT<=21");
                startActivitySafely(this,
                        Intent.createChooser(intent, getString(R.string.invitacion_5)));
            }

        } catch (Exception e) {
            Amplitude.getInstance().logEvent("CA_fallo_whatsapp");
            shareInvitation();
        }
    }


    /**
     * setContentView must come before setupToolbar and every findViewById call, because all of
     * them look up views in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codepl);
        setupToolbar();

        Amplitude.getInstance().logEvent("CodePLActivity_onCreate");

        this.findViewById(R.id.buttonDonew4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("CodePL_HelpWhatsapp");
                // The chat text ends with the current user's ID from UserPrefs, so each help
                // message carries that ID.
                String URL = "https://api.whatsapp.com/send?phone=+10000000000&text=Hi%20Hola%20id%20" + UserPrefs.getInstance().getUserId(getApplicationContext());
                Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                startActivitySafely(CodePLActivity.this,waIntent);
            }
        });


        // The two share buttons only differ in the target. Both rebuild the text from storage when
        // clicked, so they pick up the group that is active at click time.
        this.findViewById(R.id.buttonCodePLShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvitation();
            }
        });

        this.findViewById(R.id.buttonCodePLShareWSP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaWhatsapp();
            }
        });

        // The displayed code is read only here, so it reflects the group that was active when the
        // screen was created.
        final LocatorDataStore lds = new LocatorDataStore();
        String ID = lds.leerComun(getApplicationContext(), "grupoActivo");
        GroupStore cs = new GroupStore();
        String codigo = cs.getCode(getApplicationContext(), ID);
        codeView = findViewById(R.id.Code);

        codeView.setText(codigo);

    }


    /**
     * The home item is the up arrow enabled in setupToolbar. After the break, super still runs for
     * it, and every other item goes straight to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                PreferencesStore preferencesStore = new PreferencesStore();
                // Stores the string "error" under AutorizoRefrescoAutomatico in the shared
                // preference store before the screen closes.
                preferencesStore.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
                Amplitude.getInstance().logEvent("CodePLActivity_FlechaBack");
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only logs the lifecycle step after the framework's own handling.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "lifecycle  refrescart onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "zzzxxx refrescart  onStop");
    }

    // Starts the activity after logging the call; a null intent is ignored
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // No catch here, so a missing handler throws to the caller. shareInvitation and
        // shareViaWhatsapp catch it, but the help button listener does not.
        activity.startActivity(intent);
    }
}
