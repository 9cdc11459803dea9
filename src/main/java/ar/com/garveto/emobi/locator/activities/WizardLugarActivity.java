/*
 * Informational screen that logs its creation and, when button1 is tapped, logs the event and
 * closes, returning to whichever screen started it.
 */
package ar.com.garveto.emobi.locator.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;

public class WizardLugarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizardlugar);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);        setSupportActionBar(myToolbar);
        Amplitude.getInstance().logEvent("WizardLugarActivity_onCreate");

        View buttonOK = findViewById(R.id.button1);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WizardLugarActivity","OnClickListener OK");
                Amplitude.getInstance().logEvent("WizardLugarActivity_2LocatorPL_Lugares");
                // Finishes without calling setResult, so a caller that used startActivityForResult
                // receives RESULT_CANCELED.
                finish();

            }
        });

    }

}
