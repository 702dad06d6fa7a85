/*
 * Shows a non-cancelable alert saying this build is disabled. Its single update button opens the
 * game's page in a browser; if no app can open it, or starting the activity throws, a toast is
 * shown instead. When the dialog is dismissed without the update button having been clicked, the
 * app exits through GameUtils.exitLanravo. The hasClickedOnUpdate flag carries the click over to
 * onDismiss.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;

public class BinaryDisabledDialog extends DialogFragment {
    public static final String SAMSUNG_URL = "samsungapps://ProductDetail/";
    public static final String LANRAVO_GAMES_URL = "http://games.lanravo.com/game/";
    /**
     * The update click handler sets this, and onDismiss reads it to decide whether to exit.
     */
    private boolean hasClickedOnUpdate = false;

    public static BinaryDisabledDialog newInstance() {
        return new BinaryDisabledDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String packageName = getActivity().getApplicationContext().getPackageName();
        final Context context = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_binary_disabled_title)
                .setMessage(R.string.skz_binary_disabled_copy)
                .setCancelable(false)
                .setPositiveButton(R.string.skz_binary_disabled_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before anything else, so the dismissal that follows a
                        // button click does not trigger the exit, even if opening the page fails.
                        hasClickedOnUpdate = true;

                        // Send the user to the game's page on the Lanravo Games site.
                        String gamePageUrl = LANRAVO_GAMES_URL + LanravoPreferences.instance().getGameId();
                        // The URL is LANRAVO_GAMES_URL followed by the stored game id; for
                        // example, id 123 is appended as "123" after the trailing slash.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gamePageUrl));
                        try {
                            // resolveActivity returns null when no installed app handles
                            // ACTION_VIEW for this URI, so the toast is shown rather than starting
                            // the activity.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                // No app can open the page; tell the user instead.
                                Toast.makeText(context, R.string.skz_binary_disabled_toast_copy,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Any exception while resolving or starting the activity is logged,
                            // and the same toast as in the no-handler case is shown.
                            ContraUtils.log("BinaryDisabledDialog", "e", e,
                                    "Error opening browser activity");
                            Toast.makeText(context, R.string.skz_binary_disabled_toast_copy,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Exiting happens on every dismissal that did not come from the update button.
        if (!hasClickedOnUpdate) {
            GameUtils.exitLanravo(getActivity());
        }
    }
}
