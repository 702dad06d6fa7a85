package com.lanravo.react.modules;

import android.graphics.Color;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.util.ContraUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the OTA theme for native screens and hands the same theme to JS.
 *
 * The theme JSON is walked as a whole, so its grouping does not matter: every string that is a
 * colour ("#RRGGBB", "#AARRGGBB", "rgb(…)", "rgba(…)") becomes a colour constant, every array of
 * colours a gradient, and every other string (font names) a string constant, each under its own
 * key. The tables are read on first use and again on refreshStyles(); until a theme can be read
 * the getters return their defaults.
 */
@ReactModule(name = ReactStyleManagerModule.REACT_CLASS)
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "SKZReactStyleManager";
    private static final String TAG = "ReactStyleManagerModule";

    /**
     * Returned by getColorForConstant for a colour the theme does not define.
     */
    private static final int DEFAULT_COLOR = Color.BLACK;

    /**
     * The tables of the last theme read; null until a theme has been read. Replaced as a whole, so
     * readers on any thread see one consistent theme.
     */
    private static volatile ThemeTables sTables;

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The theme as nested maps and lists under "theme", as it stands when JS reads the constants.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        final ThemeTables tables = getTables();
        constants.put("theme", tables != null ? tables.theme : Collections.<String, Object>emptyMap());
        return constants;
    }

    /**
     * Reads the current theme again (after an OTA update) and replaces the tables. When no theme
     * can be read the previous tables are kept.
     */
    public static void refreshStyles() {
        final String json = loadThemeJson();
        if (TextUtils.isEmpty(json)) {
            ContraUtils.log(TAG, "w", "No theme available, styles not refreshed");
            return;
        }
        try {
            sTables = new ThemeTables(new JSONObject(json));
        } catch (JSONException e) {
            ContraUtils.log(TAG, "e", e, "Theme JSON could not be parsed");
        }
    }

    /**
     * The colour for a theme constant such as "textColorZ"; black when the theme has none.
     */
    public static int getColorForConstant(String constant) {
        final ThemeTables tables = getTables();
        final Integer color = tables != null ? tables.colors.get(constant) : null;
        return color != null ? color : DEFAULT_COLOR;
    }

    /**
     * The gradient colours for a key such as "btnGradientOne", or null when the theme has none.
     */
    public static int[] getGradientsByKey(String key) {
        final ThemeTables tables = getTables();
        final int[] gradient = tables != null ? tables.gradients.get(key) : null;
        // A copy, so callers cannot change the stored gradient.
        return gradient != null ? gradient.clone() : null;
    }

    /**
     * The font name for a constant such as "fontBold" (a file assets/fonts/NAME.otf), or null when
     * the theme has none.
     */
    public static String getFontForConstant(String constant) {
        final ThemeTables tables = getTables();
        return tables != null ? tables.strings.get(constant) : null;
    }

    private static ThemeTables getTables() {
        if (sTables == null) {
            refreshStyles();
        }
        return sTables;
    }

    /**
     * The theme the React controller would load (OTA, packaged asset or raw resource), else the
     * packaged raw theme; null while neither can be reached.
     */
    private static String loadThemeJson() {
        try {
            final LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
            if (controller != null) {
                final String json = controller.getThemeJsonString();
                if (!TextUtils.isEmpty(json)) {
                    return json;
                }
            }
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "w", "React controller not ready for the theme: " + e.getMessage());
        }
        final LanravoAssetManager assetManager = LanravoApplicationDelegate.getAssetManager();
        return assetManager != null ? assetManager.getResourceFileDataString(R.raw.theme) : null;
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB", "rgb(r, g, b)" and "rgba(r, g, b, a)" (alpha 0-1); null for
     * any other text.
     */
    static Integer parseColor(String value) {
        final String text = value.trim();
        try {
            if (text.startsWith("#")) {
                return Color.parseColor(text);
            }
            if (text.startsWith("rgb")) {
                final int open = text.indexOf('(');
                final int close = text.lastIndexOf(')');
                if (open < 0 || close < open) {
                    return null;
                }
                final String[] parts = text.substring(open + 1, close).split(",");
                if (parts.length < 3) {
                    return null;
                }
                final int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha,
                        Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
        } catch (IllegalArgumentException e) {
            // Not a colour (NumberFormatException is an IllegalArgumentException too).
        }
        return null;
    }

    /**
     * The lookup tables of one theme, and the theme itself as maps and lists for JS.
     */
    private static final class ThemeTables {
        final Map<String, Integer> colors = new HashMap<>();
        final Map<String, int[]> gradients = new HashMap<>();
        final Map<String, String> strings = new HashMap<>();
        final Map<String, Object> theme;

        ThemeTables(JSONObject json) throws JSONException {
            theme = collect(json);
        }

        /**
         * Fills the tables from one object and returns it as a map; nested objects are walked too.
         */
        private Map<String, Object> collect(JSONObject object) throws JSONException {
            final Map<String, Object> map = new HashMap<>();
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final Object value = object.get(key);
                if (value instanceof JSONObject) {
                    map.put(key, collect((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    final List<Object> list = toList((JSONArray) value);
                    final int[] gradient = toGradient(list);
                    if (gradient != null) {
                        gradients.put(key, gradient);
                    }
                    map.put(key, list);
                } else if (value instanceof String) {
                    final Integer color = parseColor((String) value);
                    if (color != null) {
                        colors.put(key, color);
                    } else {
                        strings.put(key, (String) value);
                    }
                    map.put(key, value);
                } else if (value != JSONObject.NULL) {
                    map.put(key, value);
                }
            }
            return map;
        }

        private List<Object> toList(JSONArray array) throws JSONException {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final Object value = array.get(i);
                if (value instanceof JSONObject) {
                    list.add(collect((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    list.add(toList((JSONArray) value));
                } else {
                    list.add(value == JSONObject.NULL ? null : value);
                }
            }
            return list;
        }

        /**
         * The colours of a list made only of colour strings; null for any other list.
         */
        private static int[] toGradient(List<Object> list) {
            if (list.isEmpty()) {
                return null;
            }
            final int[] gradient = new int[list.size()];
            for (int i = 0; i < gradient.length; i++) {
                final Object entry = list.get(i);
                final Integer color = entry instanceof String ? parseColor((String) entry) : null;
                if (color == null) {
                    return null;
                }
                gradient[i] = color;
            }
            return gradient;
        }
    }
}
