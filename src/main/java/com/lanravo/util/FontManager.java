/*
 * Two groups of helpers for styling text. Static helpers wrap text in a SpannableStringBuilder
 * carrying either a single foreground color or a GradientSpan, built from color resources. A
 * lazily created singleton loads Typefaces from app assets, caches them by filename, keeps a
 * default font, and applies fonts through AssetTypefaceSpan. The AssetManager is captured only on
 * the first instance() call, so that call must come before any font lookup.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import androidx.collection.SimpleArrayMap;

import com.lanravo.R;

/**
 * Singleton class used for managing fonts throughout the sdk.
 * 
 */
public class FontManager {

    /**
     * Symbol contants
     */
    public static final String Z_SYMBOL_CODE = "\uD83C\uDD69";

    /**
     * Set once, from the context given to the first instance() call.
     */
    private AssetManager assets;
    /**
     * Keyed by the filename as requested, so a font found through the "fonts/" fallback is stored
     * under its short name. A failed load is cached as null and is not retried.
     */
    private SimpleArrayMap<String, Typeface> fonts;
    /**
     * Stays null until setDefault accepts a filename whose font loads.
     */
    private String defaultFilename;

    //
    // Singleton code
    //
    private static FontManager sInstance;


    /**
     * A two-colour gradient, read from color resources, at angle 0.
     */
    public static Spannable cashSpan(Context context, CharSequence text) {
        return gradientResourceSpan(context, text, R.color.cash_top, R.color.cash_bottom);
    }

    /**
     * Build a spannable string for a color for a string.
     * 
     * @param text
     * @param color
     * @return
     */
    public static Spannable colorSpan(CharSequence text, int color) {
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        // The span covers the whole text; empty text gives a zero-length range.
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static Spannable gradientResourceSpan(Context context, CharSequence sequence, int color1Resource, int color2Resource) {
        // Both colours are resolved from the context's resources when this method is called, not
        // cached.
        int[] colors = new int[] {
            context.getResources().getColor(color1Resource),
            context.getResources().getColor(color2Resource)
        };
        return gradientSpan(sequence, colors, 0);
    }

    public static Spannable gradientResourceSpan(Context context, CharSequence sequence, int colorsResource) {
        // All colours in the integer-array resource become gradient stops, in array order.
        int[] colors = context.getResources().getIntArray(colorsResource);
        return gradientSpan(sequence, colors, 0);
    }


    /**
     * Build a spannable string for a gradient of colors for a string.
     * 
     * @param sequence
     * @param colors
     * @param angle
     * @return
     */
    public static Spannable gradientSpan(CharSequence sequence, int[] colors, float angle) {
        SpannableStringBuilder span = new SpannableStringBuilder(sequence);
        // A single GradientSpan, with the given colours and angle, covers the whole sequence.
        span.setSpan(new GradientSpan(colors, angle), 0, sequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static FontManager instance(Context context) {
        return FontManager.instance(context, null);
    }

    /**
     * singleton getter.
     * 
     * @param context
     * @param filename
     * @return
     */
    public static FontManager instance(Context context, String filename) {
        // The context is used only on this first call. Later calls reuse the stored AssetManager
        // whatever context they pass.
        if (sInstance == null) {
            sInstance = new FontManager();
            sInstance.assets = context.getAssets();
        }
        // Any call that passes a filename also tries to switch the default font. It switches only
        // if that font loads.
        if (filename != null) {
            sInstance.setDefault(filename);
        }
        return sInstance;
    }

    public static Spannable ticketzSpan(Context context, CharSequence text) {
        return gradientResourceSpan(context, text, R.color.ticketz_top, R.color.ticketz_bottom);
    }

    public static Spannable zSpan(Context context, CharSequence text) {
        return gradientResourceSpan(context, text, R.color.z_top, R.color.z_bottom);

    }

    /**
     * Private so that instances come only from instance().
     */
    private FontManager() {
        this.fonts = new SimpleArrayMap<String, Typeface>();
    }

    public SpannableStringBuilder changeZStringToZSymbol(String text) {
        SpannableStringBuilder zs = null;

        // Only the first 'z' is replaced, matching either case. Text with no 'z' returns null,
        // which callers must handle.
        int location = text.toLowerCase().indexOf("z");
        if (location >= 0) {
            zs = new SpannableStringBuilder(text);
            // The span is attached before the replace, with an inclusive end, so it can carry over
            // onto the two-character symbol string that replaces the letter. Example: in "Win z",
            // location is 4. The symbol font comes through getFont, so it is cached like any
            // other.
            zs.setSpan(new FontManager.AssetTypefaceSpan(getFont("fonts/symbola.otf")), location, location + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            zs.replace(location, location + 1, FontManager.Z_SYMBOL_CODE);
        }

        return zs;
    }

    /**
     * Returns null instead of throwing when the asset cannot be loaded, and logs the filename
     * through ContraUtils.
     */
    private Typeface fetchFont(String filename) {
        Typeface face = null;
        try {
            face = Typeface.createFromAsset(assets, filename);
        } catch (RuntimeException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", String.format("Could not find font at '%s'", filename));
            e.printStackTrace();
        }
        return face;
    }

    public Typeface getDefaultFont() {
        return getFont(defaultFilename);
    }

    /**
     * get the filename of the default font in use.
     * 
     * @return
     */
    public String getDefaultFontName() {
        return defaultFilename;
    }

    public Typeface getFont(String filename) {
        Typeface font;
        // if font already loaded
        if (fonts.containsKey(filename)) {
            font = fonts.get(filename);
        } else {
            // create a new font
            font = fetchFont(filename);
            // Example: "roboto.ttf" is tried as is, then as "fonts/roboto.ttf". Whichever result
            // comes back, null included, is cached under "roboto.ttf".
            if (font == null) {
                font = fetchFont("fonts/" + filename);
            }
            fonts.put(filename, font);
        }

        return font;
    }

    public void setDefault(String filename) {
        // An unloadable name leaves the previous default in place.
        if (filename != null && getFont(filename) != null) {
            defaultFilename = filename;
        }
    }

    /**
     * create a spannable string using the default font.
     * 
     * @param sequence
     * @return
     */
    public Spannable span(CharSequence sequence) {
        return this.span(sequence, defaultFilename);
    }

    public Spannable span(CharSequence sequence, String filename) {
        Typeface font = getFont(filename);
        SpannableStringBuilder span = new SpannableStringBuilder(sequence);
        // If the font cannot load, the text is returned without a typeface span instead of
        // failing.
        if (font != null) {
            span.setSpan(new AssetTypefaceSpan(font), 0, sequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Holds a Typeface object directly, since TypefaceSpan's constructor only accepts a family
     * name. It passes "" as the family and overrides getTypeface and both paint hooks to apply the
     * stored face.
     */
    public static class AssetTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        public AssetTypefaceSpan(Typeface type) {
            super("");
            newType = type;
        }

        static void applyTypeFace(Paint paint, Typeface typeface) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();

            // fake holds the style bits the paint had but the new typeface lacks. Example: paint
            // BOLD_ITALIC (3) and typeface BOLD (1) give 3 & ~1 = 2, so only italic is simulated,
            // with a -0.25 skew. These flags are only set here, never cleared.
            int fake = oldStyle & ~typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(typeface);
        }

        @Override
        public Typeface getTypeface() {
            return newType;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring applies the same face as drawing, so the measured width matches the drawn
            // glyphs.
            applyTypeFace(paint, newType);
        }
    }
}
