/*
 * Checks that the ExtraDimensions module's constants turn the status bar height and the real
 * display size from pixels into dp by dividing by the display density. The expected values are
 * computed from the same activity's resources.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.lanravo.react.ReactBridgeHarness;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ExtraDimensions: screen sizes JS (and the coin shower) cannot get elsewhere, in dp, as Floats. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDimensionsModuleTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.signIn();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void constantsGiveTheWindowAndStatusBarInDp() {
        Resources resources = bridge.activity.getResources();
        DisplayMetrics real = new DisplayMetrics();
        bridge.activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        float density = resources.getDisplayMetrics().density;
        // The status bar height comes from the platform's own dimen resource, looked up by name in
        // the android package.
        int statusBar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));

        Map<String, Object> constants = bridge.constants("ExtraDimensions");

        // LanravoModule's shower casts this one to Float
        assertEquals((Float) (statusBar / density), (Float) constants.get("STATUS_BAR_HEIGHT"));
        // Real metrics include the system bars. Dividing pixels by density gives dp (for example,
        // 1920 px at density 2.0 is 960.0 dp), and the comparison allows a small tolerance.
        assertEquals(real.heightPixels / density, (Float) constants.get("REAL_WINDOW_HEIGHT"), 0.001f);
        assertEquals(real.widthPixels / density, (Float) constants.get("REAL_WINDOW_WIDTH"), 0.001f);
    }
}
