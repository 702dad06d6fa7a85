/*
 * Shows a non-cancelable alert with a caller-supplied message. Its single button tries to open
 * date settings, falls back to general settings, and shows a toast when neither can be opened. The
 * message is kept in the arguments bundle so the no-argument constructor can rebuild the dialog
 * with it.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.util.ContraUtils;

public class SystemTimeErrorDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * Empty until onCreateDialog runs, then set to the app's package name each time a dialog is
     * created; shared by all instances.
     */
    public static String packageName = "";

    /** For the FragmentManager, which re-creates the dialog with the message in its arguments. */
    public SystemTimeErrorDialog() {
    }

    /**
     * Stores the message under ARG_MESSAGE, which onCreateDialog reads back.
     */
    public SystemTimeErrorDialog(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    private DialogInterface.OnClickListener getClickListener() {
        // The application context is taken when the listener is built, so the click handler does
        // not need the activity later.
        final Context context = getActivity().getApplicationContext();
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent redirectToSettings = new Intent(Settings.ACTION_DATE_SETTINGS);
                try {
                    // resolveActivity returns null when no app handles the intent, which sends the
                    // flow to the general settings fallback instead of starting it.
                    if (redirectToSettings.resolveActivity(context.getPackageManager()) != null) {
                        safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(SystemTimeErrorDialog.this, redirectToSettings);
                    } else {
                        redirectToSettings = new Intent(Settings.ACTION_SETTINGS);
                        if (redirectToSettings.resolveActivity(context.getPackageManager()) != null) {
                            safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(SystemTimeErrorDialog.this, redirectToSettings);
                        } else {
                            Toast.makeText(context, R.string.skz_system_time_error_fallback_message, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception while resolving or starting an activity is logged and ends in
                    // the same fallback toast.
                    ContraUtils.log("SystemTimeErrorDialog", "e", e, "Error opening settings activity");
                    Toast.makeText(context, R.string.skz_system_time_error_fallback_message, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    // SafeDK wrapper that logs the call before starting the activity
    private static void safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(DialogFragment fragment, Intent intent) {
        // Logs a debug line and then starts the activity; a null intent is ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    public static SystemTimeErrorDialog newInstance(String message) {
        return new SystemTimeErrorDialog(message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        packageName = getActivity().getApplicationContext().getPackageName();
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_system_time_error_title)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setCancelable(false)
                .setPositiveButton(R.string.skz_system_time_error_cta, getClickListener())
                .create();
        // Also makes the fragment non-cancelable, so back and outside touches do not dismiss it.
        // The fragment's own cancelable flag is applied to its dialog when shown and would
        // otherwise replace the builder's false.
        super.setCancelable(false);
        return dialog;
    }
}
