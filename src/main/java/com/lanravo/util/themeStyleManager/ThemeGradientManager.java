/*
 * Builds GradientDrawable backgrounds from the color arrays that
 * ReactStyleManagerModule.getGradientsByKey returns for fixed string keys. Every getter looks up
 * one key, passes the colors to a new top-to-bottom GradientDrawable, sets a corner radius of 10
 * and returns it, so each call yields a fresh drawable. Getters with a null check return null when
 * the lookup gives no array. The two getters that read btnGradientTwo first expand the colors into
 * a longer array: one extra top stop, then each color repeated MULTIPLIER times. The darkened
 * getter also passes the colors and that top stop through LanravoStyleManager before expanding
 * them.
 */
package com.lanravo.util.themeStyleManager;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.util.LanravoStyleManager;

class ThemeGradientManager {

    /**
     * Index of the first repeated color in the expanded arrays. Slot 0 before it holds the single
     * highlight stop, which is the extra element that the "+ 1" in the array size allows for.
     */
    private static final int SHADE_TO_APPEND = 1;
    /**
     * Number of consecutive slots each looked-up color fills in the expanded arrays, so n colors
     * give n * 15 + 1 stops, e.g. 31 stops for two colors.
     */
    private static final int MULTIPLIER = 15;

    /**
     * Returns null when nothing is registered under its key, so callers must check the result. The
     * same guard appears in getTextCashGradient, getTextZGradient, getPlayButtonGradient and the
     * four button getters.
     */
    static GradientDrawable getTextTicketzGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("textTicketzGradient");
        if (gradient == null) {
            return null;
        }
        // With no positions given, GradientDrawable spaces the colors evenly, from the top edge
        // for the first element to the bottom edge for the last.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        // setCornerRadius takes pixels, so the rounding is 10 px at every screen density.
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getTextCashGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("textCashGradient");
        if (gradient == null) {
            return null;
        }
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getTextNeutralGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("textNeutralGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getOverlayEntryContainerGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("overlayEntryContainerGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);

        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getProgressViewDarkGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("progressViewDarkGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }


    static GradientDrawable getTauntImageGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("tauntImageGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getBackgroundViewGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getTextZGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("textZGradient");
        if (gradient == null) {
            return null;
        }
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getNavigationBarGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("navigationBarGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getCashIconGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("cashIconGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);

        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getProfileIconGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("profileIconGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getPlayButtonGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("playButtonGradient");
        if (gradient == null) {
            return null;
        }
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getSelectedCellBackgroundGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("selectedCellBackgroundGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);

        return gd;
    }

    static GradientDrawable getPointsPrizeGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("pointsPrizeGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getSideMenuHighlightedGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("sideMenuHighlightedGradient");
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);
        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getPracticeCurrencyIconGradient() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("practiceCurrencyIconGradient");


        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);

        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getBtnGradientOne() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("btnGradientOne");

        if (gradient == null) {
            return null;
        }

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);

        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getBtnGradientTwo() {
        // Reads the same key as getDarkenedBtnGradientTwo, so both drawables follow one theme
        // entry.
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("btnGradientTwo");

        if (gradient == null) {
            return null;
        }

        // White highlight first, then each color repeated MULTIPLIER times
        int[] newGradient = new int[gradient.length * MULTIPLIER + 1];
        // Worked case for colors {A, B}: the array becomes [WHITE, A x15, B x15], which is 31
        // stops placed at k/30 of the height. White fades into A only over the top 1/30, A stays
        // solid to 15/30 and blends into B between 15/30 and 16/30, and B is solid to the bottom.
        // The repetition turns a smooth blend into flat bands with thin transitions.
        newGradient[0] = Color.WHITE;
        // Starts just after the highlight. The inner loop advances it once per write, so it ends
        // at exactly gradient.length * MULTIPLIER + 1 and every slot is filled.
        int gradientLoc = SHADE_TO_APPEND;
        // Keeps the looked-up color order, so the bands appear top to bottom in theme order.
        for (int aGradient : gradient) {
            for (int i = 0; i < MULTIPLIER; i++) {
                newGradient[gradientLoc] = aGradient;
                gradientLoc++;
            }
        }

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                newGradient);

        gd.setCornerRadius(10);
        return gd;
    }

    /**
     * Public, unlike the other getters here, so it can be called from outside this package.
     */
    public static GradientDrawable getDarkenedBtnGradientTwo() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("btnGradientTwo");

        if (gradient == null) {
            return null;
        }

        // Replaces the colors with the result of LanravoStyleManager.darkenGradient before
        // expansion. The array size below is taken from this returned array, not from the
        // looked-up one.
        gradient = LanravoStyleManager.darkenGradient(gradient);

        int[] newGradient = new int[gradient.length * MULTIPLIER + 1];
        // The top stop is LanravoStyleManager.darkenColor applied to white instead of plain white.
        // Apart from this and the replaced colors, the layout matches getBtnGradientTwo.
        newGradient[0] = LanravoStyleManager.darkenColor(Color.WHITE);
        int gradientLoc = SHADE_TO_APPEND;
        for (int aGradient : gradient) {
            for (int i = 0; i < MULTIPLIER; i++) {
                newGradient[gradientLoc] = aGradient;
                gradientLoc++;
            }
        }

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                newGradient);

        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getBtnGradientStore() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("btnGradientStore");

        if (gradient == null) {
            return null;
        }

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);

        gd.setCornerRadius(10);
        return gd;
    }

    static GradientDrawable getBtnGradientThree() {
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("btnGradientThree");

        if (gradient == null) {
            return null;
        }

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradient);

        gd.setCornerRadius(10);
        return gd;
    }
}
