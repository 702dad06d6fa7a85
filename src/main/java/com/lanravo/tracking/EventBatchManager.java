package com.lanravo.tracking;

import android.os.Handler;
import android.os.HandlerThread;

import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Manages event batching, timers, and batch sending operations.
 */
public class EventBatchManager {
    /**
     * Holds the settings read for batch size, interval and retry limits each time they are needed,
     * so changes in the settings object take effect on the next send.
     */
    private static final String TAG = "EventBatchManager";

    private final EventIngestionSettings mSettings;
    
    // Dedicated background thread for handler operations (timers, batch scheduling)
    private final HandlerThread mHandlerThread;
    /**
     * Timers and retries posted here run one at a time on the dedicated thread, not on the thread
     * that called in.
     */
    private final Handler mBatchHandler;
    
    // Event batching with thread-safe collection
    private final Map<String, JSONObject> mEventBatch = new ConcurrentHashMap<>();
    
    // Scheduled batch runnable (tracked so we can cancel it)
    private Runnable mBatchRunnable;
    
    // Batch concurrency control
    private volatile boolean mIsSendingBatch = false;
    
    // Callback for batch sending
    private BatchSendCallback mCallback;

    public EventBatchManager(EventIngestionSettings settings) {
        this.mSettings = settings;
        
        // Create dedicated background thread for handler operations (timers, batch scheduling)
        // HandlerThread ensures serial execution on a background thread
        mHandlerThread = new HandlerThread("EventIngestionBatchThread");
        mHandlerThread.start();
        // The thread must be started first, because getLooper() waits until the started thread has
        // created its looper.
        mBatchHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Callback interface for batch operations.
     */
    public interface BatchSendCallback {
        /**
         * Called when a batch should be sent.
         * @param events the events to send
         * @param onResult callback to notify when send completes
         */
        void onSendBatch(Map<String, JSONObject> events, SendResultCallback onResult);
        
        /**
         * Called when events are missed after max retries.
         * @param failedEvents the events that failed to send
         */
        void onSendEventsMissed(Map<String, JSONObject> failedEvents);
    }

    /**
     * Callback for sending results.
     */
    public interface SendResultCallback {
        void onResult(boolean success);
    }

    /**
     * Set the callback for batch operations.
     */
    public void setCallback(BatchSendCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Add an event to the batch.
     */
    public void addEvent(JSONObject eventData, String eventId) {
        // Ids are map keys, so adding an existing id replaces its data and does not create a
        // second entry.
        mEventBatch.put(eventId, eventData);
    }

    /**
     * Add multiple events to the batch.
     */
    public void addEvents(Map<String, JSONObject> events) {
        // Same replace-by-id rule as addEvent, applied to each entry.
        mEventBatch.putAll(events);
    }

    /**
     * Get the current batch size.
     */
    public int getCurrentBatchSize() {
        return mEventBatch.size();
    }

    /**
     * Get a copy of the current batch.
     */
    public Map<String, JSONObject> getCurrentBatch() {
        // A snapshot copy: events added or removed later do not show up in the returned map.
        return new HashMap<>(mEventBatch);
    }

    /**
     * Remove events from the batch by their IDs.
     */
    public void removeEventsFromBatch(List<String> eventIds) {
        // Takes the same lock as the selection step in sendBatchWithRetry, so removals cannot run
        // in the middle of choosing a batch.
        synchronized (mEventBatch) {
            for (String eventId : eventIds) {
                mEventBatch.remove(eventId);
            }
        }
    }

    /**
     * Schedule the batch timer to send events after the configured interval.
     */
    public void scheduleBatchTimer() {
        // Only schedule if not already scheduled
        if (mBatchRunnable != null) {
            // At most one timer is pending. A second call keeps the first deadline instead of
            // pushing it back.
            return;
        }
        
        mBatchRunnable = () -> {
            sendBatch();
            // Cleared so the next scheduleBatchTimer call can post a fresh timer.
            // sendBatchWithRetry may already have cleared it while cancelling.
            mBatchRunnable = null; // Clear after execution
        };
        long intervalDelay = mSettings.getBatchIntervalMs();
        mBatchHandler.postDelayed(mBatchRunnable, intervalDelay);
    }

    /**
     * Send the current batch immediately (with retry support).
     */
    public void sendBatch() {
        // Attempt 0 marks a new send, which is skipped while another send is in flight. Retries
        // pass higher numbers and get past that check.
        sendBatchWithRetry(0);
    }

    /**
     * Send batch with retry support.
     */
    private void sendBatchWithRetry(int attempt) {
        // Clearing the flag here lets a retry that finds the batch already drained end the cycle
        // without leaving sending stuck on.
        if (mEventBatch.isEmpty()) {
            // Empty batch - reset flag and exit
            mIsSendingBatch = false;
            return;
        }
        
        synchronized (this) {
            if (mIsSendingBatch && attempt == 0) {
                ContraUtils.log(TAG, "d", "Batch send already in progress, skipping");
                return;
            }
        
            // Mark as sending (set flag for initial attempt or retry)
            mIsSendingBatch = true;
        }
        
        int batchSizeLimit = mSettings.getBatchSize();
        
        // Create a copy of the batch to send (up to batch size limit)
        Map<String, JSONObject> batchToSend = new HashMap<>();
        synchronized (mEventBatch) {
            // Get events sorted by ID for consistent ordering
            List<String> allEventIds = new ArrayList<>(mEventBatch.keySet());
            // Events are chosen in id order, not arrival order. With random UUID ids, that order
            // has nothing to do with when events were added.
            Collections.sort(allEventIds);
            
            // Example: 250 queued with a limit of 100 sends the first 100 ids. The other 150 stay
            // for sendNextBatchIfNeeded.
            int eventCount = Math.min(allEventIds.size(), batchSizeLimit);
            for (int i = 0; i < eventCount; i++) {
                String eventId = allEventIds.get(i);
                batchToSend.put(eventId, mEventBatch.get(eventId));
            }
        }
        
        // Cancel any scheduled timer since we're sending now
        if (mBatchRunnable != null) {
            // A send now replaces the pending timer, so the same events are not sent a second time
            // when it fires.
            mBatchHandler.removeCallbacks(mBatchRunnable);
            mBatchRunnable = null;
        }
        
        if (mCallback != null) {
            // Sent events stay in the map until the result arrives, so a failure leaves them in
            // place for the retry.
            mCallback.onSendBatch(batchToSend, (success) -> {
                if (success) {
                    // Success: remove events from batch
                    List<String> eventIds = new ArrayList<>(batchToSend.keySet());
                    removeEventsFromBatch(eventIds);
                    // Reset sending flag and process next batch if needed
                    mIsSendingBatch = false;
                    sendNextBatchIfNeeded();
                } else {
                    // Failure: check if we should retry
                    int maxRetries = mSettings.getMaxRetryAttempts();
                    // attempt starts at 0, so with maxRetries 3 there are up to four sends:
                    // attempts 0, 1, 2 and 3.
                    if (attempt < maxRetries) {
                        ContraUtils.log(TAG, "d", "Batch send failed, retrying (attempt " + (attempt + 1) + "/" + maxRetries + ")");
                        // Keep flag set during the retry delay; the retry passes attempt > 0 and proceeds
                        mIsSendingBatch = true;
                        // Schedule retry after delay
                        long retryDelay = mSettings.getRetryDelayMs();
                        mBatchHandler.postDelayed(() -> {
                            // The retry picks the batch again, so it can contain different events
                            // if new ones with lower ids arrived in the meantime.
                            sendBatchWithRetry(attempt + 1);
                        }, retryDelay);
                    } else {
                        // Max retries exceeded: send EVENTS_MISSED and drop events
                        ContraUtils.log(TAG, "e", "Batch send failed after " + maxRetries + " retries, sending events missed event");
                        if (mCallback != null) {
                            // Reported as missed, then removed below, so these events are not
                            // attempted again.
                            mCallback.onSendEventsMissed(batchToSend);
                        }
                        // Remove events from batch (drop them)
                        List<String> eventIds = new ArrayList<>(batchToSend.keySet());
                        removeEventsFromBatch(eventIds);
                        // Reset sending flag and process next batch if needed
                        mIsSendingBatch = false;
                        sendNextBatchIfNeeded();
                    }
                }
            });
        }
    }

    /**
     * Check if there are remaining events and schedule/send next batch if needed.
     */
    private void sendNextBatchIfNeeded() {
        if (mEventBatch.isEmpty()) {
            return; // No remaining events
        }
        
        int remainingCount = mEventBatch.size();
        int batchSizeLimit = mSettings.getBatchSize();
        
        ContraUtils.log(TAG, "d", "Batch processed, " + remainingCount + " events remaining");
        
        // Example: with a limit of 100, 100 or more remaining sends at once. 40 remaining waits
        // for the interval timer.
        if (remainingCount >= batchSizeLimit) {
            // Send immediately if we have enough for a full batch
            sendBatch();
        } else {
            // Schedule timer for remaining events
            scheduleBatchTimer();
        }
    }

    /**
     * Handle app entering background - send pending batch.
     */
    public void applicationDidEnterBackground() {
        ContraUtils.log(TAG, "d", "App moved to background, sending pending events");
        sendBatch();
    }

    /**
     * Shutdown the batch manager and clean up resources.
     */
    public void shutdown() {
        if (mHandlerThread != null) {
            // Clean up HandlerThread
            mHandlerThread.quitSafely();
        }
    }
}
