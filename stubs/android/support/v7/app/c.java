/*
 * Stand-in for android.support.v7.app.c, an obfuscated support-library class (the screens use
 * only its nested dialog builder `a`). No package serves it, so the builder hands on to the
 * framework android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /**
     * Dialog builder. a/b with a click listener set the positive (OK) and negative (Cancel)
     * buttons; b() creates the dialog.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * The screens call this with no argument; what it set is not known. It is taken as a
         * plain setter that changes nothing visible: the dialog stays cancelable, as it is by
         * default.
         */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
