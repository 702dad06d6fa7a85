/*
 * Joins the device id and the Build fields with '|' separators, adds more build, screen and
 * package facts in extended mode, and hashes the joined text.
 */
package com.lanravo.security;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.lanravo.util.ContraUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device fingerprints sent as Lanravo-Fingerprint-Token (basic) and
 * Lanravo-Fingerprint-Extended-Token (extended). Both are SHA-256 hashes in URL-safe Base64 of
 * facts that stay the same for one device and install; the extended one adds hardware, build and
 * screen facts to the basic ones.
 */
public class Fingerprint {

    private static final String TAG = "Fingerprint";

    /**
     * deviceId is appended as given, so a null id becomes the text "null" and still yields a
     * token.
     */
    public static String fingerprint(Context context, String deviceId, boolean extended) {
        StringBuilder facts = new StringBuilder();
        facts.append(deviceId)
                .append('|').append(Build.MANUFACTURER)
                .append('|').append(Build.BRAND)
                .append('|').append(Build.MODEL)
                .append('|').append(Build.DEVICE)
                .append('|').append(Build.PRODUCT);

        if (extended) {
            facts.append('|').append(Build.HARDWARE)
                    .append('|').append(Build.BOARD)
                    .append('|').append(Build.FINGERPRINT)
                    .append('|').append(Build.VERSION.SDK_INT);
            // With a null context the extended token leaves out package and screen facts, so it
            // differs from one computed with a context on the same device.
            if (context != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                facts.append('|').append(context.getPackageName())
                        .append('|').append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                        .append('|').append(metrics.densityDpi);
            }
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(facts.toString().getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, and 256 bits make 42⅔ Base64 digits, so with no padding the
            // token is always 43 characters.
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            ContraUtils.log(TAG, "e", e, "Could not compute fingerprint");
            // Callers get null instead of a token when SHA-256 is not available.
            return null;
        }
    }
}
