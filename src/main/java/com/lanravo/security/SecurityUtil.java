/*
 * Records device-integrity results and checks the signatures of downloaded theme JSON and JS
 * bundles. getAttestation asks SafetyNet to attest a random nonce, and parseJWSResult copies two
 * booleans from the JWS body into static flags. getLanravoSecure combines those flags with the
 * root-check flags, which this class reads but never assigns. Theme JSON is searched with regexes
 * for its payload, encrypted marker and signature, and an encrypted payload is AES-decrypted
 * before its signature is checked. A JS bundle ends in a fixed-size signature trailer, which is
 * checked with SHA256withRSA against the one embedded public key, either from a String or streamed
 * from a File.
 */
package com.lanravo.security;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.Base64Utils;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    private static final String RSA = "RSA";
    private static final String SIGNATURE = "/*---SIGNATURE---";
    /**
     * Starts true, so getLanravoSecure reports the device as insecure until a caller stores a
     * negative root-check result.
     */
    public static boolean sIsDeviceRooted = true;
    public static boolean sHasCheckedRootedDevice;
    /**
     * Set by parseJWSResult as soon as a JWS body decodes. While it is false, getLanravoSecure
     * ignores the two integrity flags.
     */
    public static boolean sHasCheckedAttestation;
    public static boolean sBasicIntegrity;
    public static boolean ctsProfileMatch;
    private static String jwsResult;

    private static final String SHA256WITH_RSA = "SHA256withRSA";
    /**
     * Length of the JS bundle trailer. The SIGNATURE marker is 17 characters and the preamble
     * skips 18, so 370 - 18 - 3 leaves 349 characters of Base64 signature.
     */
    private static final int SIGNATURE_SECTION_SIZE = 370;
    private static final int PREAMBLE_SIZE = 18;
    private static final int POSTAMBLE_SIZE = 3;
    /**
     * isEncrypted reports shorter strings as unencrypted without searching them.
     */
    private static final int ENCRYPTION_SIZE = 20;
    private static final String TAG = "SecurityUtil";

    public static void getAttestation(final Context context) {
        // Attestation runs only when Play services report SUCCESS. Otherwise nothing is requested
        // and the stored state is left unchanged.
        int avail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (avail == ConnectionResult.SUCCESS) {
            SecureRandom secureRandom = new SecureRandom();
            byte[] nonce = new byte[16];
            secureRandom.nextBytes(nonce);
            // The API key argument is produced at runtime by rotate47.
            SafetyNet.getClient(context).attest(nonce, rotate47("pxK2$JpA@8BED8G3'E!CEqJJ}J3qax8H:%`CeG\""))
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.AttestationResponse response) {
                            parseJWSResult(response.getJwsResult());

                            // The stored state is 0 for neither flag and 1 for basic integrity
                            // alone. It is 2 whenever the CTS profile matches, because that branch
                            // overwrites the sum: basic true with cts false gives 1, and cts true
                            // gives 2 whatever basic is. The flags are static and keep values from
                            // earlier calls when a response lacks a field.
                            int attestationState = 0;
                            if (sBasicIntegrity){
                                attestationState += 1;
                            }
                            if (ctsProfileMatch){
                                attestationState = 2;
                            }
                            LanravoPreferences.instance(context).setAttestationState(attestationState);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failure records nothing, so the preferences keep the previous
                            // attestation state.
                            if (e instanceof ApiException) {
                                // An error occurred while communicating with the service.
                                ApiException apiException = (ApiException) e;
                            }
                        }
                    });
        }

    }

    /**
     * The input must contain a payload field, because the find() result is not checked and
     * group(1) throws IllegalStateException when there is no match. The captured payload stops at
     * the first double quote.
     */
    public static String getDecryptedThemeJson(String data) {
        Pattern p = Pattern.compile("\"payload\":\"([^\"]+)\"");
        Matcher m = p.matcher(data);
        m.find();
        String payload = m.group(1);

        p = Pattern.compile("\"encrypted\":true");
        m = p.matcher(data);
        boolean encrypted = m.find();

        String result;
        // Decryption Base64-decodes the payload and then applies AES-CBC with PKCS5 padding, using
        // the 16 UTF-8 bytes of the literal as the IV. Any of the caught crypto or encoding errors
        // gives an empty string instead of an exception.
        if (encrypted) {
            try {
                String iv = "zRJDVqPxb-NJ*N-0";
                String secretKey = "AES_KEY_PLACEHOLDER";
                IvParameterSpec ivParameterSpec;
                ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
                byte[] original = cipher.doFinal(Base64.decode(payload.getBytes(), Base64.DEFAULT));


                result = new String(original, "UTF-8");
            } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchPaddingException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            // An unencrypted payload is returned as the raw captured text, with no JSON
            // unescaping.
            result = payload == null ? "" : payload;
        }
        return result;
    }

    /**
     * Builds the RSA key from a Base64 X.509 SubjectPublicKeyInfo blob, parsing it again on every
     * call. It returns null if decoding or parsing throws.
     */
    private static RSAPublicKey getPublicKey() {
        RSAPublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            byte[] publicKeyBytes = Base64.decode(
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3UhslzHjt2IR"
                            + "9/2o0zOhI1VnV6yl8EAkYLWio6WeVEFPMM0WvnfT05gve3jA5zNXyIXj"
                            + "jDQBbnhup2LNdRiQcszSfpYxiLWC3iPmQzXn5mdE/OYOneDzrVXYYDHG"
                            + "in7odRQyxfqzGg9+ikQKc2QQBV4JLHmROys9Yo/1AihHZXJ9XBuDX9rz"
                            + "oUyZYwIDyMhGq/6LrQhQ4A7OeQQXuca1BZZIOuiWw0xUTybRFWe0/iW6"
                            + "Yh1irfcpunfIq/dRwpb7pNA6D+Sne8aAYBjOIcsmvztYPxXdEJaQ0q2P"
                            + "vhx5tq6pJqcF+rbJ5Zly7uOasYHTOv+D+jhNUFO16XkdJ62ljwIDAQAB", Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    public static boolean getLanravoSecure() {
        // The result is true only when the root check ran and found no root, and when attestation
        // was either never parsed or reported both flags true. For example, not rooted with
        // attestation parsed, basic true and cts false gives false.
        return sHasCheckedRootedDevice
                && !sIsDeviceRooted
                && (!sHasCheckedAttestation || (sBasicIntegrity && ctsProfileMatch));
    }

    public static String hashSignature(String signature) {
        String rotatedSignature = signature;
        // Strings longer than 5 characters are rotated left by four before hashing, so "abcdefg"
        // becomes "efgabcd". Shorter strings are hashed unchanged.
        if (signature.length()>5){
            rotatedSignature = signature.substring(4) + signature.substring(0, 4);
        }
        //hash signature
        MessageDigest messageDigest;
        byte[] digest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-384");
            digest =
                    messageDigest.digest(rotatedSignature.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            ContraUtils.log("Account", "i", "Invalid Algorithm: " + e);
            // When SHA-384 is unavailable, callers receive this fixed text in place of a digest.
            return "You should never see this";
        }
        // Flag 11 is URL_SAFE (8), NO_WRAP (2) and NO_PADDING (1). The 48-byte SHA-384 digest
        // becomes 64 Base64 characters.
        return Base64.encodeToString(digest, 11);
    }

    public static boolean isEncrypted(String data) {
        if (data.length() < ENCRYPTION_SIZE) {
            return false;
        }
        // This is a plain text search anywhere in the data, not a JSON lookup, so the marker also
        // matches inside other fields.
        return Pattern.compile("\"encrypted\":true")
                .matcher(data)
                .find();
    }

    /**
     * A JWS has the form header.payload.signature, and only the middle part is
     * URL-safe-Base64-decoded here. Gson reads JSON booleans as Boolean, which the casts unbox.
     * Because the checked flag is set before any field is read, a body without either field marks
     * attestation as checked and keeps the old flag values (false at first), so getLanravoSecure
     * then returns false.
     */
    private static void parseJWSResult(String jwsResult){
        if (jwsResult != null){
            final String[] jwtParts = jwsResult.split("\\.");
            if (jwtParts.length > 1){
                byte[] jwtBody = Base64Utils.decodeUrlSafe(jwtParts[1]);
                final String payload = new String(jwtBody, Charset.defaultCharset());

                Type type = new TypeToken<HashMap<String,Object>>(){}.getType();

                Map<String,Object> responseMap = new Gson().fromJson(payload, type);

                sHasCheckedAttestation = true;

                // The map keys are produced at runtime by rotate47.
                Object basicIntegrityObject = responseMap.get(SecurityUtil.rotate47("32D:4x?E68C:EJ"));
                Object ctsProfileMatchObject = responseMap.get(SecurityUtil.rotate47("4ED!C@7:=6|2E49"));

                if (basicIntegrityObject != null){
                    sBasicIntegrity = (boolean) basicIntegrityObject;
                }
                if (ctsProfileMatchObject != null){
                    ctsProfileMatch = (boolean) ctsProfileMatchObject;
                }
            }
        }
    }

    // ROT47 over the printable ASCII range; other characters are kept as they are
    public static String rotate47(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c > 32 && c < 127) {
                // Adding 14 and reducing mod 94 shifts c - 33 by 47 within the 94 printable
                // characters. For example, '!' (33) becomes 'P' (80) and '~' (126) becomes 'O'
                // (79). Applying the function twice restores the input, and space and characters
                // outside 33..126 pass through unchanged.
                c += 14;
                c = (char) (c % 94 + 33);
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * verifyJsBundleSignature
     *
     * @param data js bundle data containing the signature. Length is checked to ensure it
     *             is at least long enough to contain a preamble, signature, and postamble
     * @return true if the signature is present and correct, and false if it is not
     */
    public static boolean verifyJsBundleSignature(String data) {
        // The minimum is max(370, 3) + 1 = 371 characters, so at least one character must come
        // before the trailer.
        if (data.length() < Math.max(SIGNATURE_SECTION_SIZE, POSTAMBLE_SIZE) + 1) {
            return false;
        }

        int index = data.length() - SIGNATURE_SECTION_SIZE;
        // This keeps the last 370 characters minus the 3-character postamble, which is 367
        // characters starting with the marker.
        String signatureSection = data.substring(index, data.length() - POSTAMBLE_SIZE);

        if (!signatureSection.startsWith(SIGNATURE)) {
            return false;
        }

        String stringWithoutSignatureSection = data.substring(0, index);

        // the postamble is already cut off above; strip the preamble before decoding
        byte[] signature = Base64.decode(signatureSection.substring(PREAMBLE_SIZE), 0);
        Signature sig = null;
        try {
            sig = Signature.getInstance(SHA256WITH_RSA);
            sig.initVerify(SecurityUtil.getPublicKey());
            // The signed bytes are everything before the trailer, encoded with the platform
            // default charset (UTF-8 on Android). Lengths in this overload count chars, while the
            // File overload counts bytes.
            sig.update(stringWithoutSignatureSection.getBytes());
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean verifyThemeJsonSignature(String data) {
        try {
            // Text shorter than one trailer length is rejected before any regex work.
            if (data.length() < SIGNATURE_SECTION_SIZE) {
                return false;
            }

            final Pattern payloadPattern = Pattern.compile("\"payload\":\"([^\"]+)\"");
            final Matcher payloadMatch = payloadPattern.matcher(data);

            // get the payload
            if (!payloadMatch.find()) {
                return false;
            }
            String payload = payloadMatch.group(1);

            if (isEncrypted(data)) {
                // decrypt
                payload = SecurityUtil.getDecryptedThemeJson(data);
            }

            final Pattern signaturePattern = Pattern.compile("\"signature\":\"([^\"]+)\"");
            final Matcher signatureMatch = signaturePattern.matcher(data);
            // get the signature
            if (!signatureMatch.find()) {
                return false;
            }
            String signatureString = signatureMatch.group(1);
            byte[] signature = Base64.decode(signatureString.getBytes(), Base64.DEFAULT);

            Signature sig = Signature.getInstance(SHA256WITH_RSA);
            sig.initVerify(SecurityUtil.getPublicKey());
            sig.update(payload.getBytes());

            return sig.verify(signature);
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean verifyJsBundleSignature(File jsFile) {

        // At least 373 bytes are needed, so the bundle part before the trailer is at least 3
        // bytes.
        if (jsFile == null || !jsFile.exists() || jsFile.length() < SIGNATURE_SECTION_SIZE + POSTAMBLE_SIZE) {
            return false;
        }

        long bundleLength = jsFile.length() - SIGNATURE_SECTION_SIZE;
        byte[] postamble = new byte[SIGNATURE_SECTION_SIZE];

        try (RandomAccessFile raf = new RandomAccessFile(jsFile, "r")) {
            raf.seek(bundleLength);
            raf.readFully(postamble);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String signatureSection = new String(postamble, StandardCharsets.UTF_8);
        if (!signatureSection.startsWith(SIGNATURE)) {
            return false;
        }

        // This takes characters 18 to 367 of the trailer, which are the 349 Base64 signature
        // characters between the preamble and the postamble.
        byte[] signature = Base64.decode(signatureSection.substring(PREAMBLE_SIZE, SIGNATURE_SECTION_SIZE - POSTAMBLE_SIZE), 0);
        try {
            Signature sig = Signature.getInstance(SHA256WITH_RSA);
            sig.initVerify(SecurityUtil.getPublicKey());

            byte[] buffer = new byte[8192];

            // The bundle is streamed in chunks of up to 8 KB so the whole file is never held in
            // memory. For example, a 20,000-byte file has a 19,630-byte bundle, read as 8192, 8192
            // and 3246 bytes.
            try (FileInputStream fis = new FileInputStream(jsFile)) {
                long remaining = bundleLength;
                while (remaining > 0) {
                    int read = fis.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                    // An early end of stream stops the loop, so fewer bytes are fed in and
                    // verification fails.
                    if (read <= 0) {
                        break;
                    }
                    sig.update(buffer, 0, read);
                    remaining -= read;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return sig.verify(signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
        }

        return false;
    }
}
