/*
 * Lets a member rename the active group. The text field is prefilled with the group's current
 * name. The save button checks the new text, stores it locally, posts a refresh over EventBus,
 * sends it to the server and then closes the screen. The active group id is read from
 * PreferencesStore under "grupoActivo" each time it is needed rather than kept in a field.
 * onNewIntent either switches the title to edit mode or closes the screen, and between onStart and
 * onStop the activity also forwards group-creation responses from EventBus to EmobiApiHelper.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EnterTextPLActivity extends AppCompatActivity implements View.OnClickListener, OnShowcaseEventListener {
    AlertDialog alertDialog;
    /**
     * Keeps "error" until onNewIntent receives an "operacion" extra and stores it here.
     */
    String operation = "error";
    private FirebaseAnalytics analytics;
    /**
     * Counts how many times a showcase help view has finished hiding; 0 marks the first hide.
     */
    int paso = 0;

    public static boolean isAlphanumeric(String aString) {
        // Accepts only ASCII letters, digits and spaces, so accented text such as "Família" fails.
        // Because the pattern uses *, an empty string passes, and null returns false.
        return aString != null && aString.matches("^[a-z A-Z0-9 ]*$");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonSave) {
            EditText e;
            String thisText = ((EditText) findViewById(R.id.editTextInput)).getText().toString();
            String activeGroup = new PreferencesStore().getComun(getApplicationContext(), "grupoActivo");
            GroupStore groupStore = new GroupStore();
            // The comparison ignores case, so renaming "Casa" to "casa" counts as unchanged and
            // closes the screen with no store write and no network call.
            if (groupStore.getGroupName(getApplicationContext(), activeGroup).equalsIgnoreCase(thisText)) {
                finish();
                return;
            } else if (isAlphanumeric(thisText)) {
                // A text of exactly 20 characters passes. A longer one is cut to its first 19
                // characters, for example 25 → 19, and the user has to press save again.
                if (thisText.length() > 20) {
                    Toasty.error(this, getString(R.string.MaximumTextSize) + " :" + 20, 1, true).show();
                    e = (EditText) findViewById(R.id.editTextInput);
                    e.setText(thisText.substring(0, Math.min(thisText.length(), 19)));
                    return;
                }
                // Only a member of the active group may rename it
                if (groupStore.getMembers(getApplicationContext(), activeGroup).contains(UserPrefs.getInstance().getUserId(getApplicationContext()))) {
                    // The local store is updated before the refresh event is posted, so
                    // subscribers that reload on "refrescarTodo" read the new name; the server
                    // update follows, and the screen closes last.
                    groupStore.setName(getApplicationContext(), activeGroup, thisText, Boolean.valueOf(false));
                    EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
                    new EmobiApiHelper().updateGroupName(getApplicationContext(), activeGroup, thisText);
                    finish();
                } else {
                    // A non-member gets an error toast and the screen stays open with the typed
                    // text.
                    Toasty.error(this, "error :UNANEA", 1, true).show();
                }
                return;
            } else {
                // Text with any other character is rejected without trimming or saving.
                Toasty.error(this, getString(R.string.OnlyLettersNumberSpacesAllowed), 1, true).show();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        setContentView(R.layout.activity_entertext);
        setFinishOnTouchOutside(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.analytics = FirebaseAnalytics.getInstance(this);
        setSupportActionBar(toolbar);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        EditText t = (EditText) findViewById(R.id.editTextInput);
        String activeGroup = new PreferencesStore().getComun(getApplicationContext(), "grupoActivo");
        // The prefill uses the same active-group lookup that onClick uses, so the shown name is
        // the one later compared against the input.
        t.setText(new GroupStore().getGroupName(getApplicationContext(), activeGroup));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("EnterTextPLActivity", "onDestroy");
        Log.d("EnterTextPLActivity", "onDestroy estoyMostrandoAppExterna ");
        // A dialog still showing after the activity is destroyed would leak its window, so it is
        // dismissed and the reference is cleared.
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
        Log.d("EnterTextPLActivity", " respuestaPostAltaGrupoYCodigo message->" + event.first);
        Log.d("EnterTextPLActivity", " respuestaPostAltaGrupoYCodigo origen->" + event.second);
        // Only responses whose origin tag is "respuestaPostAltaGrupoYCodigo" are handled; other
        // StringPair events on the bus, such as the rename refresh, are ignored here.
        if (event.second.equalsIgnoreCase("respuestaPostAltaGrupoYCodigo")) {
            new EmobiApiHelper().processGroupCreationResponse(getApplicationContext(), event.first.toString(), event.second.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle b = intent.getExtras();
        if (b != null) {
            // With the "operacion" extra, the screen switches to the edit title and reloads the
            // name. With extras but no such key, it closes. With no extras at all, nothing
            // changes.
            if (b.containsKey("operacion")) {
                this.operation = b.getString("operacion");
                Log.d("EnterTextPLActivity", "operacion:" + this.operation);
                ((TextView) findViewById(R.id.textViewTitulo)).setText(getString(R.string.editar_nombre));
                EditText t = (EditText) findViewById(R.id.editTextInput);
                String activeGroup = new PreferencesStore().getComun(getApplicationContext(), "grupoActivo");
                t.setText(new GroupStore().getGroupName(getApplicationContext(), activeGroup));
                return;
            }
            Log.d("EnterTextPLActivity", "SIN operación");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("EnterTextPLActivity", "HAND onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so events posted while
        // the activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("EnterTextPLActivity", "onShowcaseViewDidHide");
        Log.d("EnterTextPLActivity", "paso:" + this.paso);
        Amplitude.getInstance().logEvent("AloneActivity2_AYUDA_" + this.paso);
        // Only the first hide logs the Firebase end-of-help event and clears the showcase's views.
        // Every hide logs to Amplitude with the step number before the counter advances.
        if (this.paso == 0) {
            Bundle params = new Bundle();
            params.putString("na", "na");
            this.analytics.logEvent("CodeActivity_AYUDA_FIN", params);
            showcaseView.removeAllViews();
        }
        this.paso++;
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }
}
