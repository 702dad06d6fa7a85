/*
 * A background thread that, while holding a class-wide lock, takes a context from a weak reference
 * and runs a fixed series of reflective static calls on classes that
 * `com.velvetec.client.getCode.CancelReason` returns. It first calls `CancelReason(Context)`, then
 * builds a message from two decoded strings, the stored value and the shared flag, and hands it to
 * `values(String)`. While the flag is still false, it calls `remove(Context)`; if that returns
 * true, it passes the result of `BuildConfig(Context, String)` to `valueOf` together with a
 * decoded name. A pass that finishes sets the flag, and any exception on the way is passed to
 * `values(Throwable, String, Object[])`.
 */
package com.velvetec.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.lang.ref.WeakReference;

public final class VelveTecClientIpChangeListener {

    /**
     * Static flag shared by every thread instance: it goes into each message and gates the
     * `remove` branch. In this file it is only ever set to true, after a run with a live context
     * finishes without an exception.
     */
    public static boolean values;

    public static final class getCode extends Thread {
        private static char[] table;
        private static final Object lock;
        private static long key;
        private static int seed;
        private static int counter = 1;

        static {
            // Runs before `lock` is assigned, so `table` and `key` are ready before any `decode`
            // call.
            initTable();
            lock = new Object();
            int next = seed + 21;
            counter = next % 128;
            int parity = next % 2;
        }

        /**
         * Weak reference to the application context.
         */
        private final WeakReference<Context> contextReference;
        private final String value;

        /**
         * The context is held only weakly, so a queued or running thread does not keep it from
         * being collected.
         */
        public getCode(Context context, String value) {
            super();
            this.contextReference = new WeakReference<>(context);
            this.value = value;
        }

        /**
         * Decodes a string from the character table and stores it in result[0].
         */
        private static void decode(char mask, int offset, int length, Object[] result) {
            String str;
            // `decode` uses the static `cancelWorkContinuation.values` as its loop index, so it
            // locks `cancelWorkContinuation.BuildConfig` to keep concurrent callers from advancing
            // each other's index.
            synchronized (cancelWorkContinuation.BuildConfig) {
                char[] chars = new char[length];
                cancelWorkContinuation.values = 0;
                while (cancelWorkContinuation.values < length) {
                    // Each output char is table[offset + i] XOR (i * key) XOR mask, cut to 16
                    // bits, so only the low bits of the product count. At i = 0 the key term is
                    // zero, which leaves table[offset] XOR mask.
                    chars[cancelWorkContinuation.values] = (char) (table[offset + cancelWorkContinuation.values] ^ (((long) cancelWorkContinuation.values) * key) ^ ((long) mask));
                    cancelWorkContinuation.values++;
                }
                str = new String(chars);
            }
            result[0] = str;
        }

        /**
         * Sets the table and key that `decode` reads; every decoded string depends on these two
         * values.
         */
        static void initTable() {
            table = new char[]{};
            key = 167795544364069337L;
        }

        @Override
        public final void run() {
            try {
                // `lock` is static, so at most one instance runs this body at a time, and reads
                // and writes of the shared flag are serialized.
                synchronized (lock) {
                    try {
                        Context context = this.contextReference.get();
                        // If the context has already been collected, the run does nothing and the
                        // flag stays unchanged.
                        if (context != null) {
                            try {
                                float complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f);
                                ((Class) com.velvetec.client.getCode.CancelReason(
                                        42 - TextUtils.indexOf("", ""),
                                        9597 - ImageFormat.getBitsPerPixel(0),
                                        (char) ((complexToFraction > 0.0f ? 1 : complexToFraction == 0.0f ? 0 : -1) + 44260))).getMethod(
                                        "CancelReason", new Class[]{Context.class}).invoke(null, new Object[]{context});
                            } catch (Throwable e) {
                                // Reflection wraps the target's exception; unwrapping its cause
                                // lets the `catch (Exception)` below see the real failure instead
                                // of the wrapper.
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw e;
                            }
                            StringBuilder stringBuilder = new StringBuilder();
                            char c = (char) (27176 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
                            long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                            int offset = -1 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1);
                            int length = 28 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
                            Object[] objArr = new Object[1];
                            decode(c, offset, length, objArr);
                            // The message is the first decoded string, then `value`, then a second
                            // decoded string, then the current flag value.
                            stringBuilder = stringBuilder.append(((String) objArr[0]).intern()).append(this.value);
                            char c1 = (char) (25920 - View.MeasureSpec.getSize(0));
                            int offset1 = android.os.Process.getGidForName("") + 29;
                            float complexToFloat = TypedValue.complexToFloat(0);
                            int length1 = 24 - (complexToFloat > 0.0f ? 1 : complexToFloat == 0.0f ? 0 : -1);
                            Object[] objArr2 = new Object[1];
                            decode(c1, offset1, length1, objArr2);
                            String message = stringBuilder.append(((String) objArr2[0]).intern())
                                    .append(VelveTecClientIpChangeListener.values)
                                    .toString();
                            try {
                                ((Class) com.velvetec.client.getCode.CancelReason(
                                        Color.red(0) + 41,
                                        TextUtils.getOffsetAfter("", 0) + 10024,
                                        (char) (TextUtils.indexOf("", "") + 12278))).getMethod(
                                        "values", new Class[]{String.class}).invoke(null, new Object[]{message});
                            } catch (Throwable e) {
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw e;
                            }
                            // The `remove` and `valueOf` steps run only until the flag is first
                            // set. Later runs only repeat the first call and the message.
                            if (!VelveTecClientIpChangeListener.values) {
                                boolean removed;
                                try {
                                    removed = ((Boolean) ((Class) com.velvetec.client.getCode.CancelReason(
                                            42 - Color.red(0),
                                            9597 - TextUtils.lastIndexOf("", '0'),
                                            (char) (44260 - (ViewConfiguration.getPressedStateDuration() >> 16))))
                                            .getMethod("remove", new Class[]{Context.class}).invoke(null, new Object[]{context})).booleanValue();
                                } catch (Throwable e) {
                                    Throwable cause = e.getCause();
                                    if (cause != null) {
                                        throw cause;
                                    }
                                    throw e;
                                }
                                // When `remove` returns false, no value is fetched and `valueOf`
                                // is skipped, yet the flag below is still set.
                                if (removed) {
                                    Object invoke;
                                    try {
                                        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                        invoke = ((Class) com.velvetec.client.getCode.CancelReason(
                                                (ViewConfiguration.getFadingEdgeLength() >> 16) + 62,
                                                11027 - TextUtils.indexOf("", ""),
                                                (char) (30575 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)))).getMethod(
                                                "BuildConfig", new Class[]{Context.class, String.class}).invoke(null, new Object[]{context, this.value});
                                    } catch (Throwable e) {
                                        Throwable cause = e.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw e;
                                    }
                                    // The context is read from the weak reference again here
                                    // rather than reusing the local `context`.
                                    Context context2 = this.contextReference.get();
                                    char c2 = (char) (TextUtils.getOffsetAfter("", 0) + 31953);
                                    int offset2 = 52 - (ViewConfiguration.getTapTimeout() >> 16);
                                    int length2 = 12 - Color.blue(0);
                                    Object[] objArr3 = new Object[1];
                                    decode(c2, offset2, length2, objArr3);
                                    // The decoded name and a one-element array holding the fetched
                                    // string are the last two arguments to `valueOf`.
                                    String name = ((String) objArr3[0]).intern();
                                    try {
                                        ((Class) com.velvetec.client.getCode.CancelReason(
                                                TextUtils.getOffsetAfter("", 0) + 54,
                                                TextUtils.indexOf("", '0', 0, 0) + 9820,
                                                (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 5591))).getMethod(
                                                "valueOf", new Class[]{Context.class, String.class, String[].class}).invoke(null, new Object[]{context2, name, new String[]{(String) invoke}});
                                    } catch (Throwable e) {
                                        Throwable cause = e.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw e;
                                    }
                                }
                            }
                            // This is reached only if no earlier step threw. After a failed run,
                            // the flag stays false and the next run takes the `remove` path again.
                            VelveTecClientIpChangeListener.values = true;
                        }
                    } catch (Exception e) {
                        // Only `Exception` is handled here. An `Error`, including one unwrapped
                        // from a reflective call, goes past this block to the outer catch.
                        Object[] objArr4 = new Object[1];
                        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                        decode((char) (AndroidCharacter.getMirror('0') - 48),
                                65 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                                (ViewConfiguration.getEdgeSlop() >> 16) + 60, objArr4);
                        String intern = ((String) objArr4[0]).intern();
                        // The decode buffer is reused as the argument array, so slot 0 is
                        // overwritten with the exception message, which may be null.
                        objArr4[0] = e.getMessage();
                        try {
                            ((Class) com.velvetec.client.getCode.CancelReason(41 - (ViewConfiguration.getScrollDefaultDelay() >> 16), 10024 - Color.red(0), (char) (12278 - Drawable.resolveOpacity(0, 0)))).getMethod("values", new Class[]{Throwable.class, String.class, Object[].class}).invoke(null, new Object[]{e, intern, objArr4});
                        } catch (Throwable e1) {
                            Throwable cause = e1.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e1;
                        }
                    }
                }
            } catch (Throwable thrown) {
                // `run()` cannot declare checked exceptions, so the throwable is rethrown
                // unchanged as unchecked and ends this thread.
                throw rethrow(thrown);
            }
        }

        /**
         * Rethrows any throwable unchanged without declaring it.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased at runtime, so the original throwable
            // propagates without being wrapped.
            throw (T) thrown;
        }
    }
}
