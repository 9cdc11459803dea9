/*
 * Takes a name for a new group, checks it on the device and hands it to
 * EmobiApiHelper.createGroup; the answer comes back later as a StringPair on the EventBus, which
 * this screen only receives between onStart and onStop. While the request runs, the save button
 * stays disabled and a loading toast is shown. When the group-creation reply arrives, the toast
 * shows success, the reply is passed to processGroupCreationResponse and the screen closes.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.amplitude.api.Amplitude;

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates another group: asks for its name (letters, digits and spaces, up to 20 characters, as
 * EnterTextPLActivity), posts "altagrupoycodigo" and, on the reply, stores the new group as the
 * active one and opens its code screen (EmobiApiHelper.processGroupCreationResponse).
 */
public class NewGroupPLActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate and shown from the save tap until the group-creation reply arrives.
     */
    LoadToast loadToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newgrouppl);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Amplitude.getInstance().logEvent("NewGroupPLActivity_onCreate");
        loadToast = new LoadToast(this);
        findViewById(R.id.buttonSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonSave) {
            EditText input = (EditText) findViewById(R.id.editTextInput);
            // Trimmed first, so a name of only spaces counts as empty, and the length check below
            // applies to the trimmed text.
            String nombre = input.getText().toString().trim();
            if (nombre.isEmpty()) {
                Toasty.error(this, getString(R.string.ingrese_un_nombre), 1, true).show();
                return;
            }
            if (!EnterTextPLActivity.isAlphanumeric(nombre)) {
                Toasty.error(this, getString(R.string.OnlyLettersNumberSpacesAllowed), 1, true).show();
                return;
            }
            // Nothing is sent in this case: a 25-character name is cut to its first 20 characters
            // in the field, and the user must tap save again.
            if (nombre.length() > 20) {
                Toasty.error(this, getString(R.string.MaximumTextSize) + " :" + 20, 1, true).show();
                input.setText(nombre.substring(0, 20));
                return;
            }
            Amplitude.getInstance().logEvent("NewGroupPLActivity_crearGrupo");
            // The button is never enabled again here, so repeated taps cannot post the same group
            // twice; the screen finishes when the reply comes.
            view.setEnabled(false);
            loadToast.setText(getString(R.string.un_momento_por_favor));
            loadToast.show();
            new EmobiApiHelper().createGroup(getApplicationContext(), nombre);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A reply that arrives while the screen is stopped is not delivered to this subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
        Log.d("NewGroupPLActivity", " respuestaPostAltaGrupoYCodigo origen->" + event.second + " message->" + event.first);
        // Every StringPair posted on the bus reaches this method, but only the group-creation
        // reply is acted on; other events are just logged.
        if (event.second.equalsIgnoreCase("respuestaPostAltaGrupoYCodigo")) {
            loadToast.success();
            new EmobiApiHelper().processGroupCreationResponse(getApplicationContext(), event.first, event.second);
            finish();
        }
    }
}
