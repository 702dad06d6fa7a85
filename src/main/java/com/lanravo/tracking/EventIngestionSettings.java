package com.lanravo.tracking;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

/**
 * Manages event ingestion configuration settings from PreferencesManager.settings.
 * This class reads configuration values from the settings map.
 * If settings values are missing or invalid, falls back to DEFAULT_* values defined here.
 */
public class EventIngestionSettings {
    
    /**
     * Settings values are read as Strings. The interval and retry-delay values are given in
     * seconds, and their getters convert them to milliseconds.
     */
    private static final String TAG = "EventIngestionSettings";
    
    // Settings keys
    private static final String EVENT_INGESTION_BATCH_INTERVAL_KEY = "analytics.event.ingestion.batch.interval.seconds";
    private static final String EVENT_INGESTION_BATCH_SIZE_KEY = "analytics.event.ingestion.batch.size";
    private static final String EVENT_INGESTION_MAX_RETRY_ATTEMPTS_KEY = "analytics.event.ingestion.max.retry.attempts";
    private static final String EVENT_INGESTION_RETRY_DELAY_SECONDS_KEY = "analytics.event.ingestion.retry.delay.seconds";
    private static final String EVENT_INGESTION_ENABLED_KEY = "analytics.event.ingestion.enabled";
    
    // Default fallback values (used when settings values are missing or invalid)
    private static final long DEFAULT_BATCH_INTERVAL_MS = 10000; // 10 seconds
    private static final int DEFAULT_BATCH_SIZE = 5;
    private static final int DEFAULT_MAX_RETRY_ATTEMPTS = 3;
    private static final long DEFAULT_RETRY_DELAY_MS = 5000; // 5 seconds
    
    private final PreferencesManager.LanravoManager mLanravoPreferencesManager;
    
    public EventIngestionSettings(PreferencesManager.LanravoManager lanravoPreferencesManager) {
        mLanravoPreferencesManager = lanravoPreferencesManager;
    }
    
    /**
     * Get batch interval in milliseconds (converted from seconds).
     * Default: 10 seconds (10000ms) if not set or invalid.
     *
     * @return batch interval in milliseconds
     */
    public long getBatchIntervalMs() {
        try {
            String intervalStr = mLanravoPreferencesManager.getSettings().get(EVENT_INGESTION_BATCH_INTERVAL_KEY);
            if (intervalStr != null && !intervalStr.isEmpty()) {
                // Fractional seconds are accepted. For example, "0.5" gives 500 ms, and "1.2345"
                // truncates to 1234 ms. Zero, negative values and "NaN" fail the > 0 test and fall
                // back to the default. "Infinity" passes, and the long cast clamps it to
                // Long.MAX_VALUE.
                double intervalSeconds = Double.parseDouble(intervalStr);
                if (intervalSeconds > 0) {
                    long intervalMs = (long)(intervalSeconds * 1000);
                    ContraUtils.log(TAG, "d", "Batch interval from settings: " + intervalSeconds + " seconds (" + intervalMs + " ms)");
                    return intervalMs;
                } else {
                    ContraUtils.log(TAG, "w", "Invalid batch interval in settings (must be > 0): " + intervalStr);
                }
            }
        } catch (NumberFormatException e) {
            ContraUtils.log(TAG, "w", "Invalid batch interval in settings: " + e.getMessage());
        }
        ContraUtils.log(TAG, "d", "Using default batch interval: " + DEFAULT_BATCH_INTERVAL_MS + " ms");
        return DEFAULT_BATCH_INTERVAL_MS;
    }
    
    /**
     * Get minimum batch size (number of events).
     * Default: 5 events if not set or invalid.
     * 
     * @return batch size
     */
    public int getBatchSize() {
        try {
            String sizeStr = mLanravoPreferencesManager.getSettings().get(EVENT_INGESTION_BATCH_SIZE_KEY);
            if (sizeStr != null && !sizeStr.isEmpty()) {
                // Only whole numbers parse. "5.0", or a value outside the int range, throws
                // NumberFormatException and falls back to the default of 5.
                int batchSize = Integer.parseInt(sizeStr);
                if (batchSize > 0) {
                    ContraUtils.log(TAG, "d", "Batch size from settings: " + batchSize);
                    return batchSize;
                } else {
                    ContraUtils.log(TAG, "w", "Invalid batch size in settings (must be > 0): " + sizeStr);
                }
            }
        } catch (NumberFormatException e) {
            ContraUtils.log(TAG, "w", "Invalid batch size in settings: " + e.getMessage());
        }
        ContraUtils.log(TAG, "d", "Using default batch size: " + DEFAULT_BATCH_SIZE);
        return DEFAULT_BATCH_SIZE;
    }
    
    /**
     * Get maximum retry attempts for failed batches.
     * Default: 3 attempts if not set or invalid.
     * 
     * @return maximum retry attempts
     */
    public int getMaxRetryAttempts() {
        try {
            String retryAttemptsStr = mLanravoPreferencesManager.getSettings().get(EVENT_INGESTION_MAX_RETRY_ATTEMPTS_KEY);
            if (retryAttemptsStr != null && !retryAttemptsStr.isEmpty()) {
                int maxRetryAttempts = Integer.parseInt(retryAttemptsStr);
                // Zero and negative values fall back to the default. Unlike the other getters,
                // this path logs nothing unless parsing fails.
                if (maxRetryAttempts > 0) {
                    return maxRetryAttempts;
                }
            }
        } catch (NumberFormatException e) {
            ContraUtils.log(TAG, "w", "Invalid max retry attempts in settings: " + e.getMessage());
        }
        return DEFAULT_MAX_RETRY_ATTEMPTS;
    }
    
    /**
     * Get retry delay in milliseconds.
     * Default: 5 seconds (5000ms) if not set or invalid.
     * 
     * @return retry delay in milliseconds
     */
    public long getRetryDelayMs() {
        try {
            String retryDelayStr = mLanravoPreferencesManager.getSettings().get(EVENT_INGESTION_RETRY_DELAY_SECONDS_KEY);
            if (retryDelayStr != null && !retryDelayStr.isEmpty()) {
                double retryDelaySeconds = Double.parseDouble(retryDelayStr);
                if (retryDelaySeconds > 0) {
                    // For example, "2.5" becomes 2500 ms. The same > 0 and NaN rules as
                    // getBatchIntervalMs apply.
                    return (long)(retryDelaySeconds * 1000);
                }
            }
        } catch (NumberFormatException e) {
            ContraUtils.log(TAG, "w", "Invalid retry delay in settings: " + e.getMessage());
        }
        return DEFAULT_RETRY_DELAY_MS;
    }
    
    /**
     * Check if event ingestion is enabled.
     * Default: true if not set or invalid.
     * 
     * @return true if event ingestion is enabled
     */
    public boolean isEventIngestionEnabled() {
        try {
            String enabledStr = mLanravoPreferencesManager.getSettings().get(EVENT_INGESTION_ENABLED_KEY);
            if (enabledStr != null && !enabledStr.isEmpty()) {
                // Boolean.parseBoolean is true only for "true", in any case. Any other non-empty
                // value, such as "yes" or "1", disables ingestion. Only a missing or empty value
                // keeps the default of enabled.
                return Boolean.parseBoolean(enabledStr);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Invalid event ingestion enabled setting: " + e.getMessage());
        }
        // Default to enabled
        return true;
    }
}
