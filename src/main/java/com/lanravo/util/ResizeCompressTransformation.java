/*
 * Picasso transformation that shrinks an image until its short side is at most 650 px, keeps the
 * centered square, and re-encodes it as JPEG at quality 80 before decoding it back. Each
 * intermediate bitmap is recycled once the next step has produced a different one, and any
 * exception returns the source bitmap it was given.
 */
package com.lanravo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ResizeCompressTransformation implements Transformation {
    
    private static final int AVATAR_HEIGHT = 650;
    
    @Override
    public String key() {
        return "resizeAndCompress()";
    }
    
    @Override
    public Bitmap transform(Bitmap source) {
        try {
            Bitmap scaledBitmap = null;
            int smallSide = Math.min(source.getWidth(), source.getHeight());
            int long_side = Math.max(source.getWidth(), source.getHeight());
            // Images with a short side of 650 or less keep that side's length; larger ones are
            // shrunk to 650.
            if (smallSide > AVATAR_HEIGHT) {
                smallSide = AVATAR_HEIGHT;
            }
            // Example: for 1000x2000, smallSide is 650 and ratio is 650 / 0.5 = 1300, giving a
            // 650x1300 bitmap.
            int ratio = (int)(smallSide / ((double)Math.min(source.getWidth(), source.getHeight()) / (double)long_side));
            
            // The width is the short side when it is not the longer one (smallSide may be capped)
            if (source.getWidth() <= source.getHeight()) {
                scaledBitmap = Bitmap.createScaledBitmap(source, smallSide, ratio, false);
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(source, ratio, smallSide, false);
            }
            if (scaledBitmap != source) {
                source.recycle();
            }
            
            // Crop the center square
            int x = (scaledBitmap.getWidth() - smallSide) / 2;
            int y = (scaledBitmap.getHeight() - smallSide) / 2;
            Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, x, y, smallSide, smallSide);
            
            if (croppedBitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }
            
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            Bitmap outputBitmap =  BitmapFactory.decodeStream(inputStream);
            
            if (outputBitmap != croppedBitmap) {
                croppedBitmap.recycle();
            }
            
            return outputBitmap;
        } catch (Exception e) {
            return source;
        }
    }
}
