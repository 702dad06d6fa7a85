package com.lanravo.sso.LanravoAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanravo.R;
import com.lanravo.sso.AccountAuthController;

import java.util.List;

/**
 * Lets the player choose one of the accounts stored on this device.
 */
public class LanravoAccountPicker {

    public interface AccountPickerHandler {
        /**
         * Called exactly once: with the chosen account, or with null when the picker is closed
         * without a choice (or cannot be shown).
         */
        void completion(LanravoAccount account);
    }

    private LanravoAccountPicker() {
    }

    /**
     * May be called from any thread; the list is shown on the activity's UI thread.
     */
    public static void displayAccountPicker(final Activity activity, final AccountPickerHandler handler) {
        if (activity == null || activity.isFinishing()) {
            handler.completion(null);
            return;
        }
        final List<LanravoAccount> accounts = AccountAuthController.getInstance(activity).getLanravoAccounts();
        if (accounts.isEmpty()) {
            handler.completion(null);
            return;
        }

        final String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Choosing an item also dismisses the dialog; the flag keeps the dismiss from
                // reporting a second, empty result.
                final boolean[] completed = {false};
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.skz_account_picker_title)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completed[0] = true;
                                handler.completion(accounts.get(which));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!completed[0]) {
                                    completed[0] = true;
                                    handler.completion(null);
                                }
                            }
                        })
                        .show();
            }
        });
    }
}
