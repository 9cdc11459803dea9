/*
 * Dialog for picking a geofence name. Three preset buttons fill the text field with localized
 * names. Save publishes the typed name on the default EventBus, mirrors it on a button in the
 * owning activity, and closes the dialog. onCreate binds every view, so it must run, by showing
 * the dialog, before any click arrives.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ar.com.garveto.emobi.locator.models.StringPair;

import org.greenrobot.eventbus.EventBus;

public class GeofenceNameDialog extends Dialog implements
        android.view.View.OnClickListener {
    /**
     * The owner is kept because the button that displays the name lives in the activity's layout,
     * not the dialog's.
     */
    public Activity ownerActivity;

    public Button btnHouse, btnWork, btnSchool;
    public Button btnSaveName,btnEditName;
    public EditText nameEditText;


    public GeofenceNameDialog(Activity activity) {
        super(activity);
        this.ownerActivity = activity;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_house:
                // Preset buttons only fill the field; nothing is saved until the save button is
                // pressed.
                nameEditText.setText(getContext().getString(R.string.casa));

                break;
            case R.id.btn_school:
                nameEditText.setText(getContext().getString(R.string.escuela));
                break;
            case R.id.btn_work:
                nameEditText.setText(getContext().getString(R.string.trabajo));
                break;
            case R.id.btnSaveName:
                String locationName = nameEditText.getText().toString();
                // Underscores become dashes, so "my_home" is saved as "my-home".
                locationName = locationName.replace('_', '-');
                btnEditName.setText(locationName);
                // Subscribers get a StringPair keyed "CambioNombreGeovalla" that carries the new
                // name.
                EventBus.getDefault().post(new StringPair("CambioNombreGeovalla", locationName));
                cancel();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        btnHouse = (Button) findViewById(R.id.btn_house);
        btnHouse.setOnClickListener(this);
        btnSchool = (Button) findViewById(R.id.btn_school);
        btnSchool.setOnClickListener(this);
        btnWork = (Button) findViewById(R.id.btn_work);
        btnWork.setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.editText);
        btnSaveName = (Button) findViewById(R.id.btnSaveName);
        Button dialogEditNameButton = (Button) findViewById(R.id.button_editName);
        btnSaveName.setOnClickListener(this);
        // the button showing the name lives in the owner activity
        btnEditName = (Button) ownerActivity.findViewById(R.id.button_editName);
    }
}
