package com.lanravo.util;

import android.util.Log;

import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.FileUpdateProgressReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DownloadCoordinator - coordinates downloads so the same resource is not downloaded twice
 *
 * Key Features:
 * - Prevents duplicate downloads of the same resource type
 * - Tracks download state and progress
 * - Allows multiple callbacks to be registered for the same download
 * - Forwards progress to all registered callbacks
 */
public class DownloadCoordinator {
    private static final String TAG = "LANRAVO_DOWNLOAD_COORD";

    /**
     * Download types that can be coordinated
     */
    public enum DownloadType {
        THEME, BUNDLE, IMAGES
    }

    /**
     * Tracks the state of an active download across multiple callers
     */
    private static class DownloadTracker {
        /**
         * One tracker exists per active type. Its synchronized methods guard the callbacks list,
         * and the volatile fields let the coordinator read state while holding only the class
         * lock.
         */
        final DownloadType type;
        final long startTimeMs;
        final List<FileUpdateProgressReceiver.Callback> callbacks;
        volatile int currentProgress;
        volatile boolean isComplete;
        volatile boolean hasError;
        volatile Exception error;

        DownloadTracker(DownloadType type) {
            this.type = type;
            this.startTimeMs = System.currentTimeMillis();
            this.currentProgress = 0;
            this.isComplete = false;
            this.hasError = false;
            this.callbacks = new ArrayList<>();
        }

        /**
         * A late joiner is replayed the current progress if it is above 0, then the completion or
         * the error.
         */
        synchronized void attachCallback(FileUpdateProgressReceiver.Callback callback) {
            callbacks.add(callback);

            // If download already in progress, send current progress immediately
            if (currentProgress > 0) {
                // Each callback call is wrapped so that a throwing callback neither skips the
                // others nor propagates into the downloader.
                try {
                    callback.onProgress(currentProgress);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending current progress to new callback", e);
                }
            }

            // If download already complete, notify immediately
            if (isComplete) {
                try {
                    callback.onCompleted(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending completion to new callback", e);
                }
            } else if (hasError) {
                try {
                    callback.onError(error);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending error to new callback", e);
                }
            }
        }

        synchronized void updateProgress(int progress) {
            // Progress is stored and forwarded unchecked, with no range clamping.
            this.currentProgress = progress;
            // Forward to all callbacks
            for (FileUpdateProgressReceiver.Callback callback : callbacks) {
                try {
                    callback.onProgress(progress);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying progress callback", e);
                }
            }
        }

        synchronized void complete(boolean success) {
            this.isComplete = true;
            // Progress is set to 100 even when success is false.
            this.currentProgress = 100;
            for (FileUpdateProgressReceiver.Callback callback : callbacks) {
                try {
                    callback.onCompleted(success);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying completion callback", e);
                }
            }
        }

        synchronized void error(Exception e) {
            // An error does not set isComplete. Complete and errored are separate end states.
            this.hasError = true;
            this.error = e;
            for (FileUpdateProgressReceiver.Callback callback : callbacks) {
                try {
                    callback.onError(e);
                } catch (Exception ex) {
                    Log.e(TAG, "Error notifying error callback", ex);
                }
            }
        }
    }

    // Active downloads by type
    private static final Map<DownloadType, DownloadTracker> sActiveDownloads = new HashMap<>();

    /**
     * Checks if a download is already in progress for the given type
     */
    public static synchronized boolean isDownloadInProgress(DownloadType type) {
        DownloadTracker tracker = sActiveDownloads.get(type);
        return tracker != null && !tracker.isComplete && !tracker.hasError;
    }

    /**
     * Gets the current progress of an active download (0-100)
     * @return progress percentage, or 0 if download not found or not started
     */
    public static synchronized int getDownloadProgress(DownloadType type) {
        DownloadTracker tracker = sActiveDownloads.get(type);
        // A finished download's tracker is removed, so this returns 0, not 100, after completion.
        // isDownloadComplete likewise returns false after completion.
        return tracker != null ? tracker.currentProgress : 0;
    }

    /**
     * Checks if a download has completed for the given type
     */
    public static synchronized boolean isDownloadComplete(DownloadType type) {
        DownloadTracker tracker = sActiveDownloads.get(type);
        return tracker != null && tracker.isComplete;
    }

    /**
     * Starts a coordinated download or joins an existing one
     *
     * @param type The type of download (theme, bundle, or images)
     * @param lanravoRNController The React Native controller to trigger the download
     * @param callback Callback to receive progress updates
     * @return true if joined an existing download, false if a new download was started
     */
    public static synchronized boolean startOrAttachDownload(
            DownloadType type,
            LanravoReactNativeController lanravoRNController,
            FileUpdateProgressReceiver.Callback callback) {

        DownloadTracker existing = sActiveDownloads.get(type);

        // If download already in progress, attach to it
        if (existing != null && !existing.isComplete && !existing.hasError) {
            ContraUtils.log(TAG, "i", String.format("\ud83d\udd17 COORDINATION: Attaching to in-progress %s download (progress: %d%%, elapsed: %dms)",
                type, existing.currentProgress, System.currentTimeMillis() - existing.startTimeMs));
            existing.attachCallback(callback);
            return true; // Joined existing download
        }

        // Start new download with coordination
        ContraUtils.log(TAG, "i", String.format("\ud83c\udd95 COORDINATION: Starting new %s download", type));
        DownloadTracker tracker = new DownloadTracker(type);
        // The tracker is registered before the download is triggered. Because the whole method
        // holds the class lock, a concurrent caller always joins it instead of starting a second
        // download.
        sActiveDownloads.put(type, tracker);
        // The first caller is attached before the download starts, so it receives every progress
        // event.
        tracker.attachCallback(callback);

        // Create a master callback that forwards to tracker
        FileUpdateProgressReceiver.Callback masterCallback = new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onProgress(int progress) {
                tracker.updateProgress(progress);
            }

            @Override
            public void onCompleted(boolean completed) {
                // Callbacks run under the tracker lock, which is released before the class lock is
                // taken. The two locks are therefore never held together here.
                tracker.complete(completed);
                // Remove from active downloads
                synchronized (DownloadCoordinator.class) {
                    // Removing the entry lets the next call for this type start a fresh download.
                    if (sActiveDownloads.get(type) == tracker) {
                        sActiveDownloads.remove(type);
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                tracker.error(exception);
                // Remove from active downloads
                synchronized (DownloadCoordinator.class) {
                    if (sActiveDownloads.get(type) == tracker) {
                        sActiveDownloads.remove(type);
                    }
                }
            }
        };

        // Trigger the actual download via React Native
        FileUpdateProgressReceiver masterReceiver = new FileUpdateProgressReceiver(masterCallback);

        // There is no default case. A new DownloadType without a case here would register a
        // tracker but trigger nothing, and its callers would never hear back.
        switch (type) {
            case THEME:
                lanravoRNController.updateThemeWithProgress(masterReceiver);
                break;
            case BUNDLE:
                lanravoRNController.updateOtaPackageWithProgress(masterReceiver);
                break;
            case IMAGES:
                lanravoRNController.updateImagePrefetchListWithProgress(masterReceiver);
                break;
        }

        return false; // Started new download
    }

    /**
     * Cancels all active downloads and clears the coordinator
     */
    public static synchronized void cancelAll() {
        // This only forgets the trackers. Running downloads continue and still notify their own
        // callbacks, and the next call for the same type starts another download.
        sActiveDownloads.clear();
    }
}
