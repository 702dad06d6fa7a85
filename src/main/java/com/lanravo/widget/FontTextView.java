package com.lanravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * TextView in the theme's primary font, with an optional top-to-bottom gradient fill and an
 * optional outline.
 */
public class FontTextView extends AppCompatTextView {

    private static final int STROKE_COLOR = Color.BLACK;

    private int[] mGradientColors;
    private Shader mGradientShader;
    private int mShaderHeight;
    private float mStrokeWidth;
    private final TextPaint mStrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public FontTextView(Context context) {
        super(context);
        init(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Keeps the bold or italic style given in the layout.
     */
    private void init(Context context) {
        setThemeFont(this, context, true);
    }

    /**
     * Sets the theme's primary or secondary font on the view, keeping the bold or italic style
     * given in the layout (FontButton and FontEditText use it too).
     */
    static void setThemeFont(TextView view, Context context, boolean primary) {
        if (view.isInEditMode()) {
            return;
        }
        int style = view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL;
        view.setTypeface(primary ? ThemeStyleManager.getFontPrimary(context) : ThemeStyleManager.getFontSecondary(context), style);
    }

    /**
     * Fills the text with the colours of an array resource, top to bottom. 0 removes the
     * gradient.
     */
    public void setGradient(int gradientColorsId) {
        mGradientColors = null;
        if (gradientColorsId != 0) {
            TypedArray colors = getResources().obtainTypedArray(gradientColorsId);
            mGradientColors = new int[colors.length()];
            for (int i = 0; i < mGradientColors.length; i++) {
                mGradientColors[i] = colors.getColor(i, 0);
            }
            colors.recycle();
        }
        mGradientShader = null;
        getPaint().setShader(null);
        invalidate();
    }

    /**
     * Outline width in pixels around the first line; 0 draws no outline.
     */
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();

        // The outline goes first so the fill covers its inner half.
        if (mStrokeWidth > 0 && layout != null && layout.getLineCount() > 0) {
            mStrokePaint.set(getPaint());
            mStrokePaint.setShader(null);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(mStrokeWidth);
            mStrokePaint.setColor(STROKE_COLOR);
            CharSequence line = getText().subSequence(layout.getLineStart(0), layout.getLineEnd(0));
            canvas.drawText(line.toString(), getCompoundPaddingLeft() + layout.getLineLeft(0),
                    getExtendedPaddingTop() + getTextOffset(layout) + layout.getLineBaseline(0), mStrokePaint);
        }

        // LinearGradient needs two or more colours.
        if (mGradientColors != null && mGradientColors.length > 1 && layout != null) {
            // Shader coordinates are those of the text layout, so the gradient spans the text
            // block whatever the gravity.
            if (mGradientShader == null || mShaderHeight != layout.getHeight()) {
                mShaderHeight = layout.getHeight();
                mGradientShader = new LinearGradient(0, 0, 0, mShaderHeight, mGradientColors, null, Shader.TileMode.CLAMP);
            }
            getPaint().setShader(mGradientShader);
        }

        super.onDraw(canvas);
    }

    /**
     * Where TextView places the text block inside the padded box for the vertical gravity.
     */
    private int getTextOffset(Layout layout) {
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int box = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int free = box - layout.getHeight();
        if (free <= 0 || gravity == Gravity.TOP) {
            return 0;
        }
        return gravity == Gravity.BOTTOM ? free : free / 2;
    }
}
