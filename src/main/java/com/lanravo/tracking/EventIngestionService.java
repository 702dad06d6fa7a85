package com.lanravo.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Service that batches events and sends them to the event ingestion endpoint.
 */
@Singleton
public class EventIngestionService implements Application.ActivityLifecycleCallbacks, 
        EventBatchManager.BatchSendCallback {
    private static final String TAG = "EventIngestionService";
    
    // Common constants
    private static final String HAS_SENT_APP_INSTALLED_EVENT_KEY = "SKZ_HAS_SENT_APP_INSTALLED_EVENT";
    /**
     * Applied separately to connect, read and write, 30 seconds each.
     */
    private static final int HTTP_TIMEOUT_MS = 30000;
    /**
     * Also acts as a marker. While the endpoint field holds exactly this path, the full URL is
     * built from the analytics base URL.
     */
    private static final String INGESTION_PATH = "/v1/events/ingest";
    
    // Injected dependencies
    private Context mContext;
    private LocationUtils mLocation;
    private PreferencesManager.LanravoManager mLanravoPreferencesManager;
    private PreferencesManager.UserManager mUserPreferencesManager;
    private DeviceUtils mDeviceUtils;
    
    // Configuration
    private EventIngestionSettings mSettings;
    /**
     * Holds INGESTION_PATH until setIngestionEndpointURL stores something else.
     */
    private String mIngestionEndpointURL;
    
    // Component managers
    private EventPayloadBuilder mPayloadBuilder;
    private EventPersistenceManager mPersistenceManager;
    private EventBatchManager mBatchManager;
    
    // Background executor for payload building, persistence and HTTP requests
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    
    // Batch concurrency control
    private volatile boolean mIsSendingBatch = false;
    
    // App lifecycle tracking
    private long mSessionStartTime = System.currentTimeMillis();
    /**
     * Limits APP_LAUNCHED to one event per service instance.
     */
    private boolean mHasTrackedAppLaunchedThisSession = false;
    /**
     * Counts onActivityStarted calls, whatever the name says. It is compared with
     * mStoppedActivities to detect going to the background.
     */
    private int mResumedActivities = 0;
    private int mStoppedActivities = 0;

    /**
     * Injected constructor for EventIngestionService.
     */
    @Inject
    public EventIngestionService(Context context, LocationUtils location, 
                                  PreferencesManager.LanravoManager lanravoPreferencesManager,
                                  PreferencesManager.UserManager userPreferencesManager,
                                  DeviceUtils deviceUtils) {
        // Keeps the application context rather than the caller's, so a long-lived singleton does
        // not hold on to an Activity.
        this.mContext = context.getApplicationContext();
        this.mLocation = location;
        this.mLanravoPreferencesManager = lanravoPreferencesManager;
        this.mUserPreferencesManager = userPreferencesManager;
        this.mDeviceUtils = deviceUtils;
        
        // Set default ingestion endpoint path - will be combined with analytics base URL when endpoint is needed
        this.mIngestionEndpointURL = INGESTION_PATH;
        
        // Initialize settings from client properties
        this.mSettings = new EventIngestionSettings(mLanravoPreferencesManager);
        
        // Initialize component managers
        this.mPayloadBuilder = new EventPayloadBuilder(mContext, mLocation, 
            mLanravoPreferencesManager, mUserPreferencesManager, mDeviceUtils, mSessionStartTime);
        // Uses the same retry limit as the batch manager, through the shared settings.
        this.mPersistenceManager = new EventPersistenceManager(mContext, 
            mSettings.getMaxRetryAttempts());
        this.mBatchManager = new EventBatchManager(mSettings);
        
        // Set callback for batch manager
        mBatchManager.setCallback(this);
        
        // Log where events are being saved
        ContraUtils.log(TAG, "i", "Events will be saved to JSON file: " + mContext.getFilesDir().getAbsolutePath());
        
        // Register for app lifecycle notifications
        if (mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(this);
        }
        
        // The single-thread executor runs tasks in submission order. Restored and retried events
        // therefore enter the batch before payloads for the tracking calls below are built.
        loadPersistedEvents();
        
        // Retry any failed batches that were previously saved
        retryFailedBatches();
        
        // Send APP_INSTALLED event if it hasn't been sent before
        trackAppInstalled();
        
        // Send APP_LAUNCHED event when SDK is first initialized
        trackAppLaunched();
    }
    
    /**
     * Get the singleton instance of EventIngestionService.
     */
    private static EventIngestionService getInstance() {
        return LanravoApplicationDelegate.getEventIngestionService();
    }
    
    /**
     * Get ISO8601 formatted app install date.
     */
    private String getAppInstallDate() {
        // Returns null on any failure. APP_INSTALLED then falls back to the current time, and
        // APP_LAUNCHED leaves the field out.
        try {
            long installTime = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
            // A new formatter is made per call because SimpleDateFormat instances are not shared
            // here. For example, 0 ms formats as 1970-01-01T00:00:00.000Z.
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return iso8601Format.format(new Date(installTime));
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Could not get app install date: " + e.getMessage());
            return null;
        }
    }

    /**
     * Load persisted events on background thread to avoid ANR.
     */
    private void loadPersistedEvents() {
        // Load persisted events to enqueue
        mExecutorService.execute(() -> {
            Map<String, JSONObject> persistedEvents = mPersistenceManager.loadPersistedEvents();
            
            // Nothing restored means no timer is started.
            if (!persistedEvents.isEmpty()) {
                mBatchManager.addEvents(persistedEvents);
                // Check if we should send immediately or schedule a batch
                int batchSizeLimit = mSettings.getBatchSize();
                if (mBatchManager.getCurrentBatchSize() >= batchSizeLimit) {
                    // If restored batch is large enough, send it immediately
                    mBatchManager.sendBatch();
                } else {
                    // Otherwise, schedule timer to send after delay
                    mBatchManager.scheduleBatchTimer();
                }
            }
        });
    }

    /**
     * Perform the actual HTTP request to send the event payload to the event ingestion service.
     */
    private boolean performHTTPRequest(JSONObject payload) {
        try {
            // Construct full ingestion URL from path and base URL only when needed
            String ingestionURL = mIngestionEndpointURL;
            // An explicit URL is used only if it is non-empty and differs from the path marker.
            // The base URL is joined directly, so it needs a trailing "/": a base of "api/" gives
            // "api/v1/events/ingest".
            if (ingestionURL == null || ingestionURL.isEmpty() || INGESTION_PATH.equals(ingestionURL)) {
                // If no explicit URL is set, construct from base URL + path
                String baseURL = mLanravoPreferencesManager.getAnalyticsBaseURL();
                if (baseURL != null && !baseURL.isEmpty()) {
                    ingestionURL = baseURL + "v1/events/ingest";
                } else {
                    ContraUtils.log(TAG, "e", "Analytics base URL not available for event ingestion");
                    // A missing base URL counts as a failed send, so the batch goes through the
                    // normal retry path.
                    return false;
                }
            }
            
            // Use the shared OkHttpClient from LanravoApplicationDelegate if available
            OkHttpClient existingClient = LanravoApplicationDelegate.getOkHttpClient();
            // newBuilder derives a per-request client that shares the base client's connection
            // pool and dispatcher, while adding an interceptor and this class's timeouts.
            OkHttpClient client = (existingClient != null) ? existingClient : new OkHttpClient();
            
            // Add LanravoInterceptor to the request client
            OkHttpClient reqClient = client.newBuilder()
                    .addInterceptor(new LanravoInterceptor.Creator().create())
                    .connectTimeout(HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
            
            // Create JSON request body
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String jsonString = payload.toString();
            RequestBody body = RequestBody.create(JSON, jsonString);
            
            // Log the request details
            ContraUtils.log(TAG, "d", "Sending event ingestion request - URL: " + ingestionURL);
            ContraUtils.log(TAG, "d", "Request payload size: " + jsonString.length() + " bytes");
            
            Request request = new Request.Builder()
                    .url(ingestionURL)
                    .post(body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            
            // try-with-resources closes the response so its connection is released on every return
            // path.
            try (Response response = reqClient.newCall(request).execute()) {
                int statusCode = response.code();
                // Only 2xx counts as success. Every other status returns false and leads to a
                // retry.
                boolean isSuccess = (statusCode >= 200 && statusCode < 300);
                
                if (isSuccess) {
                    ContraUtils.log(TAG, "i", "Event ingestion successful - Status: " + statusCode);
                } else {
                    // Log error response body for debugging
                    String errorBody = response.body() != null ? response.body().string() : "null";
                    ContraUtils.log(TAG, "e", "Event ingestion failed - Status: " + statusCode + ", Response: " + errorBody);
                }
                
                return isSuccess;
            }
        } catch (IOException e) {
            // Timeouts and connection failures arrive here as IOException and are reported as an
            // ordinary failed send.
            ContraUtils.log(TAG, "e", e, "Event ingestion HTTP error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Event ingestion error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Retry any failed batches from previous sessions.
     */
    private void retryFailedBatches() {
        mExecutorService.execute(() -> {
            // The persistence manager splits saved events into ones that can be resent and ones to
            // report as missed.
            mPersistenceManager.retryFailedBatches((batchEvents, failedEvents) -> {
                // Events that can still be sent go back into the batch
                if (!batchEvents.isEmpty()) {
                    mBatchManager.addEvents(batchEvents);
                }
                
                if (!failedEvents.isEmpty()) {
                    // Events that can no longer be sent are reported as missed
                    sendEventsMissedEvent(failedEvents);
                }
                
                // Persist changes to disk
                Map<String, JSONObject> currentBatch = mBatchManager.getCurrentBatch();
                // Rewrites the disk copy from the merged in-memory batch.
                mPersistenceManager.persistEventsToDisk(currentBatch);
                
                // Schedule batch timer if we have remaining events
                if (mBatchManager.getCurrentBatchSize() > 0) {
                    int batchSizeLimit = mSettings.getBatchSize();
                    if (mBatchManager.getCurrentBatchSize() >= batchSizeLimit) {
                        mBatchManager.sendBatch();
                    } else {
                        mBatchManager.scheduleBatchTimer();
                    }
                }
            });
        });
    }
    
    /**
     * Send an EVENTS_MISSED event via AWS Cognito to track dropped events.
     */
    private void sendEventsMissedEvent(Map<String, JSONObject> failedEvents) {
        // Any failure is logged and swallowed, so reporting missed events never throws into the
        // batch flow.
        try {
            // Create event key-values from failed events
            JSONObject resultArray = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : failedEvents.entrySet()) {
                // Each failed payload is stored under its event id. The whole object travels as
                // one string under "result".
                resultArray.put(entry.getKey(), entry.getValue());
            }
            
            Map<String, String> stringableVariables = new HashMap<>();
            stringableVariables.put("result", resultArray.toString());
            stringableVariables.put("failedEventCount", String.valueOf(failedEvents.size()));
            
            // Get CognitoTrackManager from LanravoApplicationDelegate to send EVENTS_MISSED directly
            CognitoTrackManager cognitoTrackManager = LanravoApplicationDelegate.getCognitoTrackManager();
            if (cognitoTrackManager != null) {
                // Goes straight to the tracker, because sendEvent discards EVENTS_MISSED.
                cognitoTrackManager.trackEvent("EVENTS_MISSED", stringableVariables, null, false);
                ContraUtils.log(TAG, "i", "Sent EVENTS_MISSED event to AWS Cognito for " + 
                    failedEvents.size() + " failed events");
            } else {
                ContraUtils.log(TAG, "w", "CognitoTrackManager not available, cannot send EVENTS_MISSED event");
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error sending events missed event: " + e.getMessage());
        }
    }

    /**
     * Set the event ingestion endpoint URL.
     * 
     * @param endpointURL The URL where events should be sent
     */
    public static void setIngestionEndpointURL(String endpointURL) {
        // Has no effect when no service instance exists. Setting null, "" or INGESTION_PATH
        // switches back to the base-URL form.
        EventIngestionService service = getInstance();
        if (service != null) {
            service.mIngestionEndpointURL = endpointURL;
        }
    }

    /**
     * Send APP_INSTALLED event if it hasn't been sent before (first install only).
     */
    private void trackAppInstalled() {
        // Check if app installed event has been sent before - only want to send on first install of the app
        SharedPreferences prefs = mContext.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        // The flag lives in shared preferences, so it survives restarts but not a clearing of app
        // data.
        if (prefs.getBoolean(HAS_SENT_APP_INSTALLED_EVENT_KEY, false)) {
            // Already sent, don't send again
            return;
        }
        
        // Check if event ingestion is enabled before sending
        if (!mSettings.isEventIngestionEnabled()) {
            ContraUtils.log(TAG, "d", "Event ingestion disabled, skipping APP_INSTALLED event");
            return;
        }
        
        // Get app install date
        Map<String, String> stringableVariables = new HashMap<>();
        String installDateStr = getAppInstallDate();
        if (installDateStr == null || installDateStr.isEmpty()) {
            // Fallback to current date if install date is not available
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
            installDateStr = iso8601Format.format(new Date());
        }
        stringableVariables.put("installDate", installDateStr);
        
        // Add timestamp in ISO8601 format
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        stringableVariables.put("timestamp", iso8601Format.format(new Date()));
        
        // Send the event
        sendEvent("APP_INSTALLED", stringableVariables, null, false);
        
        // Mark as sent
        prefs.edit().putBoolean(HAS_SENT_APP_INSTALLED_EVENT_KEY, true).apply();
        ContraUtils.log(TAG, "i", "APP_INSTALLED event sent to event ingestion service");
    }
    
    /**
     * Send APP_LAUNCHED event when the SDK is first initialized during a session.
     * This method is guarded by mHasTrackedAppLaunchedThisSession so that it
     * sends only a single event per session.
     */
    private void trackAppLaunched() {
        if (mHasTrackedAppLaunchedThisSession) {
            return;
        }
        
        // Check if event ingestion is enabled before sending
        if (!mSettings.isEventIngestionEnabled()) {
            ContraUtils.log(TAG, "d", "Event ingestion disabled, skipping APP_LAUNCHED event");
            return;
        }
        
        // Set only after the enabled check, so a disabled run does not use up this instance's one
        // launch event.
        mHasTrackedAppLaunchedThisSession = true;
        
        Map<String, String> stringableVariables = new HashMap<>();
        
        // Get app install date
        String installDateStr = getAppInstallDate();
        // installDate is left out when unknown, unlike APP_INSTALLED, which uses the current time
        // instead.
        if (installDateStr != null && !installDateStr.isEmpty()) {
            stringableVariables.put("installDate", installDateStr);
        }
        
        // Add launch timestamp in ISO8601 format
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        stringableVariables.put("launchTimestamp", iso8601Format.format(new Date()));
        
        // Send the event
        sendEvent("APP_LAUNCHED", stringableVariables, null, false);
    }

    // Application.ActivityLifecycleCallbacks implementation
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mResumedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStoppedActivities++;
        // The counters are never reset. This branch runs once every counted start has been
        // stopped.
        if (mStoppedActivities >= mResumedActivities) {
            // App has moved to the background.
            ContraUtils.log(TAG, "d", "App moved to background, persisting and sending pending events");
            
            // Persist pending events to disk before moving to background
            mExecutorService.execute(() -> {
                // Persists before sending, both on the executor, so the disk copy is written
                // before the background send.
                Map<String, JSONObject> currentBatch = mBatchManager.getCurrentBatch();
                mPersistenceManager.persistEventsToDisk(currentBatch);
                
                // Send batch immediately (will be handled by batch manager)
                mBatchManager.applicationDidEnterBackground();
            });
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // BatchSendCallback implementation
    @Override
    public void onSendBatch(Map<String, JSONObject> batchEvents, EventBatchManager.SendResultCallback onResult) {
        // Persist events to disk before attempting to send
        Map<String, JSONObject> currentBatch = mBatchManager.getCurrentBatch();
        // Writes the whole batch, not only the events being sent, before the request is made. This
        // runs on the calling thread.
        mPersistenceManager.persistEventsToDisk(currentBatch);
        
        // Send in background thread
        mExecutorService.execute(() -> {
            try {
                JSONObject batchPayload = EventPayloadBuilder.buildBatchPayload(batchEvents);
                boolean success = performHTTPRequest(batchPayload);
                
                if (onResult != null) {
                    // The result is delivered on the executor thread, so the batch manager's
                    // follow-up runs there. Retries are posted back to its handler thread.
                    onResult.onResult(success);
                }
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", e, "Error sending batch: " + e.getMessage());
                if (onResult != null) {
                    // Exceptions count as a failed send, so the retry and missed-event handling
                    // still runs.
                    onResult.onResult(false);
                }
            }
        });
    }

    @Override
    public void onSendEventsMissed(Map<String, JSONObject> failedEvents) {
        // Send EVENTS_MISSED event when max retries exceeded
        sendEventsMissedEvent(failedEvents);
    }

    /**
     * Add an event to the background queue for ingestion.
     * 
     * @param eventName The name of the event (e.g., "APP_LAUNCHED")
     * @param stringableVariables Event variables that can be converted to strings
     * @param numericVariables Event variables that are numeric
     * @param essential Whether this is an essential event
     */
    public void sendEvent(String eventName, Map<String, String> stringableVariables, 
                         Map<String, Double> numericVariables, boolean essential) {
        // Don't send EVENTS_MISSED through ingestion pipeline to prevent infinite loop
        if ("EVENTS_MISSED".equals(eventName)) {
            ContraUtils.log(TAG, "d", "Skipping EVENTS_MISSED event in ingestion pipeline (sent directly to Cognito)");
            return;
        }
        
        // Check if event ingestion is enabled via client property
        if (!mSettings.isEventIngestionEnabled()) {
            ContraUtils.log(TAG, "d", "Event ingestion disabled via client property, dropping event: " + eventName);
            return;
        }
        
        // Logged before the payload is built, so the event is logged even when the build returns
        // null.
        ContraUtils.log(TAG, "i", "[EVENT_INGESTED]: " + eventName);
        
        // Build payload and add to batch manager on background thread
        mExecutorService.execute(() -> {
            try {
                // Build event payload
                JSONObject eventData = mPayloadBuilder.buildEventPayload(
                    eventName, stringableVariables, numericVariables, essential);
                
                if (eventData != null) {
                    // A random id per call keeps identical payloads as separate entries.
                    String eventId = UUID.randomUUID().toString();
                    mBatchManager.addEvent(eventData, eventId);
                    
                    // Persist batch to disk
                    Map<String, JSONObject> currentBatch = mBatchManager.getCurrentBatch();
                    // Persists after every added event, so the disk copy matches memory before any
                    // send starts.
                    mPersistenceManager.persistEventsToDisk(currentBatch);
                    
                    int batchSizeLimit = mSettings.getBatchSize();
                    // Example: with a limit of 50, the 50th queued event triggers an immediate
                    // send. Fewer events wait for the timer.
                    if (mBatchManager.getCurrentBatchSize() >= batchSizeLimit) {
                        // Batch is full, send immediately
                        mBatchManager.sendBatch();
                    } else {
                        // Schedule timer to send after delay
                        mBatchManager.scheduleBatchTimer();
                    }
                }
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Error building event payload: " + e.getMessage());
            }
        });
    }

}
