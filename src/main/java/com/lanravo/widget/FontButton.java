package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button in the theme's secondary font.
 */
public class FontButton extends AppCompatButton {

    public FontButton(Context context) {
        super(context);
        init(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Keeps the bold or italic style given in the layout.
     */
    private void init(Context context) {
        FontTextView.setThemeFont(this, context, false);
    }
}
