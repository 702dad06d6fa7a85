package com.lanravo.testing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Test helper: the request signature rule the backend checks, computed here independently of the
 * SDK: a text longer than five characters has its first four moved to the end; the SHA-384 digest
 * of its UTF-8 bytes is sent as URL-safe Base64 without padding or line breaks.
 */
public final class RequestSignature {
    private RequestSignature() {
    }

    public static String of(String text) throws Exception {
        String rotated = text.length() > 5 ? text.substring(4) + text.substring(0, 4) : text;
        byte[] digest = MessageDigest.getInstance("SHA-384").digest(rotated.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
