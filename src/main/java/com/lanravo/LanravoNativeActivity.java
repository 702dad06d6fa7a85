/*
 * Runs a NativeActivity whose native code renders through a wrapped SurfaceHolder into a
 * SurfaceTexture feed instead of the window. Each new feed frame is blitted with GLES onto the
 * window and, while a recording surface is attached, every second frame onto that surface too. GL
 * setup, drawing and recording-surface changes run on one HandlerThread, while lifecycle and
 * surface callbacks arrive on the UI thread and reach the native side only after the handler work
 * they depend on. The activity's monitor guards the EGL surfaces that both threads touch.
 */
package com.lanravo;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import net.majorkernelpanic.streaming.rtp.RtpSocket;

/**
 * Native activity that lets the native code render into an offscreen feed surface and blits
 * every frame to the display and, while recording, to a recording surface.
 */
public class LanravoNativeActivity extends NativeActivity {

    static final String TAG = "LanravoNativeActivity";

    /**
     * When true, the wrapped holder exposes the real window surface and recording broadcasts are
     * ignored; when false, the native code renders into mFeedSurface.
     */
    boolean mPassThru = false;

    /**
     * Window size from surfaceChanged; drawFrame uses it as the display viewport and
     * setupRecordingSurface uses it for the aspect ratio.
     */
    int mWidth;
    int mHeight;
    int mVideoWidth;
    int mVideoHeight;
    EGLSurface mOutputEGLSurface;
    EGLSurface mRecordingEGLSurface;
    Handler mHandler;
    FullFrameRect mFrameBlit;
    /**
     * Counts drawn frames; recording takes the even ones. After wrapping past Integer.MAX_VALUE,
     * odd negatives give -1 from %, so the alternation continues.
     */
    int mFrameNum;
    int mTextureId;
    /**
     * Reused buffer for the SurfaceTexture's 4x4 transform matrix, so no allocation happens per
     * frame.
     */
    float[] mTempMatrix = new float[16];
    /**
     * Volatile because the broadcast receiver and the UI thread write these while the handler
     * thread reads them.
     */
    volatile boolean mIsRecording;
    volatile boolean mIsDrawing;
    SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener();
    ActivityBroadcastReceiver mBroadcastReceiver;
    IntentFilter mIntentFilter;
    Surface mFeedSurface;
    Surface mOutputSurface;
    LanravoSurfaceHolder mLanravoSurfaceHolder;
    EglCore mEglCore;
    SurfaceTexture mSurfaceTexture;

    /**
     * Given to the native side in place of the real holder: callbacks, type, format and canvas
     * locking are ignored, while sizing and keep-screen-on go to the real holder.
     */
    class LanravoSurfaceHolder implements SurfaceHolder
    {
        SurfaceHolder mTarget;

        public LanravoSurfaceHolder(SurfaceHolder h)
        {
            mTarget = h;
        }

        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int i) {

        }

        @Override
        public void setFixedSize(int i, int i2) {
            mTarget.setFixedSize(i, i2);
        }

        @Override
        public void setSizeFromLayout() {
            mTarget.setSizeFromLayout();
        }

        @Override
        public void setFormat(int i) {

        }

        @Override
        public void setKeepScreenOn(boolean b) {
            mTarget.setKeepScreenOn(b);
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect rect) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return mTarget.getSurfaceFrame();
        }

        @Override
        public Surface getSurface() {
            // The surface returned here is where native code renders; outside pass-through it is
            // the feed, which stays null until initOpenGL has run.
            if (mPassThru) {
                return mTarget.getSurface();
            } else {
                return mFeedSurface;
            }
        }
    }

    /**
     * Registered with mHandler, so drawFrame runs on the handler thread that owns the EGL context.
     */
    class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            drawFrame();
        }
    }

    /**
     * Returns at once once mEglCore exists, so after a window is re-created only a new window
     * surface is needed. It needs mOutputSurface from surfaceCreated.
     */
    private synchronized void initOpenGL() {
        if (mEglCore != null) {
            return;
        }

        // 1 = recordable EGL config
        mEglCore = new EglCore(null, 1);

        mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
        mEglCore.makeCurrent(mOutputEGLSurface);

        // The blit program, texture and feed are made only once; TEXTURE_EXT samples the external
        // texture that a SurfaceTexture fills.
        if (mFrameBlit == null) {
            mFrameBlit = new FullFrameRect( new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFrameBlit.createTextureObject();

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Frames the native code queues into mFeedSurface land in this texture and fire the
            // listener on mHandler.
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceTextureListener, mHandler);

            mFeedSurface = new Surface(mSurfaceTexture);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);
        LanravoPreferences.instance(getApplicationContext());
        LanravoUserPreferences.instance(getApplicationContext());

        // Created before super.onCreate so mHandler exists by the time surface callbacks post to
        // it.
        HandlerThread trackHandlerThread = new HandlerThread("com.lanravo.LanravoActivity");
        trackHandlerThread.start();
        mHandler = new Handler(trackHandlerThread.getLooper());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();

        // GL objects belong to the handler thread, so they are released there before it quits.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Release runs under the activity's monitor, so drawFrame cannot be partway
                // through a frame while surfaces are torn down.
                synchronized (LanravoNativeActivity.this) {
                    mIsRecording = false;
                    mIsDrawing = false;
                    if (mEglCore != null) {
                        if (mRecordingEGLSurface != null) {
                            mEglCore.releaseSurface(mRecordingEGLSurface);
                            mRecordingEGLSurface = null;
                        }
                        if (mOutputEGLSurface != null) {
                            mEglCore.releaseSurface(mOutputEGLSurface);
                            mOutputEGLSurface = null;
                        }
                    }
                    if (mFeedSurface != null) {
                        mFeedSurface.release();
                        mFeedSurface = null;
                    }
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }
                    if (mFrameBlit != null) {
                        mFrameBlit.release(false);
                        mFrameBlit = null;
                    }
                    if (mEglCore != null) {
                        mEglCore.release();
                        mEglCore = null;
                    }
                }
                // Quitting from inside this task lets handler work queued earlier run first.
                mHandler.getLooper().quit();
            }
        });
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        // Stored at once on the UI thread so drawFrame and setupRecordingSurface see the new size.
        mWidth = width;
        mHeight = height;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Relies on the surfaceCreated task having run initOpenGL first; both go through
                // the same handler queue, so the order holds. The native side hears of the change
                // only after the feed buffer has the new size.
                mSurfaceTexture.setDefaultBufferSize(width, height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanravoNativeActivity.super.surfaceChanged(mLanravoSurfaceHolder, format, width, height);
                    }
                });
            }
        });
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The real window surface becomes the EGL output target, while native code gets the feed
        // instead.
        mOutputSurface = surfaceHolder.getSurface();

        // The native side gets the wrapping holder, which hands out the feed surface
        mLanravoSurfaceHolder = new LanravoSurfaceHolder(surfaceHolder);
        super.surfaceCreated(mLanravoSurfaceHolder);

        // Set up GL on the handler thread, then notify the native side again on the UI thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initOpenGL();
                // On a re-created window initOpenGL returns early because the core survives
                // surfaceDestroyed, so only the window surface is rebuilt here.
                if (mOutputEGLSurface == null) {
                    mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Second notification, now that mFeedSurface exists, so the native side
                        // picks up the feed surface.
                        LanravoNativeActivity.super.surfaceCreated(mLanravoSurfaceHolder);
                        mIsDrawing = true;
                    }
                });
            }
        });
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mIsDrawing = false;

        // The window can go after onDestroy, once the handler thread has released the EGL core.
        if (mEglCore != null) {
            mEglCore.releaseSurface(mOutputEGLSurface);
        }
        // The feed surface and texture are kept, so a later surfaceCreated reuses them.
        mOutputEGLSurface = null;

        super.surfaceDestroyed(mLanravoSurfaceHolder);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        // The round trip through the handler queue makes the native redraw wait for GL work
        // already queued, such as a buffer resize.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanravoNativeActivity.super.surfaceRedrawNeeded(mLanravoSurfaceHolder);
                    }
                });
            }
        });
    }

    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPassThru) {
                return;
            }

            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                final Surface surface = intent.getParcelableExtra("surface");
                final Point size = intent.getParcelableExtra("surface_size");
                // Posted because the EGL surface has to be created on the thread that holds the
                // context.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupRecordingSurface(surface, size);
                    }
                });

            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                // A stop with no active recording does nothing.
                if (!mIsRecording) {
                    return;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LanravoNativeActivity.this) {
                            if (mRecordingEGLSurface != null) {
                                mEglCore.releaseSurface(mRecordingEGLSurface);
                            }
                            mRecordingEGLSurface = null;
                        }
                    }
                });
                ContraUtils.log(TAG, "d", "Recording STOPPED");
                // Cleared at once on the receiving thread, so drawFrame stops recording on its
                // next frame even before the release task runs.
                mIsRecording = false;
            }
        }
    }

    /**
     * Needs mEglCore from initOpenGL and replaces any earlier recording surface. The given size is
     * changed in place: its width is kept and its height is recomputed.
     */
    private synchronized void setupRecordingSurface(Surface surface, Point size) {
        ContraUtils.log(TAG, "d", "Recording STARTED");
        if (mRecordingEGLSurface != null) {
            mEglCore.releaseSurface(mRecordingEGLSurface);
        }
        mRecordingEGLSurface = mEglCore.createWindowSurface(surface);

        // Example: a 1080x2340 window with size.x 720 gives 720*2340/1080 = 1560; 1560/16 = 97.5
        // rounds to 98, so the height becomes 1568. A 1080x1920 window gives exactly 1280.
        size.y = (int) (size.x * (double)mHeight / mWidth);

        // round video height to the nearest multiple of 16
        size.y = (int)((Math.round(size.y / 16.0)) * 16);
        mVideoWidth = size.x;
        mVideoHeight = size.y;

        mIsRecording = true;
    }

    synchronized void drawFrame() {
        // Latches the newest frame even when there is no window, so the feed keeps draining while
        // nothing is shown.
        mSurfaceTexture.updateTexImage();
        if (mOutputEGLSurface == null) {
            // nothing to draw to
            return;
        }
        mEglCore.makeCurrent(mOutputEGLSurface);

        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTempMatrix);

        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFrameBlit.drawFrame(mTextureId, mTempMatrix);
        // The feed frame's timestamp becomes the recording frame's presentation time.
        final long timestamp = mSurfaceTexture.getTimestamp();
        mEglCore.swapBuffers(mOutputEGLSurface);

        // Records at half the display rate. When RtpSocket is throttled the frame is dropped, and
        // since mFrameNum still advances, the next attempt comes two frames later.
        if (mIsRecording && mFrameNum % 2 == 0 && mRecordingEGLSurface != null) {
            if (!RtpSocket.isThrottled()) {
                mEglCore.makeCurrent(mRecordingEGLSurface);
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                mFrameBlit.drawFrame(mTextureId, mTempMatrix);
                mEglCore.setPresentationTime(mRecordingEGLSurface, timestamp);
                mEglCore.swapBuffers(mRecordingEGLSurface);
            }
        }

        mFrameNum++;
    }
}
