package com.lanravo.activity.home;

import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Carries out a username change entered in UpdateUsernameDialog, which only validates the text:
 * the server update, the stored user, the device account and the JS side are all updated here.
 */
class DefaultUsernameUpdateListener implements UpdateUsernameDialog.UsernameUpdateListener {
    private final HomeActivity mActivity;

    DefaultUsernameUpdateListener(HomeActivity activity) {
        mActivity = activity;
    }

    @Override
    public void updateUsername(String username) {
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        final User user = mActivity.prefs().getUser();

        if (!user.getCanUpdateUsername()) {
            GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once, false, true).show(fm);
            return;
        }

        UserApi.UserPatch userPatch = new UserApi.UserPatch();
        userPatch.username = username;
        mActivity.mUserApi.updateUser(user.getId(), userPatch, getUpdateUserCallback(user.getUsername(), fm));
        // The progress modal is dismissed by the callback on both success and failure.
        ProgressModalDialog.show(fm);
    }

    private Callback<User> getUpdateUserCallback(final String oldUsername, final FragmentManager fm) {
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The device account is renamed before the stored user is replaced, so the old
                // name still finds it.
                AccountAuthController.getInstance(mActivity).updateUserName(oldUsername, user.getUsername());
                mActivity.prefs().updateUser(user);

                // Chat is joined under the username, so it is reconnected by JS with the new one.
                LanravoModule.disconnectChat();
                ProgressModalDialog.dismiss(fm);
                LanravoModule.updateUser();
                LanravoModule.pushPlayerProfileOTA();
            }

            @Override
            public void failure(RetrofitError error) {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(mActivity.getString(R.string.skz_username_already_exists));
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(fm);
                ProgressModalDialog.dismiss(fm);
            }
        };
    }
}
