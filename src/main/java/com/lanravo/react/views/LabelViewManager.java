package com.lanravo.react.views;

import android.graphics.PointF;
import android.text.SpannableStringBuilder;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewProps;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.text.ReactTextViewManager;

/**
 * React Native manager of LabelView ("LabelView"). Text, nested spans and fonts come through
 * React's own text shadow node exactly as for Text; the props below add the label's gradient
 * fill, stroke, inner shadow and its own shrink-to-fit. Sizes arrive in dp and are set in pixels.
 */
public class LabelViewManager extends ReactTextViewManager {
    public static final String REACT_CLASS = "LabelView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public LabelView createViewInstance(ThemedReactContext context) {
        return new LabelView(context);
    }

    /**
     * The label also keeps the spanned text, so its shrink-to-fit can resize the spans.
     */
    @Override
    public void updateExtraData(ReactTextView view, Object extraData) {
        super.updateExtraData(view, extraData);
        if (view instanceof LabelView && extraData instanceof ReactTextUpdate) {
            ((LabelView) view).setSpannableStringBuilder(new SpannableStringBuilder(((ReactTextUpdate) extraData).getText()));
        }
    }

    @Override
    @ReactProp(name = ViewProps.ADJUSTS_FONT_SIZE_TO_FIT)
    public void setAdjustFontSizeToFit(ReactTextView view, boolean adjustsFontSizeToFit) {
        super.setAdjustFontSizeToFit(view, adjustsFontSizeToFit);
        ((LabelView) view).setAdjustsFontSizeToFit(adjustsFontSizeToFit);
    }

    /**
     * Processed colours, top of the fill first; an empty or missing list keeps the plain colour.
     */
    @ReactProp(name = "gradientColors")
    public void setGradientColors(LabelView view, ReadableArray gradientColors) {
        if (gradientColors == null || gradientColors.size() == 0) {
            return;
        }
        final int[] colors = new int[gradientColors.size()];
        for (int i = 0; i < colors.length; i++) {
            // Processed colours may arrive signed or unsigned; both give the same ARGB bits.
            colors[i] = (int) (long) gradientColors.getDouble(i);
        }
        view.setGradientColors(colors);
    }

    @ReactProp(name = "gradientAngle", defaultFloat = 90f)
    public void setGradientAngle(LabelView view, float gradientAngle) {
        view.setGradientAngle(gradientAngle);
    }

    @ReactProp(name = "strokeColor", customType = "Color")
    public void setStrokeColor(LabelView view, Integer strokeColor) {
        if (strokeColor != null) {
            view.setStrokeColorToColor(strokeColor);
        }
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(LabelView view, float strokeWidth) {
        view.setStrokeWidth(PixelUtil.toPixelFromDIP(strokeWidth));
    }

    @ReactProp(name = "innerShadowBlur")
    public void setInnerShadowBlur(LabelView view, float innerShadowBlur) {
        view.setInnerShadowBlur(PixelUtil.toPixelFromDIP(innerShadowBlur));
    }

    @ReactProp(name = "innerShadowColor", customType = "Color")
    public void setInnerShadowColor(LabelView view, Integer innerShadowColor) {
        if (innerShadowColor != null) {
            view.setInnerShadowColor(innerShadowColor);
        }
    }

    /**
     * A map {width, height} like React's shadow offsets.
     */
    @ReactProp(name = "innerShadowOffset")
    public void setInnerShadowOffset(LabelView view, ReadableMap innerShadowOffset) {
        float x = 0f;
        float y = 0f;
        if (innerShadowOffset != null) {
            if (innerShadowOffset.hasKey("width")) {
                x = PixelUtil.toPixelFromDIP(innerShadowOffset.getDouble("width"));
            }
            if (innerShadowOffset.hasKey("height")) {
                y = PixelUtil.toPixelFromDIP(innerShadowOffset.getDouble("height"));
            }
        }
        view.setInnerShadowOffset(new PointF(x, y));
    }

    @ReactProp(name = "minTextScale", defaultFloat = 0.3f)
    public void setMinTextScale(LabelView view, float minTextScale) {
        view.setMinTextScale(minTextScale);
    }

    @ReactProp(name = "minTextSize")
    public void setMinTextSize(LabelView view, float minTextSize) {
        view.setMinTextSize(PixelUtil.toPixelFromSP(minTextSize));
    }

    @ReactProp(name = "textShadowColor", customType = "Color")
    public void setTextShadowColor(LabelView view, Integer textShadowColor) {
        if (textShadowColor != null) {
            view.setTextShadowColor(textShadowColor);
        }
    }
}
