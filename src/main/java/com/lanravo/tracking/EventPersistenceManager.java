package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.util.ContraUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles persistence of pending events and failed batches to disk.
 * Uses JSON file storage.
 */
public class EventPersistenceManager {
    
    private static final String TAG = "EventPersistenceManager";
    
    private static final String PENDING_EVENTS_FILE = "event_ingestion_pending_events.json";
    private static final String FAILED_BATCHES_FILE = "event_ingestion_failed_batches.json";
    
    private final Context mContext;
    /**
     * Batches whose stored retryCount is at or above this value are reported as failed instead of
     * being retried.
     */
    private final int mMaxRetryAttempts;
    
    public EventPersistenceManager(Context context, int maxRetryAttempts) {
        mContext = context;
        mMaxRetryAttempts = maxRetryAttempts;
    }
    
    /**
     * Get the file for failed batches.
     */
    private File getFailedBatchesFile() {
        return new File(mContext.getFilesDir(), FAILED_BATCHES_FILE);
    }
    
    /**
     * Get the file for pending events.
     */
    private File getPendingEventsFile() {
        return new File(mContext.getFilesDir(), PENDING_EVENTS_FILE);
    }

    /**
     * Load persisted events from JSON file.
     * Returns an empty map if no events are found or loading fails.
     *
     * @return Map of event_id -> JSONObject
     */
    public Map<String, JSONObject> loadPersistedEvents() {
        Map<String, JSONObject> events = new HashMap<>();
        File eventsFile = getPendingEventsFile();

        if (!eventsFile.exists()) {
            return events;
        }

        try {
            // Read the entire JSON file
            byte[] data = new byte[(int) eventsFile.length()];
            try (FileInputStream fis = new FileInputStream(eventsFile)) {
                fis.read(data);
            }
            String jsonString = new String(data, StandardCharsets.UTF_8);

            JSONObject jsonRoot = new JSONObject(jsonString);

            // Parse each event from the JSON object
            Iterator<String> keys = jsonRoot.keys();
            while (keys.hasNext()) {
                String eventId = keys.next();
                // If any value is not a JSON object, this throws, the whole load fails, and the
                // file is deleted, losing every pending event.
                JSONObject eventJson = jsonRoot.getJSONObject(eventId);

                // Ensure numeric fields are stored as numbers (not strings)
                if (eventJson.has("event_timestamp")) {
                    Object timestamp = eventJson.get("event_timestamp");
                    if (timestamp instanceof String) {
                        try {
                            eventJson.put("event_timestamp", Long.parseLong((String) timestamp));
                        } catch (NumberFormatException e) {
                            // Keep original value if parsing fails
                        }
                    } else if (!(timestamp instanceof Number)) {
                        // Remove invalid timestamp
                        eventJson.remove("event_timestamp");
                    }
                }

                if (eventJson.has("arrival_timestamp")) {
                    Object timestamp = eventJson.get("arrival_timestamp");
                    if (timestamp instanceof String) {
                        try {
                            eventJson.put("arrival_timestamp", Long.parseLong((String) timestamp));
                        } catch (NumberFormatException e) {
                            // Keep original value if parsing fails
                        }
                    } else if (!(timestamp instanceof Number)) {
                        // Remove invalid timestamp
                        eventJson.remove("arrival_timestamp");
                    }
                }

                // Also handle session start_timestamp if it exists
                if (eventJson.has("session") && eventJson.get("session") instanceof JSONObject) {
                    JSONObject session = eventJson.getJSONObject("session");
                    if (session.has("start_timestamp")) {
                        Object timestamp = session.get("start_timestamp");
                        if (timestamp instanceof String) {
                            try {
                                session.put("start_timestamp", Long.parseLong((String) timestamp));
                            } catch (NumberFormatException e) {
                                // Keep original value if parsing fails
                            }
                        } else if (!(timestamp instanceof Number)) {
                            // Remove invalid timestamp
                            session.remove("start_timestamp");
                        }
                    }
                }

                events.put(eventId, eventJson);
            }

            ContraUtils.log(TAG, "i", "Loaded " + events.size() + " persisted events from disk");
            return events;
            
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Failed to load persisted events: " + e.getMessage());
            // If loading fails, delete the file to prevent repeated failures
            eventsFile.delete();
            return new HashMap<>();
        }
    }
    
    /**
     * Persist events to JSON file.
     * Overwrites the previous state.
     *
     * @param events Map of event_id -> JSONObject to persist
     */
    public void persistEventsToDisk(Map<String, JSONObject> events) {
        File eventsFile = getPendingEventsFile();

        // An empty map deletes the file, so the next load returns an empty map instead of stale
        // events.
        if (events.isEmpty()) {
            // No events to persist, delete the file if it exists
            if (eventsFile.exists()) {
                eventsFile.delete();
            }
            return;
        }

        // The file is fully rewritten each call, because FileOutputStream truncates it. Callers
        // must pass the complete pending set, not a delta.
        try {
            // Create a JSON object to store all events
            JSONObject jsonRoot = new JSONObject();

            // Add each event to the JSON object
            for (Map.Entry<String, JSONObject> entry : events.entrySet()) {
                jsonRoot.put(entry.getKey(), entry.getValue());
            }

            // Write JSON to file
            String jsonString = jsonRoot.toString();
            try (FileOutputStream fos = new FileOutputStream(eventsFile)) {
                fos.write(jsonString.getBytes(StandardCharsets.UTF_8));
            }

            ContraUtils.log(TAG, "i", "Events saved to JSON file: " + eventsFile.getAbsolutePath());

        } catch (Exception e) {
            // A failure is only logged. The caller is not told.
            ContraUtils.log(TAG, "e", "Failed to persist events to disk: " + e.getMessage());
        }
    }
    
    /**
     * Callback interface for retry operations.
     */
    public interface RetryCallback {
        /**
         * When a callback is given, it is invoked exactly once, synchronously, with two non-null
         * maps, on every path through retryFailedBatches.
         */
        void onComplete(Map<String, JSONObject> retriedEvents, Map<String, JSONObject> failedAfterMaxRetries);
    }
    
    /**
     * Retry failed batches by loading them from disk and separating them into:
     * - retriedEvents: events to add back to pending queue for retry
     * - failedAfterMaxRetries: events that have exceeded max retry attempts
     * 
     * Also handles file deletion.
     * 
     * @param callback Callback to receive the separated retry results
     */
    public void retryFailedBatches(RetryCallback callback) {
        File failedBatchesFile = getFailedBatchesFile();
        
        if (!failedBatchesFile.exists()) {
            if (callback != null) {
                callback.onComplete(new HashMap<>(), new HashMap<>());
            }
            return;
        }
        
        boolean calledBack = false;
        try {
            byte[] data = new byte[(int) failedBatchesFile.length()];
            try (FileInputStream fis = new FileInputStream(failedBatchesFile)) {
                fis.read(data);
            }
            String jsonString = new String(data, StandardCharsets.UTF_8);

            JSONArray failedBatchesArray = new JSONArray(jsonString);
            Map<String, JSONObject> retriedEvents = new HashMap<>();
            Map<String, JSONObject> failedAfterMaxRetries = new HashMap<>();
            
            // Extract events from each failed batch with retry count
            for (int i = 0; i < failedBatchesArray.length(); i++) {
                JSONObject failedBatch = failedBatchesArray.getJSONObject(i);
                // A missing retryCount counts as 0. With a maximum of 3, counts 0 to 2 are retried
                // and counts 3 and above are reported as failed.
                int retryCount = failedBatch.optInt("retryCount", 0);
                // An entry without a "batch" object is skipped without notice.
                JSONObject batchData = failedBatch.optJSONObject("batch");

                if (batchData != null) {
                    // Check if we've exceeded max retries
                    if (retryCount >= mMaxRetryAttempts) {
                        // Batch has failed too many times - add to failedAfterMaxRetries
                        Iterator<String> eventKeys = batchData.keys();
                        while (eventKeys.hasNext()) {
                            String eventId = eventKeys.next();
                            JSONObject event = batchData.getJSONObject(eventId);
                            // The maps are keyed by event id, so an id seen in several batches
                            // keeps the last one. The same id can also end up in both maps.
                            failedAfterMaxRetries.put(eventId, event);
                        }
                    } else {
                        // Batch can still be retried - add to retriedEvents
                        Iterator<String> eventKeys = batchData.keys();
                        while (eventKeys.hasNext()) {
                            String eventId = eventKeys.next();
                            JSONObject event = batchData.getJSONObject(eventId);
                            retriedEvents.put(eventId, event);
                        }
                    }
                }
            }
            
            // Delete the failed batches file after processing all batches
            failedBatchesFile.delete();
            
            if (callback != null) {
                calledBack = true;
                callback.onComplete(retriedEvents, failedAfterMaxRetries);
            }
            
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Failed to retry failed batches: " + e.getMessage());
            // Delete the file to prevent repeated failures
            failedBatchesFile.delete();
            if (callback != null && !calledBack) {
                callback.onComplete(new HashMap<>(), new HashMap<>());
            }
        }
    }
}
