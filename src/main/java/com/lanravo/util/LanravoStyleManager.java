package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.lanravo.R;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;

/**
 * Static style helpers: the screen background from the OTA theme, colour arithmetic, and the
 * theme and image URLs from the settings.
 */
public class LanravoStyleManager {

    /**
     * Share of the distance to white (lighten) or to black (darken) that a colour moves.
     */
    private static final float SHADE_FACTOR = 0.2f;

    private static final String SOURCE_IMAGES_ENDPOINT = "/assets/source_images/";

    private LanravoStyleManager() {
    }

    /**
     * Gives alpha (0-255) to an opaque or translucent colour, keeping its red, green and blue.
     * For example 0xFF336699 with alpha 0x80 gives 0x80336699.
     */
    public static int applyOpacityToHexColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Moves each channel a fifth of the way to black; alpha is kept. White becomes 0xFFCCCCCC.
     */
    public static int darkenColor(int color) {
        float keep = 1f - SHADE_FACTOR;
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * keep),
                Math.round(Color.green(color) * keep),
                Math.round(Color.blue(color) * keep));
    }

    /**
     * A new array with every colour darkened; the argument is not changed.
     */
    public static int[] darkenGradient(int[] gradient) {
        int[] darkened = new int[gradient.length];
        for (int i = 0; i < gradient.length; i++) {
            darkened[i] = darkenColor(gradient[i]);
        }
        return darkened;
    }

    /**
     * The screen background: the theme's background gradient when the theme has one, otherwise
     * the packaged background image. Callers also accept a Uri, which this version never returns.
     */
    public static Object getBackground(Context context) {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient");
        if (gradient != null && gradient.length > 1) {
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient);
        }
        return ContextCompat.getDrawable(context, R.drawable.bg_app);
    }

    /**
     * The custom theme location from the server settings ("theme.custom.url"), or "" when unset.
     */
    public static String getCustomThemeUrl(Context context) {
        return LanravoPreferences.instance(context).getSetting(GameSetting.CUSTOM_THEME_URL);
    }

    /**
     * The URI of a theme image under the source image URL (the endpoint the image prefetcher
     * fills). isCoin only tells which shower icon is asked for (the practice-currency icon or the
     * cash icon); both are served from the same endpoint. With fromCustomTheme the image is taken
     * from the custom theme location instead.
     */
    public static Uri getImageUri(boolean isCoin, String iconName, Activity activity, boolean fromCustomTheme) {
        String baseUrl = fromCustomTheme ? getCustomThemeUrl(activity) : getSourceImageUrl(activity);
        return Uri.parse(baseUrl + SOURCE_IMAGES_ENDPOINT + iconName);
    }

    /**
     * The base URL of the OTA source images, the same one the image prefetcher uses.
     */
    public static String getSourceImageUrl(Context context) {
        return LanravoPreferences.instance(context).getSourceImageUrl();
    }

    /**
     * Moves each channel a fifth of the way to white; alpha is kept. Black becomes 0xFF333333.
     */
    public static int lightenColor(int color) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * SHADE_FACTOR),
                Math.round(Color.green(color) + (255 - Color.green(color)) * SHADE_FACTOR),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * SHADE_FACTOR));
    }
}
