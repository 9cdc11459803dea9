/*
 * Third wizard step, a static screen whose only action is its done button, which logs W3_Done and
 * opens Wizard4Activity through startActivitySafely. W3_onCreate is logged on every creation of
 * the activity, so a recreated screen logs it again.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;

import com.safedk.android.utils.Logger;

public class Wizard3Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard3);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);        setSupportActionBar(myToolbar);
        Amplitude.getInstance().logEvent("W3_onCreate");
        View doneButton = findViewById(R.id.buttonDonew3);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W3_Done");
                // Built on the application's base context but started from this activity, so
                // Wizard4Activity goes on this task's back stack.
                Intent browserIntent0 = new Intent(Wizard3Activity.this.getApplication().getBaseContext(),
                        Wizard4Activity.class);
                Wizard3Activity.startActivitySafely(Wizard3Activity.this, browserIntent0);
            }
        });

    }//onCreate

    // Starts the activity unless the intent is null
    public static void startActivitySafely(Activity activity, Intent intent) {
        // The marker line is logged even when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
