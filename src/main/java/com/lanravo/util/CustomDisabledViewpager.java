package com.lanravo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that only moves when told to: swipes are ignored, and programmatic page changes
 * scroll more slowly by the factor given to setScrollDurationFactor.
 */
public class CustomDisabledViewpager extends ViewPager {

    private DurationScroller mScroller;

    public CustomDisabledViewpager(Context context) {
        super(context);
        installScroller();
    }

    public CustomDisabledViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * ViewPager keeps its Scroller in a private field, so it is replaced by reflection. If that
     * fails the pager keeps the default speed.
     */
    private void installScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            mScroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, mScroller);
        } catch (Exception e) {
            ContraUtils.log("CustomDisabledViewpager", "e", e, "Could not install the scroller");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * A factor of 6 makes a page change take six times as long as ViewPager's own duration.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.mScrollFactor = scrollFactor;
        }
    }

    private static class DurationScroller extends Scroller {

        private double mScrollFactor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
