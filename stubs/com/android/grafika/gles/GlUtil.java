// Stand-in for com.android.grafika.gles.GlUtil (Google's "grafika" sample code), written for this build: only
// the member the SDK calls.
package com.android.grafika.gles;

import android.opengl.GLES20;

public class GlUtil {

    /** Throws if the last GL call of this thread left an error. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
