/*
 * Builds a directed scroll view through the UI manager's native view hierarchy, using a content
 * child and two layers laid out in pixels converted from dp. It then dispatches scrollTo commands
 * as JS would. The tests read each layer's translation to check that it followed only its allowed
 * axes and stopped at the content's edges. They also check the scroll offset reported to JS.
 */
package com.lanravo.react.packages.directedScroll;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.lanravo.react.ReactBridgeHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "DirectedScrollView" with "DirectedScrollViewChild" layers: a two-axis scroll view whose layers
 * follow the scroll only along the axes they allow. Built and laid out by the UI manager's native
 * view hierarchy, as JS's layout tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectedScrollViewManagerTest {
    /**
     * View tags that the hierarchy uses to find each view; they only need to be distinct from each
     * other and from the root tag.
     */
    private static final int SCROLL = 33;
    private static final int CONTENT = 35;
    private static final int GRID = 37;
    private static final int ROW_LABELS = 39;

    private ReactBridgeHarness bridge;
    private View grid;
    private View rowLabels;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        // a 300x300 dp window on 1000x1000 dp of content: a grid, and row labels that stay at the left
        bridge.runOnUi(views -> {
            // Empty props leave the scroll view and its children with the defaults, so the grid
            // follows both axes.
            views.createView(bridge.themedContext(), SCROLL, "DirectedScrollView", new ReactStylesDiffMap(new JavaOnlyMap()));
            views.createView(bridge.themedContext(), CONTENT, "DirectedScrollViewChild", new ReactStylesDiffMap(new JavaOnlyMap()));
            views.createView(bridge.themedContext(), GRID, "DirectedScrollViewChild", new ReactStylesDiffMap(new JavaOnlyMap()));
            views.createView(bridge.themedContext(), ROW_LABELS, "DirectedScrollViewChild",
                    new ReactStylesDiffMap(JavaOnlyMap.of("shouldScrollHorizontally", false)));
            views.setChildren(ReactBridgeHarness.ROOT_TAG, JavaOnlyArray.of((double) SCROLL));
            views.setChildren(SCROLL, JavaOnlyArray.of((double) CONTENT));
            views.setChildren(CONTENT, JavaOnlyArray.of((double) GRID, (double) ROW_LABELS));
            // updateLayout takes pixels, so each dp size goes through px; the window is 300 dp
            // square over 1000 dp of content.
            views.updateLayout(ReactBridgeHarness.ROOT_TAG, SCROLL, 0, 0, px(300), px(300));
            views.updateLayout(SCROLL, CONTENT, 0, 0, px(1000), px(1000));
            views.updateLayout(CONTENT, GRID, 0, 0, px(1000), px(1000));
            views.updateLayout(CONTENT, ROW_LABELS, 0, 0, px(100), px(1000));
            grid = views.resolveView(GRID);
            rowLabels = views.resolveView(ROW_LABELS);
        });
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /**
     * Converts dp to whole pixels at the test density; for example, 300 dp at density 2 gives 600.
     */
    private static int px(double dp) {
        return Math.round(PixelUtil.toPixelFromDIP(dp));
    }

    @Test
    public void scrollToMovesEachLayerAlongItsAxesAndTellsJs() {
        // Scrolls 100 dp right and 50 dp down; the layers move by a negative translation of the
        // same amount.
        bridge.runOnUi(views -> views.dispatchCommand(SCROLL, "scrollTo", JavaOnlyArray.of(100.0, 50.0, false)));

        assertEquals(-px(100), grid.getTranslationX(), 0.5f);
        assertEquals(-px(50), grid.getTranslationY(), 0.5f);
        // Row labels keep a horizontal translation of zero but follow the vertical scroll like the
        // grid.
        assertEquals(0f, rowLabels.getTranslationX(), 0f);
        assertEquals(-px(50), rowLabels.getTranslationY(), 0.5f);
        // The scroll event reaches the harness asynchronously, and its contentOffset is in dp, not
        // pixels.
        ReactBridgeHarness.runUntil(() -> !bridge.events("topScroll").isEmpty());
        ReadableMap offset = ((ReadableMap) bridge.events("topScroll").get(0).data).getMap("contentOffset");
        assertEquals(100.0, offset.getDouble("x"), 0.5);
        assertEquals(50.0, offset.getDouble("y"), 0.5);
    }

    @Test
    public void scrollingStopsAtTheEdgeOfTheContent() {
        // Asks for 5000 dp right and -20 dp down to check the clamping at both ends.
        bridge.runOnUi(views -> views.dispatchCommand(SCROLL, "scrollTo", JavaOnlyArray.of(5000.0, -20.0, false)));

        // at most 1000 - 300 dp to the right, never above the top
        assertEquals(-px(700), grid.getTranslationX(), 1f);
        // The negative y clamps to the top, so no vertical translation at all.
        assertEquals(0f, grid.getTranslationY(), 0f);
    }
}
