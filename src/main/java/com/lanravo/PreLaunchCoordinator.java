/*
 * Keeps one process-wide gate around starting the PreLaunchManager's preloading, so that several
 * callers asking to start it trigger a single start. startPreloadingWithCoordination claims the
 * started flag, fetches or initializes the manager through LanravoApplicationDelegate and starts
 * it, while later callers get true without starting anything. markPreloadingCompleted sets the
 * completed flag that the status queries read, and resetCoordination clears all state. Both flags,
 * the initiating source and the manager reference are shared by every caller of getInstance, and
 * the methods that change them are synchronized on that instance.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.util.ContraUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Централизованный координатор для предотвращения дублирования preloading
 */
public class PreLaunchCoordinator {
    private static final String TAG = "PreLaunchCoordinator";
    
    // Singleton
    private static volatile PreLaunchCoordinator instance;

    
    // Состояние preloading
    private final AtomicBoolean isPreloadingStarted = new AtomicBoolean(false);
    private final AtomicBoolean isPreloadingCompleted = new AtomicBoolean(false);
    /**
     * Name passed by the request that claimed the started flag; null before that and after
     * resetCoordination.
     */
    private volatile String initiatingSource = null;
    /**
     * Manager obtained by the winning start request; null before it, after a failed start and
     * after reset, which makes status progress fall back to 100 or 0.
     */
    private volatile PreLaunchManager activePreLaunchManager = null;
    
    // Статистика для отладки
    private volatile long coordinatorStartTime = 0;
    
    private PreLaunchCoordinator() {
        // Taken once, since the singleton is built once; logCoordinationStats reports uptime
        // relative to this value.
        coordinatorStartTime = System.currentTimeMillis();
        ContraUtils.log(TAG, "i", "🎯 COORDINATION: PreLaunchCoordinator initialized");
    }
    
    /**
     * Получить singleton instance
     */
    public static PreLaunchCoordinator getInstance() {
        // Double-checked locking: the unlocked check avoids taking the lock on every call, the
        // second check stops two threads that both saw null from each building an instance, and
        // the volatile field makes the fully built object visible to threads that skip the lock.
        if (instance == null) {
            synchronized (PreLaunchCoordinator.class) {
                if (instance == null) {
                    instance = new PreLaunchCoordinator();
                }
            }
        }
        return instance;
    }

    
    /**
     * Debug dump of the shared state, called after a successful start and on the first completion
     * mark.
     */
    private void logCoordinationStats() {
        long uptime = System.currentTimeMillis() - coordinatorStartTime;
        ContraUtils.log(TAG, "d", "📊 COORDINATION STATS:");
        ContraUtils.log(TAG, "d", "  • Coordinator uptime: " + uptime + "ms");
        ContraUtils.log(TAG, "d", "  • Initiating source: " + initiatingSource);
        ContraUtils.log(TAG, "d", "  • Started: " + isPreloadingStarted.get());
        ContraUtils.log(TAG, "d", "  • Completed: " + isPreloadingCompleted.get());
        ContraUtils.log(TAG, "d", "  • Active manager: " + (activePreLaunchManager != null));
    }
    
    // ================= PUBLIC API METHODS =================
    
    /**
     * Получить активный PreLaunchManager
     */
    public synchronized PreLaunchManager getActivePreLaunchManager() {
        return activePreLaunchManager;
    }
    
    /**
     * Получить статус preloading
     */
    public synchronized PreloadingStatus getPreloadingStatus() {
        // Completed is tested before started because both flags are true once preloading finishes;
        // without a manager, progress reads 100 when completed and 0 when only started, while a
        // started run whose manager reports 40 gives (true, false, source, 40).
        if (isPreloadingCompleted.get()) {
            return new PreloadingStatus(true, true, initiatingSource, 
                activePreLaunchManager != null ? activePreLaunchManager.getProgress() : 100);
        } else if (isPreloadingStarted.get()) {
            return new PreloadingStatus(true, false, initiatingSource, 
                activePreLaunchManager != null ? activePreLaunchManager.getProgress() : 0);
        } else {
            return new PreloadingStatus(false, false, null, 0);
        }
    }
    
    /**
     * Проверить завершен ли preloading
     */
    public boolean isPreloadingCompleted() {
        // Reads the atomic flag without taking the lock, so it answers even while a start request
        // holds it.
        return isPreloadingCompleted.get();
    }
    
    /**
     * Проверить идет ли preloading прямо сейчас
     */
    public boolean isPreloadingInProgress() {
        // True only between a successful claim of the started flag and completion; a failed start
        // clears started, so this becomes false again.
        return isPreloadingStarted.get() && !isPreloadingCompleted.get();
    }

    
    public synchronized void markPreloadingCompleted() {
        // compareAndSet lets only the first call log completion and stats; repeated calls just
        // warn and change nothing.
        if (isPreloadingCompleted.compareAndSet(false, true)) {
            ContraUtils.log(TAG, "d", "✅ COORDINATION: Preloading completed successfully");
            ContraUtils.log(TAG, "d", "✅ Initiated by: " + initiatingSource);
            logCoordinationStats();
        } else {
            ContraUtils.log(TAG, "w", "⚠️ COORDINATION: Preloading already marked as completed");
        }
    }
    
    /**
     * Сбросить состояние координации (для тестирования)
     */
    public synchronized void resetCoordination() {
        ContraUtils.log(TAG, "d", "🔄 COORDINATION: Resetting state for testing");
        // Clearing both flags lets the next start request claim the started flag again and fetch
        // the manager afresh.
        isPreloadingStarted.set(false);
        isPreloadingCompleted.set(false);
        activePreLaunchManager = null;
        initiatingSource = null;
    }
    
    /**
     * Запуск preloading с координацией
     */
    public synchronized boolean startPreloadingWithCoordination(Context context, String source) {
        // Returns true when preloading is already completed, already in progress or started by
        // this call, and false when no manager can be obtained, its start throws, or any other
        // exception reaches the outer handler.
        try {
            ContraUtils.log(TAG, "i", "=== PRELOADING COORDINATION REQUEST ===");
            ContraUtils.log(TAG, "i", "Requested by: " + source);
            ContraUtils.log(TAG, "d", "Current state - Started: " + isPreloadingStarted.get() + ", Completed: " + isPreloadingCompleted.get());

            
            // Если уже завершен - ничего не делаем
            if (isPreloadingCompleted.get()) {
                ContraUtils.log(TAG, "i", "✅ COORDINATION: Preloading already completed by: " + initiatingSource);
                ContraUtils.log(TAG, "i", "✅ Skipping duplicate request from: " + source);
                return true;
            }

            // Only the first request since construction, reset or a failed start wins this;
            // because the method holds the lock, a losing request falls through to the in-progress
            // branch below.
            if (isPreloadingStarted.compareAndSet(false, true)) {
                initiatingSource = source;
                ContraUtils.log(TAG, "i", "🚀 COORDINATION: Starting preloading (initiated by: " + source + ")");
                
                // Получаем PreLaunchManager
                try {
                    activePreLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                    
                    // If the delegate has not built the manager yet, the context is used to
                    // initialize it and the getter is asked once more.
                    if (activePreLaunchManager == null) {
                        ContraUtils.log(TAG, "d", "COORDINATION: PreLaunchManager null, ensuring initialization");
                        LanravoApplicationDelegate.ensurePreLaunchManagerInitialized(context);
                        activePreLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                    }
                    
                    // With a manager in hand, startPreLoading is called only when it is not
                    // already complete.
                    if (activePreLaunchManager != null) {
                        // Проверяем не завершен ли уже
                        if (!activePreLaunchManager.isPreLoadingComplete()) {
                            // Запускаем preloading
                            activePreLaunchManager.startPreLoading();
                            ContraUtils.log(TAG, "d", "✅ COORDINATION: PreLaunchManager started successfully");
                            
                            logCoordinationStats();
                            return true;
                        } else {
                            ContraUtils.log(TAG, "d", "✅ COORDINATION: PreLaunchManager already completed");
                            // Sets completion directly instead of through markPreloadingCompleted,
                            // so no completion stats are logged; started stays true, so both flags
                            // read as finished.
                            isPreloadingCompleted.set(true);
                            return true;
                        }
                    } else {
                        ContraUtils.log(TAG, "e", "❌ COORDINATION: Failed to get PreLaunchManager");
                        // Releasing the claim lets a later request retry from scratch instead of
                        // always being told preloading is in progress.
                        isPreloadingStarted.set(false); // Сбрасываем флаг
                        return false;
                    }
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", "❌ COORDINATION: Error starting PreLaunchManager: " + e.getMessage());
                    isPreloadingStarted.set(false); // Сбрасываем флаг при ошибке
                    // Drops the manager that failed to start, so status queries stop reporting its
                    // progress.
                    activePreLaunchManager = null;
                    return false;
                }
            }

            // Если уже начат, но не завершен - ждем
            ContraUtils.log(TAG, "d", "⏳ COORDINATION: Preloading already in progress (initiated by: " + initiatingSource + ")");
            ContraUtils.log(TAG, "d", "⏳ Current request from: " + source + " will use existing progress");
            // Reached only when the flag was already claimed and not completed; this request
            // starts nothing and relies on the run already under way.
            return true; // Возвращаем true, так как процесс идет
            
        } catch (Exception e) {
            // Any exception the inner handler did not catch ends here as false; this handler
            // changes no state.
            ContraUtils.log(TAG, "e", "❌ COORDINATION: Critical error in coordination: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Статус preloading
     */
    public static class PreloadingStatus {
        /**
         * Immutable snapshot built by getPreloadingStatus; its values do not follow later changes
         * to the coordinator.
         */
        public final boolean isStarted;
        public final boolean isCompleted;
        public final String initiatingSource;
        public final int progress;
        
        public PreloadingStatus(boolean isStarted, boolean isCompleted, String source, int progress) {
            this.isStarted = isStarted;
            this.isCompleted = isCompleted;
            this.initiatingSource = source;
            this.progress = progress;
        }
        
        @Override
        public String toString() {
            // %% prints a literal percent sign, e.g. PreloadingStatus{started=true,
            // completed=false, source=splash, progress=40%}.
            return String.format("PreloadingStatus{started=%s, completed=%s, source=%s, progress=%d%%}", 
                isStarted, isCompleted, initiatingSource, progress);
        }
    }
}
