/*
 * Decodes an image from a URI at reduced size and turns it upright according to its EXIF
 * orientation. getProperlyRotatedBitmap runs the steps in order. getBitmap opens the URI twice,
 * first for bounds only and then to decode with a power-of-two sample size. getOrientation opens
 * it a third time to read the EXIF tag, and rotate applies the matching turn. Streams come from
 * the application context's content resolver, not from the injected activity provider.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.lanravo.LanravoApplicationDelegate;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ImageUtils {

    private static String TAG = "ImageUtils";
    @Inject
    @Named("Current") Provider<Activity> mActivity;

    @Inject
    public ImageUtils() {}

    private void closeInputStream(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * Returns null when opening or reading a stream throws IOException.
     */
    private Bitmap getBitmap(Uri imageUri) {
        Bitmap rotatedBitmap = null;

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Bounds-only pass: with inJustDecodeBounds set, decodeStream allocates no pixels, and
            // outWidth and outHeight give the full, unscaled image size.
            option.inJustDecodeBounds = true;
            option.inSampleSize = 6;

            InputStream input = getContext().getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, option);
            closeInputStream(input);

            int width = option.outWidth;
            int height = option.outHeight;

            int inSampleSize = 1;

            // Doubles the sample size while halving once more would keep both sides at least 75
            // pixels. For 1000x800 it goes 1, 2, 4, 8 and stops because 1000/8/2 is 62, so the
            // decode is about 125x100. Images under 150 pixels on either side, or with unknown
            // bounds (-1), keep a sample size of 1.
            while ((width / inSampleSize / 2) >= 75 &&
                    (height / inSampleSize / 2) >= 75) {
                inSampleSize *= 2;
            }


            BitmapFactory.Options newOption = new BitmapFactory.Options();
            newOption.inSampleSize = inSampleSize;

            // A fresh stream is needed because the bounds pass consumed and closed the first one.
            input = getContext().getContentResolver().openInputStream(imageUri);
            rotatedBitmap = BitmapFactory.decodeStream(input, null, newOption);
            closeInputStream(input);

        } catch (IOException e) {
            return null;
        }

        return rotatedBitmap;

    }

    private Context getContext() {
        return LanravoApplicationDelegate.getContext();
    }

    /**
     * Returns the raw EXIF orientation tag, not degrees; a null stream or an IOException yields 0,
     * which rotate handles in its default case, leaving the image unchanged.
     */
    private int getOrientation(Uri imageUri) {

        int rotation = 0;
        try {
            InputStream input = getContext().getContentResolver().openInputStream(imageUri);
            if (null != input) {
                ExifInterface exifInterface;
                try {
                    // The ExifInterface constructor reads the metadata from the stream, so the
                    // stream can be closed in finally before the attribute is read; a missing tag
                    // gives ORIENTATION_NORMAL.
                    exifInterface = new ExifInterface(input);
                } finally {
                    input.close();
                }

                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                return orientation;
            }
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to get photo orientation!");
        }

        return rotation;
    }

    private Bitmap rotate(Bitmap bitmap, int orientationTag) {

        Bitmap rotatedBitmap = null;

        // Only the three pure rotations turn the image; mirrored and transposed tags fall to
        // default and come back unturned.
        switch (orientationTag) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                ContraUtils.log(TAG, "d", "EXIF: rotating 90");
                rotatedBitmap = rotateBitmap(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ContraUtils.log(TAG, "d", "EXIF: rotating 180");
                rotatedBitmap = rotateBitmap(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ContraUtils.log(TAG, "d", "EXIF: rotating 270");
                rotatedBitmap = rotateBitmap(bitmap, 270);
                break;
            default:
                return bitmap;
        }
        return rotatedBitmap;
    }

    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // createBitmap with filtering returns a new bitmap and leaves source as it is; 90 and 270
        // degrees swap width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The path is parsed as a URI, so it needs a scheme such as content or file that the content
     * resolver can open three times.
     */
    public Bitmap getProperlyRotatedBitmap(String imagePath) {
        Uri imageUri = Uri.parse(imagePath);
        Bitmap myBitmap = getBitmap(imageUri);
        final int orientation = getOrientation(imageUri);
        return rotate(myBitmap, orientation);
    }

    public Bitmap getProperlyRotatedBitmap(Bitmap bitmap, String imagePath) {
        Uri imageUri = Uri.parse(imagePath);
        Bitmap myBitmap = getBitmap(imageUri);
        final int orientation = getOrientation(imageUri);
        return rotate(myBitmap, orientation);

    }
}
