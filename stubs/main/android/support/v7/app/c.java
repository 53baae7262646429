// Stand-in for appcompat's AlertDialog under the obfuscated name the app was built against (no registry serves
// it): its builder c.a hands each call on to the real android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable(true) */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** setView */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton with the OK text */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setNegativeButton with the Cancel text */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** create: the dialog is built, not shown */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
