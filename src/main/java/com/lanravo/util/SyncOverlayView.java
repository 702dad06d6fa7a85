/*
 * Shows a debug overlay of network-sync statistics by inflating a layout into a caller's container
 * and writing formatted values into its text views. One SyncOverlayView is kept in a static field;
 * callers build snapshots with SyncOverlayData.Builder and hand them to updateOverlay. The
 * builder, the data object and the view share static state: the builder reads the data currently
 * shown and two static sample counters to keep running averages of tick rate and round trip, so
 * each new snapshot's averages depend on the previous one. clearInstance resets that state, and
 * updates sent to the old view are then ignored.
 */
package com.lanravo.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Locale;

public class SyncOverlayView extends View
{

    private static final String TAG = "SYNC_OVERLAY_VIEW";

    private final TextView tvServerIp;
    private final TextView tvSleepInterval;
    private final TextView tvTickRate;
    private final TextView tvGameDataSent;
    private final TextView tvDisconnect;
    private final TextView tvServerTime;
    private final TextView tvRoundTrip;

    /**
     * Snapshot currently shown; the builder reads its averages, and while it is null (after
     * clearInstance) the averaging setters leave both tick and round-trip values at zero.
     */
    private static SyncOverlayData mData;
    private static SyncOverlayView mInstance;
    /**
     * Number of positive samples folded into the tick-rate average, used as the weight of the old
     * average in the next update.
     */
    private static int mTickRateUpdateCount;
    private static int mRoundTripUpdateCount;

    private SyncOverlayView(Context context, ViewGroup parentView)
    {
        super(context);
        // With attachToRoot true, inflate returns parentView itself, so the lookups below search
        // the whole container rather than just the inflated layout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.sync_debug_overlay, parentView, true);
        tvServerIp = rootView.findViewById(R.id.tvServerIp);
        tvSleepInterval = rootView.findViewById(R.id.tvSleepInterval);
        tvTickRate = rootView.findViewById(R.id.tvTickRate);
        tvRoundTrip = rootView.findViewById(R.id.tvRoundTrip);
        tvGameDataSent = rootView.findViewById(R.id.tvGameDataSent);
        tvDisconnect = rootView.findViewById(R.id.tvDisconnect);
        tvServerTime = rootView.findViewById(R.id.tvServerTime);

        // A zeroed object, so the first positive sample sees an average of 0 and becomes the
        // average as is; this object is not the shared one that Builder.create returns.
        mData = new SyncOverlayData();
        updateOverlayText();
    }

    private void updateOverlayText()
    {
        tvServerIp.setText(String.format(Locale.getDefault(), "Server IP: %s", mData.serverIp));
        tvSleepInterval.setText(String.format(Locale.getDefault(), "Sleep: %dms", mData.sleepInterval));
        // Average gets one decimal and the last sample is rounded to whole milliseconds, e.g.
        // 24.37 and 30 give "Tick Rate: 24.4ms (30ms)"; Locale.getDefault makes the decimal
        // separator follow the device locale.
        tvTickRate.setText(String.format(Locale.getDefault(), "Tick Rate: %.1fms (%.0fms)", mData.avgTickRate, mData.lastTickRate));
        tvRoundTrip.setText(String.format(Locale.getDefault(), "RoundTrip: %.1fms (%.0fms)", mData.avgRoundTrip, mData.lastRoundTrip));
        tvGameDataSent.setText(String.format(Locale.getDefault(), "Game Data: %dB (%dmsg)", mData.totalGameDataSent, mData.totalMessagesSent));
        tvDisconnect.setText(String.format(Locale.getDefault(), "Disc: %d @%.1fs (%.1fs left)", mData.numDisconnects,
                                           mData.avgDisconnectTime, mData.disconnectTimeLeft));
        tvServerTime.setText(String.format(Locale.getDefault(), "Time: %.5fs", mData.serverTime));
    }

    /**
     * Takes the same class lock as updateOverlay, so an update cannot run halfway through the
     * reset.
     */
    public synchronized static void clearInstance()
    {
        mInstance = null;
        mData = null;
        mTickRateUpdateCount = 0;
        mRoundTripUpdateCount = 0;
    }

    public static SyncOverlayView getInstance()
    {
        return mInstance;
    }

    public void updateOverlay(SyncOverlayData data)
    {
        synchronized (SyncOverlayView.class) {
            // A view that was cleared or replaced drops the update instead of writing into its
            // stale text views.
            if (mInstance != this) {
                return;
            }
            // Storing the snapshot here is what lets the next builder chain average against it.
            mData = data;
            updateOverlayText();
        }
    }

    /**
     * Creates the view only on the first call; later calls return the existing view and ignore
     * both arguments.
     */
    public static SyncOverlayView getInstance(Context context, ViewGroup viewGroup)
    {
        if (mInstance == null) {
            mInstance = new SyncOverlayView(context, viewGroup);
        }
        return mInstance;
    }

    public static class SyncOverlayData
    {
        private String serverIp = "N/A";
        private int sleepInterval;
        private double avgTickRate;
        private double lastTickRate;
        private double avgRoundTrip;
        private double lastRoundTrip;
        private int totalGameDataSent;
        private int totalMessagesSent;
        private int numDisconnects;
        private double avgDisconnectTime;
        private double disconnectTimeLeft;
        private double serverTime;

        /**
         * The single data object that every create call returns and overwrites.
         */
        private static SyncOverlayData mInstance;

        private SyncOverlayData()
        {
        }

        public static class Builder
        {
            /**
             * One builder object reused by every chain.
             */
            private static Builder mBuilder;

            private String serverIp;
            private int sleepInterval;
            private double avgTickRate;
            private double lastTickRate;
            private double avgRoundTrip;
            private double lastRoundTrip;
            private int totalGameDataSent;
            private int totalMessagesSent;
            private int numDisconnects;
            private double avgDisconnectTime;
            private double disconnectTimeLeft;
            private double serverTime;

            private Builder()
            {
                serverIp = "N/A";
            }

            /**
             * Resets every field on each call, so a value not set in a chain shows as zero or
             * "N/A"; tick and round-trip values are carried forward only by their own setters.
             */
            public static Builder getInstance()
            {
                if (mBuilder == null) {
                    mBuilder = new Builder();
                }
                mBuilder.serverIp = "N/A";
                mBuilder.sleepInterval = 0;
                mBuilder.avgTickRate = 0;
                mBuilder.lastTickRate = 0;
                mBuilder.avgRoundTrip = 0;
                mBuilder.lastRoundTrip = 0;
                mBuilder.totalGameDataSent = 0;
                mBuilder.totalMessagesSent = 0;
                mBuilder.numDisconnects = 0;
                mBuilder.avgDisconnectTime = 0;
                mBuilder.disconnectTimeLeft = 0;
                mBuilder.serverTime = 0;
                return mBuilder;
            }

            public Builder serverIp(String ip)
            {
                serverIp = ip;
                return this;
            }

            public Builder sleepInterval(int interval)
            {
                sleepInterval = interval;
                return this;
            }

            /**
             * Folds the sample into a cumulative mean: new average = (old average × count +
             * sample) / (count + 1); e.g. average 20 over 1 sample plus 30 gives (20 + 30) / 2 =
             * 25 and count becomes 2.
             */
            public Builder lastTickRate(int tickRateLast)
            {
                if (mData != null) {
                    if (tickRateLast > 0) {
                        lastTickRate = tickRateLast;
                        if (mData.avgTickRate == 0) {
                            avgTickRate = tickRateLast;
                        } else {
                            avgTickRate = (mData.avgTickRate * mTickRateUpdateCount + tickRateLast) / (mTickRateUpdateCount + 1);
                        }
                        ++mTickRateUpdateCount;
                    } else {
                        avgTickRate = mData.avgTickRate;
                        lastTickRate = mData.lastTickRate;
                    }
                }
                return this;
            }

            /**
             * Same cumulative-mean scheme as lastTickRate, using its own counter; e.g. average 40
             * over 3 samples plus 60 gives (120 + 60) / 4 = 45.
             */
            public Builder lastRoundTrip(int roundTripLast)
            {
                if (mData != null) {
                    if (roundTripLast > 0) {
                        lastRoundTrip = roundTripLast;
                        if (mData.avgRoundTrip == 0) {
                            avgRoundTrip = roundTripLast;
                        } else {
                            avgRoundTrip = (mData.avgRoundTrip * mRoundTripUpdateCount + roundTripLast) / (mRoundTripUpdateCount + 1);
                        }
                        ++mRoundTripUpdateCount;
                    } else {
                        avgRoundTrip = mData.avgRoundTrip;
                        lastRoundTrip = mData.lastRoundTrip;
                    }
                }
                return this;
            }

            public Builder totalGameDataSent(int totalGameDataSent)
            {
                this.totalGameDataSent = totalGameDataSent;
                return this;
            }

            public Builder totalMessagesSent(int totalMessagesSent)
            {
                this.totalMessagesSent = totalMessagesSent;
                return this;
            }

            public Builder numDisconnects(int numDisconnects)
            {
                this.numDisconnects = numDisconnects;
                return this;
            }

            public Builder avgDisconnectTime(double disconnectTime)
            {
                this.avgDisconnectTime = disconnectTime;
                return this;
            }

            public Builder disconnectTimeLeft(double leftTime)
            {
                this.disconnectTimeLeft = leftTime;
                return this;
            }

            public Builder serverTime(double serverTime)
            {
                this.serverTime = serverTime;
                return this;
            }

            /**
             * Call after the setters, since the averaging setters read the previous snapshot that
             * this overwrites.
             */
            public SyncOverlayData create()
            {
                // The first call allocates; later calls copy into the same object, so earlier
                // references returned by create change along with it.
                if (mInstance == null) {
                    mInstance = new SyncOverlayData(this);
                } else {
                    mInstance.updateInstance(this);
                }
                return mInstance;
            }
        }

        /**
         * Copies every builder field into the shared object; called only on that object from
         * create.
         */
        private void updateInstance(Builder builder)
        {
            mInstance.serverIp = builder.serverIp;
            mInstance.sleepInterval = builder.sleepInterval;
            mInstance.avgTickRate = builder.avgTickRate;
            mInstance.lastTickRate = builder.lastTickRate;
            mInstance.avgRoundTrip = builder.avgRoundTrip;
            mInstance.lastRoundTrip = builder.lastRoundTrip;
            mInstance.totalGameDataSent = builder.totalGameDataSent;
            mInstance.totalMessagesSent = builder.totalMessagesSent;
            mInstance.numDisconnects = builder.numDisconnects;
            mInstance.avgDisconnectTime = builder.avgDisconnectTime;
            mInstance.disconnectTimeLeft = builder.disconnectTimeLeft;
            mInstance.serverTime = builder.serverTime;
        }

        private SyncOverlayData(Builder builder)
        {
            this.serverIp = builder.serverIp;
            this.sleepInterval = builder.sleepInterval;
            this.avgTickRate = builder.avgTickRate;
            this.lastTickRate = builder.lastTickRate;
            this.avgRoundTrip = builder.avgRoundTrip;
            this.lastRoundTrip = builder.lastRoundTrip;
            this.totalGameDataSent = builder.totalGameDataSent;
            this.totalMessagesSent = builder.totalMessagesSent;
            this.numDisconnects = builder.numDisconnects;
            this.avgDisconnectTime = builder.avgDisconnectTime;
            this.disconnectTimeLeft = builder.disconnectTimeLeft;
            this.serverTime = builder.serverTime;
        }
    }
}
