// Stand-in for support-compat's ContextCompat under the obfuscated name the app was built against (no registry
// serves it): hands on to the real android.support.v4.content.ContextCompat.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
