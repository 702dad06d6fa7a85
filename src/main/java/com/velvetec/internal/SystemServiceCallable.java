/*
 * Returns the system service registered under the given name, but only after a reflectively
 * resolved check accepts a key. `call` builds that key from a string produced by `decode`,
 * followed by the service name. It passes the key to a static `values` method and then calls
 * `getSystemService`. `decode` reads slices of the shared static `encodedChars` table under
 * `CharDecodeState.lock`. Any `Throwable`, checked or not, is rethrown unchanged through
 * `sneakyThrow`, so callers see the original exception type.
 */
package com.velvetec.internal;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.velvetec.client.ClassResolver;

import java.util.concurrent.Callable;

/**
 * Callable that returns the system service with the given name from the given context, after passing the
 * name to a reflectively resolved check.
 */
public final class SystemServiceCallable implements Callable<Object> {
    private static int sequenceMod = 1;
    private static int sequence;
    /**
     * Shared source table: `decode` copies `params[1]` chars starting at `params[0]` out of it,
     * and `System.arraycopy` throws if that range runs past its end.
     */
    private static char[] encodedChars = {};
    private String serviceName;
    private Context context;

    public SystemServiceCallable(String serviceName, Context context) {
        this.serviceName = serviceName;
        this.context = context;
    }

    /**
     * Decodes a slice of the shared character table using a bit mask, a rotation, an optional reversal and an offset.
     */
    private static void decode(String mask, int[] params, boolean reverse, Object[] out) {
        try {
            // ISO-8859-1 yields one byte per char, so mask byte i lines up with slice char i. The
            // mask must be at least as long as the slice.
            byte[] maskBytes = mask != null ? mask.getBytes("ISO-8859-1") : null;
            String result;
            // The lock serializes use of `CharDecodeState.index`, the static loop counter shared
            // by all three loops below.
            synchronized (CharDecodeState.lock) {
                int start = params[0];
                int length = params[1];
                int offset = params[2];
                int rotation = params[3];
                char[] table = SystemServiceCallable.encodedChars;
                char[] chars = new char[length];
                System.arraycopy(table, start, chars, 0, length);
                if (maskBytes != null) {
                    char[] unmasked = new char[length];
                    CharDecodeState.index = 0;
                    char previous = '\0';
                    while (true) {
                        int index = CharDecodeState.index;
                        if (index >= length) {
                            break;
                        }
                        if (maskBytes[index] == 1) {
                            // Each output char is twice the input, plus the mask bit, minus the
                            // previous output char. For example, input {3, 4} with mask {1, 0}
                            // gives 6+1-0 = 7, then 8+0-7 = 1.
                            unmasked[index] = (char) ((chars[index] << 1) + 1 - previous);
                        } else {
                            unmasked[index] = (char) ((chars[index] << 1) - previous);
                        }
                        previous = unmasked[index];
                        index++;
                        CharDecodeState.index = index;
                    }
                    chars = unmasked;
                }
                // Left rotation that moves the first `rotation` chars to the end: "abcde" with
                // rotation 2 becomes "cdeab". The rotation must not exceed the slice length.
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int rest = length - rotation;
                    System.arraycopy(copy, 0, chars, rest, rotation);
                    System.arraycopy(copy, rotation, chars, 0, rest);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    CharDecodeState.index = 0;
                    while (true) {
                        int index = CharDecodeState.index;
                        if (index >= length) {
                            break;
                        }
                        reversed[index] = chars[length - index - 1];
                        index++;
                        CharDecodeState.index = index;
                    }
                    chars = reversed;
                }
                // Subtracts `params[2]` from every char. The char arithmetic wraps modulo 65536.
                if (offset > 0) {
                    CharDecodeState.index = 0;
                    while (true) {
                        int index = CharDecodeState.index;
                        if (index >= length) {
                            break;
                        }
                        chars[index] -= params[2];
                        index++;
                        CharDecodeState.index = index;
                    }
                }
                result = new String(chars);
            }
            // The string comes back through `out[0]`, not a return value, so callers pass a
            // one-element array.
            out[0] = result;
        } catch (Throwable th) {
            // Checked exceptions such as `UnsupportedEncodingException` escape without being
            // declared.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final Object call() throws Exception {
        try {
            StringBuilder builder = new StringBuilder();
            int[] params = {};
            Object[] decoded = new Object[1];
            decode("",
                    params, true, decoded);
            // The key is the interned decoded prefix directly followed by the service name.
            String key = builder.append(((String) decoded[0]).intern()).append(serviceName).toString();
            try {
                Object[] args = {key};
                ((Class<?>) ClassResolver.resolve(41 - TextUtils.indexOf("", ""),
                        10023 - TextUtils.lastIndexOf("", '0', 0, 0),
                        (char) (12278 - (ViewConfiguration.getScrollDefaultDelay() >> 16))))
                        .getMethod("values", String.class).invoke(null, args);
            } catch (Throwable th) {
                // `Method.invoke` wraps anything `values` throws in an
                // `InvocationTargetException`. Rethrowing the cause surfaces the original
                // exception, and in that case `getSystemService` is never reached.
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
            // Reached only when the reflective call returns normally. `getSystemService` returns
            // null for an unknown name.
            Object systemService = context.getSystemService(serviceName);
            // The counter update does not affect the returned service.
            int next = sequence + 45;
            sequenceMod = next % 128;
            int parity = next % 2;
            return systemService;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The generic cast is erased, so the throwable is rethrown as is. The `RuntimeException`
     * return type lets callers write `throw sneakyThrow(th)` so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
