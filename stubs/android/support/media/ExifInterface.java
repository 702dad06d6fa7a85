/*
 * A stand-in for the Android support library's android.support.media.ExifInterface, written for
 * this build. Picasso 2.71828 was compiled against the support library; a host's build rewrites it
 * to androidx (Jetifier), which this build does not do. Only the members Picasso calls, forwarding
 * to androidx's ExifInterface.
 */
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        mExif = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
