/*
 * LinearLayout that, on its first hardware-accelerated draw, stores the canvas's maximum bitmap
 * width and height in TextureSizeLimits. After that draw it turns off its own drawing.
 */
package com.mivorio.dev587431.app639036;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    @SuppressWarnings("WeakerAccess")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default, so clearing this flag lets the first draw run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        // Software canvases are skipped, so the stored limits stay unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureSizeLimits.maxBitmapWidth=canvas.getMaximumBitmapWidth();
            TextureSizeLimits.maxBitmapHeight=canvas.getMaximumBitmapHeight();
        }
        // Set after the first draw whether or not the limits were read, so onDraw is not called on
        // later frames.
        setWillNotDraw(true);
    }
}
