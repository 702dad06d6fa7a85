package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Public face of the OTA theme for native screens: colours and fonts come from the theme
 * constants held by ReactStyleManagerModule, gradients from ThemeGradientManager.
 */
public class ThemeStyleManager {

    private static final String TAG = "ThemeStyleManager";

    /**
     * Alpha (0-255) of the tertiary opacity, used for translucent panels over the background.
     * 0x99 is 60%.
     */
    private static final int OPACITY_TERTIARY = 0x99;

    /**
     * Corner radius in pixels of primary views, the radius the theme gradients use as well.
     */
    private static final float VIEW_CORNER_RADIUS_PRIMARY = 10f;

    /**
     * Typefaces by font name. A font that cannot be loaded is stored as Typeface.DEFAULT, so it is
     * tried only once.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private ThemeStyleManager() {
    }

    public static int getBtnTextColorTwo() {
        return ReactStyleManagerModule.getColorForConstant("btnTextColorTwo");
    }

    public static int getTabHighlightColor() {
        return ReactStyleManagerModule.getColorForConstant("tabHighlightColor");
    }

    public static int getTextColorPrimary() {
        return ReactStyleManagerModule.getColorForConstant("textColorPrimary");
    }

    public static int getTextColorSecondary() {
        return ReactStyleManagerModule.getColorForConstant("textColorSecondary");
    }

    public static int getViewPrimaryColor() {
        return ReactStyleManagerModule.getColorForConstant("viewPrimaryColor");
    }

    public static int getViewSecondaryColor() {
        return ReactStyleManagerModule.getColorForConstant("viewSecondaryColor");
    }

    public static int getOpacityTertiary() {
        return OPACITY_TERTIARY;
    }

    public static float getViewCornerRadiusPrimary() {
        return VIEW_CORNER_RADIUS_PRIMARY;
    }

    /**
     * Null when the theme has no button-two gradient.
     */
    public static GradientDrawable getBtnGradientTwo() {
        return ThemeGradientManager.getBtnGradientTwo();
    }

    /**
     * The pressed state of getBtnGradientTwo; null when the theme has no button-two gradient.
     */
    public static GradientDrawable getDarkenedBtnGradientTwo() {
        return ThemeGradientManager.getDarkenedBtnGradientTwo();
    }

    /**
     * Null when the theme has no cash text gradient.
     */
    public static GradientDrawable getTextCashGradient() {
        return ThemeGradientManager.getTextCashGradient();
    }

    public static Typeface getFontPrimary(Context context) {
        return getFont(context, "fontPrimary");
    }

    public static Typeface getFontSecondary(Context context) {
        return getFont(context, "fontSecondary");
    }

    /**
     * Theme fonts are files assets/fonts/NAME.otf, NAME being the theme constant's value. A
     * missing file gives the default typeface.
     */
    private static Typeface getFont(Context context, String fontConstant) {
        String fontName = ReactStyleManagerModule.getFontForConstant(fontConstant);
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(fontName);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
                } catch (RuntimeException e) {
                    ContraUtils.log(TAG, "e", e, String.format("Font %s not found for %s", fontName, fontConstant));
                    typeface = Typeface.DEFAULT;
                }
                sTypefaces.put(fontName, typeface);
            }
            return typeface;
        }
    }
}
