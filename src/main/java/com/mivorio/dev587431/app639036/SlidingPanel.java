/*
 * A LinearLayout that reads an animation duration from XML, loads a fade animation once at
 * construction, and holds a listener that makes the panel GONE when the animation it is attached
 * to ends. A nested SavedState parcels a visibility int after the superclass state.
 */
package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean isHidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The duration comes from the SlidingPanel styleable, with 300 as the fallback when the
        // attribute is absent; the TypedArray is recycled once the value is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_slidingPanelDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // The panel is hidden only after the animation completes, so it stays laid out while
            // fading; GONE then releases its layout space.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            // Reads must mirror writeToParcel: superclass state first, then the visibility int.
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * The Parcelable machinery looks up this static CREATOR to rebuild SavedState instances
         * from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
