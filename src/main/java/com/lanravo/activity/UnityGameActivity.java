/*
 * Hosts the Unity game and mirrors its rendering surface into a separate recording Surface
 * delivered through a LiveData observer. After the content view is set, the activity finds the
 * first SurfaceView and registers as its holder callback, so surfaceCreated, surfaceChanged and
 * surfaceDestroyed keep the game surface, its pixel format and its size current. When a valid
 * recording surface arrives, the observer measures its canvas and starts recording. Frames flow
 * only while both mIsRecording and mIsActive are true, and mIsActive is set only by an intent
 * carrying the START_MATCH extra. A Choreographer loop throttles to mFrameRate, copies the game
 * surface into a pooled bitmap with PixelCopy on a background thread, and draws that bitmap scaled
 * onto the recording surface.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;

import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.MatchInfo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.UnityUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements SurfaceHolder.Callback so the holder of the located SurfaceView reports the game
 * surface's lifecycle to this activity.
 */
public class UnityGameActivity extends UnityPlayerActivity implements SurfaceHolder.Callback {

    /**
     * Created lazily by getHandler on its own HandlerThread, so PixelCopy results and the drawing
     * into the recording surface run off the main thread.
     */
    private Handler mHandler;
    static final String TAG = "UnityGameActivity";
    private SurfaceView mSurfaceView;

    /**
     * Game object and method that receive the empty-argument Unity message sent from onCreate when
     * the intent carries the pending deep-link extra.
     */
    static final String SKZ_DEEPLINK_AUTOLAUNCH_OBJECT_NAME = "LanravoDelegate";
    static final String SKZ_DEEPLINK_AUTOLAUNCH_FUNCTION_NAME = "LaunchLanravoFromDeeplink";

    /**
     * Pool of bitmaps reused between frames; it is concurrent because doFrame polls it on the main
     * thread while the PixelCopy callback adds to it on the handler thread.
     */
    private Queue<Bitmap> mBitmapQueue = new ConcurrentLinkedQueue<>();

    /**
     * Divisor that turns Choreographer nanosecond timestamps into seconds for the throttle in
     * doFrame.
     */
    static final double ONE_BILLION = 1000000000;

    /**
     * Target recording rate in frames per second; doFrame skips vsync frames that arrive sooner
     * than this rate allows.
     */
    int mFrameRate = 30;
    /**
     * Incremented once for each successful PixelCopy.
     */
    private int mFrameCount;
    private Surface mSurface;
    private long mStartFrameNanos;
    /**
     * Volatile because the observer assigns it on the main thread and the PixelCopy callback reads
     * it on the handler thread.
     */
    private volatile Surface mRecordingSurface;

    /**
     * True between startRecording and stopRecording; doFrame copies frames only while this and
     * mIsActive are both true.
     */
    private boolean mIsRecording;
    /**
     * Limits logging of drawing exceptions to the first one thrown.
     */
    private boolean mExceptionWasThrown = false;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Canvas size of the recording surface, measured in the observer; new bitmaps use this size,
     * so PixelCopy scales the game surface to it.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Reset on every new intent and set only when the START_MATCH extra is true.
     */
    private boolean mIsActive;
    /**
     * PixelFormat reported by surfaceChanged; doFrame uses it to choose the Bitmap config.
     */
    private int mUnityBitmapFormat;

    /**
     * Set when an active recording ends because the recording surface became null or invalid.
     */
    boolean mIsExiting;

    //region PRIVATE METHODS

    /**
     * A recursive method that will return the first found SurfaceView as a view or
     * one of its descendants.
     *
     * @param view The view to start with. Will recursive into this looking for a
     *             surface view.
     * @return The SurfaceView or null if not found.
     */
    private SurfaceView findSurfaceView(View view) {
        // Depth-first search: children are visited in index order, and the first SurfaceView found
        // wins.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                SurfaceView result = findSurfaceView(viewGroup.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Frame callbacks fire once; doFrame re-posts itself to keep the loop going.
     */
    private void postFrameCallback() {
        Choreographer.getInstance().postFrameCallback(mPostFrameCallback);
    }


    private void setupSurfaceView() {
        if (mSurfaceView == null) {
            View view = findViewById(android.R.id.content);
            ContraUtils.log(TAG, "d", "SETUP SURFACE");
            // Searches from the content root, so a SurfaceView at any depth in the current layout
            // is found.
            mSurfaceView = findSurfaceView(view);
            // Without this registration, mSurface would never be set and doFrame would never copy
            // a frame.
            mSurfaceView.getHolder().addCallback(this);


        }
    }

    /**
     * Determines whether or not this game match makes YojimboSync calls.
     *
     * @return True if the current match uses Lanravo server sync, false otherwise.
     */
    private boolean shouldMakeYojimboCall() {
        // A missing MatchInfo counts as no server sync.
        MatchInfo matchInfo = Lanravo.getMatchInfo(this);
        return matchInfo != null && matchInfo.isLanravoServerSync();
    }


    //endregion

    //region - OVERRIDES

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * The thread is started once and reused for every PixelCopy; its looper is quit in onDestroy.
     */
    Handler getHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("com.lanravo.LanravoActivity");
            thread.start();
            Looper looper = thread.getLooper();
            mHandler = new Handler(looper);
        }
        return mHandler;
    }

    @Override
    public void onBackPressed() {

        LanravoPreferences p = LanravoPreferences.instance(this);
        CrashlyticsUtils.instance().log("UnityGameActivity onBackPressed() called");
        // When exit is not allowed, the back press is consumed and the activity stays open.
        if ( p.isExitAllowed())
        {
        super.onBackPressed();

        }
    }

    /**
     * Called when the activity is first created.
     * <p>
     * Finishes a duplicate launcher instance that is not the task root, and tells Unity to
     * launch Lanravo when the intent carries a pending deep link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashlyticsUtils.instance().log("UnityGameActivity onCreate() called");
        // observeForever is not bound to the lifecycle, so the matching removeObserver in
        // onDestroy is required to stop callbacks after destruction.
        ReplayUtil.getRecordingSurface().observeForever(mSurfaceObserver);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A second instance started from the launcher while this task already has a root is
        // finished, so the existing task is shown instead.
        if (!isTaskRoot()) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_MAIN) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    finish();
                }
            }
        }

        if (intent != null && intent.getBooleanExtra("com.lanravo.sdk.PENDING_DEEPLINK_INTENT_EXTRA", false)) {
            UnityUtils.sendUnityMessage(UnityPlayer.currentActivity, SKZ_DEEPLINK_AUTOLAUNCH_OBJECT_NAME,
                    SKZ_DEEPLINK_AUTOLAUNCH_FUNCTION_NAME, "");
        }
    }

    @Override
    protected void onDestroy() {
        CrashlyticsUtils.instance().log("UnityGameActivity onDestroy() called");
        ReplayUtil.getRecordingSurface().removeObserver(mSurfaceObserver);
        if (mHandler != null) {
            // quitSafely lets messages already due, such as a pending PixelCopy result, run before
            // the looper stops.
            mHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {


        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CrashlyticsUtils.instance().log("UnityGameActivity onNewIntent() called");
        // A new intent without the START_MATCH extra deactivates copying; doFrame then stops
        // re-posting on its next run.
        mIsActive = false;
        if (intent.getBooleanExtra("com.lanravo.sdk.START_MATCH", false)) {
            mIsActive = true;
            // startRecording posts the frame loop only when mIsActive is true, so a recording
            // started before the match began is kicked off here.
            if (mIsRecording) {
                startRecording();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashlyticsUtils.instance().log("UnityGameActivity onPause() called");
        // The sync bridge is notified only when a match is in progress and that match uses server
        // sync; onResume applies the same check.
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall()) {
            ContraUtils.log(TAG, "d", "onPause, notifying sync bridge");
            YojimboSyncBridge.onActivityPaused();
        }
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Covers layouts installed without going through the setContentView overrides below.
        if (mSurfaceView == null) {
            setupSurfaceView();
        }
    }

    /**
     * Called when the activity is going to be restarted
     */
    @Override
    protected void onRestart() {
        CrashlyticsUtils.instance().log("UnityGameActivity onRestart() called");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashlyticsUtils.instance().log("UnityGameActivity onResume() called");
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall()) {
            ContraUtils.log(TAG, "d", "onResume, notifying sync bridge");
            YojimboSyncBridge.onActivityResumed();
        }
    }

    /**
     * Called when the activity is becoming visible to the user
     */
    @Override
    protected void onStart() {
        CrashlyticsUtils.instance().log("UnityGameActivity onStart() called");
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user
     */
    @Override
    protected void onStop() {
        CrashlyticsUtils.instance().log("UnityGameActivity onStop() called");
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CrashlyticsUtils.instance().log("UnityGameActivity onWindowFocusChanged() called");
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Cleared so the search runs again on the new view tree, which may hold a different
        // SurfaceView.
        mSurfaceView = null;
        setupSurfaceView();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mSurfaceView = null;
        setupSurfaceView();
    }


    //endregion

    //region - OVERRIDES (Surface Holder.Callback)

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceChanged() called");
        // Stored for doFrame, which maps it to a Bitmap config when the pool is empty.
        mUnityBitmapFormat = format;
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceChanged()");
        ContraUtils.log(TAG, "d", "Surface CHANGED");
        mSurface = holder.getSurface();
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Restarts the frame loop after a surface change if a match is active and recording is on.
        if (mIsActive && mIsRecording) {
            postFrameCallback();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceCreated() called");
        mSurface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CrashlyticsUtils.instance().log("UnityGameActivity surfaceDestroyed() called");
        // Cleared so doFrame stops copying from a surface that no longer exists; stopRecording
        // also removes the pending frame callback.
        mSurface = null;
        stopRecording();


    }

    //endregion

    //region - MEMBERS

    /**
     * LiveData observer for new Recording Surface.
     */
    Observer<Surface> mSurfaceObserver = new Observer<Surface>() {
        @Override
        public void onChanged( Surface surface) {
            CrashlyticsUtils.instance().log("UnityGameActivity onChanged() called");
            // A null or invalid surface ends recording, but only if a recording surface was
            // previously held.
            if (surface == null || !surface.isValid()) {
                if (mRecordingSurface != null) {
                    stopRecording();
                    mRecordingSurface = null;
                    ContraUtils.log(TAG, "d", "Recording STOPPED");
                    mIsExiting = true;
                }
            } else {
                mRecordingSurface = surface;
                // Locks and posts one empty frame only to read the recording surface's dimensions.
                Canvas canvas = mRecordingSurface.lockHardwareCanvas();
                mWidth = canvas.getWidth();
                mHeight = canvas.getHeight();
                mRecordingSurface.unlockCanvasAndPost(canvas);


                // Sets mIsRecording; the frame loop starts now only if a match is already active.
                startRecording();
            }
        }
    };

    /**
     * Frame callback that copies the game surface into the recording surface at the configured frame rate.
     */
    Choreographer.FrameCallback mPostFrameCallback = new Choreographer.FrameCallback() {

        // Set on the main thread and cleared on the handler thread; while true, frames are
        // skipped, so at most one copy is in flight.
        volatile boolean inPixelCopy;
        long lastFrameNanos;
        long lastProcessedFrameNanos;

        @Override
        public void doFrame(final long frameTimeNanos) {
            // Example at mFrameRate 30 with 60 Hz vsync: after a processed frame, the next arrives
            // 0.0167 s later, below 1/30 − 0.0083 = 0.025, so it is skipped; the one after arrives
            // at 0.0333, above 0.0333 − 0.0167, so it is processed, giving 30 fps. On the first
            // call lastProcessedFrameNanos is zero, so the first frame passes.
            double interval = (frameTimeNanos / ONE_BILLION) - (lastProcessedFrameNanos / ONE_BILLION);
            lastFrameNanos = frameTimeNanos;
            if (interval < 1.0 / mFrameRate - (interval / 2.0)) {
                Choreographer.getInstance().postFrameCallback(this);
                return;
            }

            lastProcessedFrameNanos = frameTimeNanos;

            // When not active or not recording, nothing is re-posted, so the loop ends here.
            if (mIsActive && mIsRecording) {
                if (!inPixelCopy && mSurface != null) {
                    // These early returns also end the loop; only startRecording or surfaceChanged
                    // posts it again.
                    if (!mSurface.isValid()) {
                        return;
                    }


                    if (mRecordingSurface == null || !mRecordingSurface.isValid()) {

                        return;
                    }


                    // Reuses a pooled bitmap; a new one is allocated only when the pool is empty,
                    // as on the first frame or after a failed copy.
                    Bitmap bitmap = mBitmapQueue.poll();
                    if (bitmap == null) {
                        // 8-bit-per-channel formats map to ARGB_8888; RGB_565 and any other format
                        // map to RGB_565.
                        switch (mUnityBitmapFormat) {
                            case PixelFormat.RGBA_8888:
                            case PixelFormat.RGBX_8888:
                            case PixelFormat.RGB_888:
                                bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                                ContraUtils.log("UnityGameActivity", "d", "[REPLAY] Create Bitmap with pixel format : 1");
                                break;

                            case PixelFormat.RGB_565:
                                bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                                ContraUtils.log("UnityGameActivity", "d", "[REPLAY] Create Bitmap with pixel format : 4");
                                break;
                            default:
                                bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                                ContraUtils.log("UnityGameActivity", "d", "[REPLAY] NO BITMAP FORMAT SPECIFIED using default pixel format : 4");
                                break;
                        }
                    }

                    // Effectively final copy so the lambda can return this exact bitmap to the
                    // pool.
                    final Bitmap b = bitmap;
                    inPixelCopy = true;
                    // PixelCopy scales the game surface to the bitmap's size and delivers the
                    // result on the handler thread.
                    PixelCopy.request(mSurface, bitmap, result -> {
                        if (result == PixelCopy.SUCCESS) {
                            mFrameCount++;

                            if (mRecordingSurface != null && mRecordingSurface.isValid()) {
                                try {
                                    Canvas canvas = mRecordingSurface.lockHardwareCanvas();
                                    // A null source rect takes the whole bitmap, stretched to fill
                                    // the recording canvas.
                                    canvas.drawBitmap(b, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                                    mRecordingSurface.unlockCanvasAndPost(canvas);
                                } catch (RuntimeException e) {
                                    if (!mExceptionWasThrown) {
                                        mExceptionWasThrown = true;
                                        ContraUtils.log(TAG, "e", e, "Pixel Copy Runtime exception");
                                    }
                                }
                            }

                            // Returned to the pool only after a successful copy; a failed copy's
                            // bitmap is dropped.
                            mBitmapQueue.add(b);
                        }

                        // Cleared whether or not the copy succeeded, so a later frame can start a
                        // new copy.
                        inPixelCopy = false;
                    }, getHandler());
                }

                // Re-posted even while a copy is pending, so skipped frames keep the loop alive.
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    //endregion

    //region SURFACE RECORDING METHODS

    /**
     * Sets the flag to indicate that the surface view is now recording.
     */
    private void startRecording() {
        mIsRecording = true;
        // If no match is active yet, onNewIntent starts the loop once START_MATCH arrives.
        if (mIsActive) {
            postFrameCallback();
        }
    }

    /**
     * Sets the flag to indicate that the surface view is no longer recording.
     */
    private void stopRecording() {
        if (mIsRecording) {
            mIsRecording = false;
            // Removes the pending callback so doFrame will not run again until recording restarts.
            Choreographer.getInstance().removeFrameCallback(mPostFrameCallback);
        }
    }

    //endregion


}
