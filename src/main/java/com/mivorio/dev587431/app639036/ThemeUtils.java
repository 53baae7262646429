package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the theme, for tinting the screens' controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr, 0 when it gives none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource (a style, say) the theme gives attr, 0 when it gives none. */
    static int getAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** context with the style themeResId laid over its theme. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** color with its alpha scaled by the theme's disabled alpha. */
    static int getInactiveColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * disabledAlpha) << 24);
    }
}
