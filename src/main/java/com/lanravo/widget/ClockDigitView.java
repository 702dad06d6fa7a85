/*
 * Draws one flip-clock digit as two static half images plus a flap rotated in 3D about the
 * horizontal center line. setDigits or setNextDigit choose the start and end Digit, and
 * setProgress turns 0..1 into an angle of 0..180 degrees that onDraw reads. Under 90 degrees the
 * start digit's upper half swings down over the end digit's upper half; from 90 on, the end
 * digit's lower half falls over the start digit's lower half. onLayout must run with changed
 * bounds before drawing, because it sets the half rectangles and the pivot.
 */
package com.lanravo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

public class ClockDigitView extends FrameLayout implements Comparable<ClockDigitView> {

    /**
     * Flap angle in degrees, 0 to 180: at 0 the start digit shows whole, and at 180 the end digit
     * shows whole.
     */
    private float mAngle;
    private Rect mBounds = new Rect();
    private int mShadowColor, mShadowValue;
    private Drawable mCurrentFlap;
    private boolean mCurrentTop;
    private Digit mEndDigit;
    private Rect mBoundsLower = new Rect();
    private Rect mBoundsUpper = new Rect();
    private Resources mResources;
    private PointF mCenter = new PointF();
    private Digit mStartDigit;
    private Camera mCamera = new Camera();
    private Matrix mMatrix = new Matrix();

    public ClockDigitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockDigitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClockDigitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private Drawable getLowerBack() {
        Drawable drawable = mStartDigit.getDrawableLower(mResources);
        drawable.setBounds(mBoundsLower);

        return drawable;
    }

    private Drawable getLowerFlap() {
        Drawable drawable = mEndDigit.getDrawableLower(mResources);
        drawable.setBounds(mBoundsLower);

        return drawable;
    }

    private Drawable getUpperBack() {
        Drawable drawable = mEndDigit.getDrawableUpper(mResources);
        drawable.setBounds(mBoundsUpper);

        return drawable;
    }

    private Drawable getUpperFlap() {
        Drawable drawable = mStartDigit.getDrawableUpper(mResources);
        drawable.setBounds(mBoundsUpper);

        return drawable;
    }

    private void init() {
        mResources = getResources();

        mCamera.setLocation(0f, 0f, -7f);

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCurrentTop = mAngle < 90f;
        if (mAngle != 0) {
            Drawable drawable = getUpperBack();

            if (mCurrentTop) {
                // Shades the uncovered upper half of the end digit by MULTIPLY with grey. The
                // value is 128 (half brightness) at 0 degrees, (int)(45/90*127)+128 = 191 at 45,
                // and up to 254 just under 90, so the half brightens as the flap falls away.
                mShadowValue = (int) (mAngle / 90f * 127) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                drawable.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }

            drawable.draw(canvas);
        }
        if (mAngle != 180) {
            Drawable lowerBack = getLowerBack();

            if (!mCurrentTop) {
                // Mirror of the upper shading: 255 at 90, 191 at 135, falling toward 128 at 180,
                // so the start digit's lower half darkens as the flap covers it.
                mShadowValue = (int) ((180f - mAngle) / 90f * 127) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                lowerBack.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }

            lowerBack.draw(canvas);
        }

        mCamera.save();
        // Under 90 degrees the upper flap turns by -mAngle. After that, the lower flap starts
        // edge-on at 90 and ends flat; e.g. mAngle 120 gives a rotation of 60.
        mCamera.rotateX(mCurrentTop ? -mAngle : 180 - mAngle);
        mCamera.getMatrix(mMatrix);

        // Moving the center to the origin before the rotation and back after it makes the flap
        // pivot on the line between the halves instead of on the top-left corner.
        mMatrix.preTranslate(-mCenter.x, -mCenter.y);
        mMatrix.postTranslate(mCenter.x, mCenter.y);
        // The matrix stays on the canvas for the rest of this draw, which is why both back halves
        // are drawn before it.
        canvas.concat(mMatrix);
        mCurrentFlap = mCurrentTop ? getUpperFlap() : getLowerFlap();
        mCurrentFlap.draw(canvas);
        // Pairs with save so the rotation does not build up across frames.
        mCamera.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // set bounds
            int width = right - left;
            int height = bottom - top;

            mBounds.set(0, 0, width, height);
            mCenter.set(width / 2f, height / 2f);
            // The halves split at the truncated center; e.g. height 101 gives a center of 50.5,
            // upper 0..50 and lower 50..101.
            mBoundsUpper.set(0, 0, mBounds.width(), (int) mCenter.y);
            mBoundsLower.set(0, (int) mCenter.y, mBounds.width(), mBounds.height());
        }
    }

    @Override
    public int compareTo(ClockDigitView another) {
        // Orders digit views left to right by their left edge.
        return getLeft() - another.getLeft();
    }

    public void setDigits(Digit start, Digit end) {
        if (start == null || end == null) {
            return;
        }

        // Pair equality compares both resource ids, so Digits with equal ids count as unchanged.
        // Nothing is reset or invalidated here.
        if (start.equals(mStartDigit) && end.equals(mEndDigit)) {
            return;
        }
        mStartDigit = start;
        mEndDigit = end;
    }

    public boolean setNextDigit(Digit end) {
        if (end.equals(mEndDigit) && mAngle == 180) {
            return false;
        }
        if (end.equals(mStartDigit) && mAngle == 0) {
            return false;
        }

        // Starts from whichever digit is mostly visible: the start digit before halfway, otherwise
        // the end digit. E.g. if a 3 to 2 flip is interrupted at 120 degrees, the next flip begins
        // at 2.
        Digit start = (mAngle < 90) ? mStartDigit : mEndDigit;

        setDigits(start, end);
        setProgress(0);

        // The early returns leave the angle and digits untouched. Otherwise the angle is reset to
        // 0, and the result says whether the flip has two different digits.
        return !mEndDigit.equals(mStartDigit);
    }

    public void setProgress(float progress) {
        mAngle = progress * 180f;
        // Wraps negative progress; e.g. -0.25 gives -45, then 135.
        if (mAngle < 0f) {
            mAngle += 180f;
        }
        invalidate();
    }

    /**
     * Pair of drawable resource ids, top then bottom. Each half's Drawable is loaded on first
     * request and then reused with its color filter cleared, because onDraw may have left a
     * MULTIPLY shade on it.
     */
    public static class Digit extends Pair<Integer, Integer> {
        private final Drawable[] mDrawables = new Drawable[2];

        public Digit(int top, int bottom) {
            super(top, bottom);
        }

        public Drawable getDrawableLower(Resources resources) {
            if (mDrawables[1] == null) {
                mDrawables[1] = resources.getDrawable(second);
            } else {
                mDrawables[1].clearColorFilter();
            }

            return mDrawables[1];
        }

        public Drawable getDrawableUpper(Resources resources) {
            if (mDrawables[0] == null) {
                mDrawables[0] = resources.getDrawable(first);
            } else {
                mDrawables[0].clearColorFilter();
            }

            return mDrawables[0];
        }
    }
}
