/*
 * Holds an error record built partly from caller arguments and partly from static helper methods
 * looked up by reflection on classes returned by ClassResolver.resolve, and turns its fields into
 * strings with two private character decoders. The constructor stores the caller's values and
 * fills decodedName and label from helpers. setData later stores payload and clearCode and fills
 * prefix the same way, so buildCode and getSource depend on setData having run. buildCode and
 * buildLabel each join a field, a decoded separator and a number. The decoders read keys set by
 * initKeys during class initialization, and several methods update the shared static counters
 * flowSeed and flowCounter without locking.
 */
package com.velvetec.internal;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.velvetec.client.ClassResolver;

import java.net.UnknownHostException;

public final class IpError
{

    /**
     * Shared by all instances and starts at 0. Each write stores a non-negative sum modulo 128, so
     * once written it stays within 0 to 127.
     */
    private static int flowCounter;

    /**
     * Mixed into every character by decodeXor. The result is cast to char, so only the low 16 bits
     * of this key affect the output.
     */
    private static long xorKey;

    /**
     * Subtracted from every character in decode after the offset is added, so the net shift per
     * character is offset minus this value.
     */
    private static int shiftKey;

    /**
     * Starts at 1, but the static initializer replaces it with 43 before any instance exists.
     */
    private static int flowSeed;

    /**
     * The constructor sets code and clearCode to -1 before storing real values. clearCode keeps -1
     * until setData runs, so buildCode called earlier appends -1.
     */
    private int clearCode, code,level;

    /**
     * prefix stays null until setData runs. StringBuilder.append writes the text "null" for a null
     * String, so buildCode would then start with that text, and getSource returns null.
     */
    private String primary, reason,prefix,message,label;

    /**
     * The constructor writes decodedName twice, and only the value from the second helper call
     * remains.
     */
    private String decodedName,category,source;

    /**
     * data feeds the label helper in the constructor, and payload feeds the prefix helper in
     * setData.
     */
    private byte[] data,payload;

    static
    {

        flowSeed = 1;
        // Must run before any decode or decodeXor call, because both read shiftKey or xorKey, and
        // these are zero until this call.
        initKeys();
        android.os.Process.myPid();
        SystemClock.elapsedRealtime();
        ViewConfiguration.getTouchSlop();
        Color.alpha(0);
        ViewConfiguration.getGlobalActionKeyTimeout();
        KeyEvent.keyCodeFromString("");
        View.getDefaultSize(0, 0);
        ViewConfiguration.getJumpTapTimeout();
        TypedValue.complexToFloat(0);
        MotionEvent.axisFromString("");
        TextUtils.getTrimmedLength("");
        TextUtils.indexOf("", "", 0);
        PointF.length(0.0F, 0.0F);
        ExpandableListView.getPackedPositionType(0L);
        ViewConfiguration.getLongPressTimeout();
        SystemClock.uptimeMillis();
        ViewConfiguration.getScrollFriction();
        TextUtils.indexOf("", '0');
        ImageFormat.getBitsPerPixel(0);
        KeyEvent.normalizeMetaState(0);
        TextUtils.getTrimmedLength("");
        ViewConfiguration.getLongPressTimeout();
        ViewConfiguration.getFadingEdgeLength();
        Color.rgb(0, 0, 0);
        View.resolveSize(0, 0);
        TextUtils.indexOf("", '0', 0);
        // flowCounter has not been written yet, so next is 0 + 43 and flowSeed becomes 43.
        int next = flowCounter + 43;
        flowSeed = next % 128;
        int parity = next % 2;

    }

    public IpError(final String reason, final String category, final String primary, final byte[] data, final int code, final int level,final String message,final String source) throws UnknownHostException
    {

        try {
            // When these ViewConfiguration values are below 65536 and 256 respectively, the shifts
            // contribute 0. The decode call then gets length 2, offset 236 and rotation 1.
            int length = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 2;
            int offset = (ViewConfiguration.getTouchSlop() >> 8) + 236;
            int rotation = (ViewConfiguration.getTouchSlop() >> 8) + 1;
            Object[] decoded = new Object[1];
            // Both decoders return their string through element 0 of the passed array, not through
            // a return value.
            decode(length, offset, true, "", rotation, decoded);
            // primary holds this default only briefly, because the argument replaces it below. The
            // default is still what the first helper call receives.
            String defaultPrimary = this.primary = ((String) decoded[0]).intern();

            // The name is resolved through a reflectively loaded helper class.
            String defaultName;
            // Method.invoke wraps an exception thrown by the helper in InvocationTargetException.
            // The catch throws its cause instead, so the caller sees the helper's own exception,
            // and it falls back to the original throwable for errors that carry no cause.
            try {
                Object[] arguments = {defaultPrimary};
                // getDeclaredMethod finds the method on that class only, including non-public
                // ones. getMethod, used in the later calls, also searches inherited members but
                // finds only public ones.
                defaultName = (String) ((Class) ClassResolver.resolve((ViewConfiguration.getFadingEdgeLength()
                        >> 16) + 36, 10477 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                        (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16)))
                        .getDeclaredMethod("BuildConfig", String.class).invoke(null, arguments);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            this.decodedName = defaultName;

            // Both codes are reset here. code gets the argument below, while clearCode is left at
            // -1 until setData runs.
            this.code = -1;
            this.clearCode = -1;

            this.level = level;
            this.message = message;
            this.source = source;

            this.reason = reason;
            this.category = category;
            // The caller's primary replaces the decoded default stored above.
            this.primary = primary;

            String resolvedName;
            try {
                Object[] arguments = {primary};
                long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                // The first resolve argument is 36 minus the sign of the packed group position.
                // The helper's String result becomes decodedName, replacing the earlier value.
                resolvedName = (String) ((Class) ClassResolver.resolve(36
                        - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1),
                        (ViewConfiguration.getKeyRepeatDelay() >> 16) + 10477, (char) Gravity.getAbsoluteGravity(0, 0)))
                        .getMethod("BuildConfig", String.class).invoke(null, arguments);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            this.decodedName = resolvedName;

            this.code = code;
            this.data = data;

            String resolvedLabel;
            try {
                Object[] arguments = {data};
                // This helper takes the byte array, and its String result becomes label, which
                // buildLabel later places at the front.
                resolvedLabel = (String) ((Class) ClassResolver.resolve(36
                        - ExpandableListView.getPackedPositionType(0L), 10477 - View.MeasureSpec.getMode(0),
                        (char) (-1 - ExpandableListView.getPackedPositionChild(0L)))).getMethod("values", byte[].class)
                        .invoke(null, arguments);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            this.label = resolvedLabel;
        } catch (Throwable thrown) {
            // Any throwable from the steps above, checked or not, leaves the constructor unwrapped
            // through rethrow.
            throw rethrow(thrown);
        }

    }

    public final String getMessage()
    {

        // Returns the stored message unchanged, and the arithmetic only advances the shared
        // counters. For example, flowSeed 43 gives next 116 and flowCounter 116, then seed 92 and
        // flowCounter 92.
        int seed = flowSeed;
        int next = seed + 73;
        flowCounter = next % 128;
        String message;
        if (next % 2 != 0) {
            message = this.message;
            int trap = 43 / 0;
        } else {
            message = this.message;
        }
        seed += 49;
        flowCounter = seed % 128;
        int parity = seed % 2;
        return message;

    }

    public final boolean isPrimaryDifferent(){

        // Returns true only when primary differs, ignoring case, from both decoded strings; if it
        // equals either one, the result is false. A null primary makes the first equalsIgnoreCase
        // call throw NullPointerException.
        String primary = this.primary;
        // getPackedPositionGroup(0L) and getDefaultSize(0, 0) are 0. When the fading edge length
        // is below 65536, the call therefore gets length 2, offset 236 and rotation 1, the same as
        // the constructor's default decode.
        int length = 2 - (ViewConfiguration.getFadingEdgeLength() >> 16);
        int offset = 236 - ExpandableListView.getPackedPositionGroup(0L);
        int rotation = View.getDefaultSize(0, 0) + 1;
        Object[] decoded = new Object[1];
        decode(length, offset, true, "", rotation, decoded);
        if (!primary.equalsIgnoreCase(((String) decoded[0]).intern())) {
            String current = this.primary;
            // Thread priorities run from -20 to 19, so adding 20 gives 0 to 39. The shift by 6
            // then yields 0, and the key is 57301.
            int key = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 57301;
            Object[] decodedXor = new Object[1];
            decodeXor("", key, decodedXor);
            if (!current.equalsIgnoreCase(((String) decodedXor[0]).intern())) {
                // The counters are advanced only on the true path. For example, flowSeed 43 gives
                // next 112, flowCounter 112, following 159 and flowSeed 31.
                int next = flowSeed + 69;
                int low = flowCounter = next % 128;
                int parity = next % 2;
                int following = low + 47;
                flowSeed = following % 128;
                int followingParity = following % 2;
                return true;
            }
        }
        return false;
    }


    public final String buildCode()
    {

        // The result is prefix, then a one-character decoded separator, then clearCode in decimal.
        // Before setData runs, this gives the text null followed by -1.
        StringBuilder builder = new StringBuilder().append(prefix);
        int length = 1 - KeyEvent.normalizeMetaState(0);
        int offset = 243 - View.MeasureSpec.getMode(0);
        // Color.argb(0, 0, 0, 0) is 0, so rotation is 1, and rotating a one-character array by one
        // position leaves it unchanged.
        int rotation = Color.argb(0, 0, 0, 0) + 1;
        Object[] decoded = new Object[1];
        decode(length, offset, false, "", rotation, decoded);
        String result = builder.append(((String) decoded[0]).intern()).append(clearCode).toString();
        int next = flowSeed + 125;
        flowCounter = next % 128;
        int parity = next % 2;
        return result;

    }

    public final String buildLabel()
    {

        // The result is label, then a decoded separator, then code in decimal, so a code of 7
        // makes the string end in 7.
        StringBuilder builder = new StringBuilder().append(label);
        long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        // length is the sign of the global action key timeout: 1 for a positive timeout and 0 for
        // zero.
        int length = actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1;
        int offset = 243 - TextUtils.indexOf("", "");
        long threadTime = SystemClock.currentThreadTimeMillis();
        // rotation is 1 when the thread CPU time is at least 0. It is 0 only when that time is
        // exactly -1, and then the rotation step is skipped.
        int rotation = threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1;
        Object[] decoded = new Object[1];
        decode(length, offset, false, "", rotation, decoded);
        String result = builder.append(((String) decoded[0]).intern()).append(code).toString();
        int next = flowSeed + 107;
        flowCounter = next % 128;
        int parity = next % 2;
        return result;

    }


    public final String getSource(){

        // Returns prefix, not the source field, so the result is null until setData runs. For
        // example, flowSeed 43 gives flowCounter 58 and then flowSeed 123.
        int next = flowSeed + 15;
        int low = flowCounter = next % 128;
        int parity = next % 2;
        String prefix = this.prefix;
        int following = low + 65;
        flowSeed = following % 128;
        if (following % 2 == 0) {
            throw null;
        }
        return prefix;
    }

    // Decodes a string by shifting its characters, rotating them and optionally reversing the result.
    private static void decode(int length, int offset, boolean reverse, String source, int rotation, Object[] out)
    {

        char[] chars = (char[]) (source != null ? source.toCharArray() : source);
        String result;
        // The loop index and current character live in static WorkManager fields. The lock keeps
        // two concurrent decodes from advancing each other's index.
        synchronized (WorkManager.CancelReason) {
            char[] decoded = new char[length];
            WorkManager.values = 0;
            while (true) {
                int index = WorkManager.values;
                if (index >= length) {
                    break;
                }
                WorkManager.valueOf = chars[index];
                // Each output character is the input plus offset minus shiftKey, kept to 16 bits.
                // For example, input 97 with offset 236 gives 97 + 236 - 185 = 148.
                decoded[WorkManager.values] = (char) (WorkManager.valueOf + offset);
                int current = WorkManager.values;
                decoded[current] -= shiftKey;
                WorkManager.values = current + 1;
            }
            // This is a left rotation: the first rotation characters move to the end and the rest
            // move to the front, so "abcd" with rotation 1 becomes "bcda". A rotation of 0 or less
            // skips this step.
            if (rotation > 0) {
                WorkManager.BuildConfig = rotation;
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                int head = WorkManager.BuildConfig;
                System.arraycopy(copy, 0, decoded, length - head, head);
                int tail = WorkManager.BuildConfig;
                System.arraycopy(copy, tail, decoded, 0, length - tail);
            }
            // Reversal runs after rotation, so the "bcda" example ends as "adcb".
            if (reverse) {
                char[] reversed = new char[length];
                WorkManager.values = 0;
                while (true) {
                    int index = WorkManager.values;
                    if (index >= length) {
                        break;
                    }
                    reversed[index] = decoded[length - index - 1];
                    index++;
                    WorkManager.values = index;
                }
                decoded = reversed;
            }
            result = new String(decoded);
        }
        out[0] = result;

    }


    public final void setData(final byte[] payload, final int clearCode) throws UnknownHostException
    {

        try {
            int next = flowSeed + 113;
            flowCounter = next % 128;
            int parity = next % 2;
            // Must run before buildCode or getSource for them to see a real prefix. clearCode
            // replaces the -1 set by the constructor.
            this.clearCode = clearCode;
            this.payload = payload;
            String resolved;
            try {
                Object[] arguments = {payload};
                // The length of the zero vector is 0, so the sign term is 0 and the first resolve
                // argument is 36.
                float distance = PointF.length(0.0F, 0.0F);
                resolved = (String) ((Class) ClassResolver.resolve((distance > 0.0F ? 1
                        : distance == 0.0F ? 0 : -1) + 36, 10477 - (KeyEvent.getMaxKeyCode() >> 16),
                        (char) Color.argb(0, 0, 0, 0))).getDeclaredMethod("values", byte[].class).invoke(null, arguments);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // prefix comes from the helper named values applied to payload, which is the same
            // helper name the constructor applies to data for label.
            this.prefix = resolved;
            int following = flowCounter + 85;
            flowSeed = following % 128;
            if (following % 2 == 0) {
                int trap = 10 / 0;
            }
        } catch (Throwable thrown) {
            // As in the constructor, any throwable leaves unwrapped through rethrow.
            throw rethrow(thrown);
        }

    }

    // Decodes a string by XOR-ing each character with a position-dependent key.
    private static void decodeXor(String source, int key, Object[] out)
    {

        char[] chars = (char[]) (source != null ? source.toCharArray() : source);
        String result;
        // key and the loop index are static fields of XorDecoderState. The lock keeps concurrent
        // calls from overwriting each other's key or index.
        synchronized (XorDecoderState.lock) {
            XorDecoderState.key = key;
            char[] decoded = new char[chars.length];
            XorDecoderState.index = 0;
            while (true) {
                int index = XorDecoderState.index;
                if (index >= chars.length) {
                    break;
                }
                // Java evaluates key * index before the XORs, so character i becomes chars[i] ^
                // (key * i) ^ xorKey, truncated to 16 bits. At index 0 the key term is 0, and only
                // xorKey changes the character.
                decoded[index] = (char) (int) (chars[index] ^ XorDecoderState.key * index ^ xorKey);
                XorDecoderState.index++;
            }
            result = new String(decoded);
        }
        out[0] = result;

    }

    /**
     * Sets fixed keys. The static initializer calls it before any decoding happens.
     */
    static void initKeys()
    {

        shiftKey = 185;
        xorKey = 2828227594421452079L;

    }

    /**
     * The cast to T is erased at run time, so the original throwable is thrown as it is, checked
     * or not. The RuntimeException return type only lets callers write throw rethrow(...), so the
     * compiler sees that the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {

        throw (T) thrown;

    }

}
