package com.lanravo.tracking;

import com.datadog.android.rum.GlobalRumMonitor;
import com.datadog.android.rum.RumActionType;
import com.datadog.android.rum.RumErrorSource;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity-side telemetry fan-out: emits each recorded event to three sinks:
 *
 * <ol>
 *   <li>{@code datadog}: RUM error for {@code Severity.ERROR}, custom
 *       action for INFO / WARN.
 *   <li>{@code crashlytics}: breadcrumb + custom-key updates via
 *       {@link CrashlyticsUtils}.
 *   <li>{@code event_ingestion}: forward through the existing
 *       {@link EventIngestionService}.
 * </ol>
 *
 * <p>Each sink is independently try/caught and any sink can be disabled at
 * runtime via the dynamic config (see {@link UnityTelemetrySettings}). The
 * whole pipeline can be switched off via the {@code unity_telemetry_enabled}
 * setting.
 */
public final class LanravoTelemetryFanOut {

    private static final String TAG = "LanravoTelemetryFanOut";

    /**
     * Severity levels: {@code info | warn | error}. {@code info} and
     * {@code warn} are emitted as Datadog custom actions; {@code error} is
     * emitted as a Datadog RUM error.
     */
    public enum Severity {
        INFO,
        WARN,
        ERROR
    }

    /**
     * Single-thread executor keeps emission off the caller's thread and
     * preserves ordering: each event is fully fanned out before the next
     * starts.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // The daemon thread never keeps the process alive, so events still queued at exit are not
        // sent.
        final Thread thread = new Thread(runnable, "LanravoTelemetryFanOut");
        thread.setDaemon(true);
        return thread;
    });

    private LanravoTelemetryFanOut() {
        // Static-only.
    }

    // ---- Crashlytics sink ----

    private static void emitToCrashlytics(String eventName, Map<String, String> attrs, Severity severity) {
        // Severity does not affect this sink. Only the event name decides which custom keys
        // change.
        final CrashlyticsUtils crashlytics = CrashlyticsUtils.instance();
        // Breadcrumb encoding: "[unity] eventName {k1=v1, k2=v2}".
        crashlytics.log("[unity] " + eventName + formatAttrsForLog(attrs));
        // Custom keys: only a fixed set of events updates custom keys.
        if ("GAME_SCORE_SUBMITTED".equalsIgnoreCase(eventName)) {
            crashlytics.setCrashlyticsValue("LastScoreSubmittedAt", isoNow());
            if (attrs != null && attrs.containsKey("score")) {
                crashlytics.setCrashlyticsValue("LastScoreSubmittedValue", attrs.get("score"));
            }
        } else if ("GAME_LOAD_FAILED".equalsIgnoreCase(eventName)) {
            // A missing reason is written as "unknown", so the key does not keep an earlier
            // failure's reason.
            crashlytics.setCrashlyticsValue(
                "LastGameLoadFailureReason",
                (attrs != null && attrs.containsKey("reason")) ? attrs.get("reason") : "unknown"
            );
            crashlytics.setCrashlyticsValue("LastGameLoadFailureAt", isoNow());
        } else if (eventName.toUpperCase(Locale.US).startsWith("SYNC_")) {
            // Any SYNC_ event, in any case, updates both keys. For example, sync_started sets
            // LastSyncEventName to "sync_started".
            crashlytics.setCrashlyticsValue("LastSyncEventAt", isoNow());
            crashlytics.setCrashlyticsValue("LastSyncEventName", eventName);
        }
    }

    // ---- Datadog sink ----

    private static void emitToDatadog(String eventName, Map<String, String> attrs, Severity severity) {
        // Datadog gets the Object-typed envelope without a severity key. Severity only picks error
        // versus action.
        final Map<String, Object> envelope = envelope(eventName, attrs);
        if (severity == Severity.ERROR) {
            // Errors are reported as RUM errors.
            GlobalRumMonitor.get()
                .addError(eventName, RumErrorSource.SOURCE, null, envelope);
        } else {
            // Everything else is reported as a custom RUM action.
            GlobalRumMonitor.get().addAction(RumActionType.CUSTOM, eventName, envelope);
        }
    }

    // ---- event_ingestion sink ----

    private static void emitToEventIngestion(String eventName, Map<String, String> attrs, Severity severity) {
        final EventIngestionService eventService = LanravoApplicationDelegate.getEventIngestionService();
        if (eventService == null) {
            // No event ingestion service available; nothing to forward.
            // Drop silently.
            return;
        }
        eventService.sendEvent(
            eventName,
            envelopeStrings(eventName, attrs, severity),
            null,
            shouldAttachTournamentInfoForEvent(eventName)
        );
    }

    // ---- Helpers ----

    private static Map<String, Object> envelope(String eventName, Map<String, String> attrs) {
        // Reserved lanravo_* keys are written after the caller's attributes, so an attribute with
        // the same name is overwritten.
        final Map<String, Object> out = new HashMap<>();
        if (attrs != null) {
            out.putAll(attrs);
        }
        out.put("lanravo_event_source", "unity");
        out.put("lanravo_event_name", eventName);
        out.put("lanravo_sdk_version", safeSdkVersion());
        out.put("lanravo_integration_mode", "unity");
        return out;
    }

    private static Map<String, String> envelopeStrings(String eventName, Map<String, String> attrs, Severity severity) {
        final Map<String, String> out = new HashMap<>();
        if (attrs != null) {
            out.putAll(attrs);
        }
        // Same reserved keys as envelope, plus "severity" in lower case (WARN becomes "warn"). All
        // of them override caller keys of the same name.
        out.put("lanravo_event_source", "unity");
        out.put("lanravo_event_name", eventName);
        out.put("lanravo_sdk_version", safeSdkVersion());
        out.put("lanravo_integration_mode", "unity");
        out.put("severity", severity.name().toLowerCase(Locale.US));
        return out;
    }

    private static String formatAttrsForLog(Map<String, String> attrs) {
        // Example: {score=10, mode=duel} becomes " {score=10, mode=duel}", with a leading space
        // and in HashMap order. Null or empty gives "".
        if (attrs == null || attrs.isEmpty()) return "";
        final StringBuilder sb = new StringBuilder(" {");
        boolean first = true;
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            if (!first) sb.append(", ");
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        sb.append('}');
        return sb.toString();
    }

    private static String isoNow() {
        // Output is UTC with millisecond precision and a literal Z suffix. A new formatter per
        // call means no SimpleDateFormat instance is shared, since that class is not thread-safe.
        final DateFormat fmt = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    private static String safeSdkVersion() {
        // Catches Throwable so a failing version lookup cannot abort the envelope, and reports
        // "unknown" instead.
        try {
            return Lanravo.SDKVersionShort();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Prefix checks ignore case. MATCH_START and match_start attach tournament info; UI_TAP does
     * not.
     */
    private static boolean shouldAttachTournamentInfoForEvent(String eventName) {
        eventName = eventName.toUpperCase(Locale.US);
        if ("UNITY_LOG".equals(eventName)) return false;
        if (eventName.startsWith("GAME_")) return true;
        if (eventName.startsWith("MATCH_")) return true;
        if (eventName.startsWith("SYNC_")) return true;
        if (eventName.startsWith("PROGRESSION_")) return true;
        if (eventName.startsWith("LANRAVO_")) return true;
        return false;
    }

    // ---- Public record() entry point ----

    /**
     * Fan out one Unity-side event. Runs asynchronously on a single-thread
     * executor. No-op when the master switch is disabled, no sink is
     * active, or the event name appears in the deny-list.
     */
    public static void record(String eventName, Map<String, String> attrs, Severity severity) {
        // All filters run on the caller thread, so the sink set is fixed when the event is
        // recorded. A later config change does not affect events already queued.
        if (eventName == null || eventName.isEmpty()) return;
        if (!UnityTelemetrySettings.isUnityTelemetryEnabled()) return;
        if (UnityTelemetrySettings.isEventNameDisabled(eventName)) return;
        final Set<String> sinks = UnityTelemetrySettings.activeSinks();
        if (sinks.isEmpty()) return;
        // Copy attrs before hand-off so the caller can mutate after we return.
        final Map<String, String> attrsCopy = (attrs == null) ? null : new HashMap<>(attrs);
        sExecutor.execute(() -> fanOutOnWorker(eventName, attrsCopy, severity, sinks));
    }

    /** Convenience overload taking JSON-encoded attributes and a severity string. */
    public static void recordJson(String eventName, String attrsJson, String severityStr) {
        // Malformed JSON gives null attributes, but the event is still recorded. An unknown
        // severity string falls back to INFO.
        record(eventName, parseJsonAttrs(attrsJson), severityFromString(severityStr));
    }

    /**
     * Sinks run in a fixed order: datadog, crashlytics, event_ingestion. Each one catches
     * Throwable, so one failing sink never skips the next.
     */
    private static void fanOutOnWorker(String eventName, Map<String, String> attrs, Severity severity, Set<String> sinks) {
        if (sinks.contains(UnityTelemetrySettings.SINK_DATADOG)) {
            try {
                emitToDatadog(eventName, attrs, severity);
            } catch (Throwable t) {
                // Per-sink independence: any branch can throw without
                // taking down other branches.
                ContraUtils.log(TAG, "w", "datadog branch threw: " + t.getMessage());
            }
        }
        if (sinks.contains(UnityTelemetrySettings.SINK_CRASHLYTICS)) {
            try {
                emitToCrashlytics(eventName, attrs, severity);
            } catch (Throwable t) {
                ContraUtils.log(TAG, "w", "crashlytics branch threw: " + t.getMessage());
            }
        }
        if (sinks.contains(UnityTelemetrySettings.SINK_EVENT_INGESTION)) {
            try {
                emitToEventIngestion(eventName, attrs, severity);
            } catch (Throwable t) {
                ContraUtils.log(TAG, "w", "event_ingestion branch threw: " + t.getMessage());
            }
        }
    }

    // ---- JSON parsing ----

    private static Map<String, String> parseJsonAttrs(String attrsJson) {
        if (attrsJson == null || attrsJson.isEmpty()) return null;
        try {
            final JSONObject obj = new JSONObject(attrsJson);
            final Map<String, String> out = new HashMap<>();
            final Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final Object value = obj.opt(key);
                // Non-string values are stored through toString(). The number 3 becomes "3", and a
                // nested object becomes its JSON text.
                out.put(key, (value == null || value == JSONObject.NULL) ? "" : value.toString());
            }
            return out;
        } catch (JSONException e) {
            ContraUtils.log(TAG, "w", "Failed to parse attrs JSON: " + e.getMessage());
            return null;
        }
    }

    private static Severity severityFromString(String severityStr) {
        // Matching ignores case: "ERROR" and "Error" map to ERROR. "warning" or any other value
        // maps to INFO.
        if (severityStr == null) return Severity.INFO;
        final String s = severityStr.toLowerCase(Locale.US);
        if (s.equals("error")) return Severity.ERROR;
        if (s.equals("warn")) return Severity.WARN;
        return Severity.INFO;
    }
}
