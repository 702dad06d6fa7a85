package com.lanravo.tracking;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads operator controls for the Unity-side telemetry fan-out from
 * the existing {@link PreferencesManager.LanravoManager#getSettings()}
 * dynamic-config mechanism.
 *
 * <p>Defaults:
 *
 * <ul>
 *   <li>{@code unity_telemetry_enabled = true} (master ON-switch).
 *   <li>{@code unity_telemetry_disabled_sinks} = empty CSV (all sinks active
 *       when master is ON).
 *   <li>{@code unity_telemetry_disabled_event_names} = empty CSV (every
 *       event fires).
 * </ul>
 *
 * <p>Sink names: {@code datadog}, {@code crashlytics}, {@code event_ingestion}.
 */
public final class UnityTelemetrySettings {

    private static final String TAG = "UnityTelemetrySettings";

    // Dynamic-config keys.
    private static final String KEY_ENABLED = "unity_telemetry_enabled";
    private static final String KEY_DISABLED_SINKS = "unity_telemetry_disabled_sinks";
    private static final String KEY_DISABLED_EVENT_NAMES = "unity_telemetry_disabled_event_names";

    private static final boolean DEFAULT_ENABLED = true;

    public static final String SINK_DATADOG = "datadog";
    public static final String SINK_CRASHLYTICS = "crashlytics";
    public static final String SINK_EVENT_INGESTION = "event_ingestion";

    private UnityTelemetrySettings() {
        // Utility class — no instances.
    }

    /** Master switch. Default ON. */
    public static boolean isUnityTelemetryEnabled() {
        // A value parseBool does not recognise, such as "off", keeps the default of enabled.
        final String raw = readKey(KEY_ENABLED);
        if (raw == null || raw.isEmpty()) {
            return DEFAULT_ENABLED;
        }
        return parseBool(raw, DEFAULT_ENABLED);
    }

    /** Sinks currently active for emission. Returns a fresh mutable set. */
    public static Set<String> activeSinks() {
        final Set<String> all = new HashSet<>();
        all.add(SINK_DATADOG);
        all.add(SINK_CRASHLYTICS);
        all.add(SINK_EVENT_INGESTION);

        // Names are trimmed and matched case-sensitively, and unknown names are ignored. For
        // example, "datadog, Crashlytics" disables only datadog.
        final Set<String> disabled = parseCsv(readKey(KEY_DISABLED_SINKS));
        all.removeAll(disabled);
        return all;
    }

    /** Returns true if {@code eventName} appears in the deny-list. */
    public static boolean isEventNameDisabled(String eventName) {
        if (eventName == null || eventName.isEmpty()) return false;
        return parseCsv(readKey(KEY_DISABLED_EVENT_NAMES)).contains(eventName);
    }

    private static boolean parseBool(String raw, boolean defaultValue) {
        if (raw == null) return defaultValue;
        // Accepts true/1/yes and false/0/no in any case, with surrounding spaces.
        final String v = raw.trim().toLowerCase();
        if (v.equals("true") || v.equals("1") || v.equals("yes")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no")) return false;
        return defaultValue;
    }

    private static Set<String> parseCsv(String raw) {
        // Example: "a, ,b," gives {a, b}; blank tokens are dropped.
        if (raw == null || raw.isEmpty()) return Collections.emptySet();
        final Set<String> out = new HashSet<>();
        for (String token : raw.split(",")) {
            final String trimmed = token.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    /**
     * Any failure, including a non-string value failing the cast, is logged and reads as null.
     * Callers treat null as the default.
     */
    private static String readKey(String key) {
        try {
            final PreferencesManager.LanravoManager prefs =
                    LanravoApplicationDelegate.getLanravoPreferencesManager();
            if (prefs == null) return null;
            return prefs.getSettings().get(key);
        } catch (Throwable t) {
            ContraUtils.log(TAG, "w", "Failed to read setting " + key + ": " + t.getMessage());
            return null;
        }
    }
}
