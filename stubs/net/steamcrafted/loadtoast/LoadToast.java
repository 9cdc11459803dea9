// Stand-in for LoadToast (net.steamcrafted.loadtoast.LoadToast, code-mc/loadtoast): a small pill with a
// spinner and a text laid over the top of the activity; success()/error() show a tick/cross, then it leaves.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {

    private static final long RESULT_SHOWN_MS = 1000;

    private final Activity activity;
    private final LinearLayout view;
    private final ProgressBar progressBar;
    private final TextView resultView;
    private final TextView textView;
    private final GradientDrawable background;
    private int translationY;

    public LoadToast(Context context) {
        this.activity = findActivity(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(pad, pad, pad * 2, pad);
        background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(24 * density);
        view.setBackground(background);
        view.setElevation(4 * density);

        int size = (int) (24 * density);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        view.addView(progressBar, new LinearLayout.LayoutParams(size, size));
        resultView = new TextView(context);
        resultView.setGravity(Gravity.CENTER);
        resultView.setTextSize(18);
        resultView.setVisibility(View.GONE);
        view.addView(resultView, new LinearLayout.LayoutParams(size, size));

        textView = new TextView(context);
        textView.setTextColor(Color.DKGRAY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = pad;
        view.addView(textView, lp);
    }

    public LoadToast setText(String message) {
        textView.setText(message);
        return this;
    }

    public LoadToast setTranslationY(int pixels) {
        translationY = pixels;
        view.setTranslationY(pixels);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public LoadToast setProgressColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        return this;
    }

    /** Puts the pill (spinner and text) at the top centre of the activity. */
    public LoadToast show() {
        // The pill appears and leaves at once in this stub, with none of LoadToast's slide
        // animation.
        view.removeCallbacks(remover);
        progressBar.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);
        if (view.getParent() == null && activity != null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            decor.addView(view, lp);
        }
        view.setTranslationY(translationY);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public void success() {
        finish("\u2713", Color.parseColor("#4CAF50"));
    }

    public void error() {
        finish("\u2717", Color.parseColor("#F44336"));
    }

    public void hide() {
        view.removeCallbacks(remover);
        remover.run();
    }

    /** Swaps the spinner for the result mark and takes the pill away shortly after. */
    private void finish(String mark, int color) {
        // The tick or cross here is a plain text character in place of LoadToast's animated
        // drawing.
        if (view.getParent() == null) return;
        progressBar.setVisibility(View.GONE);
        resultView.setText(mark);
        resultView.setTextColor(color);
        resultView.setVisibility(View.VISIBLE);
        view.removeCallbacks(remover);
        view.postDelayed(remover, RESULT_SHOWN_MS);
    }

    private final Runnable remover = new Runnable() {
        @Override
        public void run() {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        }
    };

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
