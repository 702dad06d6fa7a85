package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.FrameLayout;

/**
 * A frame that covers its area with one colour except for the given rectangles, which stay
 * clear. Children draw above the colour.
 */
public class MaskingFrameLayout extends FrameLayout {

    private final int mColor;
    private final Rect[] mMaskAreas;
    private final int[] mLocation = new int[2];
    private final Rect mLocalArea = new Rect();

    /**
     * @param color     the covering colour
     * @param maskAreas the areas left clear, in screen coordinates; none or null covers everything
     */
    public MaskingFrameLayout(Context context, int color, Rect... maskAreas) {
        super(context);
        mColor = color;
        mMaskAreas = maskAreas;
        // A FrameLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        if (mMaskAreas != null) {
            // Screen coordinates to this view's: a rect at screen x 300 in a view that starts at
            // screen x 100 is cut out at x 200.
            getLocationOnScreen(mLocation);
            for (Rect area : mMaskAreas) {
                if (area == null) {
                    continue;
                }
                mLocalArea.set(area);
                mLocalArea.offset(-mLocation[0], -mLocation[1]);
                canvas.clipRect(mLocalArea, Region.Op.DIFFERENCE);
            }
        }
        canvas.drawColor(mColor);
        canvas.restore();
    }
}
