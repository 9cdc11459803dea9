/*
 * Onboarding screen built on AppIntro2 with three fixed slides, each a gray title and description
 * over an image on a white background. Skipping or finishing logs an Amplitude event, opens
 * WelcomeActivity and finishes this activity, so the intro is not kept on the back stack. The
 * remaining calls in onCreate set the bar color, show the skip and progress buttons and turn on
 * vibration.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ar.com.garveto.emobi.locator.activities.WelcomeActivity;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.safedk.android.utils.Logger;

public class IntroActivity extends AppIntro2 {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged on each onCreate, so a recreated activity, for example after a configuration
        // change, logs it again.
        com.amplitude.api.Amplitude.getInstance().logEvent("IntroActivity_INICIO");

        // Slides appear in the order they are added; each uses a new SliderPage with the same text
        // and background colors.
        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getString(R.string.intro1_titulo));
        sliderPage1.setDescription(getString(R.string.intro1_description));
        sliderPage1.setTitleColor(Color.GRAY);
        sliderPage1.setDescColor(Color.GRAY);
        sliderPage1.setImageDrawable(R.drawable.familiaabrazada);
        sliderPage1.setBgColor(Color.WHITE);

        addSlide(AppIntroFragment.newInstance(sliderPage1));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getString(R.string.intro2_titulo));
        sliderPage2.setDescription(getString(R.string.intro2_description));
        sliderPage2.setTitleColor(Color.GRAY);
        sliderPage2.setDescColor(Color.GRAY);
        sliderPage2.setImageDrawable(R.drawable.intro2);
        sliderPage2.setBgColor(Color.WHITE);

        addSlide(AppIntroFragment.newInstance(sliderPage2));

        SliderPage sliderPage = new SliderPage();
        sliderPage.setTitle(getString(R.string.intro3_titulo));
        sliderPage.setDescription(getString(R.string.intro3_description));
        sliderPage.setTitleColor(Color.GRAY);
        sliderPage.setDescColor(Color.GRAY);
        sliderPage.setImageDrawable(R.drawable.intro3);
        sliderPage.setBgColor(Color.WHITE);

        addSlide(AppIntroFragment.newInstance(sliderPage));
        // OPTIONAL METHODS
        // Override bar/separator color.
        setBarColor(Color.parseColor("#FFA000"));

        // Show Skip/Done button.
        showSkipButton(true);
        // Enables the next/done buttons; together with the skip button, the user can leave from
        // any slide.
        setProgressButtonEnabled(true);
        // Turn vibration on and set intensity.
        setVibrate(true);
        setVibrateIntensity(30);}

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        com.amplitude.api.Amplitude.getInstance().logEvent("IntroActivity_Skip_FIN");
        // The intent is built from the application's base context, and finish follows so pressing
        // back in WelcomeActivity does not return to the intro.
        startActivitySafely(this, new Intent(getApplication().getBaseContext(), WelcomeActivity.class));
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        com.amplitude.api.Amplitude.getInstance().logEvent("IntroActivity_Done_FIN");
        // Same exit path as skip, differing only in the event name that is logged.
        startActivitySafely(this, new Intent(getApplication().getBaseContext(), WelcomeActivity.class));
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * Writes a log marker and starts the activity unless the intent is null, in which case it
     * returns without effect.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
