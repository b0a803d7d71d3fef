// Stand-in for the obfuscated name android.support.v7.app.c (the appcompat AlertDialog) and its builder
// c.a: only the members this app calls, written for this build. Hands on to android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder. The one-argument button setters supply their own OK / Cancel labels. */
    public static class a {

        private final Context context;
        private CharSequence message;
        private int titleId;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the title. */
        public a a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Adds an OK button (DialogInterface.BUTTON_POSITIVE). */
        public a a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** Adds a Cancel button (DialogInterface.BUTTON_NEGATIVE). */
        public a b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(context);
            if (titleId != 0) {
                dialog.setTitle(titleId);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getText(android.R.string.cancel), negativeListener);
            }
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }
    }
}
