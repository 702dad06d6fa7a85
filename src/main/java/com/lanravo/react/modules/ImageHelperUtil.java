package com.lanravo.react.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.lanravo.util.ContraUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Tints theme images with a theme gradient for native animations (the currency shower).
 *
 * Blend modes are numbered as in the theme's source platform (0 normal, 1 multiply, 2 screen,
 * 3 overlay, 4 darken, 5 lighten, 16 clear, 17 copy, 18 source-in, 19 source-out, 20 source-atop,
 * 21 destination-over, 22 destination-in, 23 destination-out, 24 destination-atop, 25 xor,
 * 27 plus-lighter). The gradient is the destination and the image the source, so 22 (the one the
 * shower uses) paints the gradient in the shape of the image.
 */
public class ImageHelperUtil {
    private static final String TAG = "ImageHelperUtil";

    /**
     * How long the caller (the UI thread) waits for the image; the images are normally already
     * in Glide's disk cache through the image prefetch.
     */
    private static final long LOAD_TIMEOUT_MS = 3000;

    /**
     * Glide refuses blocking loads on the main thread, so the wait happens on this thread.
     */
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();

    private final Context mContext;

    public ImageHelperUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Loads the image at imageUrl and returns a bitmap of its size filled with the gradient,
     * combined with the image in the given blend mode. Returns null when the image cannot be
     * loaded in time or the gradient is missing.
     *
     * @param vertical true for a gradient from top to bottom, false from left to right
     */
    public Bitmap convertImageToGradientWithBlendHelper(boolean vertical, final String imageUrl, int[] gradient, int blendMode) {
        if (gradient == null || gradient.length == 0) {
            return null;
        }
        final Bitmap image = loadImage(imageUrl);
        if (image == null) {
            return null;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);

        final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (gradient.length == 1) {
            gradientPaint.setColor(gradient[0]);
        } else {
            gradientPaint.setShader(new LinearGradient(0, 0, vertical ? 0 : width, vertical ? height : 0,
                    gradient, null, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, width, height, gradientPaint);

        final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imagePaint.setXfermode(new PorterDuffXfermode(toPorterDuffMode(blendMode)));
        canvas.drawBitmap(image, 0, 0, imagePaint);
        return result;
    }

    private Bitmap loadImage(final String imageUrl) {
        try {
            return sLoader.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return Glide.with(mContext).asBitmap().load(imageUrl).submit().get(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            }).get(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Unable to load " + imageUrl);
            return null;
        }
    }

    private static PorterDuff.Mode toPorterDuffMode(int blendMode) {
        switch (blendMode) {
            case 0:
                return PorterDuff.Mode.SRC_OVER;
            case 1:
                return PorterDuff.Mode.MULTIPLY;
            case 2:
                return PorterDuff.Mode.SCREEN;
            case 3:
                return PorterDuff.Mode.OVERLAY;
            case 4:
                return PorterDuff.Mode.DARKEN;
            case 5:
                return PorterDuff.Mode.LIGHTEN;
            case 16:
                return PorterDuff.Mode.CLEAR;
            case 17:
                return PorterDuff.Mode.SRC;
            case 18:
                return PorterDuff.Mode.SRC_IN;
            case 19:
                return PorterDuff.Mode.SRC_OUT;
            case 20:
                return PorterDuff.Mode.SRC_ATOP;
            case 21:
                return PorterDuff.Mode.DST_OVER;
            case 23:
                return PorterDuff.Mode.DST_OUT;
            case 24:
                return PorterDuff.Mode.DST_ATOP;
            case 25:
                return PorterDuff.Mode.XOR;
            case 27:
                return PorterDuff.Mode.ADD;
            case 22:
            default:
                return PorterDuff.Mode.DST_IN;
        }
    }
}
