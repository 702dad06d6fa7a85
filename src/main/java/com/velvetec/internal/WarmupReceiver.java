/*
 * A one-shot receiver that, when the intent carries extras, reads a static boolean field named
 * `valueOf` on a reflectively resolved class. If that field is false, it takes a boolean extra
 * looked up under a key from `decode`. It writes the result back to the same field and unregisters
 * itself. `decode` XORs chars under `XorDecodeState.lock`. Exceptions are rethrown unchecked via
 * `sneakyThrow`.
 */
package com.velvetec.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.velvetec.client.ClassResolver;

public final class WarmupReceiver extends BroadcastReceiver {

    private static int sequenceMod;
    /**
     * Fixed key XORed into every char in `decode`.
     */
    private static long xorKey = 7498165177130425315L;
    private static int sequence = 1;

    /**
     * Decodes a string by XOR-ing each character with the key times its position and a fixed long key.
     */
    private static void decode(String encoded, int key, Object[] out) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        String result;
        // The lock guards `XorDecodeState.key` and `index`, which are static and shared by all
        // callers.
        synchronized (XorDecodeState.lock) {
            XorDecodeState.key = key;
            char[] decoded = new char[chars.length];
            XorDecodeState.index = 0;
            while (true) {
                int index = XorDecodeState.index;
                if (index >= chars.length) {
                    break;
                }
                // `*` binds tighter than `^`, so each char is XORed with `key*index` and with
                // `xorKey`, and the cast keeps the low 16 bits. At index 0 the `key*index` term is
                // 0, so only `xorKey` applies.
                decoded[index] = (char) (chars[index] ^ XorDecodeState.key * index ^ xorKey);
                XorDecodeState.index++;
            }
            result = new String(decoded);
        }
        out[0] = result;
    }

    /**
     * Stores the flag from the intent extras in a reflectively resolved static field, then unregisters itself.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            int next = sequence + 23;
            int mod = next % 128;
            sequenceMod = mod;
            if (next % 2 != 0) {
                throw null;
            }
            // With a null intent or no extras, nothing is read or written and the receiver stays
            // registered.
            if (intent != null) {
                mod += 107;
                sequence = mod % 128;
                int parity = mod % 2;
                if (intent.getExtras() != null) {
                    float minVolume = AudioTrack.getMinVolume();
                    // The sign of the minimum volume (-1, 0 or 1) is added to 42.
                    int first = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 42;
                    int second = 11138 - View.MeasureSpec.makeMeasureSpec(0, 0);
                    long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                    // `getBoolean(null)` only works on a static field; a missing field throws
                    // `NoSuchFieldException`.
                    boolean alreadySet = ((Class<?>) ClassResolver.resolve(first, second,
                            (char) (61396 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1))))
                            .getField("valueOf").getBoolean(null);
                    boolean flag = true;
                    int step;
                    // `flag` stays true when the field is already true. Otherwise it takes the
                    // extra's value, and `Bundle.getBoolean` gives false for a missing key.
                    if (!alreadySet) {
                        Bundle extras = intent.getExtras();
                        float minVolumeForKey = AudioTrack.getMinVolume();
                        int key = (minVolumeForKey > 0.0F ? 1 : minVolumeForKey == 0.0F ? 0 : -1) + 21269;
                        Object[] decoded = new Object[1];
                        decode("", key, decoded);
                        if (!extras.getBoolean(((String) decoded[0]).intern())) {
                            flag = false;
                        } else {
                            step = sequence + 19;
                            sequenceMod = step % 128;
                            int stepParity = step % 2;
                        }
                    } else {
                        step = sequence + 19;
                        sequenceMod = step % 128;
                        int stepParity = step % 2;
                    }
                    ((Class<?>) ClassResolver.resolve(42
                            - (ViewConfiguration.getJumpTapTimeout() >> 16),
                            11138 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                            (char) (Color.blue(0) + 61397))).getField("valueOf").setBoolean(null, flag);
                    // `unregisterReceiver` throws `IllegalArgumentException` when this instance is
                    // not registered. That is swallowed so the flag already written stands.
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                    }
                    return;
                }
            }
            // Reached only when the intent or its extras were null.
            int last = sequenceMod + 27;
            sequence = last % 128;
            int lastParity = last % 2;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Same erased-cast rethrow as in the other callable, letting `onReceive` propagate checked
     * exceptions it cannot declare.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
