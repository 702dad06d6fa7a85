package com.lanravo.util;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AbortSentinelFile.MatchAbortType;

import java.lang.ref.WeakReference;

/**
 * This class allows us to keep track of unintentional aborts that occur during a match
 *
 * Use startObservingMatch to get things started
 * Use stopObservingMatch to stop observing
 * Use didStartMatch to enter a state of active match awareness
 * Use matchDidComplete to notify the observer that the match has finished
 * Use setAbnormalAbortType to set an override for the exception type. Use this from
 *             catchers, etc.
 */
public class AbortObserver implements LifecycleObserver {

    /**
     * Lifecycle callbacks below change files only while this is true.
     */
    private boolean mIsObserving = false;
    private static AbortObserver mAbortObserver;
    /**
     * Held weakly so the shared instance does not keep a Context alive. Every use re-reads it with
     * get(), which returns null once the context is collected.
     */
    private WeakReference<Context> mContext;

    private AbortSentinelFile mBackgroundFile;
    private AbortSentinelFile mCrashFile;
    private AbortSentinelFile mSyncConnectFile;
    private AbortSentinelFile mTerminateFile;

    /**
     * Override set by setAbnormalAbortType and cleared only by hardResetObserver.
     */
    private MatchAbortType mAbnormalAbortType = null;

    /**
     * Written into new sentinel files. Null until startObservingMatch sets it.
     */
    private String mUserId;
    private String mMatchId;
    private String mTournamentPlayerId;

    private static String TAG = "AbortObserver";


    //********************   Static Initializers    ********************//


    private AbortObserver(Context context) {
        mContext = new WeakReference<>(context);
        initializeSentinelFiles();
    }

    /**
     * Returns a new observer on every call and never stores it. Its files carry null ids because
     * no match is started on it.
     */
    public static AbortObserver getEphemeralInstance(Context context) {
        return new AbortObserver(context);
    }

    /**
     * Lazily creates the shared observer on the application context.
     */
    public static AbortObserver getInstance() {
        if (mAbortObserver == null) {
            mAbortObserver = new AbortObserver(LanravoApplicationDelegate.getContext());
        }
        return mAbortObserver;
    }


    //********************   File Manipulation    ********************//


    private void initializeSentinelFiles() {
        // Each file takes the current ids when it is built, so this must run again whenever the
        // ids change (see startObservingMatch).
        mBackgroundFile =
                new AbortSentinelFile(
                        mMatchId,
                        mTournamentPlayerId,
                        mUserId,
                        MatchAbortType.BACKGROUND_ABORT
                );
        mCrashFile =
                new AbortSentinelFile(
                        mMatchId,
                        mTournamentPlayerId,
                        mUserId,
                        MatchAbortType.UNINTENTIONAL_ABORT
                );
        mSyncConnectFile =
                new AbortSentinelFile(
                        mMatchId,
                        mTournamentPlayerId,
                        mUserId,
                        MatchAbortType.SYNC_CONNECT_FAILED_ABORT
                );
        mTerminateFile =
                new AbortSentinelFile(
                        mMatchId,
                        mTournamentPlayerId,
                        mUserId,
                        MatchAbortType.TERMINATED_ABORT
                );
    }

    /**
     * Uninstalls through the current file objects, so it removes the files for the ids those
     * objects were built with.
     */
    private void removeAllFiles() {
        ContraUtils.log(TAG, "d", "removeAllFiles");
        mBackgroundFile.uninstall(mContext.get());
        mCrashFile.uninstall(mContext.get());
        mSyncConnectFile.uninstall(mContext.get());
        mTerminateFile.uninstall(mContext.get());
    }



    //********************   State Manipulation    ********************//


    /**
     * Looks for any abort files left behind, reports the first one found (sync connect failure,
     * termination, background, then unintentional abort) and removes all files.
     *
     * Ideally, therefore, this is called at the earliest possible moment.
     */
    public void checkForAbortedStates(Context context) {
        ContraUtils.log(TAG, "d", "checkForAbortedStates");
        // Rebinds the context only when none is held or it was collected. A live context is kept
        // even if a different one is passed.
        if (mContext == null || mContext.get() == null) {
            mContext = new WeakReference<>(context);
        }
        // Priority order: sync connect failure, then termination, then background, then crash.
        // Only the first file found is reported.
        MatchAbortType targetType = null;
        if (AbortSentinelFile.exists(this.mContext.get(), MatchAbortType.SYNC_CONNECT_FAILED_ABORT)) {
            targetType = MatchAbortType.SYNC_CONNECT_FAILED_ABORT;
        }
        else if (AbortSentinelFile.exists(this.mContext.get(), MatchAbortType.TERMINATED_ABORT)) {
            targetType = MatchAbortType.TERMINATED_ABORT;
        }
        else if (AbortSentinelFile.exists(this.mContext.get(), MatchAbortType.BACKGROUND_ABORT)) {
            targetType = MatchAbortType.BACKGROUND_ABORT;
        }
        else if (AbortSentinelFile.exists(this.mContext.get(), MatchAbortType.UNINTENTIONAL_ABORT)) {
            targetType = MatchAbortType.UNINTENTIONAL_ABORT;
        }

        if (targetType != null) {
            ContraUtils.log(TAG, "d", "found: " + targetType.toString());
            // User and match ids come from the stored file, not from this observer, because the
            // abort may belong to an earlier process.
            AbortSentinelFile targetFile =
                    AbortSentinelFile.getSentinelFileForType(this.mContext.get(), targetType);
            if (targetFile != null) {
                LanravoApplicationDelegate.getReportScoreUtils()
                        .abortMatchWithState(
                                this.mContext.get(),
                                targetFile.mUserId,
                                targetFile.mMatchId,
                                targetType,
                                false
                        );
                // Files are removed only after reporting. If the stored file can't be loaded,
                // every file stays for the next check.
                removeAllFiles();
            }
        }
    }

    /**
     * The match has started; it's now ok to notify the observer of unexpected abort
     * states
     */
    public void didStartMatch() {
        // Clears a pending sync connect failure and installs the crash file, so a crash from here
        // on leaves it behind.
        mSyncConnectFile.uninstall(mContext.get());
        mCrashFile.install(mContext.get());
    }

    public MatchAbortType getAbnormalAbortType() {
        return mAbnormalAbortType;
    }

    /**
     * Throw out all state information you have and cease observation
     */
    public void hardResetObserver() {
        // Order matters: clear the override, delete every file, then stop observing so lifecycle
        // events stop recreating files.
        mAbnormalAbortType = null;
        removeAllFiles();
        stopObservingMatch();
    }

    /**
     * The match has completed successfully. We no longer should record an crashes happening.
     * Remove all files and stop observing.
     */
    public void matchDidComplete() {
        ContraUtils.log(TAG, "d", "matchDidComplete");
        // Goes through resetObserver, so a pending sync connect failure keeps both the files and
        // observation in place.
        resetObserver();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        if (mIsObserving) {
            ContraUtils.log(TAG, "d", "onCreate");
            mCrashFile.install(mContext.get());
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if ( mIsObserving) {
            ContraUtils.log(TAG, "d", "onPause");
            // Going to the background swaps the crash file for the background file. A kill while
            // paused is then reported as a background abort.
            mBackgroundFile.install(mContext.get());
            mCrashFile.uninstall(mContext.get());
            mTerminateFile.uninstall(mContext.get());
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (mIsObserving) {
            ContraUtils.log(TAG, "d", "onResume");
            // Back in the foreground: the crash file is restored and the background and terminate
            // files are dropped.
            mBackgroundFile.uninstall(mContext.get());
            mCrashFile.install(mContext.get());
            mTerminateFile.uninstall(mContext.get());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onTerminate() {
        if (mIsObserving) {
            ContraUtils.log(TAG, "d", "onTerminate");
            // Destroy leaves only the terminate file.
            mBackgroundFile.uninstall(mContext.get());
            mCrashFile.uninstall(mContext.get());
            mTerminateFile.install(mContext.get());
        }
    }

    /**
     * If the sync connect fails, don't remove all the files, so that the next check can see
     * what happened.
     *
     * Other consumers of this method need to remember to call whatever methods needs to happen
     * next in order to remove the extraneous data
     */
    public void resetObserver() {
        // While the sync connect file exists nothing is reset and observation continues, so
        // checkForAbortedStates can still report it.
        if (!AbortSentinelFile.exists(this.mContext.get(), MatchAbortType.SYNC_CONNECT_FAILED_ABORT)) {
            hardResetObserver();
        }
    }

    /**
     * Set an abnormal abort type and install the sync connect abort file.
     */
    public void setAbnormalAbortType(MatchAbortType abnormalAbortType) {
        mAbnormalAbortType = abnormalAbortType;
        // Every override type installs the sync connect file. That makes resetObserver do nothing
        // until a hard reset.
        mSyncConnectFile.install(mContext.get());
    }

    public void startObservingMatch(String mUserId, String mMatchId, String mTournamentPlayerId) {
        ContraUtils.log(TAG, "d", "startObservingMatch");
        // Reset first, so files built with the previous ids are removed before those ids are
        // replaced.
        hardResetObserver();
        this.mUserId = mUserId;
        this.mMatchId = mMatchId;
        this.mTournamentPlayerId = mTournamentPlayerId;
        mIsObserving = true;
        // Rebuilt after the ids are assigned, so new files record this match.
        initializeSentinelFiles();
    }

    public void stopObservingMatch() {
        mIsObserving = false;
    }
}
