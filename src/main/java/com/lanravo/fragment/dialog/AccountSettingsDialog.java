/*
 * Provides a dialog that lets the user turn push notifications on or off. Toggling the checkbox
 * only changes the pending value in pushTokenState. The update button commits that value to
 * LanravoPreferences and registers for push when it is enabled. Cancel dismisses the dialog
 * without saving anything.
 */
package com.lanravo.fragment.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.storage.LanravoPreferences;

public class AccountSettingsDialog extends OverlayDialogFragment {
    private LanravoPreferences preferences;
    private Button updateButton;
    /**
     * Holds the pending checkbox value. It starts as the stored preference and is only written
     * back when update is pressed.
     */
    private boolean pushTokenState;

    @Override
    public  View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        View accountSettingsDialogView = layoutInflater.inflate(R.layout.fragment_account_settings, container, false);
        preferences = LanravoPreferences.instance(getActivity().getApplicationContext());
        pushTokenState = preferences.isPushEnabled();
        updateButton = byId(accountSettingsDialogView, R.id.update);
        // The button starts disabled and half transparent, so an untouched setting cannot be
        // submitted.
        updateButton.setEnabled(false);
        updateButton.setAlpha(0.5f);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration only happens when push is being turned on. Turning it off just
                // stores false.
                if(pushTokenState) {
                    PushRegistrationService.register(getActivity().getApplicationContext());
                }
                preferences.setPushEnabled(pushTokenState);
                dismiss();
            }
        });

        CheckBox checkBox = byId(accountSettingsDialogView, R.id.checkbox);
        checkBox.setChecked(pushTokenState);
        // The framework's checkbox drawable is looked up by name at runtime, in the "android"
        // package.
        checkBox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Any change enables update, even toggling back to the original value.
                pushTokenState = b;
                updateButton.setEnabled(true);
                updateButton.setAlpha(1.0f);
            }
        });

        byIdWithClick(accountSettingsDialogView, R.id.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dismiss();
            }
        });

        return accountSettingsDialogView;
    }
}
