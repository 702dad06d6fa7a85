/*
 * Builds random strings for generated credentials from one shared SecureRandom, drawing each
 * character on its own and uniformly from a 62-character alphabet.
 */
package com.lanravo.util;

import java.security.SecureRandom;

public class RandomHelper {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int TEMP_PASSWORD_LENGTH = 36;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The password of an account created without user input: 36 characters from [A-Za-z0-9].
     */
    public static String generateTempPassword() {
        char[] password = new char[TEMP_PASSWORD_LENGTH];
        for (int i = 0; i < password.length; i++) {
            // nextInt(62) gives an index from 0 to 61 without modulo bias, so each character
            // carries about 5.95 bits, roughly 214 bits over all 36.
            password[i] = ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
        }
        return new String(password);
    }
}
