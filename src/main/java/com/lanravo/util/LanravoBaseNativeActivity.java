/*
 * Shows a game view on a private virtual display and draws that display's frames back onto an
 * on-screen SurfaceView with OpenGL, unless pass-through mode hands everything to the plain
 * NativeActivity behaviour. The game view holder lives in a Presentation on the virtual display.
 * The virtual display renders into a SurfaceTexture whose frame callbacks run on a dedicated
 * handler thread. There each frame is blitted to the screen surface and, while a replay recording
 * is active, to an encoder surface handed over by a local broadcast. Input received by the
 * activity is forwarded into the game view holder, with touch coordinates rescaled first. Surface
 * callbacks and broadcasts post their EGL work onto the handler thread, and the activity lock
 * orders frame handling against pause state and the end of a recording.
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
import android.view.WindowMetrics;
import android.widget.FrameLayout;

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
 * Implements the frame listener so virtual display frames arrive in onFrameAvailable, and the
 * layout listener so the game view holder follows the SurfaceView's bounds.
 */
public class LanravoBaseNativeActivity extends NativeActivity
        implements SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener {
    public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    /**
     * Read in onCreate; pass-through is switched on from it only when the extra is true and the
     * package name matches the check there.
     */
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    private static final String TAG = "LanravoActivity";
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
    /**
     * Static, so it is shared by every instance; set by setSyncMatchInProgress and cleared by
     * cleanupSyncMatchState. It gates the sync bridge pause and resume calls and the overlay
     * creation in setContentViewDelegate.
     */
    private static boolean mIsSyncMatchInProgress;
    private static View mSyncOverlayView;
    /**
     * Written in onCreate from the requested orientation and read through isPortraitOrientation.
     */
    private static boolean sIsPortraitOrientation;
    static NativeActivity dummy;
    /**
     * When true, each override defers to NativeActivity and no virtual display, GL state or
     * receiver is set up; a subclass can set it before onCreate runs.
     */
    protected boolean mPassThrough = false;
    /**
     * Volatile because the stop broadcast clears it on the main thread while drawFrame reads it on
     * the handler thread.
     */
    private volatile boolean mIsRecording;
    /**
     * Looper of the dedicated thread on which every EGL and GL call of this class is made.
     */
    private Handler mHandler;
    /**
     * Encoder surface that arrived before the EGL core existed; setupOpenGL wraps it and clears
     * the field.
     */
    private Surface mRecordingSurface;
    private View mGameView;
    private View mContentView;
    private ViewGroup mSurfaceViewHolder;
    private ViewGroup mGameViewHolder;
    private SurfaceView mSurfaceView;
    /**
     * Output viewport size; surfaceChanged overwrites the height with the SurfaceView height.
     */
    private int mHeightPixels;
    private int mWidthPixels;
    /**
     * Size of the virtual display, with the longer side as width in landscape.
     */
    private int mPhysicalWidth;
    private int mPhysicalHeight;
    /**
     * Encoder viewport, derived from the broadcast surface size.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private View mPauseOverlay;
    private boolean mIsPaused;
    private long mPauseTime;

    /**
     * Identity until createVirtualDisplay finds an input device; it then scales raw axis values to
     * pixels.
     */
    private Matrix mEventMatrix = new Matrix();

    private EglCore mEglCore;
    private WindowSurface mOutputGLSurface; // display
    private WindowSurface mEncoderGLSurface; // encoder
    /**
     * True between surfaceChanged and surfaceDestroyed; while false, frames are consumed without
     * drawing.
     */
    private volatile boolean mIsDrawing;
    private FullFrameRect mFullFrameBlit;
    /**
     * Texture that the SurfaceTexture fills with each virtual display frame.
     */
    private int mTextureId;
    private SurfaceTexture mVDSurfaceTexture;
    private Surface mVDSurface;
    /**
     * Counts drawn frames; its low bit halves the encoder rate on fast displays.
     */
    private long mFrameNum;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Total paused time, subtracted from encoder timestamps so a recording has no gap across a
     * pause.
     */
    private long mPresentationTimeDelta;
    private IntentFilter mIntentFilter;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    private GamePresentation mGamePresentation;
    private SurfaceListener mSurfaceListener = new SurfaceListener();
    private double mDisplayFps;
    private long mRefreshPeriodNanos;

    /**
     * Reused for each frame's transform matrix so that drawFrame allocates nothing.
     */
    private final float[] mTempMatrix = new float[16];

    protected LanravoBaseNativeActivity() {
    }

    /**
     * Creates the EGL core lazily with the recordable flag, so that its surfaces can also feed an
     * encoder.
     */
    private void checkEGLCore() {
        if (mEglCore == null) {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    /**
     * Also hides the shared overlay, if one was created, before clearing its singleton.
     */
    public static void cleanupSyncMatchState() {
        mIsSyncMatchInProgress = false;
        if (mSyncOverlayView != null) {
            mSyncOverlayView.setVisibility(View.GONE);
        }
        SyncOverlayView.clearInstance();
    }

    /**
     * Does nothing once a display exists or in pass-through mode. Sizes come from real metrics, or
     * from the window bounds on API 30 and up, and are then oriented: for 1080 by 2400 bounds and
     * landscape, the display is 2400 wide and 1080 high. The display is created with mVDSurface,
     * which is still null on the first call; setupOpenGL attaches the real surface later through
     * setSurface.
     */
    private void createVirtualDisplay(boolean isLandScape) {
        if (mVirtualDisplay == null && !mPassThrough) {
            DisplayManager displayManager =
                    (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            Point point = new Point();
            display.getRealSize(point);
            mWidthPixels = point.x;
            mHeightPixels = point.y;

            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            int widthPixels = metrics.widthPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                heightPixels = windowMetrics.getBounds().height();
                widthPixels = windowMetrics.getBounds().width();
            }
            mDisplayFps = display.getRefreshRate();
            // Dividing by the double rate gives nanoseconds per refresh: 60 Hz gives 16666666.67,
            // which rounds to 16666667.
            mRefreshPeriodNanos = Math.round(1000000000L / mDisplayFps);

            Configuration config = getResources().getConfiguration();
            if (isLandScape) {
                mPhysicalWidth = Math.max(heightPixels, widthPixels);
            } else {
                mPhysicalWidth = Math.min(heightPixels, widthPixels);
            }

            // Replaces the real width read above, so the output viewport matches the oriented
            // virtual display.
            mWidthPixels = mPhysicalWidth; // new size

            if (isLandScape) {
                mPhysicalHeight = Math.min(heightPixels, widthPixels);
            } else {
                mPhysicalHeight = Math.max(heightPixels, widthPixels);
            }

            mHeightPixels = mPhysicalHeight;

            InputDevice screenDevice = null;

            // A touchscreen with motion ranges is preferred; otherwise the first device that
            // reports any motion range is used.
            int[] deviceIds = InputDevice.getDeviceIds();
            screenDevice = setInputDeviceTouchScreen(deviceIds);
            if (screenDevice == null) {
                screenDevice = setInputDeviceMotionRange(deviceIds);
            }
            if (screenDevice != null) {
                InputDevice.MotionRange targetX = null;
                InputDevice.MotionRange targetY = null;
                // Swaps the axes when needed so targetX is the axis whose range runs along the
                // display's longer side in landscape, or its shorter side in portrait.
                if (isLandScape) {
                    if (screenDevice.getMotionRange(MotionEvent.AXIS_X).getMax()
                            > screenDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
                        targetX = screenDevice.getMotionRange(MotionEvent.AXIS_X);
                        targetY = screenDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        targetX = screenDevice.getMotionRange(MotionEvent.AXIS_Y);
                        targetY = screenDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                } else {
                    if (screenDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()
                            > screenDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
                        targetX = screenDevice.getMotionRange(MotionEvent.AXIS_X);
                        targetY = screenDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        targetX = screenDevice.getMotionRange(MotionEvent.AXIS_Y);
                        targetY = screenDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                }
                // Maps raw values 0 to max onto pixels: width 2400 and an axis maximum of 1439
                // give 2400 / 1440, about 1.667.
                float scaleX = (mWidthPixels) / (targetX.getMax() + 1);
                float scaleY = (mHeightPixels) / (targetY.getMax() + 1);
                mEventMatrix.setScale(scaleX, scaleY);
            }

            // The presentation flag lets a Presentation be shown on this display; own-content-only
            // keeps it from mirroring other displays.
            mVirtualDisplay =
                    displayManager.createVirtualDisplay(
                            "lanravo",
                            mPhysicalWidth,
                            mPhysicalHeight,
                            config.densityDpi,
                            mVDSurface,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                                    | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        }
    }

    /**
     * Draws a red box near the top-left corner, hidden for one in four phases of the given time.
     *
     * @param time time that sets the blink phase
     * @param boxWidth width of the box
     * @param boxHeight height of the box
     * @param surfaceHeight height of the surface
     */
    private static void drawExtra(long time, int boxWidth, int boxHeight, int surfaceHeight) {
        // The blink phase is bits 29 and 30 of time: values from 0 to 536870911 give phase 0 and
        // draw nothing, while 536870912 gives phase 1 and draws.
        if ((time >> 29) % 4L == 0L) {
            return;
        }

        GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // GL's origin is bottom-left, so for boxHeight 40 and surfaceHeight 1000 the box starts 20
        // pixels from the left edge and spans y 940 to 980, 20 pixels below the top.
        GLES20.glScissor(
                boxHeight / 2,
                surfaceHeight - (int) (boxHeight * 1.5),
                boxWidth,
                boxHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Runs on the handler thread through onFrameAvailable. The frame is latched, drawn to the
     * screen surface, then optionally to the encoder surface; any RuntimeException tears down and
     * rebuilds all GL state through resetOpengl.
     */
    private void drawFrame(SurfaceTexture st) {
        int surfaceHeight = mSurfaceView.getHeight();

        // Latch the next frame from the virtual display.
        try {
            mOutputGLSurface.makeCurrent();
            st.updateTexImage();
            st.getTransformMatrix(mTempMatrix);

            // Fill the SurfaceView with it.
            GLES20.glViewport(0, 0, mWidthPixels, surfaceHeight);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);

            mOutputGLSurface.setPresentationTime(st.getTimestamp());
            if (!mOutputGLSurface.swapBuffers()) {
                GlUtil.checkGlError("swapBuffers");
            }

            // Below 48 Hz every frame is encoded; above that only odd frame numbers are encoded,
            // so 60 Hz becomes 30 frames per second in the recording.
            if (mIsRecording && (mDisplayFps < 48 || (mFrameNum & 0x01L) != 0)
                    && mEncoderGLSurface != null) {
                // Skip encoder frames while the RTP socket is throttled
                if (!RtpSocket.isThrottled()) {
                    mEncoderGLSurface.makeCurrent();
                    // glClear ignores the viewport, so the whole encoder surface is blacked out
                    // before the frame is drawn into the video-sized area.
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                    mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                    // Shifting by the paused time keeps encoder timestamps continuous after a
                    // resume.
                    mEncoderGLSurface.setPresentationTime(st.getTimestamp() - mPresentationTimeDelta);
                    if (!mEncoderGLSurface.swapBuffers()) {
                        GlUtil.checkGlError("swapBuffers");
                    }
                }
            }

            // Reached only when drawing did not throw, so the parity used above counts successful
            // frames.
            mFrameNum++;
        } catch (RuntimeException e) {
            resetOpengl();
            return;
        }
    }

    /**
     * Any requested orientation except the four landscape constants, including unspecified, counts
     * as portrait.
     */
    private boolean isPortrait() {
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            return false;
        }

        return true;
    }

    public static boolean isPortraitOrientation() {
        return sIsPortraitOrientation;
    }

    /**
     * Expects the view to be attached by the earlier setContentView call; it is detached and set
     * again as content.
     */
    private void postSetContentView() {

        ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        super.setContentView(mContentView);
    }

    /**
     * Releases the encoder EGL surface while keeping its object for recreate, then releases the
     * EGL core and the virtual display. It then rebuilds the display and GL state on the current
     * screen surface and re-attaches the encoder to the new core. A failure there ends the
     * recording. Finally, focus and a new presentation are set on the main thread.
     */
    private void resetOpengl() {
        if (mEncoderGLSurface != null) {
            mEncoderGLSurface.releaseEglSurface();
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
        mEglCore = null;

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        mVirtualDisplay = null;
        mOutputGLSurface = null;
        mFullFrameBlit = null;
        mRecordingSurface = null;

        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
        // Orientation comes from the current pixel sizes: 2400 wide by 1080 high passes true.
        createVirtualDisplay(mHeightPixels < mWidthPixels);

        // Nulling mFullFrameBlit above makes this create a new texture and SurfaceTexture and
        // attach them to the new display; it returns at once if mIsDrawing is false.
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        if (mEncoderGLSurface != null) {
            try {
                checkEGLCore();
                mEncoderGLSurface.recreate(mEglCore);
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "e", e, "recreating the replay encoder surface");
                mIsRecording = false;
                mEncoderGLSurface = null;
            }
        }

        // Posted to the SurfaceView so these view calls run on the main thread.
        mSurfaceView.post(() -> mGameView.requestFocus());

        mSurfaceView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The presentation must target the rebuilt display, since the previous
                        // display was released above.
                        mGamePresentation = new GamePresentation(LanravoBaseNativeActivity.this, mVirtualDisplay.getDisplay());
                        mGamePresentation.show();
                    }
                });
    }

    /**
     * Returns the first device, in id order, that reports any motion range, or null when none
     * does.
     */
    private InputDevice setInputDeviceMotionRange(int[] deviceIds) {
        InputDevice inputDevice = null;

        for (int deviceId : deviceIds) {
            inputDevice = InputDevice.getDevice(deviceId);
            if (inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                return inputDevice;
            }
        }

        return null;
    }

    /**
     * Returns the first device that is a touchscreen source and reports motion ranges, logging
     * each device it rejects.
     */
    private InputDevice setInputDeviceTouchScreen(int[] deviceIds) {
        InputDevice inputDevice = null;

        for (int deviceId : deviceIds) {
            inputDevice = InputDevice.getDevice(deviceId);
            if ((inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != 0
                    && inputDevice.getMotionRanges() != null
                    && !inputDevice.getMotionRanges().isEmpty()) {
                ContraUtils.log(
                        "REPLAY",
                        "i",
                        "InputDevice passed TouchScreen and MotionRange Test: "
                                + inputDevice.toString());
                return inputDevice;
            }
            ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + inputDevice.toString());
        }

        return null;
    }

    public static void setSyncMatchInProgress() {
        mIsSyncMatchInProgress = true;
    }

    /**
     * Builds only the pieces that are still null, so it can run again after every surfaceChanged.
     * The output surface must be made current before the texture is created, because
     * createTextureObject issues GL calls on the current context.
     */
    private void setupOpenGL(Surface surface) {
        if (!mIsDrawing) {
            return;
        }

        checkEGLCore();

        if (mOutputGLSurface == null) {
            try {
                mOutputGLSurface = new WindowSurface(mEglCore, surface, false);
                mOutputGLSurface.makeCurrent();
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "i", "instantiating mOutputGLSurface failed");
            }
        }

        if (mFullFrameBlit == null) {
            try {
                mFullFrameBlit =
                        new FullFrameRect(
                                new Texture2dProgram(
                                        Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
                if (mVDSurfaceTexture != null) {
                    mVDSurfaceTexture.release();
                }
                mVDSurfaceTexture = new SurfaceTexture(mTextureId);
                // The buffer is sized to the output width and the virtual display height, so
                // display frames are not resampled before the blit.
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
                // Passing mHandler makes onFrameAvailable, and so drawFrame, run on the GL thread.
                mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
                mVDSurface = new Surface(mVDSurfaceTexture);

                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(mVDSurface);
                }
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "i", "instantiating mFullFrameBlit failed");
            }
        }

        // Consumes a recording surface stashed by the receiver when the EGL core was not ready
        // yet.
        if (mRecordingSurface != null) {
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * In this mode and the dispatch overrides below, events go to the game view holder on the
     * virtual display and are always reported as handled.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (mPassThrough) {
            return super.dispatchGenericMotionEvent(ev);
        } else {
            mGameViewHolder.dispatchGenericMotionEvent(ev);
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mPassThrough) {
            return super.dispatchKeyEvent(event);
        } else {
            mGameViewHolder.dispatchKeyEvent(event);
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mPassThrough) {
            return super.dispatchTouchEvent(ev);
        } else {
            // The event is transformed in place, mapping raw device coordinates to virtual display
            // pixels before the game view sees it.
            ev.transform(mEventMatrix);
            mGameViewHolder.dispatchTouchEvent(ev);
            return true;
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (mPassThrough) {
            return super.dispatchTrackballEvent(ev);
        } else {
            mGameViewHolder.dispatchTrackballEvent(ev);
            return true;
        }
    }

    /**
     * Calls the base lookup directly, so a subclass override of findViewById is bypassed.
     */
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsPortraitOrientation = isPortrait();

        // Inflated before the early returns because onPause and onResume use it without checking
        // pass-through.
        mPauseOverlay = View.inflate(this, R.layout.background, null);

        // The order decides the mode: an already-set flag wins, then the device model check, then
        // an absent transient flag forces false. Only a transient launch whose package name
        // matches the check turns pass-through on.
        if (mPassThrough) {
            return;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("LGE")
                && Build.MODEL.startsWith("LG-H9")) {
            // Always pass through on LG H9xx devices.
            mPassThrough = true;
        } else if (!getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
            mPassThrough = false;
        } else if (getPackageName().contains("appium")) {
            mPassThrough = true;
        }

        if (mPassThrough) {
            return;
        }

        // Local broadcasts carry the start and stop of a replay recording.
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        // The thread is created once; the posted task creates the EGL core on it up front.
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(() -> checkEGLCore());
        }
    }

    /**
     * Dismisses the presentation on the main thread, then posts teardown to the handler thread so
     * it runs after any queued GL work. Surfaces are released before the EGL core that owns them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPassThrough) {
            return;
        }

        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }
        mGameViewHolder = null;
        mSurfaceView = null;

        // With no handler and a package name matching the check, there is no GL state to release.
        if (mHandler == null && getPackageName().contains("appium")) {
            return;
        }

        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (mOutputGLSurface != null) {
                                mOutputGLSurface.release();
                                mOutputGLSurface = null;
                            }

                            if (mVirtualDisplay != null) {
                                mVirtualDisplay.release();
                            }

                            LocalBroadcastManager.getInstance(LanravoBaseNativeActivity.this).unregisterReceiver(mBroadcastReceiver);

                            if (mEncoderGLSurface != null) {
                                mEncoderGLSurface.release();
                                mEncoderGLSurface = null;
                                mIsRecording = false;
                            }

                            if (mFullFrameBlit != null) {
                                mFullFrameBlit.release(false);
                                mFullFrameBlit = null;
                            }

                            if (mVDSurface != null) {
                                mVDSurface.release();
                                mVDSurface = null;
                            }

                            if (mVDSurfaceTexture != null) {
                                mVDSurfaceTexture.release();
                                mVDSurfaceTexture = null;
                            }

                            if (mEglCore != null) {
                                mEglCore.release();
                            }
                            mEglCore = null;
                            // Ending the looper stops the handler thread, so this must be the last
                            // step of the posted task.
                            mHandler.getLooper().quit();
                        }
                    });
        }
    }

    /**
     * Synchronized with onPause and with the end of a recording. Every frame is consumed with
     * updateTexImage even when it is not drawn, so frames don't stay queued in the SurfaceTexture.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {

        if (mIsDrawing) {
            if (!mIsPaused) {
                drawFrame(st);
            } else {
                st.updateTexImage();
            }
        } else {
            st.updateTexImage();
        }
    }

    /**
     * Gives the game holder the SurfaceView's vertical bounds and sizes the game view to match.
     * For top 100 and bottom 2300, the holder spans 100 to 2300 and the game view's bottom becomes
     * 2200.
     */
    @Override
    public void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mGameView.setRight(right - left);
        mGameView.setBottom(bottom - top);
    }

    @Override
    protected synchronized void onPause() {
        // The overlay covers the screen only while a match is running; onResume removes it in
        // either case.
        if (Lanravo.isMatchInProgress()) {
            ViewUtils.addToDecorView(this, mPauseOverlay);
        }
        super.onPause();
        // Read by onRestart to measure the paused span; setting mIsPaused makes onFrameAvailable
        // latch frames without drawing.
        mPauseTime = System.nanoTime();
        mIsPaused = true;
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }
        ContraUtils.log(TAG, "d", "PAUSE");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!mPassThrough) {
            // Adds the stopped time to the encoder offset: paused at 5 s and restarted at 8 s, the
            // delta grows by 3 s. onRestart runs only after a stop, so a pause without a stop adds
            // nothing.
            mPresentationTimeDelta += System.nanoTime() - mPauseTime;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewUtils.removeFromDecorView(this, mPauseOverlay);
        mIsPaused = false;
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }
        ContraUtils.log(TAG, "d", "RESUME");
    }

    @Override
    /**
     * Sets the content view, then detaches and re-attaches it on the next main-loop pass.
     */
    public void setContentView(View view) {

        if (mPassThrough) {
            super.setContentView(view);
            return;
        }

        // Kept so postSetContentView can detach and re-attach the same view.
        mContentView = view;

        super.setContentView(view);
        mContentView.invalidate();

        // new Handler() uses the calling thread's looper; even with a delay of 0, the task runs
        // only after the current message finishes.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                postSetContentView();
                            }
                        },
                        0);
    }

    /**
     * Builds two trees: the activity shows a FrameLayout holding the SurfaceView, while the game
     * view is wrapped in its own FrameLayout that GamePresentation later moves onto the virtual
     * display.
     */
    public void setContentViewDelegate(View view) {
        if (mPassThrough) {
            setContentViewInternal(view);
            return;
        }

        mGameView = view;

        mSurfaceViewHolder = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        // Surface callbacks drive the creation of the virtual display and of the GL state.
        mSurfaceView.getHolder().addCallback(mSurfaceListener);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout gameViewHolder = new FrameLayout(this);
        gameViewHolder.setLayoutParams(lp);
        gameViewHolder.addView(view);
        mGameViewHolder = gameViewHolder;

        // The overlay is attached to the game holder only when a sync match is running and
        // analytics status is above zero.
        if (mIsSyncMatchInProgress
                && LanravoPreferences.instance().getSyncAnalyticsStatus() > 0) {
            mSyncOverlayView = SyncOverlayView.getInstance(this, gameViewHolder);
            YojimboSyncBridge.startAnalytics();
        }

        mSurfaceViewHolder.addView(mSurfaceView);

        // Uses the base setContentView so this holder skips the deferred re-attach done by the
        // override.
        setContentViewInternal(mSurfaceViewHolder);
        mSurfaceView.addOnLayoutChangeListener(this);

        GameUtils.gameIsReady();
    }

    /**
     * Both overloads reach NativeActivity's setContentView directly, bypassing this class's
     * overrides.
     */
    public void setContentViewInternal(int layoutResId) {
        super.setContentView(layoutResId);
    }

    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    /**
     * Outside pass-through mode the layout params are dropped and the view goes through the
     * single-argument override.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams lp) {
        if (mPassThrough) {
            super.setContentView(view, lp);
            return;
        } else {
            setContentView(view);
        }
    }

    /**
     * Outside pass-through mode, the inflated view takes the same deferred re-attach path as a
     * view passed directly.
     */
    @Override
    public void setContentView(int layoutRes) {
        if (mPassThrough) {
            super.setContentView(layoutRes);
            return;
        }

        // inflate the XML and pass the result to our version of setContentView
        setContentView(getLayoutInflater().inflate(layoutRes, null));
    }

    /**
     * Inflates the layout without a parent, then builds the same surface and game holder trees as
     * the view overload.
     */
    public void setContentViewDelegate(int layoutRes) {
        if (mPassThrough) {
            setContentViewInternal(layoutRes);
            return;
        }

        // inflate the XML and pass the result to setContentViewDelegate
        setContentViewDelegate(getLayoutInflater().inflate(layoutRes, null));
    }

    /**
     * Dialog on the virtual display that holds the game view holder; keys it receives are routed
     * back through the activity.
     */
    private class GamePresentation extends Presentation {

        public GamePresentation(Context outerContext, Display display) {
            super(outerContext, display);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The activity forwards the event to mGameViewHolder, so keys reach the game view
            // whichever window has focus.
            LanravoBaseNativeActivity.this.dispatchKeyEvent(event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A view can have only one parent, so the holder is detached, for example from an
            // earlier presentation, before becoming this dialog's content.
            ViewParent viewParent = mGameViewHolder.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(mGameViewHolder);
            }
            setContentView(mGameViewHolder);

            // Matches the holder to the SurfaceView's size so the game fills the frame blitted
            // back to the screen.
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());
            setCancelable(false); // disables backbutton
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            LanravoBaseNativeActivity.this.onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            LanravoBaseNativeActivity.this.onKeyUp(keyCode, event);
            return true;
        }
    }

    /**
     * Handles two local actions: a new encoder surface, whose setup is posted to the GL thread,
     * and the end of a recording.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                mHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mRecordingSurface = intent.getParcelableExtra("surface");
                                    Point size = intent.getParcelableExtra("surface_size");
                                    // The height follows the SurfaceView's aspect and is rounded
                                    // to a multiple of 16. A width of 720 on a 1080 by 2340 view
                                    // gives 1560, then 97.5 rounds to 98, giving 1568.
                                    size.y = (int)((double)size.x * mSurfaceView.getHeight() / mSurfaceView.getWidth());
                                    size.y = (int)Math.round((double)size.y / 16) * 16;
                                    mVideoWidth = size.x;
                                    mVideoHeight = size.y;
                                    // Without an EGL core the surface stays in mRecordingSurface
                                    // for setupOpenGL to pick up.
                                    if (mEglCore != null) {
                                        mEncoderGLSurface =
                                                new WindowSurface(mEglCore, mRecordingSurface, false);
                                        mRecordingSurface = null;
                                        mIsRecording = true;
                                    }
                                } catch (RuntimeException e) {
                                    ContraUtils.log(
                                            TAG, "e", e, "starting a replay recording");
                                }
                            }
                        });
            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                // Clearing the flag at once on the main thread stops drawFrame from feeding the
                // encoder before the release task runs.
                if (!mIsRecording) {
                    return;
                }
                mIsRecording = false;
                mHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Holds the lock shared with onFrameAvailable and onPause while it
                                // resets the pause offset, so the next recording starts with none,
                                // and releases the encoder surface.
                                synchronized (LanravoBaseNativeActivity.this) {
                                    mPauseTime = 0L;
                                    mPresentationTimeDelta = 0L;
                                    if (mEncoderGLSurface != null) {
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
     * Connects the SurfaceView's lifecycle to the drawing path. surfaceDestroyed releases only the
     * output surface; the EGL core, texture and virtual display are kept.
     */
    class SurfaceListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(
                final SurfaceHolder holder, int format, final int width, final int height) {
            if (mPassThrough) {
                return;
            }
            // Set before the post so setupOpenGL, running later on the handler thread, does not
            // return early.
            mIsDrawing = true;

            mHeightPixels = height;

            ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);

            // The display is created only on the first change; later size changes keep it and only
            // update mHeightPixels.
            if (mVirtualDisplay == null) {
                ContraUtils.log("REPLAY", "i", "Surface Changed, create display");

                createVirtualDisplay(width > height);
            }

            int loc[] = new int[2];
            mSurfaceView.getLocationInWindow(loc);
            // Aligns the game holder's top with the SurfaceView's position in the window.
            mGameViewHolder.setTop(loc[1]);
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            setupOpenGL(holder.getSurface());
                            // Back on the main thread after GL setup; the null check stops a
                            // repeated surfaceChanged from showing a second presentation.
                            mSurfaceView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mGamePresentation == null
                                                    && mVirtualDisplay != null
                                                    && mVirtualDisplay.getDisplay() != null) {
                                                mGamePresentation =
                                                        new GamePresentation(
                                                                LanravoBaseNativeActivity.this,
                                                                mVirtualDisplay.getDisplay());
                                                mGamePresentation.show();
                                            }
                                        }
                                    });
                        }
                    });
        }

        /**
         * Left empty because surfaceChanged supplies the size that setup needs.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mPassThrough) {
                return;
            }
            // Clearing the flag first makes onFrameAvailable stop drawing before the output
            // surface is released.
            mIsDrawing = false;
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (mOutputGLSurface != null) {
                                mOutputGLSurface.release();
                                mOutputGLSurface = null;
                            }
                        }
                    });
        }
    }
}
