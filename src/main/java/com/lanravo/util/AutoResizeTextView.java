package com.lanravo.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text until the widest line fits the width, never below the minimum
 * text size. The size set in the layout or through setTextSize is the largest it uses.
 */
public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Step in pixels between two tried sizes.
     */
    private static final float STEP = 1f;

    private float mMaxTextSize;
    private float mMinTextSize;
    private final TextPaint mMeasurePaint = new TextPaint();

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
        mMinTextSize = 0;
    }

    /**
     * @param minTextSize the smallest size in pixels
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        resizeText(getWidth());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            resizeText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The constructor of TextView sets the text before mMaxTextSize is known.
        if (mMaxTextSize > 0) {
            resizeText(getWidth());
        }
    }

    private void resizeText(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        if (available <= 0 || text == null || text.length() == 0) {
            return;
        }

        mMeasurePaint.set(getPaint());
        float size = mMaxTextSize;
        mMeasurePaint.setTextSize(size);
        // Example: 100 px text that measures 300 px in a 200 px view steps down until it fits,
        // stopping at the minimum even if it still overflows.
        while (size - STEP >= mMinTextSize && widestLine(text) > available) {
            size -= STEP;
            mMeasurePaint.setTextSize(size);
        }

        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private float widestLine(CharSequence text) {
        float widest = 0;
        for (String line : text.toString().split("\n")) {
            widest = Math.max(widest, mMeasurePaint.measureText(line));
        }
        return widest;
    }
}
