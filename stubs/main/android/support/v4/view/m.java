// Stand-in for support-compat's MenuItemCompat under the obfuscated name the app was built against (no registry
// serves it): hands on to the real android.support.v4.view.MenuItemCompat.setActionView.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class m {
    private m() {
    }

    public static MenuItem a(MenuItem item, View view) {
        return MenuItemCompat.setActionView(item, view);
    }

    public static MenuItem b(MenuItem item, int layoutRes) {
        return MenuItemCompat.setActionView(item, layoutRes);
    }
}
