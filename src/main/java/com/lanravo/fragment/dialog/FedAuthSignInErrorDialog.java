/*
 * Shows a cancelable alert with the sign-in error title and prompt. It has a single okay button
 * with no listener, so pressing it only closes the dialog. SIGN_IN_ERROR_DIALOG_KEY is available
 * to callers as a tag.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;

public class FedAuthSignInErrorDialog extends DialogFragment {
    public static final String SIGN_IN_ERROR_DIALOG_KEY = "sign_in_error_dialog";

    public static FedAuthSignInErrorDialog newInstance() {
        return new FedAuthSignInErrorDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_fed_auth_sign_in_error_title)
                .setMessage(R.string.skz_fed_auth_sign_in_error_prompt)
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .create();
    }
}
