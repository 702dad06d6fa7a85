/*
 * Asks the user to rate the app through a three-button AlertDialog. "No thanks" and "remind me"
 * store the reminder flag as false and true, then start HomeActivity. "Rate now" clears the flag
 * and opens the store URL, falling back to the browser URL when no app handles the first one.
 * Preferences are loaded in onAttach and the package name in onCreateDialog, and the button
 * listeners rely on both having run.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;

public class RateAppDialog extends DialogFragment {

    public static final String RATE_APP_DIALOG_KEY = "rate_app_dialog";

    private LanravoPreferences mPrefs;

    private String mAppPackageName;

    /**
     * Stores false, the same value as rate-now, then returns to HomeActivity.
     */
    private DialogInterface.OnClickListener mNoThanksClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mPrefs.setRateAppReminder(false);
            startHomeActivity();
        }
    };

    private DialogInterface.OnClickListener mRemindMeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mPrefs.setRateAppReminder(true);
            startHomeActivity();
        }
    };

    /**
     * Unlike the other two buttons, this one does not start HomeActivity; it only tries to open a
     * store page.
     */
    private DialogInterface.OnClickListener mRateAppNowClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mPrefs.setRateAppReminder(false);

            try {
                // Throws ActivityNotFoundException when no installed app can handle the market
                // URL, which triggers the browser fallback.
                launchPlayStore(R.string.skz_app_play_store_url);
            } catch (ActivityNotFoundException anf) {
                /*
                 if no app can handle the market intent,
                 open the link in the device's default browser.
                 */
                try {
                    launchPlayStore(R.string.skz_app_browser_url);
                } catch (ActivityNotFoundException e) {
                    // No app can view the URL either; the dialog just closes.
                }
            }
        }
    };

    /**
     * Fills the URL format resource with the package name. mAppPackageName is set in
     * onCreateDialog, which always runs before any button can be pressed.
     */
    private void launchPlayStore(int urlRes) {
        String url = getResources().getString(urlRes, mAppPackageName);
        safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static RateAppDialog newInstance() {
        return new RateAppDialog();
    }

    private void startHomeActivity() {
        // The activity is null once the fragment has detached, and then nothing is started.
        if(getActivity() != null) {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(getActivity(), new Intent(getActivity(), HomeActivity.class));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoPreferences.instance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancel through back or an outside tap closes the dialog without changing the reminder
        // flag or starting HomeActivity.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAppPackageName = getActivity().getApplicationContext().getPackageName();
        // Provides the visible app name that is formatted into the dialog title.
        String appName = (String) getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo());

        return new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.skz_rate_app_title, appName))
            .setMessage(R.string.skz_rate_app_prompt)
            .setNegativeButton(R.string.skz_rate_app_no_thanks, mNoThanksClickListener)
            .setNeutralButton(R.string.skz_rate_app_remind, mRemindMeClickListener)
            .setPositiveButton(R.string.skz_rate_app_now, mRateAppNowClickListener)
            .create();
    }

    /**
     * Logs a debug line, then starts the activity from the given context. A null intent returns
     * without doing anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Same pattern as the context variant, but it starts the activity through the fragment.
     */
    public static void safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(DialogFragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
