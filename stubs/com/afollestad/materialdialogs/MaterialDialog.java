// Stand-in for material-dialogs' MaterialDialog (com.afollestad.materialdialogs, afollestad 0.9.x):
// the Builder the app calls (title, content, three buttons with callbacks, an optional text input)
// shown as an android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Unlike the library's MaterialDialog, which is itself an android.app.Dialog, this stub only wraps
 * an AlertDialog built once in its constructor and shown from Builder.show, so none of Dialog's
 * own methods, such as dismiss, can be called on it.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private final AlertDialog alertDialog;
    private final EditText inputEditText;

    private MaterialDialog(final Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        if (builder.title != null) ab.setTitle(builder.title);
        if (builder.content != null) ab.setMessage(builder.content);
        if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            inputEditText.setInputType(builder.inputType);
            if (builder.inputHint != null) inputEditText.setHint(builder.inputHint);
            if (builder.inputPrefill != null) {
                inputEditText.setText(builder.inputPrefill);
                inputEditText.setSelection(inputEditText.getText().length());
            }
            ab.setView(inputEditText);
        } else {
            inputEditText = null;
        }
        if (builder.positiveText != null) ab.setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                onButton(DialogAction.POSITIVE);
            }
        });
        if (builder.neutralText != null) ab.setNeutralButton(builder.neutralText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                onButton(DialogAction.NEUTRAL);
            }
        });
        if (builder.negativeText != null) ab.setNegativeButton(builder.negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                onButton(DialogAction.NEGATIVE);
            }
        });
        alertDialog = ab.create();
    }

    /** The button's own callback first; the positive button then hands the typed text to the input callback. */
    private void onButton(DialogAction which) {
        SingleButtonCallback callback = which == DialogAction.POSITIVE ? builder.onPositive
                : which == DialogAction.NEUTRAL ? builder.onNeutral : builder.onNegative;
        if (callback != null) callback.onClick(this, which);
        if (which == DialogAction.POSITIVE && inputEditText != null) {
            builder.inputCallback.onInput(this, inputEditText.getText());
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private SingleButtonCallback onNeutral;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        /** Hint and prefill as string resources; 0 means none. */
        public Builder input(int hint, int prefill, InputCallback callback) {
            return input(hint == 0 ? null : context.getText(hint), prefill == 0 ? null : context.getText(prefill), callback);
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.alertDialog.show();
            return dialog;
        }
    }
}
