/*
 * Shows a username and password form and, on confirm, signs in through LoginUtil with a progress
 * modal up. On success it sends logout and chat-disconnect events through LanravoModule, stores
 * the new account and password with AccountAuthController, requests ad units, and relaunches home
 * 300 ms later. On failure it dismisses the progress modal and shows a toast and an error alert.
 * Cancel either exits or dismisses, depending on exitOnCancel. onAttach must run before the view
 * is built, because the click handlers use the prefs and lanravoApi it sets.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;

import java.io.File;

import retrofit.LanravoError;

/**
 * Sign-in dialog for another account. A successful login resets session state and relaunches home;
 * cancel either closes the dialog or leaves Lanravo, depending on exitOnCancel.
 */
public class SwitchAccounts extends OverlayDialogFragment {
    private LanravoUserPreferences prefs;
    private User mCurrentUser;
    private AccountAuthController mAccountAuthController;
    private EditText username;
    private EditText password;
    private UserApi userApi;
    private ApiClient apiClient;
    private LanravoApi lanravoApi;
    /**
     * Defaults to false, so cancel only dismisses unless setExitOnCancel(true) is called before
     * the button is pressed.
     */
    private boolean exitOnCancel;

    public SwitchAccounts() {
    }

    /**
     * True only if the app's database file named lanravo.db exists. The file is not opened.
     */
    private boolean checkDatabase(FragmentActivity activity) {
        // getDatabasePath only builds the path under the app's database directory; exists() then
        // checks the disk.
        File lanravoDB = activity.getApplicationContext().getDatabasePath("lanravo.db");
        return lanravoDB.exists();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Preferences and API handles are fetched on attach, so they are set before any click in
        // the view can use them.
        prefs = LanravoUserPreferences.instance(activity);
        apiClient = LanravoApplicationDelegate.getApiClient();
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        mCurrentUser = prefs.getUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountAuthController = AccountAuthController.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once when the view is built and captured in a final local; the delayed relaunch
        // reapplies this value, not one read at login time.
        final boolean isGameLandscape = LanravoPreferences.instance().hasLandscapeGamePresentationOrientation();

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_switch_accounts, container, false);
        username = byId(view, R.id.user_login);
        password = byId(view, R.id.Password);

        // Login Button
        Button login = byId(view, R.id.login_button);
        Button cancel = byId(view, R.id.cancel);

        final FragmentManager fragmentManager = getFragmentManager();

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String usernameText = username.getText().toString();
                String passwordText = password.getText().toString();
                final FragmentActivity activity = getActivity();

                // Only the failure path below dismisses this modal; on success nothing in this
                // class dismisses it.
                ProgressModalDialog.show(getFragmentManager());

                final LoginUtil util = LoginUtil.getInstance(getActivity());

                util.login(usernameText, passwordText,
                        new Runnable() {
                            @Override
                            public void run() {
                                LanravoModule.sendUserLogOutEvent();
                                LanravoModule.disconnectChat();
                                LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                                // A Handler built without a Looper binds to the looper of the
                                // thread running this callback, so the delayed relaunch runs on
                                // that same thread.
                                Handler handler = new Handler();
                                // Because the relaunch is posted with a 300 ms delay, the account
                                // registration and ad-unit request below start before it runs.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // keep the landscape orientation when relaunching the home screen
                                        if (isGameLandscape) {
                                            LanravoPreferences.instance(activity).setGamePresentationOrientation("landscape");
                                        }
                                        LoginUtil.launchHomeAfterSignInNoFtue(activity,true,true,false);
                                    }
                                }, 300);
                                // Read after login has reported success; the user stored in
                                // preferences is paired with the typed password when the account
                                // is added.
                                User loggedUser = prefs.getUser();
                                mAccountAuthController.addAccount(loggedUser, passwordText);
                                // Ad-unit failures are only logged and do not undo the login; a
                                // successful response is written to LanravoPreferences.
                                lanravoApi.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(getActivity()) {
                                    @Override
                                    public void failure(LanravoError error) {
                                        ContraUtils.log(getClass().getSimpleName(), "e", "Error getting AppLovin Settings");
                                    }

                                    @Override
                                    public void success(AppLovinAdUnits[] settings) {
                                        LanravoPreferences.instance(getContext()).updateAdUnits(settings);
                                    }
                                });
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
                                ProgressModalDialog.dismiss(getFragmentManager());
                                placeholderToast("Failed to retrieve user data!");
                                // Uses the FragmentManager captured when the view was created
                                // rather than looking it up again inside the callback.
                                GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true)
                                        .show(fragmentManager);
                            }
                        },
                        true, true);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (exitOnCancel) {
                    GameUtils.exitLanravo(getActivity());
                } else {
                    dismiss();
                }
            }
        });
        // On Samsung devices the dialog window is moved up by a quarter of the screen height; with
        // a height of 2400 px, y becomes -600.
        if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            // From API 30, the current window bounds replace the display metrics height.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                height = getActivity().getWindowManager().getCurrentWindowMetrics().getBounds().height();
            }
            // getDialog() is already set here because a DialogFragment creates its dialog before
            // its view.
            android.view.WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

            layoutParams.y = -height / 4;
            getDialog().getWindow().setAttributes(layoutParams);
        }

        return view;
    }

    /**
     * Must be called before cancel is pressed; the flag is read at click time.
     */
    public void setExitOnCancel(boolean exitOnCancel) {
        this.exitOnCancel = exitOnCancel;
    }
}
