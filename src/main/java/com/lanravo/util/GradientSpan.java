package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Fills the spanned text with a linear gradient over one text height. An angle of 0 runs top to
 * bottom; positive angles turn it clockwise, so 90 runs right to left.
 */
public class GradientSpan extends CharacterStyle implements UpdateAppearance {

    private final int[] mColors;
    private final float mAngle;

    public GradientSpan(int[] colors, float angle) {
        mColors = colors;
        mAngle = angle;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        float size = paint.getTextSize();
        double radians = Math.toRadians(mAngle);
        // The vector from the start point to the end point, one text height long.
        float dx = (float) (-Math.sin(radians) * size);
        float dy = (float) (Math.cos(radians) * size);
        float startX = dx < 0 ? -dx : 0;
        float startY = dy < 0 ? -dy : 0;
        // Shader coordinates are those of the layout, where the first line's text band starts at
        // y = 0; later lines get the end colour.
        paint.setShader(new LinearGradient(startX, startY, startX + dx, startY + dy,
                mColors, null, Shader.TileMode.CLAMP));
    }
}
