/*
 * Last wizard step: the done button logs W4_Done, fetches the root Firebase database reference and
 * hands it to checkPermissions inherited from BaseActivity, the same hand-off Wizard0Activity
 * makes from its dialog.
 */
package ar.com.garveto.emobi.locator.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class Wizard4Activity extends BaseActivity {

    /**
     * Null until the done button is first tapped, then fetched again on every tap.
     */
    private DatabaseReference firebaseRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard4);
        Toolbar myToolbar = findViewById(R.id.toolbar);        setSupportActionBar(myToolbar);

        Amplitude.getInstance().logEvent("W4_onCreate");
        final View doneButton = findViewById(R.id.buttonDonew4);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W4_Done");
                firebaseRef = FirebaseDatabase.getInstance().getReference();
                checkPermissions(firebaseRef);
            }
        });

    }


}
