package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.util.ViewUtils;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Asks the user for a username or email and sends a password reset request through the API
 * client's oauth service. On success, it notifies the host activity if that activity implements
 * ResetPasswordListener, then dismisses itself. The buttons are wired in an OnShowListener, so the
 * positive button can refuse blank input without closing the dialog. An optional cancel runnable
 * runs on both the negative button and a cancel.
 */
public class ForgotLoginDialog extends DialogFragment {
    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }

    public static final String FORGOT_LOGIN_DIALOG_KEY = "forgot_login_dialog";
    private EditText usernameInput;
    /**
     * This is set in onAttach only when the host activity implements the interface; otherwise it
     * stays null and success only dismisses.
     */
    private ResetPasswordListener mListener;
    private Runnable mOnCancelRunnable;

    private Callback<Response> getResetRequestCallback() {
        return new LanravoCallback<Response>(getActivity()) {
            @Override
            public void success(Response response) {
                if (mListener != null) {
                    mListener.resetPasswordRequestSent();
                }
                dismiss();
            }

            @Override
            public void failure(LanravoError lanravoError) {
            }
        };
    }

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    private void sendResetPasswordRequest() {
        UserApi.ResetData resetData = new UserApi.ResetData();
        // The text is sent exactly as typed. Trimming happens only in the blank check, so " bob "
        // passes and is sent with its spaces.
        resetData.email_or_username = usernameInput.getText().toString();
        LanravoApplicationDelegate.getApiClient().oauth()
                .resetPassword(resetData, getResetRequestCallback());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ResetPasswordListener) {
            mListener = (ResetPasswordListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(inflater.inflate(R.layout.forgot_login_dialog, null))
                .setTitle(R.string.skz_sign_in_forgot_title)
                .setNegativeButton(R.string.skz_sign_in_forgot_cancel, null)
                .setPositiveButton(R.string.skz_sign_in_forgot_submit, null)
                .create();
        // AlertDialog's views and buttons are available only once it is shown, so the lookups
        // happen here. Replacing a button's click listener also stops AlertDialog from dismissing
        // automatically on that button.
        dialog.setOnShowListener(dialog1 -> {
            usernameInput = dialog.findViewById(R.id.username);
            usernameInput.setContentDescription("UsernameOrEmail");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Whitespace-only input counts as empty: "   " trims to length 0, so a toast is
                // shown and the dialog stays open.
                if (usernameInput.getText().toString().trim().length() > 0) {
                    // The request is asynchronous. The dialog closes right away, and the success
                    // callback runs later.
                    sendResetPasswordRequest();
                    dialog.dismiss();
                } else {
                    ViewUtils.placeholderToast(getActivity(),
                            getString(R.string.skz_username_email_length_exceed_limit));
                }
            });
            // The cancel runnable runs here and also in the cancel listener below, so back or
            // outside-touch cancels behave the same as the cancel button.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                if (mOnCancelRunnable != null) {
                    mOnCancelRunnable.run();
                }
                dialog.dismiss();
            });
            dialog.setOnCancelListener(dialog2 -> {
                if (mOnCancelRunnable != null) {
                    mOnCancelRunnable.run();
                }
                dialog.dismiss();
            });
        });

        return dialog;
    }

    /**
     * This is read only when the user cancels, so it must be set before that happens.
     */
    public void setOnCancelRunnable(Runnable onCancelRunnable) {
        this.mOnCancelRunnable = onCancelRunnable;
    }
}
