package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText in the theme's secondary font that reports keys the keyboard would otherwise eat,
 * such as the back key that closes it.
 */
public class FontEditText extends AppCompatEditText {

    private KeyImeChangeListener mKeyImeChangeListener;

    public FontEditText(Context context) {
        super(context);
        init(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Keeps the bold or italic style given in the layout.
     */
    private void init(Context context) {
        FontTextView.setThemeFont(this, context, false);
    }

    /**
     * The listener only observes: the key still goes on to the keyboard and the view.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (mKeyImeChangeListener != null) {
            mKeyImeChangeListener.onKeyIme(this, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        mKeyImeChangeListener = listener;
    }

    public interface KeyImeChangeListener {
        void onKeyIme(FontEditText view, KeyEvent event);
    }
}
