package com.mivorio.dev587431.app639036;

import android.content.Context;

/** The app's label, the text the screens share when a track gives none. */
final class AppInfoHelper {
    private AppInfoHelper() {
    }

    /** The resource id of the app's label, 0 when the label is no resource. */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelResId) {
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
