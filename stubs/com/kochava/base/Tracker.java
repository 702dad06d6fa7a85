// Stand-in for com.kochava.base.Tracker (Kochava's legacy attribution tracker 3.x; com.kochava.base:tracker is not
// served), written for this build: only the members the SDK calls. It sends nothing to Kochava: configure makes a
// local device id (random), events and identity links are written to the debug log.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tracker {
    private static final String TAG = "KochavaTracker";

    private static String sDeviceId = "";

    public static synchronized void configure(Configuration configuration) {
        if (sDeviceId.isEmpty()) {
            // The id lives only in memory, so each process start makes a new one and a second
            // configure keeps the first; Kochava's tracker keeps its device id across launches.
            sDeviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
        }
        Log.d(TAG, "configured for " + configuration.mPartnerName + ", custom " + configuration.mCustom);
    }

    /** The device id configure made, or "" before configure. */
    public static synchronized String getDeviceId() {
        return sDeviceId;
    }

    public static void sendEvent(Event event) {
        Log.d(TAG, "event " + event.mName + " price " + event.mPrice + " " + event.mCurrency);
    }

    public static void sendEvent(String name, String data) {
        Log.d(TAG, "event " + name + " " + data);
    }

    public static void setIdentityLink(IdentityLink identityLink) {
        Log.d(TAG, "identity link " + identityLink.mLinks.keySet());
    }

    public static class Configuration {
        private final Context mContext;
        private String mPartnerName;
        private final Map<String, String> mCustom = new HashMap<>();
        private int mLogLevel;

        public Configuration(Context context) {
            mContext = context;
        }

        public Configuration setPartnerName(String partnerName) {
            mPartnerName = partnerName;
            return this;
        }

        public Configuration addCustom(String key, String value) {
            mCustom.put(key, value);
            return this;
        }

        /**
         * The level is stored but never read, so the debug-log lines appear at any level, unlike
         * Kochava's tracker, where it sets how much the tracker logs.
         */
        public Configuration setLogLevel(int logLevel) {
            mLogLevel = logLevel;
            return this;
        }
    }

    public static class Event {
        private final String mName;
        private double mPrice;
        private String mCurrency;

        public Event(String name) {
            mName = name;
        }

        public Event setPrice(double price) {
            mPrice = price;
            return this;
        }

        public Event setCurrency(String currency) {
            mCurrency = currency;
            return this;
        }
    }

    public static class IdentityLink {
        private final Map<String, String> mLinks = new HashMap<>();

        public IdentityLink() {
        }

        public IdentityLink add(String key, String value) {
            mLinks.put(key, value);
            return this;
        }
    }
}
