package com.lanravo.storage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Receives the results that FileUpdateIntentService sends while it downloads a file and hands
 * them to a {@link Callback} on the main thread.
 *
 * Result codes: 1 progress (percent under "com.lanravo.storage.param.Progress"), 2 completed with a
 * new file, 3 completed without change (HTTP 304), -1 failed (exception under
 * "com.lanravo.storage.param.Exception").
 */
public class FileUpdateProgressReceiver extends ResultReceiver {

    static final int RESULT_PROGRESS = 1;
    static final int RESULT_UPDATED = 2;
    static final int RESULT_NOT_MODIFIED = 3;
    static final int RESULT_ERROR = -1;

    static final String PARAM_PROGRESS = "com.lanravo.storage.param.Progress";
    static final String PARAM_EXCEPTION = "com.lanravo.storage.param.Exception";

    public interface Callback {
        void onProgress(int percent);

        void onCompleted(boolean updateOccurred);

        void onError(Exception exception);
    }

    private final Callback mCallback;

    public FileUpdateProgressReceiver(Callback callback) {
        super(new Handler(Looper.getMainLooper()));
        mCallback = callback;
    }

    /**
     * Reports a failure that happened before the download could start.
     */
    public void onError(Exception exception) {
        mCallback.onError(exception);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case RESULT_PROGRESS:
                mCallback.onProgress(resultData.getInt(PARAM_PROGRESS));
                break;
            case RESULT_UPDATED:
                mCallback.onCompleted(true);
                break;
            case RESULT_NOT_MODIFIED:
                mCallback.onCompleted(false);
                break;
            case RESULT_ERROR:
                mCallback.onError((Exception) resultData.getSerializable(PARAM_EXCEPTION));
                break;
            default:
                break;
        }
    }
}
