// Stand-in for Toasty (es.dmoral.toasty.Toasty, GrenderG/Toasty): coloured toasts with an optional icon.
// Written from the app's calls; each method returns an android.widget.Toast that the caller shows.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    private static final int ERROR_COLOR = Color.parseColor("#D50000");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        // The icons in this stub are the platform's built-in drawables tinted white, not Toasty's
        // own icon set.
        return custom(context, message, android.R.drawable.ic_delete, ERROR_COLOR, duration, withIcon);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, android.R.drawable.ic_dialog_info, INFO_COLOR, duration, withIcon);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, android.R.drawable.checkbox_on_background, SUCCESS_COLOR, duration, withIcon);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, android.R.drawable.ic_dialog_alert, WARNING_COLOR, duration, withIcon);
    }

    /** A toast whose view is a rounded bar in the given colour holding the icon (if wanted) and the message in white. */
    private static Toast custom(Context context, CharSequence message, int icon, int tint, int duration, boolean withIcon) {
        Toast toast = Toast.makeText(context, message, duration);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tint);
        background.setCornerRadius(24 * density);
        layout.setBackground(background);

        if (withIcon) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            iconView.setColorFilter(Color.WHITE);
            int size = (int) (24 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = pad / 2;
            layout.addView(iconView, lp);
        }

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        layout.addView(text);

        toast.setView(layout);
        return toast;
    }
}
