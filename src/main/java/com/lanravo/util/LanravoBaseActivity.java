/*
 * Renders a game's view onto an off-screen virtual display and mirrors each frame back to an
 * on-screen SurfaceView through OpenGL ES, optionally also drawing it into an encoder surface for
 * replay recording. setContentViewDelegate puts a SurfaceView where the game view would be. When
 * that surface changes, createVirtualDisplay sizes a presentation-only virtual display, and
 * setupOpenGL, on a dedicated HandlerThread, builds the EGL context, an external texture and the
 * SurfaceTexture that feeds the display. Each new frame reaches onFrameAvailable on that thread,
 * which blits the texture to the screen and, while recording, to the encoder. Input events
 * reaching the activity are forwarded to the game view holder shown by GamePresentation, with
 * touches first scaled by a matrix built from the touchscreen's motion ranges; mPassThrough turns
 * all of this off and leaves ordinary activity behaviour.
 */
package com.lanravo.util;

import android.app.NativeActivity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.YojimboSyncBridge;

import net.majorkernelpanic.streaming.rtp.RtpSocket;

/**
 * Subclasses hand their game view to setContentViewDelegate. onFrameAvailable and onPause lock the
 * activity, as does the stop-recording cleanup, so those steps never interleave.
 */
public class LanravoBaseActivity extends AppCompatActivity implements SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener {

    /**
     * Intent extra read in onCreate: when true and the package name contains the checked
     * substring, the activity runs in pass-through mode.
     */
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";

    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";

    private static final String TAG = "LanravoActivity";

    /**
     * Static so isPortraitOrientation works without an instance; it reflects the requested
     * orientation of the most recently created instance.
     */
    private static boolean sIsPortraitOrientation;

    /**
     * Counts frames blitted to the screen; its low bit picks which frames reach the encoder on
     * fast displays.
     */
    private long mFrameNum;
    private double mDisplayFps;
    /**
     * Volatile because surface callbacks on the UI thread write it and the GL thread reads it.
     */
    private volatile boolean mIsDrawing;
    private long mRefreshPeriodNanos;

    private View mContentView;
    private View mGameView;
    /**
     * When already true as onCreate runs, every override below falls back to plain
     * AppCompatActivity behaviour and no GL thread is started.
     */
    protected boolean mPassThrough = false;
    /**
     * FrameLayout wrapping the game view; GamePresentation shows it on the virtual display and
     * every forwarded input event goes to it.
     */
    private ViewGroup mGameViewHolder;

    private IntentFilter mIntentFilter;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    private GamePresentation mGamePresentation;
    private VirtualDisplay mVirtualDisplay;
    private Handler mHandler;

    /**
     * One EGL context shared by the on-screen and encoder window surfaces, created with
     * FLAG_RECORDABLE so its config suits encoder input.
     */
    private EglCore mEglCore;
    private WindowSurface mOutputGLSurface;
    private WindowSurface mEncoderGLSurface;

    /**
     * Surface over mVDSurfaceTexture that the virtual display renders into; the texture is
     * mTextureId.
     */
    private Surface mVDSurface;
    private SurfaceTexture mVDSurfaceTexture;
    private FullFrameRect mFullFrameBlit;
    private final float[] mTempMatrix = new float[16];
    private int mTextureId;
    /**
     * Volatile because the broadcast receiver clears it on the UI thread while drawFrame reads it
     * on the GL thread.
     */
    private volatile boolean mIsRecording;
    /**
     * Encoder surface received while no EGL core existed; setupOpenGL turns it into
     * mEncoderGLSurface and clears it.
     */
    private Surface mRecordingSurface;

    private View mPauseOverlay;

    /**
     * Total nanoseconds spent between onPause and onRestart, subtracted from encoder timestamps;
     * reset when recording stops.
     */
    private long mPresentationTimeDelta;
    private long mPauseTime;
    private boolean mIsPaused;

    private SurfaceView mSurfaceView;
    private ViewGroup mSurfaceViewHolder;

    /**
     * Encoder viewport size, set from the recording broadcast.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * mWidthPixels is the on-screen viewport and texture buffer width; surfaceChanged overwrites
     * mHeightPixels with the surface height.
     */
    private int mWidthPixels;
    private int mHeightPixels;

    /**
     * Virtual display size, fixed when the display is created.
     */
    private int mPhysicalWidth;
    private int mPhysicalHeight;

    /**
     * Identity until createVirtualDisplay finds an input device with motion ranges.
     */
    private Matrix mEventMatrix = new Matrix();
    private SurfaceListener mSurfaceListener = new SurfaceListener();

    static NativeActivity dummy;

    private static View mSyncOverlayView;

    private static boolean mIsSyncMatchInProgress;
    /**
     * Flag read in setContentViewDelegate, onPause and onResume to involve the sync bridge.
     */
    public static void setSyncMatchInProgress()
    {
        mIsSyncMatchInProgress = true;
    }

    public static void cleanupSyncMatchState()
    {
        mIsSyncMatchInProgress = false;

        if (mSyncOverlayView != null)
        {
            mSyncOverlayView.setVisibility(View.GONE);
        }
            
        SyncOverlayView.clearInstance();
    }

    /**
     * Lazily creates the EGL core on the GL thread; the same core is reused until resetOpengl or
     * onDestroy releases it.
     */
    private void checkEGLCore() {
        if(mEglCore == null) {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    /**
     * Does nothing once a display exists or in pass-through mode. mVDSurface may still be null
     * here on the first call from surfaceChanged; setupOpenGL attaches the texture-backed surface
     * later through setSurface.
     */
    private void createVirtualDisplay(boolean landscape) {
        if(mVirtualDisplay == null && !mPassThrough) {
            DisplayManager manager = (DisplayManager) this.getSystemService(DISPLAY_SERVICE);
            Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
            Point realSize = new Point();

            display.getRealSize(realSize);
            mWidthPixels = realSize.x;
            mHeightPixels = realSize.y;

            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            int widthPixels = metrics.widthPixels;

            // On API 30 and above the current window bounds replace the real display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager manager2 = this.getWindowManager();
                WindowMetrics metrics2 = manager2.getCurrentWindowMetrics();
                heightPixels = metrics2.getBounds().height();
                widthPixels = metrics2.getBounds().width();
            }

            mDisplayFps = display.getRefreshRate();
            mRefreshPeriodNanos = Math.round(1000000000.0 / mDisplayFps);
            Configuration c = getResources().getConfiguration();

            // The longer side becomes the width in landscape, the shorter in portrait; for example
            // 1080 by 2400 metrics give 2400 by 1080 in landscape and 1080 by 2400 in portrait.
            mPhysicalWidth = mWidthPixels = landscape ? Math.max(heightPixels, widthPixels) : Math.min(heightPixels, widthPixels);
            mPhysicalHeight = mHeightPixels = landscape ? Math.min(heightPixels, widthPixels) : Math.max(heightPixels, widthPixels);

            // Prefers a touchscreen with motion ranges and falls back to any device that has
            // motion ranges.
            int[] devices = InputDevice.getDeviceIds();
            InputDevice device = setInputDeviceTouchScreen(devices);
            if (device == null) {
                device = setInputDeviceMotionRange(devices);
            }

            if (device != null) {
                InputDevice.MotionRange a;
                InputDevice.MotionRange b;
                // Axes 0 and 1 are MotionEvent.AXIS_X and AXIS_Y. In landscape a takes the axis
                // with the larger maximum, and in portrait the one with the smaller; on a tie a is
                // the Y axis.
                InputDevice.MotionRange range1 = device.getMotionRange(0);
                InputDevice.MotionRange range2 = device.getMotionRange(1);
                if (landscape) {
                    if (range1.getMax() > range2.getMax()) {
                        a = device.getMotionRange(0);
                        b = device.getMotionRange(1);
                    } else {
                        a = device.getMotionRange(1);
                        b = device.getMotionRange(0);
                    }
                } else {
                    if (range2.getMax() > range1.getMax()) {
                        a = device.getMotionRange(0);
                        b = device.getMotionRange(1);
                    } else {
                        a = device.getMotionRange(1);
                        b = device.getMotionRange(0);
                    }
                }

                // Maps raw touch units to display pixels: a width of 2400 with a.getMax() of 4095
                // gives 2400 / 4096, about 0.586; a maximum of 2399 gives exactly 1.0.
                float scaleX = mWidthPixels / (a.getMax() + 1);
                float scaleY = mHeightPixels / (b.getMax() + 1);

                mEventMatrix.setScale(scaleX, scaleY);
            }
            // Presentation plus own-content-only flags let the display show just the Presentation
            // put on it, never a mirror of the default display.
            mVirtualDisplay = manager.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight, c.densityDpi, this.mVDSurface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        }
    }

    /**
     * Returns the first device reporting any motion range, touchscreen or not.
     */
    private InputDevice setInputDeviceMotionRange(int[] devices) {
        for (int i = 0; i < devices.length; i++) {
            InputDevice device = InputDevice.getDevice(devices[i]);
            if (device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns the first device that is a touchscreen and reports motion ranges, logging each one
     * rejected.
     */
    private InputDevice setInputDeviceTouchScreen(int[] devices) {
        for (int i = 0; i < devices.length; i++) {
            InputDevice device = InputDevice.getDevice(devices[i]);
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_TOUCHSCREEN) != 0 && device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
                ContraUtils.log("REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " + device.toString());
                return device;
            }
            ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + device.toString());
        }
        return null;
    }

    private static void drawExtra(long frameNum, int width, int height, int physicalHeight) {
        if ((frameNum >> 29) % 4L == 0L) {
            return;
        }

        // Draw a red debug box near the top of the frame.
        GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

        GLES20.glScissor(height / 2, physicalHeight-(int)(height*1.5), width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Runs on the GL thread from onFrameAvailable. Any RuntimeException here goes to resetOpengl,
     * which rebuilds the whole pipeline.
     */
    private void drawFrame(SurfaceTexture st) {
        long timestamp = st.getTimestamp();

        int deviceHeightPixels = mSurfaceView.getHeight();

        long now = System.nanoTime();

        try {
            mOutputGLSurface.makeCurrent();

            // Latches the newest virtual display frame into mTextureId while the output context is
            // current.
            st.updateTexImage();
            st.getTransformMatrix(mTempMatrix);

            // Height comes from the SurfaceView's current height, not mHeightPixels.
            GLES20.glViewport(0,0, mWidthPixels, deviceHeightPixels);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);

            mOutputGLSurface.setPresentationTime(st.getTimestamp());

            if (!mOutputGLSurface.swapBuffers()) {
                GlUtil.checkGlError("swapBuffers");
            }

            if(mIsRecording) {
                // At 60 fps only odd-numbered frames are encoded, giving 30 fps; below 48 fps
                // every frame is. Frames are also skipped while the RTP socket reports throttling.
                if (mDisplayFps < 48 || (mFrameNum & 1) != 0) { //above 48fps only every other frame is encoded
                    if (mEncoderGLSurface != null && !RtpSocket.isThrottled()) {


                        mEncoderGLSurface.makeCurrent();
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        // Draws into the full encoder size from the broadcast, independent of the
                        // on-screen viewport.
                        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);

                        mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);

                        // Shifts timestamps back by the paused time, so a 5 s pause moves later
                        // frames back 5e9 ns and the stream has no gap.
                        mEncoderGLSurface.setPresentationTime(st.getTimestamp() - mPresentationTimeDelta);

                        if (!mEncoderGLSurface.swapBuffers()) {
                            GlUtil.checkGlError("swapBuffers");
                        }
                    }
                }
            }

            // Also counts frames not sent to the encoder, so the odd and even alternation stays
            // steady.
            mFrameNum++;
        } catch (RuntimeException e) {
            resetOpengl();
        }
    }

    /**
     * Protected, so only subclasses create instances.
     */
    protected LanravoBaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsPortraitOrientation = isPortrait();
        // Inflated before the pass-through check because onPause and onResume use the overlay in
        // both modes.
        this.mPauseOverlay = View.inflate(this, R.layout.background, null);

        if(mPassThrough) {
            return;
        }

        // One manufacturer and model prefix always forces pass-through.
        if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
            mPassThrough = true;
        } else {
            // With the transient flag set, pass-through is turned on only for a package whose name
            // has the checked substring; otherwise it keeps its value. Without the flag it is
            // forced off.
            if (getIntent().getBooleanExtra(LanravoBaseActivity.TRANSIENT_ACTIVITY_FLAG, false) == true) {
                if(getPackageName().contains("appium")) {
                    mPassThrough = true;
                }
            } else {
                mPassThrough = false;
            }
        }

        if(mPassThrough) {
            return;
        }

        // In-process receiver for recording start and stop; onDestroy unregisters it on the GL
        // thread.
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mBroadcastReceiver, mIntentFilter);

        //spin up the handling thread
        if(mHandler == null) {
            // All EGL and GL work runs on this thread; creating the EGL core is its first queued
            // task.
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(() -> LanravoBaseActivity.this.checkEGLCore());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPassThrough) {
            return;
        }

        // The presentation is dismissed on the UI thread; GL objects are released on the GL
        // thread, where they were made.
        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }

        mGameViewHolder = null;
        mSurfaceView = null;

        if (mHandler == null && getPackageName().contains("appium")) {
            return;
        }

        // Window surfaces and the blit go before the EGL core they depend on.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mOutputGLSurface != null) {
                        mOutputGLSurface.release();
                        mOutputGLSurface = null;
                    }

                    if(mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                    }

                    LocalBroadcastManager.getInstance(LanravoBaseActivity.this)
                            .unregisterReceiver(mBroadcastReceiver);

                    if(mEncoderGLSurface != null) {
                        mEncoderGLSurface.release();
                        mEncoderGLSurface = null;
                        mIsRecording = false;
                    }

                    if(mFullFrameBlit != null) {
                        mFullFrameBlit.release(false); //keep the shader program
                        mFullFrameBlit = null;
                    }

                    if(mVDSurface != null) {
                        mVDSurface.release();
                        mVDSurface = null;
                    }

                    if(mVDSurfaceTexture != null) {
                        mVDSurfaceTexture.release();
                        mVDSurfaceTexture = null;
                    }

                    if(mEglCore !=  null) {
                        mEglCore.release();
                    }
                    mEglCore = null;

                    // Posted last, so it runs after the cleanup; quit() drops any later messages
                    // and lets the thread end.
                    mHandler.getLooper().quit();
                }
            });
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        long timestamp = surfaceTexture.getTimestamp();
        if(mIsDrawing && !mIsPaused) {
            drawFrame(surfaceTexture);
        } else {
            surfaceTexture.updateTexImage();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent)
    {
        if (mPassThrough) {
            return super.dispatchGenericMotionEvent(motionEvent);
        }
        // Returns true so the event counts as consumed even though only the game view holder
        // handles it.
        mGameViewHolder.dispatchGenericMotionEvent(motionEvent);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (mPassThrough) {
            return super.dispatchKeyEvent(event);
        }
        mGameViewHolder.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent touch)
    {
        if (mPassThrough) {
            return super.dispatchTouchEvent(touch);
        }
        // transform() changes the event in place, so the holder gets coordinates scaled by
        // mEventMatrix.
        touch.transform(mEventMatrix);
        mGameViewHolder.dispatchTouchEvent(touch);
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent touch)
    {
        if (mPassThrough) {
            return super.dispatchTrackballEvent(touch);
        }
        mGameViewHolder.dispatchTrackballEvent(touch);
        return true;
    }

    /**
     * Calls the superclass lookup directly, skipping any findViewById override in a subclass.
     */
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    public static boolean isPortraitOrientation() {
        return sIsPortraitOrientation;
    }

    private boolean isPortrait() {
        // Any requested orientation other than the four landscape constants counts as portrait,
        // including unspecified.
        int orientation = getRequestedOrientation();
        return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Registered on mSurfaceView: for bounds from (0,100) to (1080,2400) the holder spans tops
        // 100 to 2400 and the game view is sized 1080 by 2300.
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mGameView.setRight(right - left);
        mGameView.setBottom(bottom - top);
    }

    @Override
    protected synchronized void onPause()
    {
        // The overlay is only added during a match but is removed in every onResume.
        if (Lanravo.isMatchInProgress()) {
            ViewUtils.addToDecorView(this, mPauseOverlay);
        }

        super.onPause();
        // Start of the pause that onRestart adds to mPresentationTimeDelta.
        mPauseTime = System.nanoTime();
        mIsPaused = true;

       if (mIsSyncMatchInProgress)
       {
            YojimboSyncBridge.onActivityPaused();
       }

        ContraUtils.log(TAG, "d", "PAUSE");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(!mPassThrough) {
            // Runs only after onStop; pausing at 10 s and restarting at 13 s adds 3e9 ns to the
            // delta.
            mPresentationTimeDelta += System.nanoTime() - mPauseTime;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewUtils.removeFromDecorView(this, mPauseOverlay);
        mIsPaused = false;

        if (mIsSyncMatchInProgress)
        {
           YojimboSyncBridge.onActivityResumed();
        }

        ContraUtils.log(TAG, "d", "RESUME");
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if(mPassThrough) {
            super.setContentView(view, layoutParams);
            return;
        }

        // Layout params are dropped outside pass-through mode.
        setContentView(view);
    }

    /**
     * Runs on the GL thread after a draw failure. It frees the EGL core and virtual display,
     * keeping the encoder Surface itself, then rebuilds display, GL state and encoder surface
     * against the new core.
     */
    private void resetOpengl() {
        if(mEncoderGLSurface != null) {
            mEncoderGLSurface.releaseEglSurface();
        }
        if(mEglCore != null) {
            mEglCore.release();
        }
        mEglCore = null;

        if(mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        mVirtualDisplay = null;

        mOutputGLSurface = null;
        mFullFrameBlit = null;
        mRecordingSurface = null;

        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
        // Orientation is inferred from the stored size: 2400 wide by 1080 high gives landscape.
        createVirtualDisplay(mHeightPixels < mWidthPixels ? true : false);
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        if(mEncoderGLSurface != null) {
            try {
                checkEGLCore();
                // Rebinds the same encoder Surface to the new core; if that fails, recording
                // stops.
                mEncoderGLSurface.recreate(mEglCore);
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "e", e, "recreating the replay encoder surface");
                mIsRecording = false;
                mEncoderGLSurface = null;
            }
        }
        // Runs on the GL thread, so the dialog is created and shown, and focus is requested, on
        // the UI thread via the view's queue.
        mSurfaceView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A new presentation is needed because the old one belonged to the released
                // virtual display.
                mGamePresentation = new GamePresentation(LanravoBaseActivity.this, mVirtualDisplay.getDisplay());
                mGamePresentation.show();
                mGameView.requestFocus();
            }
        });

    }

    @Override
    public void setContentView(int layoutResID) {
        if(mPassThrough) {
            super.setContentView(layoutResID);
            return;
        }

        // Inflates without a parent and sends the result through setContentView(View).
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    //take the game view and show a SurfaceView in its place
    public void setContentViewDelegate(View gameView) {
        if(mPassThrough) {
            setContentViewInternal(gameView);
            return;
        }

        // Kept so onLayoutChange can size it and resetOpengl can focus it.
        mGameView = gameView;

        // The window shows only the SurfaceView in its own FrameLayout; the game view sits in
        // mGameViewHolder, which GamePresentation later moves onto the virtual display.
        mSurfaceViewHolder = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(mSurfaceListener);

        FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout gameViewHolder = new FrameLayout(this);
        gameViewHolder.setLayoutParams(LP);
        gameViewHolder.addView(gameView);
        mGameViewHolder = gameViewHolder;
        //add overlay for analytics if in a sync match
        if (mIsSyncMatchInProgress
            && LanravoPreferences.instance().getSyncAnalyticsStatus() > 0)
        {
            // Overlay attached to the game holder, so it is drawn on the virtual display and
            // mirrored with the game.
            mSyncOverlayView = SyncOverlayView.getInstance(this, gameViewHolder);
            YojimboSyncBridge.startAnalytics();
        }

        mSurfaceViewHolder.addView(mSurfaceView);
        setContentViewInternal(mSurfaceViewHolder);

        // The listener keeps the game view matched to the SurfaceView on every relayout.
        mSurfaceView.addOnLayoutChangeListener(this);
        GameUtils.gameIsReady();
    }

    public void setContentViewInternal(int layoutID)
    {
        // Goes straight to AppCompatActivity, bypassing the overrides in this class.
        super.setContentView(layoutID);
    }

    public void setContentViewInternal(View view)
    {
        super.setContentView(view);
    }

    public void setContentViewDelegate(int layoutId) {
        if(mPassThrough) {
            setContentViewInternal(layoutId);
            return;
        }
        setContentViewDelegate(getLayoutInflater().inflate(layoutId, null));
    }

    @Override
    public void setContentView(View content) {
        if(mPassThrough) {
            super.setContentView(content);
            return;
        }
        // Sets the view now, then sets it again on a later turn of the calling thread's looper
        // through a zero-delay post.
        mContentView = content;
        super.setContentView(mContentView);
        mContentView.invalidate();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postSetContentView();
            }
        }, 0);
    }

    private void postSetContentView() {
        // Detaches the view first so it has no parent when set again.
        ViewGroup parentViewGroup = (ViewGroup) mContentView.getParent();
        parentViewGroup.removeView(mContentView);
        super.setContentView(mContentView);
    }

    /**
     * Callbacks arrive on the UI thread; pass-through mode ignores them.
     */
    class SurfaceListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {}

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, final int width, int height) {
            if(mPassThrough) {
                return;
            }
            mIsDrawing = true;

            // Only the height follows the surface; the width keeps the value from
            // createVirtualDisplay.
            mHeightPixels = height;
            ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);

            if (mVirtualDisplay == null) {
                ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
                // The first size change fixes the display orientation from the surface shape:
                // width greater than height means landscape.
                createVirtualDisplay(width > height);
            }

            int[] locations = new int[2];
            mSurfaceView.getLocationInWindow(locations);

            // Aligns the game holder's top with the SurfaceView's vertical position in the window.
            mGameViewHolder.setTop(locations[1]);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // GL setup runs before the presentation is posted, so the display already has
                    // its texture-backed surface when the dialog appears.
                    setupOpenGL(holder.getSurface());
                    mSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first surface change, or a reset, creates a presentation.
                            if (mGamePresentation == null) {
                                if (mVirtualDisplay != null && mVirtualDisplay.getDisplay() != null) {
                                    mGamePresentation = new GamePresentation(LanravoBaseActivity.this, mVirtualDisplay.getDisplay());
                                    mGamePresentation.show();
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if(mPassThrough) {
                return;
            }

            // Cleared first so the GL thread stops drawing before the output surface is released;
            // the virtual display keeps running.
            mIsDrawing = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mOutputGLSurface != null) {
                        mOutputGLSurface.release();
                        mOutputGLSurface = null;
                    }
                }
            });
        }
    }

    /**
     * Runs on the GL thread and can be called repeatedly: each piece is built only when null, and
     * nothing is built while not drawing.
     */
    private void setupOpenGL(Surface surface) {
        if(!mIsDrawing) {
            return;
        }

        checkEGLCore();
        if(mOutputGLSurface == null) {
            try {
                //connect the output surface
                mOutputGLSurface = new WindowSurface(mEglCore, surface, false);
                mOutputGLSurface.makeCurrent();
            } catch(RuntimeException e) {
                ContraUtils.log(TAG, "i","instantiating mOutputGLSurface failed");
            }
        }

        if(mFullFrameBlit == null) {
            try { //initialize gl state for the screen mirror blit
                // An external (OES) texture program is needed to sample a SurfaceTexture.
                mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();

                // The old surface and texture are released only after the display switches, so the
                // display never points at a released surface.
                SurfaceTexture oldSurfaceTexture = mVDSurfaceTexture;
                Surface oldSurface = mVDSurface;
                mVDSurfaceTexture = new SurfaceTexture(mTextureId);
                // Buffer is mWidthPixels by mPhysicalHeight, the virtual display's own size.
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
                // Frame callbacks are delivered on the GL handler thread.
                mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);

                mVDSurface = new Surface(mVDSurfaceTexture);

                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(mVDSurface);
                }
                if (oldSurface != null) {
                    oldSurface.release();
                }
                if (oldSurfaceTexture != null) {
                    oldSurfaceTexture.release();
                }

            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "i", "instantiating mFullFrameBlit failed");
            }
        }

        // Picks up a recording surface that arrived before the EGL core existed.
        if(mRecordingSurface != null) {
            //ready, set, replay!
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }

    }

    /**
     * LocalBroadcastManager calls this on the main thread; GL work is posted to mHandler.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction()
                    .equals("com.lanravo.replay.recording.new_recording_surface"))
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mRecordingSurface = intent.getParcelableExtra("surface");
                            Point size = intent.getParcelableExtra("surface_size");
                            // The height follows the SurfaceView aspect and is rounded to a
                            // multiple of 16: x = 1280 on a 1080 by 2400 view gives 2844, then 178
                            // times 16 = 2848; on 2400 by 1080 it gives 576.
                            double scale = (double)size.x;

                            //match the surface aspect ratio, then round the height to a multiple of 16
                            size.y = (int)(scale * (double)mSurfaceView.getHeight() / (double)mSurfaceView.getWidth());
                            size.y = (int)Math.round((double) size.y / 16.0) * 16;

                            mVideoWidth = size.x;
                            mVideoHeight = size.y;


                            // Without an EGL core the surface waits in mRecordingSurface for
                            // setupOpenGL.
                            if (mEglCore != null)
                            {
                                //ready, set, replay!
                                mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
                                mRecordingSurface = null;
                                mIsRecording = true;
                            }
                        }
                        catch (RuntimeException e)
                        {
                            ContraUtils.log(TAG, "e", e, "starting a replay recording");
                        }
                    }
                });
            }
            else if (intent.getAction()
                    .equals("com.lanravo.replay.recording.stop_recording_service"))
            {
                if (mIsRecording == false)
                {
                    return;
                }
                // Cleared on the main thread at once so drawFrame stops encoding before the
                // surface is released on the GL thread.
                mIsRecording = false;

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (LanravoBaseActivity.this)
                        {
                            // Zeroed so the next recording starts without a pause offset.
                            mPauseTime = 0;
                            mPresentationTimeDelta = 0;

                            if (mEncoderGLSurface != null)
                            {
                                mEncoderGLSurface.release();
                            }
                            mEncoderGLSurface = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Dialog shown on the virtual display. Key handling is routed back through the activity, whose
     * dispatchKeyEvent passes events to mGameViewHolder, and each handler reports the event
     * consumed.
     */
    private class GamePresentation extends Presentation {
        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            LanravoBaseActivity.this.dispatchKeyEvent(event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            LanravoBaseActivity.this.onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            LanravoBaseActivity.this.onKeyDown(keyCode, event);
            return true;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A view has only one parent, so the holder is detached from the activity or an
            // earlier presentation first.
            ViewParent viewParent = mGameViewHolder.getParent();
            if(viewParent instanceof ViewGroup) {
                ((ViewGroup)viewParent).removeView(mGameViewHolder);
            }
            setContentView(mGameViewHolder);
            // Sized to the SurfaceView so the mirrored image matches the game layout.
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());

            // A back press cannot dismiss the presentation.
            setCancelable(false);
        }
    }
}
