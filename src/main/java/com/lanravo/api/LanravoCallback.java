package com.lanravo.api;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's Retrofit callback. Subclasses get the body without the Retrofit response, and every
 * failure as a LanravoError with the server's error models parsed. With showDefaultErrorDialog
 * set (the default), a GeneralAlertDialog for the error is shown on the activity after failure
 * has run, as long as the activity is still alive. The activity may be null, which shows nothing.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    private static final String TAG = "LanravoCallback";

    private final FragmentActivity mActivity;
    private final boolean mShowDefaultErrorDialog;
    private final boolean mAllowSignOn;

    public LanravoCallback(FragmentActivity activity) {
        this(activity, true);
    }

    public LanravoCallback(FragmentActivity activity, boolean showDefaultErrorDialog) {
        this(activity, showDefaultErrorDialog, true);
    }

    public LanravoCallback(FragmentActivity activity, boolean showDefaultErrorDialog, boolean allowSignOn) {
        mActivity = activity;
        mShowDefaultErrorDialog = showDefaultErrorDialog;
        mAllowSignOn = allowSignOn;
    }

    public abstract void success(T data);

    public abstract void failure(LanravoError error);

    public boolean shouldShowDefaultErrorDialog() {
        return mShowDefaultErrorDialog;
    }

    /**
     * Handed on by callers that wrap this callback in another one (ApiCommon.createUserAndLogIn).
     */
    public boolean shouldAllowSignOn() {
        return mAllowSignOn;
    }

    @Override
    public void success(T data, Response response) {
        success(data);
    }

    /**
     * A LanravoError passed in as a RetrofitError is handed on as it is, anything else is wrapped.
     */
    @Override
    public void failure(RetrofitError error) {
        LanravoError lanravoError = error instanceof LanravoError ? (LanravoError) error : new LanravoError(error);
        failure(lanravoError);

        if (mShowDefaultErrorDialog) {
            showDefaultErrorDialog(lanravoError);
        }
    }

    private void showDefaultErrorDialog(LanravoError error) {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            ContraUtils.log(TAG, "w", "No activity to show the default error dialog on");
            return;
        }
        GeneralAlertDialog.newInstance(error).show(mActivity.getSupportFragmentManager());
    }
}
