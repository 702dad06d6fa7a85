package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

/**
 * A text paint filled with a linear gradient across the text box. The angle is in degrees on the
 * screen, where y grows downwards: 0 runs left to right and 90 (LabelView's default) top to
 * bottom. The gradient is laid out by setup(); until then the paint draws in its plain colour.
 */
public class GradientTextPaint extends TextPaint {

    private final int[] mColors;
    private final float mAngle;

    public GradientTextPaint(int[] colors, float angle) {
        super(ANTI_ALIAS_FLAG);
        mColors = colors;
        mAngle = angle;
    }

    /**
     * Lays the gradient over a box of the given size, leaving out inset pixels at its top and
     * bottom (glyphs rarely reach the edges of their line box). The ends of the gradient are where
     * the box's corners project onto the gradient's direction, so the first and last colours touch
     * the box along the whole edge.
     */
    public void setup(float height, float width, float inset) {
        final float top = inset;
        final float bottom = Math.max(top, height - inset);
        final float centerX = width / 2f;
        final float centerY = (top + bottom) / 2f;
        final double radians = Math.toRadians(mAngle);
        final float dirX = (float) Math.cos(radians);
        final float dirY = (float) Math.sin(radians);
        // Half the box's extent along the direction.
        final float half = Math.abs(dirX) * width / 2f + Math.abs(dirY) * (bottom - top) / 2f;
        if (mColors == null || mColors.length == 0) {
            setShader(null);
        } else if (mColors.length == 1 || half == 0f) {
            setShader(null);
            setColor(mColors[0]);
        } else {
            setShader(new LinearGradient(
                    centerX - dirX * half, centerY - dirY * half,
                    centerX + dirX * half, centerY + dirY * half,
                    mColors, null, Shader.TileMode.CLAMP));
        }
    }
}
