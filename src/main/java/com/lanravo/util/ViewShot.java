/*
 * Holds one snapshot request built from JS parameters and carries it out inside the UI block.
 * execute resolves the tag to a view, capture draws it into an ARGB_8888 bitmap and rescales it
 * when asked, and write encodes that bitmap into a file or in-memory stream. Each path ends by
 * resolving the promise with the result or rejecting it with E_UNABLE_TO_SNAPSHOT.
 */
package com.lanravo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Captures the native view of a React tag into an image and settles the promise with it. Runs as
 * a UI block, so on the UI thread once the pending view updates are applied.
 *
 * compressFormat: 0 JPEG, 1 PNG, 2 WEBP, -1 raw ARGB pixels. result: "tmpfile" (written to the
 * output file; resolves its file URI), "base64" or "data-uri". Width and height, when given, scale
 * the capture to that size in pixels; with only one of them the other keeps the aspect ratio.
 */
public class ViewShot implements UIBlock {
    private static final String TAG = "ViewShot";
    private static final String ERROR_UNABLE_TO_SNAPSHOT = "E_UNABLE_TO_SNAPSHOT";

    public static final int FORMAT_RAW = -1;
    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_PNG = 1;
    public static final int FORMAT_WEBP = 2;

    public static final String RESULT_TMPFILE = "tmpfile";
    public static final String RESULT_BASE64 = "base64";
    public static final String RESULT_DATA_URI = "data-uri";

    /**
     * React tag that is resolved to the native view on the UI thread.
     */
    private final int mTag;
    /**
     * Used only to build the data-uri MIME type, where "jpg" becomes "jpeg".
     */
    private final String mExtension;
    private final int mFormat;
    /**
     * Arrives as 0..1 and is turned into the 0..100 that compress takes; PNG, being lossless,
     * ignores it.
     */
    private final double mQuality;
    /**
     * Boxed so that null means not requested; capture derives a missing side from the other.
     */
    private final Integer mWidth;
    private final Integer mHeight;
    /**
     * Written only for the tmpfile result.
     */
    private final File mOutput;
    private final String mResult;
    private final Boolean mSnapshotContentContainer;
    private final ReactApplicationContext mReactContext;
    private final Activity mCurrentActivity;
    private final Promise mPromise;

    public ViewShot(int tag, String extension, int format, double quality, Integer width, Integer height,
                    File output, String result, Boolean snapshotContentContainer,
                    ReactApplicationContext reactContext, Activity currentActivity, Promise promise) {
        mTag = tag;
        mExtension = extension;
        mFormat = format;
        mQuality = quality;
        mWidth = width;
        mHeight = height;
        mOutput = output;
        mResult = result;
        mSnapshotContentContainer = snapshotContentContainer;
        mReactContext = reactContext;
        mCurrentActivity = currentActivity;
        mPromise = promise;
    }

    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        final View view;
        try {
            // A missing tag may throw here rather than return null, so both outcomes reject with
            // the same message.
            view = nativeViewHierarchyManager.resolveView(mTag);
        } catch (RuntimeException e) {
            mPromise.reject(ERROR_UNABLE_TO_SNAPSHOT, "No view found with reactTag: " + mTag, e);
            return;
        }
        if (view == null) {
            mPromise.reject(ERROR_UNABLE_TO_SNAPSHOT, "No view found with reactTag: " + mTag);
            return;
        }
        try {
            final Bitmap bitmap = capture(view);
            if (RESULT_TMPFILE.equals(mResult)) {
                // try-with-resources closes the file before the URI is resolved, so the data is
                // flushed when JS reads it.
                try (OutputStream out = new FileOutputStream(mOutput)) {
                    write(bitmap, out);
                }
                mPromise.resolve(Uri.fromFile(mOutput).toString());
            } else if (RESULT_BASE64.equals(mResult) || RESULT_DATA_URI.equals(mResult)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                write(bitmap, out);
                // NO_WRAP keeps the encoding on one line, as a data URI needs.
                final String data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                if (RESULT_DATA_URI.equals(mResult)) {
                    // Raw pixels get a generic type; otherwise "jpg" gives image/jpeg and "png"
                    // gives image/png.
                    final String mimeType = mFormat == FORMAT_RAW ? "application/octet-stream" : "image/" + ("jpg".equals(mExtension) ? "jpeg" : mExtension);
                    mPromise.resolve("data:" + mimeType + ";base64," + data);
                } else {
                    mPromise.resolve(data);
                }
            } else {
                mPromise.reject(ERROR_UNABLE_TO_SNAPSHOT, "Unsupported result: " + mResult);
            }
        } catch (Throwable e) {
            ContraUtils.log(TAG, "e", e, "Failed to capture view snapshot");
            mPromise.reject(ERROR_UNABLE_TO_SNAPSHOT, "Failed to capture view snapshot", e);
        }
    }

    /**
     * Draws the view, or with snapshotContentContainer the whole content of a scroll view, into a
     * bitmap of the requested size.
     */
    private Bitmap capture(View view) {
        View source = view;
        int width = view.getWidth();
        int height = view.getHeight();
        // Boolean.TRUE.equals treats a null flag as false; only the first child is drawn, at its
        // full content size rather than the visible viewport.
        if (Boolean.TRUE.equals(mSnapshotContentContainer)
                && (view instanceof ScrollView || view instanceof HorizontalScrollView)
                && ((ViewGroup) view).getChildCount() > 0) {
            source = ((ViewGroup) view).getChildAt(0);
            width = source.getWidth();
            height = source.getHeight();
        }
        // A view that is not laid out has zero size and createBitmap would throw for it, so this
        // error names the size instead.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Impossible to snapshot the view: view is invalid (" + width + "x" + height + ")");
        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        source.draw(canvas);

        if (mWidth == null && mHeight == null) {
            return bitmap;
        }
        // With only one side given the other keeps the aspect ratio: a 400x200 capture with
        // mHeight 100 gives a width of round(400 * 100 / 200) = 200.
        final int targetWidth = mWidth != null ? mWidth : Math.round((float) width * mHeight / height);
        final int targetHeight = mHeight != null ? mHeight : Math.round((float) height * mWidth / width);
        // Skips the scaled copy when the requested size already matches the capture.
        if (targetWidth == width && targetHeight == height) {
            return bitmap;
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // The full-size bitmap is released at once, as only the scaled copy is returned.
        bitmap.recycle();
        return scaled;
    }

    private void write(Bitmap bitmap, OutputStream out) throws IOException {
        if (mFormat == FORMAT_RAW) {
            // ARGB_8888 takes 4 bytes per pixel, so a 100x50 capture writes 20,000 bytes with no
            // header.
            final ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            out.write(pixels.array());
            return;
        }
        final Bitmap.CompressFormat compressFormat;
        switch (mFormat) {
            case FORMAT_JPEG:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
            case FORMAT_WEBP:
                compressFormat = Bitmap.CompressFormat.WEBP;
                break;
            // Any other format code, unknown ones included, falls back to PNG.
            default:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
        }
        // Quality comes from JS as 0..1.
        bitmap.compress(compressFormat, (int) (100.0 * mQuality), out);
    }
}
