package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;

/**
 * First step of the help wizard: explains that the family joins one group through its code, and
 * leads to Wizard2Activity (the invitation step). It does not finish itself, so Back returns here.
 */
public class Wizard1Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard1);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        Amplitude.getInstance().logEvent("W1_onCreate");
        View nextButton = findViewById(R.id.buttonNextw1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("W1_Siguiente");
                Intent intent = new Intent(Wizard1Activity.this.getApplication().getBaseContext(),
                        Wizard2Activity.class);
                Wizard3Activity.startActivitySafely(Wizard1Activity.this, intent);
            }
        });
    }
}
