/*
 * Builds the alert as a DialogFragment: onCreate marks it cancelable, and onCreateDialog assembles
 * a platform AlertDialog with a title, a message and two buttons. The negative button shows
 * ForgotLoginDialog through the activity's support fragment manager under that dialog's own key.
 * The positive button has no listener, so the AlertDialog's default dismissal is all it does.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;

/**
 * Notice for a rejected username/password sign-in. OK only closes it; "forgot" opens the password
 * reset dialog on the same activity.
 */
public class SignInErrorDialog extends DialogFragment {
    public static final String SIGN_IN_ERROR_DIALOG_KEY = "sign_in_error_dialog";

    public static SignInErrorDialog newInstance() {
        return new SignInErrorDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back or an outside touch may also close it.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is captured once while the dialog is built, so the click listener uses this
        // reference and not whatever activity is attached at click time.
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_prompt)
                .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null or finishing activity gets no new dialog; the alert itself still
                        // closes after the click.
                        if (activity != null && !activity.isFinishing()) {
                            ForgotLoginDialog.newInstance().show(activity.getSupportFragmentManager(),
                                    ForgotLoginDialog.FORGOT_LOGIN_DIALOG_KEY);
                        }
                    }
                })
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .create();
    }
}
