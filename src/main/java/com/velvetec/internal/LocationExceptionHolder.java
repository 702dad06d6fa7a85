/*
 * Holds a process record that is built from one text line split into columns and can be passed
 * through a Parcel. The String constructor fills the name, ids, sizes, scheduling values, text
 * columns and CPU times. It handles a 16-column layout without a policy column and a longer layout
 * with one. The Parcel constructor and writeToParcel read and write the same fields in the same
 * order, and CREATOR connects them. getDecodedName checks the first column against a pattern from
 * a reflected helper and returns the process name, either whole or one part of it. Separators and
 * suffixes come from a private XOR decoder whose key is set during class initialization.
 */
package com.velvetec.internal;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.velvetec.client.ClassResolver;

public final class LocationExceptionHolder
{

    static final class ProcessInfo implements Parcelable
    {

        /**
         * Shared counters, each written as a non-negative sum modulo 128, so they stay within 0 to
         * 127.
         */
        private static int flowCounter;

        /**
         * Mixed into decoded characters by decode and also passed to the OneTimeWorkRequest
         * helper. Only initKey sets it.
         */
        private static long xorKey;

        private static int flowSeed;

        /**
         * The Parcelable contract requires this static field. createFromParcel goes through the
         * private Parcel constructor, and newArray allocates an array of the requested size.
         */
        public static final Creator<ProcessInfo> CREATOR;

        /**
         * A Parcel holds values without names, so the order of these fields in writeToParcel and
         * in the Parcel constructor must match exactly.
         */
        private String decodedName, policy, waitChannel, programCounter, state, processName;

        private int uid, pid, parentPid, cpu, priority, nice, realtimePriority, schedulingPolicy;

        /**
         * Sizes are stored as the column value times 1024, and times as the parsed value times
         * 1000.
         */
        private long virtualSize, residentSize, userTime, systemTime;

        static {

            flowSeed = 1;
            // Must come before any decode call, because decode reads xorKey, which is 0 until
            // then.
            initKey();
            CREATOR = new Creator<ProcessInfo>() {

                public final ProcessInfo createFromParcel(final Parcel data) {

                    return new ProcessInfo(data);

                }

                public final ProcessInfo[] newArray(final int size) {

                    return new ProcessInfo[size];

                }

            };
            // flowCounter is still 0 here, so next is 83, flowSeed becomes 83, and the odd value
            // skips the branch.
            int next = flowCounter + 83;
            flowSeed = next % 128;
            if (next % 2 == 0) {
                throw null;
            }

        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in
         * one method requires the same change in the other.
         */
        private ProcessInfo(final Parcel parcel) {

            this.decodedName = parcel.readString();
            this.uid = parcel.readInt();
            this.pid = parcel.readInt();
            this.parentPid = parcel.readInt();

            this.virtualSize = parcel.readLong();
            this.residentSize = parcel.readLong();

            this.cpu = parcel.readInt();
            this.priority = parcel.readInt();
            this.nice = parcel.readInt();
            this.realtimePriority = parcel.readInt();
            this.schedulingPolicy = parcel.readInt();

            this.policy = parcel.readString();
            this.waitChannel = parcel.readString();
            this.programCounter = parcel.readString();
            this.state = parcel.readString();
            this.processName = parcel.readString();

            this.userTime = parcel.readLong();
            this.systemTime = parcel.readLong();

        }

        private ProcessInfo(final String data) {

            int separatorKey = View.resolveSize(0, 0) + 1;
            Object[] separator = new Object[1];
            decode("", separatorKey, separator);
            // The line must yield at least 16 columns. Fewer columns throw from the array
            // indexing, and a non-numeric value in a parsed column throws from Integer.parseInt.
            final String[] parser = data.split(((String) separator[0]).intern());

            this.decodedName = parser[0];
            // The uid is looked up from the first column's name, not parsed from the line.
            this.uid = android.os.Process.getUidForName(this.decodedName);
            this.pid = Integer.parseInt(parser[1]);
            this.parentPid = Integer.parseInt(parser[2]);

            // The column is widened to long before the shift by 10, so a column value of 2048
            // becomes 2097152 without int overflow.
            this.virtualSize =       ((long) Integer.parseInt(parser[3]) 		<< 10);
            this.residentSize =   ((long) Integer.parseInt(parser[4])         << 10);

            this.cpu = Integer.parseInt(parser[5]);
            this.priority = Integer.parseInt(parser[6]);
            this.nice = Integer.parseInt(parser[7]);
            this.realtimePriority = Integer.parseInt(parser[8]);
            this.schedulingPolicy = Integer.parseInt(parser[9]);

            // Exactly 16 columns means there is no policy column. Every text column then sits one
            // index lower than in the longer layout, and policy is left empty.
            if (parser.length == 16) {

                this.policy = "";
                this.waitChannel = parser[10];
                this.programCounter = parser[11];
                this.state = parser[12];
                this.processName = parser[13];

                String userColumn = parser[14];
                int userSplitKey = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 1;
                Object[] userSeparator = new Object[1];
                decode("", userSplitKey, userSeparator);
                // The time column is split by a decoded separator and its second part is kept. If
                // the split yields only one part, index 1 throws.
                String userValue = userColumn.split(((String) userSeparator[0]).intern())[1];
                int userTrimKey = Color.red(0) + 1;
                Object[] userSuffix = new Object[1];
                decode("", userTrimKey, userSuffix);
                // A decoded suffix is removed before parsing, and the value is scaled by 1000, so
                // 12 becomes 12000.
                this.userTime = Integer.parseInt(userValue.replace(((String) userSuffix[0]).intern(), "")) * 1000;

                String systemColumn = parser[15];
                int systemSplitKey = 1 - Drawable.resolveOpacity(0, 0);
                Object[] systemSeparator = new Object[1];
                decode("", systemSplitKey, systemSeparator);
                String systemValue = systemColumn.split(((String) systemSeparator[0]).intern())[1];
                int systemTrimKey = TextUtils.getTrimmedLength("") + 1;
                Object[] systemSuffix = new Object[1];
                decode("", systemTrimKey, systemSuffix);
                this.systemTime = Integer.parseInt(systemValue.replace(((String) systemSuffix[0]).intern(), "")) * 1000;

                return;

            }

            // Any other column count takes this layout, which reads up to index 16 and so needs at
            // least 17 columns.
            this.policy = parser[10];
            this.waitChannel = parser[11];
            this.programCounter = parser[12];
            this.state = parser[13];
            this.processName = parser[14];

            String userColumn = parser[15];
            int userSplitKey = 1 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
            Object[] userSeparator = new Object[1];
            decode("", userSplitKey, userSeparator);
            String userValue = userColumn.split(((String) userSeparator[0]).intern())[1];
            int userTrimKey = 1 - View.resolveSize(0, 0);
            Object[] userSuffix = new Object[1];
            decode("", userTrimKey, userSuffix);
            this.userTime = Integer.parseInt(userValue.replace(((String) userSuffix[0]).intern(), "")) * 1000;

            String systemColumn = parser[16];
            float scrollFriction = ViewConfiguration.getScrollFriction();
            // The split key is the sign of the scroll friction, which is 1 for a positive
            // friction.
            int systemSplitKey = scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1;
            Object[] systemSeparator = new Object[1];
            decode("", systemSplitKey, systemSeparator);
            String systemValue = systemColumn.split(((String) systemSeparator[0]).intern())[1];
            int systemTrimKey = -MotionEvent.axisFromString("");
            Object[] systemSuffix = new Object[1];
            decode("", systemTrimKey, systemSuffix);
            // As in the 16-column layout, the system time is the second part with the decoded
            // suffix removed, scaled by 1000.
            this.systemTime = Integer.parseInt(systemValue.replace(((String) systemSuffix[0]).intern(), "")) * 1000;

        }

        // Decodes a string whose first four characters seed the XOR of the remaining ones.
        private static void decode(String source, int key, Object[] out) {

            char[] chars = (char[]) (source != null ? source.toCharArray() : source);
            String result;
            // The loop counters are static OneTimeWorkRequest fields, so the lock stops concurrent
            // decodes from sharing them.
            synchronized (OneTimeWorkRequest.values) {
                char[] decoded = OneTimeWorkRequest.CancelReason(xorKey, chars, key);
                OneTimeWorkRequest.getCode = 4;
                while (true) {
                    int index = OneTimeWorkRequest.getCode;
                    if (index >= decoded.length) {
                        break;
                    }
                    // The loop starts at 4 and position % 4 is always below 4, so the first four
                    // characters are never modified. Each later character therefore mixes with the
                    // same four seed characters.
                    index -= 4;
                    OneTimeWorkRequest.CancelReason = index;
                    int position = OneTimeWorkRequest.getCode;
                    // For example, at position 5 the character is XORed with decoded[1] and with
                    // (5 - 4) * xorKey, truncated to 16 bits.
                    decoded[position] = (char) (int) (decoded[position] ^ decoded[position % 4]
                            ^ OneTimeWorkRequest.CancelReason * xorKey);
                    OneTimeWorkRequest.getCode++;
                }
                // The four seed characters are dropped from the returned string.
                result = new String(decoded, 4, decoded.length - 4);
            }
            out[0] = result;

        }

        public final int describeContents() {

            // Returns 0, meaning the parcel carries no file descriptors. The counter arithmetic
            // around it does not change the result.
            int next = flowCounter + 85;
            int low = flowSeed = next % 128;
            int parity = next % 2;
            int following = low + 55;
            flowCounter = following % 128;
            if (following % 2 != 0) {
                throw null;
            }
            return 0;

        }

        public final String getDecodedName() {

            try {
                // Returns null when decodedName does not fully match the helper's pattern.
                // Otherwise it returns processName, or one part of it when the name contains a
                // decoded separator.
                int next = flowSeed + 17;
                flowCounter = next % 128;
                int parity = next % 2;
                String user = decodedName;
                String pattern;
                try {
                    int length = 56 - TextUtils.indexOf("", "", 0, 0);
                    long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                    long cpuTime = android.os.Process.getElapsedCpuTime();
                    // The pattern comes from a static method invoked by reflection with no
                    // arguments on a resolved class. Failures are unwrapped the same way as in the
                    // other helper calls.
                    pattern = (String) ((Class) ClassResolver.resolve(length,
                            10513 - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1),
                            (char) (2757 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1))))
                            .getDeclaredMethod("", null).invoke(null, null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }

                // String.matches requires the whole name to match, not just a part of it. A null
                // decodedName or pattern throws NullPointerException here.
                if (!user.matches(pattern)) {

                    int following = flowSeed + 99;
                    flowCounter = following % 128;
                    if (following % 2 != 0) {
                        throw null;
                    }
                    return null;

                }

                String name = processName;
                long cpuTime = android.os.Process.getElapsedCpuTime();
                // The separator key is the sign of the elapsed CPU time, which is 1 for a positive
                // time.
                int separatorKey = cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1;
                Object[] separator = new Object[1];
                decode("", separatorKey, separator);
                if (name.contains(((String) separator[0]).intern())) {

                    // The part returned depends on the counter: an even following value returns
                    // the second part and an odd one returns the first. For example, flowCounter
                    // 10 gives 75, which is odd, so part 0 is returned.
                    int following = flowCounter + 65;
                    flowSeed = following % 128;
                    if (following % 2 == 0) {
                        String value = processName;
                        int splitKey = 1 >> View.getDefaultSize(1, 1);
                        Object[] parts = new Object[1];
                        decode("", splitKey, parts);
                        // If this split yields only one part, index 1 throws.
                        return value.split(((String) parts[0]).intern())[1];
                    }
                    String value = processName;
                    int splitKey = 1 - View.getDefaultSize(0, 0);
                    Object[] parts = new Object[1];
                    decode("", splitKey, parts);
                    return value.split(((String) parts[0]).intern())[0];

                }

                // A name without the separator is returned as it is.
                return processName;
            } catch (Throwable thrown) {
                // Any throwable, checked or not, leaves the method unwrapped through rethrow.
                throw rethrow(thrown);
            }

        }

        public final void writeToParcel(final Parcel parcel, final int flags) {

            int next = flowCounter + 57;
            flowSeed = next % 128;
            int parity = next % 2;

            // Writes the fields in the order the Parcel constructor reads them, so both methods
            // must change together.
            parcel.writeString(decodedName);
            parcel.writeInt(uid);
            parcel.writeInt(pid);
            parcel.writeInt(parentPid);

            parcel.writeLong(virtualSize);
            parcel.writeLong(residentSize);

            parcel.writeInt(cpu);
            parcel.writeInt(priority);
            parcel.writeInt(nice);
            parcel.writeInt(realtimePriority);
            parcel.writeInt(schedulingPolicy);

            parcel.writeString(policy);
            parcel.writeString(waitChannel);
            parcel.writeString(programCounter);
            parcel.writeString(state);
            parcel.writeString(processName);

            parcel.writeLong(userTime);
            parcel.writeLong(systemTime);

            int following = flowCounter + 111;
            flowSeed = following % 128;
            int followingParity = following % 2;

        }

        static void initKey()
        {
            // A fixed key read by decode. The static initializer calls this before CREATOR is set.
            xorKey = 2348945399866812309L;
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            // The erased cast lets the original throwable, checked or not, leave getDecodedName
            // unwrapped.
            throw (T) thrown;
        }
    }

}
