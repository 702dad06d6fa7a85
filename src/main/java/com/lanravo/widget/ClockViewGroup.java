/*
 * Shows a two-digit countdown with two ClockDigitView children and animates their flips. decrement
 * targets the current value minus one, floored at 0, and setNumber targets any value. Both call
 * prepareFlipFlaps, which splits the number into ones and tens, gives each view its next Digit and
 * records which views must flip. setProgress is driven by an ObjectAnimator through the "progress"
 * property, or set to 1 by setNumber, and forwards the normalized progress only to those recorded
 * views. onFinishInflate must run first, since it fills mDigitViews.
 */
package com.lanravo.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanravo.R;

import java.util.ArrayList;
import java.util.List;

public class ClockViewGroup extends LinearLayout {

    /**
     * Views whose digit pair changed in the last prepareFlipFlaps; only these receive progress.
     */
    final List<ClockDigitView> mChangingDigits = new ArrayList<>();
    /**
     * Index 0 is the ones place and index 1 the tens place, as assigned in onFinishInflate.
     */
    ClockDigitView[] mDigitViews = new ClockDigitView[2];
    ClockDigitView.Digit[] mDigits = new ClockDigitView.Digit[10];
    private final PointF mCenter = new PointF();
    private final RectF mBounds = new RectF();
    private float mProgress;
    /**
     * Starts at 30 to match the digits set in onFinishInflate.
     */
    private int mCurrentValue = 30;
    private ObjectAnimator mAnim;

    public ClockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClockViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * At 0 the next value stays 0. Once a flip to 0 has completed, both views refuse the same
     * digit, so the animation changes nothing.
     */
    private int calculateNextValue() {
        return Math.max(0, mCurrentValue - 1);
    }

    /**
     * Keeps the fractional part but maps whole positive values to 1, so the animator's final 1.0
     * leaves views fully flipped instead of snapping back to 0. E.g. 0.4 stays 0.4, 2.0 gives 1,
     * and -0.3 stays -0.3 for ClockDigitView to wrap.
     */
    private float getNormalizedProgress() {
        float progress = mProgress % 1;
        if (progress == 0 && mProgress != 0) {
            progress = mProgress > 0 ? 1 : 0;
        }
        return progress;
    }

    private void init() {
        setClipChildren(false);
        setClipToPadding(false);

        setLayerType(LAYER_TYPE_HARDWARE, null);

        mDigits[0] = new ClockDigitView.Digit(R.drawable.numbers_top_0, R.drawable.numbers_bottom_0);
        mDigits[1] = new ClockDigitView.Digit(R.drawable.numbers_top_1, R.drawable.numbers_bottom_1);
        mDigits[2] = new ClockDigitView.Digit(R.drawable.numbers_top_2, R.drawable.numbers_bottom_2);
        mDigits[3] = new ClockDigitView.Digit(R.drawable.numbers_top_3, R.drawable.numbers_bottom_3);
        mDigits[4] = new ClockDigitView.Digit(R.drawable.numbers_top_4, R.drawable.numbers_bottom_4);
        mDigits[5] = new ClockDigitView.Digit(R.drawable.numbers_top_5, R.drawable.numbers_bottom_5);
        mDigits[6] = new ClockDigitView.Digit(R.drawable.numbers_top_6, R.drawable.numbers_bottom_6);
        mDigits[7] = new ClockDigitView.Digit(R.drawable.numbers_top_7, R.drawable.numbers_bottom_7);
        mDigits[8] = new ClockDigitView.Digit(R.drawable.numbers_top_8, R.drawable.numbers_bottom_8);
        mDigits[9] = new ClockDigitView.Digit(R.drawable.numbers_top_9, R.drawable.numbers_bottom_9);

        // Preload the drawables
        final Resources resources = this.getResources();
        for (int i = 0; i < 10; i++) {
            mDigits[i].getDrawableUpper(resources);
            mDigits[i].getDrawableLower(resources);
        }
    }

    private void prepareFlipFlaps(int nextDigit) {
        mChangingDigits.clear();
        int pow = nextDigit;
        int index = 0;
        // E.g. 29 gives 9 to the ones view and 2 to the tens view. 5 gives 5 to the ones view and
        // ends the loop, so the tens view gets 0 below. Digits beyond two are dropped, so 123
        // shows 23.
        while (pow > 0 && index < mDigitViews.length) {
            final int val = pow % 10;
            pow /= 10;
            if (mDigitViews[index].setNextDigit(mDigits[val])) {
                mChangingDigits.add(mDigitViews[index]);
            }
            index++;
        }
        if (index < mDigitViews.length) {
            while (index < mDigitViews.length) {
                if (mDigitViews[index].setNextDigit(mDigits[0])) {
                    mChangingDigits.add(mDigitViews[index]);
                }
                index++;
            }
        }
        // Set before any animation, so getCurrentValue reports the target at once.
        mCurrentValue = nextDigit;
    }

    public void decrement() {
        final int next = calculateNextValue();
        prepareFlipFlaps(next);
        // On each frame, ObjectAnimator calls setProgress(float) by property name, with values
        // from 0 to 1.
        mAnim = ObjectAnimator.ofFloat(ClockViewGroup.this, "progress", 0, 1);
        mAnim.start();
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    /**
     * Looks the digit views up once inflation has added them, so setNumber and decrement work
     * before the view is attached to a window.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDigitViews[0] = (ClockDigitView) this.getChildAt(1);
        mDigitViews[1] = (ClockDigitView) this.getChildAt(0);
        // At angle 0 these pairs show 30, and both views are listed as changing.
        mDigitViews[0].setDigits(mDigits[0], mDigits[9]);
        mDigitViews[1].setDigits(mDigits[3], mDigits[2]);
        mChangingDigits.add(mDigitViews[0]);
        mChangingDigits.add(mDigitViews[1]);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAnim != null) {
            mAnim.cancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            mBounds.set(0, 0, r - l, b - t);
            mCenter.set(mBounds.centerX(), mBounds.centerY());
        }
    }

    /**
     * Progress 1 leaves each changed view at 180 degrees, showing its new digit without animation.
     */
    public void setNumber(int number) {
        prepareFlipFlaps(number);

        this.setProgress(1f);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        final float normalized = getNormalizedProgress();
        for (ClockDigitView changingDigit : mChangingDigits) {
            changingDigit.setProgress(normalized);
        }
        for (ClockDigitView view : mDigitViews) {
            // Unchanged views are only redrawn.
            if (!mChangingDigits.contains(view)) {
                view.invalidate();
            }
        }
    }
}
