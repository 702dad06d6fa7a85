// Stand-in for com.android.grafika.gles.WindowSurface (Google's "grafika" sample code), written for this build
// from what the SDK's recording activities call: one EGL window surface of an EglCore, over an android.view.Surface.
package com.android.grafika.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

public class WindowSurface {
    private EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /** releaseSurface: whether release() also releases the Surface itself. */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    /** Releases the EGL surface only; the Surface stays, for recreate(). */
    public void releaseEglSurface() {
        if (mEGLSurface != null) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = null;
        }
    }

    /** Makes a new EGL surface on another EglCore for the same Surface. */
    public void recreate(EglCore newEglCore) {
        mEglCore = newEglCore;
        mEGLSurface = newEglCore.createWindowSurface(mSurface);
    }

    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
