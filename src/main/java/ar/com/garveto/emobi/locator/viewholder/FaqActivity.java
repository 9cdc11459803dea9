/*
 * Shows a help web page in an in-app WebView. The URL defaults to a language-specific support page
 * and can be overridden by an http or https "url" extra. A floating button closes the screen and
 * writes a "cerrarFAQ" flag of "si" to LocatorDataStore. The next onCreate that reads that flag
 * resets it to "error" and finishes at once. The showcase listener only counts hide steps for
 * Amplitude.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;

import com.amplitude.api.Amplitude;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class FaqActivity extends BaseActivity implements View.OnClickListener, OnShowcaseEventListener {
    private WebView webView;
    /**
     * Number of showcase hides seen so far; 0 marks the first.
     */
    int step = 0;

    // Keeps every followed link inside this WebView
    private class InAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true tells the WebView the load was handled here, so links open in this
            // same view instead of handing off to another app.
            return true;
        }
    }

    /**
     * Only http and https schemes pass, compared without case. A string with no scheme gives a
     * null scheme and returns false, and so do file: and javascript: URLs.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FaqActivity", "HAND onCreate");
        setContentView(R.layout.activity_faq);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        LocatorDataStore l = new LocatorDataStore();
        // A "si" left by the close button makes the next launch reset the flag and finish.
        // finish() does not return, so the rest of onCreate still runs.
        if (l.leerComun(getApplicationContext(), "cerrarFAQ").equalsIgnoreCase("si")) {
            l.escribirComun(getApplicationContext(), "cerrarFAQ", "error");
            Log.d("FaqActivity", "cerrarFAQ==si");
            finish();
        } else {
            Log.d("FaqActivity", "cerrarFAQ==error");
        }
        Bundle bundle = getIntent().getExtras();
        // The default path takes the device language code; for a Spanish locale it ends in
        // "/es/support/".
        String url = "http://help-site.example/" + Locale.getDefault().getLanguage() + "/support/";
        // The extra is used only when it is present, is not the literal text "null", and passes
        // isWebUrl; otherwise the default page loads.
        if (!(bundle == null || bundle.getString("url") == null || bundle.getString("url").equalsIgnoreCase("null"))) {
            String requested = bundle.getString("url");
            Log.d("FaqActivity", "llega->" + requested);
            if (isWebUrl(requested)) {
                url = requested;
            }
        }
        Log.d("FaqActivity", "URL a utilizar->" + url);
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FaqActivity", "FINISH");
                // The flag is written before finishing so that the next onCreate closes
                // immediately.
                new LocatorDataStore().escribirComun(FaqActivity.this.getApplicationContext(), "cerrarFAQ", "si");
                FaqActivity.this.finish();
            }
        });
        this.webView = (WebView) findViewById(R.id.elwebview);
        this.webView.setWebViewClient(new InAppWebViewClient());
        WebSettings webSettings = this.webView.getSettings();
        // JavaScript is turned on for every page this WebView loads, including links followed
        // inside it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        this.webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("FaqActivity", "HAND onResume()");
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("FaqActivity", "onShowcaseViewDidHide");
        Log.d("FaqActivity", "paso:" + this.step);
        Amplitude.getInstance().logEvent("CodeActivity_AYUDA_" + this.step);
        // Only the first hide clears the showcase's views; the counter still advances on every
        // call.
        if (this.step == 0) {
            showcaseView.removeAllViews();
        }
        this.step++;
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }
}
