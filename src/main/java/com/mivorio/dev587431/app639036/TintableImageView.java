/*
 * An ImageView that tints its drawable with a color filter picked from a ColorStateList for its
 * current drawable state. The list comes from the tintColorList XML attribute at construction or
 * from setTintList. On each drawable state change the color is re-resolved when the list is
 * stateful, so states such as pressed can show different tints. The blend mode defaults to SRC_IN.
 */
package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void updateTint()
    {
        // Color 0 is the fallback when no state in the list matches.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // A Resources.NotFoundException while loading is caught and ignored, leaving tintList as
        // it was.
        try {
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources; without one, the attribute
                // is read directly as a color or color list.
                int resId = a.getResourceId(R.styleable.TintableImageView_tintColorList, 0);
                if (resId != 0)
                    tintList = AppCompatResources.getColorStateList(context, resId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColorList);
                a.recycle();
                updateTint();
            }
        } catch (Resources.NotFoundException ex) {}
    }

    public final void setTintList(ColorStateList mTintList, PorterDuff.Mode mTintMode)
    {
        tintList = mTintList;
        tintMode = mTintMode;

        // A null list clears any existing filter instead of leaving the previous tint applied.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A non-stateful list gives the same color for every state, so recomputing it would change
        // nothing.
        if ((tintList != null) && tintList.isStateful())
            updateTint();
    }
}
