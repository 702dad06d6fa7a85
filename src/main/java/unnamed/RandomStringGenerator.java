/*
 * Builds 36-character random strings, drawing each character uniformly from an alphabet with
 * SecureRandom. The default alphabet is the 26 uppercase letters, the 26 lowercase letters and the
 * ten digits.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Locale;

public final class RandomStringGenerator {

    public static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase(Locale.ROOT) +
                    "0123456789";

    private final char[] symbols;

    private final char[] buffer;

    private final SecureRandom random;

    public RandomStringGenerator() {
        this(new SecureRandom(), ALPHABET);
    }

    public RandomStringGenerator(SecureRandom random, String alphabet) {
        if (alphabet.length() < 2) {
            throw new IllegalArgumentException("allowed characters must include at least 2 characters");
        }

        this.symbols = alphabet.toCharArray();
        this.buffer = new char[36];
        this.random = random;
    }

    public String nextString() {
        // Fills the shared buffer in place. new String copies it, so earlier results are not
        // changed by later calls.
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = symbols[random.nextInt(symbols.length)];
        return new String(buffer);
    }
}
