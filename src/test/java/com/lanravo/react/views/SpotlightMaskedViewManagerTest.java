/*
 * Checks the spotlight mask's view manager through the harness's native view hierarchy. Each test
 * builds a screen holding a target view registered under its own tag and the spotlight made from
 * props, then completes the pending UI batch so the cut-outs get measured. One test checks the
 * cut-out rectangle, derived from the target's layout and the insets. The other checks that the
 * stopRepeatingTask command sets the manager's static touched-CTA flag only once continueAnimating
 * is false, which is why setUp clears that flag.
 */
package com.lanravo.react.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.lanravo.react.ReactBridgeHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "SpotlightMaskedView": JS's tutorial mask that darkens the screen except around the elements
 * (React tags) it highlights. Views are made and changed by the UI manager's native view
 * hierarchy, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotlightMaskedViewManagerTest {
    /**
     * Tag of the highlighted view, the number that maskRef carries; it must differ from SPOTLIGHT
     * so resolveView returns each view.
     */
    private static final int TARGET = 5;
    private static final int SPOTLIGHT = 13;

    private ReactBridgeHarness bridge;
    private FrameLayout screen;
    private SpotlightMaskedView spotlight;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own harness, and tearDown stops it.
        bridge = ReactBridgeHarness.signIn();
        // The flag is static on the manager and would keep a value from an earlier test in this
        // JVM; clearing it makes the first assertFalse of the second test mean this run.
        SpotlightMaskedViewManager.setDidTouchCTA(false);
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /** A 200x80 button at (50, 300) on the screen, and the spotlight over the screen. */
    private void showSpotlight(JavaOnlyMap props) {
        bridge.runOnUi(views -> {
            screen = new FrameLayout(bridge.activity);
            View target = new View(bridge.activity);
            // Registering the target as a root view lets the manager resolve the maskRef tag to
            // it, while its layout comes from the screen it is added to below.
            views.addRootView(TARGET, target);
            // 200 by 80 at margins (50, 300) gives screen bounds left 50, top 300, right 250,
            // bottom 380, which are the numbers the cut-out test expects.
            FrameLayout.LayoutParams button = new FrameLayout.LayoutParams(200, 80);
            button.leftMargin = 50;
            button.topMargin = 300;
            screen.addView(target, button);
            views.createView(bridge.themedContext(), SPOTLIGHT, "SpotlightMaskedView", new ReactStylesDiffMap(props));
            spotlight = (SpotlightMaskedView) views.resolveView(SPOTLIGHT);
            screen.addView(spotlight, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A 1000 by 2000 content view gives the button room at (50, 300) and lets the views be
            // laid out.
            bridge.activity.addContentView(screen, new ViewGroup.LayoutParams(1000, 2000));
        });
        // the cut-outs are measured in the UI block queued meanwhile
        bridge.completeBatch();
    }

    @Test
    public void cutOutIsTheHighlightedElementLessTheInsets() {
        showSpotlight(JavaOnlyMap.of("maskRef", JavaOnlyArray.of((double) TARGET, "not a tag"),
                "insets", JavaOnlyMap.of("top", 10.0, "left", 4.0), "showAnimation", false));

        // Insets are in dp, and density over 160 converts them to pixels; at 320 dpi the scale is
        // 2.
        float scale = bridge.activity.getResources().getConfiguration().densityDpi / 160f;
        // Only top and left are inset, so right and bottom stay 250 and 380, and the (int) casts
        // drop fractional pixels. At scale 2: left 50 + 8 = 58, top 300 + 20 = 320. The string in
        // maskRef must not change the rectangle built from TARGET.
        assertEquals(new RectF((int) (50 + 4 * scale), (int) (300 + 10 * scale), 250, 380), spotlight.getMaskCutoutRectF());
    }

    @Test
    public void touchOnTheHighlightedElementStopsEverySpotlightUnlessItKeepsAnimating() {
        showSpotlight(JavaOnlyMap.of("maskRef", JavaOnlyArray.of((double) TARGET), "continueAnimating", true));
        // While continueAnimating is true, the command leaves the static flag false.
        bridge.runOnUi(views -> views.dispatchCommand(SPOTLIGHT, "stopRepeatingTask", JavaOnlyArray.of(true)));
        assertFalse(SpotlightMaskedViewManager.getDidTouchCTA());

        // The prop changes on the existing view without recreating it, so the next command sees
        // continueAnimating false.
        bridge.runOnUi(views -> views.updateProperties(SPOTLIGHT, new ReactStylesDiffMap(JavaOnlyMap.of("continueAnimating", false))));
        bridge.runOnUi(views -> views.dispatchCommand(SPOTLIGHT, "stopRepeatingTask", JavaOnlyArray.of(true)));
        // The flag is static, so every spotlight reads the same value once one of them sets it.
        assertTrue(SpotlightMaskedViewManager.getDidTouchCTA());
    }
}
