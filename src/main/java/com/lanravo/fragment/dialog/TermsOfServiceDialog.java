/*
 * Asks a yes-or-no question about the terms of service. Yes opens the terms URL from string
 * resources in any app that can view it, while no or back simply closes the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.safedk.android.utils.Logger;
import com.lanravo.R;

public class TermsOfServiceDialog extends DialogFragment {
    public static final String TERMS_OF_SERVICE_DIALOG_KEY = "terms_of_service_dialog";

    public static TermsOfServiceDialog newInstance() {
        return new TermsOfServiceDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches dismiss the dialog without opening the URL.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_capture_age_terms_exit_title)
                .setMessage(R.string.skz_capture_age_terms_exit_message)
                .setNegativeButton(R.string.skz_capture_age_terms_no, null)
                .setPositiveButton(R.string.skz_capture_age_terms_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = getResources().getString(R.string.skz_capture_age_terms_of_service_url);
                        // ACTION_VIEW lets the system pick a handler, such as a browser, for the
                        // parsed URL.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(TermsOfServiceDialog.this, i);
                        } catch (ActivityNotFoundException e) {
                            // No app can view the URL; the dialog just closes.
                        }
                    }
                })
                .create();
    }

    // SafeDK wrapper that logs the call before starting the activity
    private static void safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(DialogFragment fragment, Intent intent) {
        // Logs a debug line, then starts the activity. A null intent returns without starting
        // anything, and an ActivityNotFoundException propagates to the caller above.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
