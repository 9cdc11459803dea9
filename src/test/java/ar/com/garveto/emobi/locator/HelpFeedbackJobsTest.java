/*
 * Robolectric tests that drive the feedback screen and the store review it can lead to, the
 * problem report reached from the add-members help, and the drawer's help, contact and beta
 * entries. Each test taps views and then checks what was written to the shared preference store,
 * which activity or intent was started, or which toast was shown. The setup and navigation helpers
 * come from PremiumJobsTest: a fresh reset before each test, then joinedGroup or mainScreen,
 * openApp, and started to take the activity launched last.
 */
package ar.com.garveto.emobi.locator;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import ar.com.garveto.emobi.locator.activities.AskReviewActivity;
import ar.com.garveto.emobi.locator.activities.FeedbackActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.ProcessFeedbackActivity;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.viewholder.AgregarMiembrosActivity;
import ar.com.garveto.emobi.locator.viewholder.FaqActivity;
import ar.com.garveto.emobi.locator.viewholder.SinGruposActivity;

import static ar.com.garveto.emobi.locator.PremiumJobsTest.app;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.idle;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.joinedGroup;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.mainScreen;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.openApp;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J50, J52: feedback (and the review it leads to), problem reports, help. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackJobsTest {

    @Before
    public void freshBuses() throws Exception {
        // Runs the same reset PremiumJobsTest uses, so every test here begins from the state those
        // tests assume; it has to run before joinedGroup or mainScreen.
        new PremiumJobsTest().freshBuses();
    }

    /**
     * Reads a key from the PreferencesStore "comun" area of the running app; the feedback tests
     * use it to see what was stored under dioFeedback.
     */
    static String comun(String key) {
        return new PreferencesStore().getComun(app(), key);
    }

    /**
     * Joins a group under the given name, opens the main screen, calls idle(1) so it settles, then
     * taps the feedback button and returns the FeedbackActivity that tap started.
     */
    static FeedbackActivity feedbackFromMainScreen(String name) throws Exception {
        joinedGroup(name, false);
        LocatorPL main = openApp();
        idle(1);
        main.findViewById(R.id.feedback).performClick();
        return started(FeedbackActivity.class);
    }

    @Test
    public void positiveFeedbackLeadsToTheStoreReview() throws Exception {
        FeedbackActivity feedback = feedbackFromMainScreen("Hugo Opina");
        feedback.findViewById(R.id.btn_rta1).performClick();
        // Picking the first answer hides the close button, so sending is the only way out of this
        // path.
        assertEquals(View.GONE, feedback.findViewById(R.id.btnCerrar).getVisibility());
        ((EditText) feedback.findViewById(R.id.editText)).setText("Muy util, gracias");
        feedback.findViewById(R.id.btnEnviar).performClick();
        // A positive answer stores "Positiva" and finishes the screen; the review request must
        // follow it.
        assertEquals("Positiva", comun("dioFeedback"));
        assertTrue(feedback.isFinishing());
        AskReviewActivity ask = started(AskReviewActivity.class);
        ask.findViewById(R.id.btn_rta1).performClick();
        // The first answer on the review screen starts a view intent whose data is the store's
        // details address for this package name.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void negativeFeedbackAsksNoReviewAndClosingKeepsTheTime() throws Exception {
        FeedbackActivity feedback = feedbackFromMainScreen("Ines Critica");
        feedback.findViewById(R.id.btn_rta2).performClick();
        feedback.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Negativa", comun("dioFeedback"));
        // Drains every started activity intent until getNextStartedActivity returns null; a
        // negative answer must not have opened the review screen.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().endsWith("AskReviewActivity"));
        }

        // The time is taken before the screen is built, so the close button must overwrite
        // "Negativa" with a millisecond timestamp equal to or later than it; a non-numeric value
        // would make parseLong throw.
        long before = System.currentTimeMillis();
        FeedbackActivity again = org.robolectric.Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        again.findViewById(R.id.btnCerrar).performClick();
        assertTrue(Long.parseLong(comun("dioFeedback")) >= before);
    }

    @Test
    public void problemReportFromTheAddMembersHelp() throws Exception {
        LocatorPL main = mainScreen("Juan Problema");
        // The path to the report runs from the main screen's cancel button to SinGruposActivity,
        // then to AgregarMiembrosActivity, whose step-two problem button opens the report with
        // extra paso set to "2".
        main.findViewById(R.id.buttonVerVideoCancelx).performClick();
        started(SinGruposActivity.class).findViewById(R.id.buttonEditGroupPL).performClick();
        started(AgregarMiembrosActivity.class).findViewById(R.id.buttonProblemaPaso2).performClick();
        ProcessFeedbackActivity report = started(ProcessFeedbackActivity.class);
        assertEquals("2", report.getIntent().getStringExtra("paso"));
        report.findViewById(R.id.btn_rta2).performClick();
        ((EditText) report.findViewById(R.id.editText)).setText("No me llega el codigo");
        report.findViewById(R.id.btnEnviar).performClick();
        // Sending the report shows the hecho string as a toast and closes the screen.
        assertEquals(app().getString(R.string.hecho), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
    }

    @Test
    public void helpPagesLinksAndMail() throws Exception {
        LocatorPL main = mainScreen("Karla Ayuda");
        FirebaseUser me = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Clears earlier launches so each getNextStartedActivity below returns only the intent
        // from the item just tapped.
        shadowOf(app()).clearNextStartedActivities();

        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        FaqActivity faq = started(FaqActivity.class);
        WebView page = faq.findViewById(R.id.elwebview);
        // The help page address is built from the default locale's language code, so it changes
        // with the test machine's locale.
        assertEquals("http://www.locator-site.example/" + Locale.getDefault().getLanguage() + "/support/", shadowOf(page).getLastLoadedUrl());

        main.findViewById(R.id.buttonayudawsp).performClick();
        Intent whatsapp = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertTrue(whatsapp.getDataString().startsWith("https://api.whatsapp.com/send?"));
        // The help chat link must end with an encoded space followed by the signed-in user's uid,
        // which lets support see who is asking.
        assertTrue(whatsapp.getDataString().endsWith("id%20" + me.getUid()));

        drawer.getMenu().performIdentifierAction(R.id.nav_contacto, 0);
        // The contact item starts a wrapper intent that carries the mail intent in EXTRA_INTENT;
        // the mail intent is a SENDTO whose scheme-specific part is the support address.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@locator-site.example", mail.getData().getSchemeSpecificPart());

        drawer.getMenu().performIdentifierAction(R.id.nav_betatester, 0);
        assertEquals("https://play.google.com/apps/testing/" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
        // The FAQ screen is still open after the three later taps, since none of them finishes it.
        assertFalse(faq.isFinishing());
    }
}
