/*
 * Checks that the style manager module gives JS its theme as hex strings in constants, and gives
 * native code the same values through static lookups. It also checks what those lookups return for
 * keys the theme lacks. Each test signs in through the harness and reloads the styles before it
 * reads anything.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.lanravo.react.ReactBridgeHarness;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SKZReactStyleManager: the theme the React controller loads, for JS and for native screens. */
@RunWith(RobolectricTestRunner.class)
public class ReactStyleManagerModuleTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        // Reloaded after sign-in, so the static lookups below read styles loaded in this test's
        // own setup.
        ReactStyleManagerModule.refreshStyles();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void packagedThemeGoesToJsAndToNativeScreens() {
        // JS gets colours as hex strings and gradients as lists of strings, while native callers
        // get parsed ints and int arrays for the same keys.
        Map<String, Object> theme = (Map<String, Object>) bridge.constants("SKZReactStyleManager").get("theme");

        assertEquals("#FFCA28", ((Map<String, Object>) theme.get("colors")).get("textColorZ"));
        assertEquals(Arrays.asList("#42A5F5", "#1565C0"), ((Map<String, Object>) theme.get("gradients")).get("btnGradientOne"));
        assertEquals(Color.parseColor("#FFCA28"), ReactStyleManagerModule.getColorForConstant("textColorZ"));
        assertArrayEquals(new int[]{Color.parseColor("#42A5F5"), Color.parseColor("#1565C0")},
                ReactStyleManagerModule.getGradientsByKey("btnGradientOne"));
        assertEquals("DejaVuSans-Bold", ReactStyleManagerModule.getFontForConstant("fontBold"));
    }

    @Test
    public void constantsTheThemeLacksGiveTheDefaultsCallersCheckFor() {
        // An unknown colour falls back to Color.BLACK rather than null, so a caller cannot spot a
        // missing colour by null the way it can for gradients and fonts.
        assertEquals(Color.BLACK, ReactStyleManagerModule.getColorForConstant("noSuchColor"));
        assertNull(ReactStyleManagerModule.getGradientsByKey("noSuchGradient"));
        assertNull(ReactStyleManagerModule.getFontForConstant("noSuchFont"));
    }
}
