/*
 * Creates a label through the UI manager with gradient, stroke colour and stroke width props, and
 * gives it text through an extra-data update. It then lays the label out at 400 by 100 pixels.
 * Drawing it onto a canvas that records each drawText call shows a gradient fill pass followed by
 * an outline pass in the stroke colour and width.
 */
package com.lanravo.react.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.views.text.ReactTextUpdate;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.util.GradientTextPaint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "LabelView": JS's text with a gradient fill and an outline, made by the UI manager's native view hierarchy. */
@RunWith(RobolectricTestRunner.class)
public class LabelViewManagerTest {
    /**
     * Tag the UI manager keys the label by.
     */
    private static final int LABEL = 41;

    /** The text passes a label draws: each paint's kind, style, colour and stroke width. */
    private static final class TextPasses extends Canvas {
        final List<Object[]> passes = new ArrayList<>();

        TextPasses() {
            super(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records the paint's class, style, colour and stroke width at the moment of each
            // call, before passing the call on.
            passes.add(new Object[]{paint.getClass(), paint.getStyle(), paint.getColor(), paint.getStrokeWidth()});
            super.drawText(text, x, y, paint);
        }
    }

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
    public void gradientFillAndOutlineFromJsPropsAreDrawn() {
        View[] label = new View[1];
        bridge.runOnUi(views -> {
            // colours as JS processes them: unsigned ARGB numbers
            views.createView(bridge.themedContext(), LABEL, "LabelView", new ReactStylesDiffMap(JavaOnlyMap.of(
                    "gradientColors", JavaOnlyArray.of((double) 0xFFFF0000L, (double) 0xFF0000FFL),
                    "strokeColor", (double) Color.BLACK, "strokeWidth", 2.0)));
            // The text reaches the label as an extra-data update, the same path the UI manager
            // uses for JS text.
            views.updateViewExtraData(LABEL, new ReactTextUpdate(new SpannableString("Jackpot"), -1, false, 0, 0, 0, 0, Gravity.START));
            label[0] = views.resolveView(LABEL);
            // Measured and laid out at exactly 400 by 100, the size of the recording canvas's
            // bitmap, so the text falls inside it.
            label[0].measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            label[0].layout(0, 0, 400, 100);
        });
        TextPasses canvas = new TextPasses();
        label[0].draw(canvas);

        // Exactly two passes: the fill with GradientTextPaint first, then the outline, so the
        // outline is drawn over the fill.
        assertEquals(2, canvas.passes.size());
        assertEquals(GradientTextPaint.class, canvas.passes.get(0)[0]);
        assertEquals(Paint.Style.STROKE, canvas.passes.get(1)[1]);
        assertEquals(Color.BLACK, canvas.passes.get(1)[2]);
        // The stroke width of 2 from JS is in dp and is drawn in pixels at the test density.
        assertEquals(PixelUtil.toPixelFromDIP(2.0), (float) canvas.passes.get(1)[3], 0.01f);
        assertTrue(label[0] instanceof LabelView);
    }
}
