// Stand-in for Snacky (de.mateware.snacky.Snacky, matecode/Snacky): a builder that styles and returns
// material's Snackbar (colours, text sizes and styles, icon, action) on the activity's content view.
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class Snacky {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private CharSequence text = "";
        private Integer textColor;
        private Float textSize;
        private int textTypefaceStyle = Typeface.NORMAL;
        private int maxLines = Integer.MAX_VALUE;
        private boolean centerText;
        private Integer backgroundColor;
        private int iconResId;
        private CharSequence actionText;
        private Integer actionTextColor;
        private Float actionTextSize;
        private int actionTextTypefaceStyle = Typeface.NORMAL;
        private View.OnClickListener actionClickListener;
        private int duration = Snackbar.LENGTH_SHORT;

        private Builder() {
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setTextSize(float sizeSp) {
            this.textSize = sizeSp;
            return this;
        }

        public Builder setTextTypefaceStyle(int style) {
            this.textTypefaceStyle = style;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder centerText() {
            this.centerText = true;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setIcon(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setActionText(CharSequence text) {
            this.actionText = text;
            return this;
        }

        public Builder setActionTextColor(int color) {
            this.actionTextColor = color;
            return this;
        }

        public Builder setActionTextSize(float sizeSp) {
            this.actionTextSize = sizeSp;
            return this;
        }

        public Builder setActionTextTypefaceStyle(int style) {
            this.actionTextTypefaceStyle = style;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener listener) {
            this.actionClickListener = listener;
            return this;
        }

        /** Snackbar's own duration values: LENGTH_LONG (0), LENGTH_SHORT (-1), LENGTH_INDEFINITE (-2) or milliseconds. */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Snackbar build() {
            if (activity == null) throw new IllegalStateException("Snacky needs an activity (setActivity)");
            View parent = activity.findViewById(android.R.id.content);
            Snackbar snackbar = Snackbar.make(parent, text, duration);
            View view = snackbar.getView();
            if (backgroundColor != null) snackbar.setBackgroundTint(backgroundColor);

            TextView message = view.findViewById(com.google.android.material.R.id.snackbar_text);
            if (message != null) {
                if (textColor != null) message.setTextColor(textColor);
                if (textSize != null) message.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                message.setTypeface(message.getTypeface(), textTypefaceStyle);
                message.setMaxLines(maxLines);
                if (centerText) {
                    message.setGravity(Gravity.CENTER);
                    message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                if (iconResId != 0) {
                    message.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                    message.setCompoundDrawablePadding((int) (8 * activity.getResources().getDisplayMetrics().density));
                }
            }

            if (actionText != null) {
                snackbar.setAction(actionText, actionClickListener != null ? actionClickListener : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                if (actionTextColor != null) snackbar.setActionTextColor(actionTextColor);
                TextView action = view.findViewById(com.google.android.material.R.id.snackbar_action);
                if (action != null) {
                    if (actionTextSize != null) action.setTextSize(TypedValue.COMPLEX_UNIT_SP, actionTextSize);
                    action.setTypeface(action.getTypeface(), actionTextTypefaceStyle);
                }
            }
            return snackbar;
        }
    }
}
