package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.PreLaunchManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.ErrorV2;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.LanravoTrackingManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Login Util to handle operations related to logging in a user
 */
public class LoginUtil {
    /**
     * Shared between callers and rebuilt whenever getInstance is called with a different activity,
     * so the latest activity is the one in use.
     */
    private static LoginUtil mInstance;
    private UserApi userApi;
    private ApiClient apiClient;
    private LanravoApi lanravoApi;
    private ProgressDialog progress;
    private LanravoUserPreferences mPrefs;
    private LanravoPreferences prefGlobal;
    private Activity activity;

    /**
     * Constructor
     *
     * @param activity currently attached activity
     */
    private LoginUtil(final Activity activity) {
        this.activity = activity;
        apiClient = LanravoApplicationDelegate.getApiClient();
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        progress = new ProgressDialog(this.activity);
        mPrefs = LanravoUserPreferences.instance(this.activity);
        prefGlobal = LanravoPreferences.instance(this.activity);
    }

    /**
     * Returns if the app is disabled based on a response
     *
     * @param response network response
     * @return if the app is disabled for this response
     */
    public static boolean checkAppDisabled(Response response) {
        if (response != null) {
            if (response.getStatus() == 400) {
                ErrorV2 errorV2 = ErrorV2.fromResponse(response);
                // fromResponse may yield null, so that is checked before the error field is read.
                if (errorV2 != null && errorV2.error.equalsIgnoreCase("invalid_location")) {
                    AppDisabledActivity.displayAppDisabled(LanravoApplicationDelegate.getContext(), LanravoConstants.AppDisabledMode.INVALID_CURRENCY);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the database file exists at the expected location.
     *
     * @param context context
     * @return if the file exists
     */
    private boolean checkDatabase(final Context context) {
        return context.getDatabasePath("lanravo.db").exists();
    }

    /**
     * Builds a simple alert dialog for an error
     *
     * @param activity signin activity
     * @param error    error to display
     */
    public static AlertDialog getAlertDialog(final Activity activity, final String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(error)
                .setNeutralButton("OK",
                        (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    /**
     * Gets the shared instance of the LoginUtil class
     *
     * @param activity activity
     * @return LoginUtil instance
     */
    public static LoginUtil getInstance(final Activity activity) {
        // A call with a different activity replaces the instance so the stale activity is dropped.
        if (mInstance == null || mInstance.activity != activity) {
            mInstance = new LoginUtil(activity);
        }
        return mInstance;
    }

    /**
     * Marks the tutorials as seen and opens the home screen after login
     *
     * @param activity      activity
     * @param finishCurrent finish the activity if it is the welcome or home screen
     * @param clearTop      clear the activities above the home screen
     * @param launchSso     ask the home screen to launch SSO
     */
    public static void launchHomeAfterSignInNoFtue(Activity activity, boolean finishCurrent, boolean clearTop, boolean launchSso) {
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("USER_DID_LOGIN", true);

        if (launchSso) {
            intent.putExtra("LAUNCH_SSO", true);
        }

        // Only a WelcomeActivity or HomeActivity is finished; any other activity stays on the back
        // stack. finish() only marks the activity to close, so the startActivity below still
        // launches.
        if ((activity instanceof WelcomeActivity || activity instanceof HomeActivity) && finishCurrent) {
            activity.finish();
        }

        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        activity.startActivity(intent);
    }

    /**
     * Check for a deferred friend tournament
     *
     * @param onFinish runnable
     */
    public void checkDeferredFriendTournament(final Runnable onFinish) {
        PreferencesManager.LanravoManager lanravoPrefs = LanravoApplicationDelegate.getLanravoPreferencesManager();

        // The server is asked only on a fresh install, or when no preferences manager is
        // available.
        if (lanravoPrefs == null || lanravoPrefs.isFreshInstall()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Checking for deferred friend tournament");

            userApi.getUserDeferredFriendTournament(new Callback<UserApi.DeferredTournamentResponse>() {
                @Override
                public void success(UserApi.DeferredTournamentResponse dt, Response response) {
                    // A deep link is processed only when both the match code and the match id are
                    // present.
                    if (dt.match_code != null && dt.match_id != null) {
                        Intent intent = LanravoApplicationDelegate.getDeepLinkUtil()
                                .getDirectIntent(null, dt.match_id, dt.match_code, 1);
                        LanravoApplicationDelegate.getDeepLinkUtil().processDeepLinkIntent(intent);
                    }

                    onFinish.run();
                }

                @Override
                public void failure(RetrofitError error) {
                    onFinish.run();
                }
            });
        } else {
            onFinish.run();
        }
    }

    /**
     * Removes the stored account from the account manager and fetches the user
     *
     * @param onFinish    runnable to fire after the user is loaded
     * @param onFailed    runnable to fire when the request fails
     * @param mustLaunch  flag to apply the fetched settings
     */
    public void deletePasswordAndFireCallback(final UserApi userApi, final Runnable onFinish, final Runnable onFailed, boolean mustLaunch) {
        if (mPrefs.getUsername() != null) {
            AccountAuthController.getInstance(activity).deleteAccount(mPrefs.getUsername());
            LanravoDBHelper.getInstance(activity).clearDBOnExists();
        }
        userApi.getUser(mUserCallback(activity, onFinish, onFailed, mustLaunch));
    }

    /**
     * Logs in the user
     *
     * @param username                     username
     * @param password                     password
     * @param mustLaunch                   flag to apply the fetched settings
     * @param logoutCurrentUserOnFailure   flag passed to the api client login
     */
    public void login(final String username, final String password, final Runnable onFinish, final Runnable onFailed, boolean mustLaunch, boolean logoutCurrentUserOnFailure) {
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Get any attached FragmentActivity
        FragmentActivity fragmentActivity = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
        apiClient.login(username, password, new LanravoCallback(fragmentActivity, false, false) {
            @Override
            public void success(Object authToken) {
                // The database is cleared here only when a different username was stored; the same
                // user keeps it. mUserCallback also clears it when the file exists.
                if (mPrefs.getUsername() != null && !mPrefs.getUsername().equals(username)) {

                    LanravoDBHelper.getInstance(activity).clearDBOnExists();
                }


                // The user is fetched only after the token login succeeds, and mUserCallback
                // finishes the sequence.
                LoginUtil.this.userApi.getUser(mUserCallback(activity, onFinish, onFailed, mustLaunch));

            }

            @Override
            public void failure(LanravoError error) {
                // An app-disabled response returns before onFailed, so callers get neither
                // callback in that case. The disabled screen takes over instead.
                if (checkAppDisabled(error.getResponse())) return;
                onFailed.run();
                // The dialog versus toast choice depends on the error message containing "400",
                // not on the response status. The dialog is shown on HomeActivity's fragment
                // manager, not on the activity this instance holds.
                if (error.getMessage().contains("400")) {
                    AppCompatActivity lanravoActivity = HomeActivity.getHomeActivity();

                    SignInErrorDialog signInHasErrorDialog = SignInErrorDialog.newInstance();
                    signInHasErrorDialog.show(lanravoActivity.getSupportFragmentManager(), "sign_in_error_dialog");
                } else {
                    ContraUtils.log("LoginUtils", "e", error.getMessage());
                    Toast.makeText(activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                }
            }
        }, logoutCurrentUserOnFailure);
    }

    /**
     * Without a stored user, verification and archiving are skipped and the login starts directly.
     * Otherwise credentials are verified first, then the stored user is archived, then the login
     * runs.
     */
    public void loginWithAnonymousArchival(final String username, final String password, final FragmentActivity fragmentActivity, boolean logoutCurrentUserOnFailure, boolean mustLaunch, LanravoCallback<Activity> callback) {
        final ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        final UserApi userApi = apiClient.user();
        final User anonymousUser = mPrefs.getUser();
        if (anonymousUser == null) {
            ContraUtils.log("LoginUtils", "d", "No anonymous user to archive.");
            // Just continue the login process in the callback
            login(username, password, () -> callback.success(fragmentActivity), () -> callback.failure(null), mustLaunch, logoutCurrentUserOnFailure);
            return;
        }

        // A verification failure aborts with the real error and never reaches the login or archive
        // request.
        apiClient.verifyCredentials(username, password, new LanravoCallback(fragmentActivity, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log("LoginUtils", "d", "Failed to validate credentials, don't attempt login.");
                // If we failed to validate credentials, just abort
                callback.failure(error);
            }

            @Override
            public void success(Object result) {
                ContraUtils.log("LoginUtils", "d", "Login credentials validated, archiving anonymous user");
                final String archiveUserId = anonymousUser.getId();
                UserApi.UserPatch userPatch = new UserApi.UserPatch();
                userPatch.archive_user = true;
                // Archiving is best effort: both outcomes continue with the same login call, so a
                // failed archive never blocks sign-in.
                userApi.updateUser(archiveUserId, userPatch, new Callback<User>() {
                    @Override
                    public void failure(RetrofitError error) {
                        ContraUtils.log("LoginUtils", "d", "Error while marking user as anonymous: " + error.getMessage());
                        // Proceed with login
                        LoginUtil.this.login(username, password, () -> callback.success(fragmentActivity), () -> callback.failure(null), mustLaunch, logoutCurrentUserOnFailure);
                    }

                    @Override
                    public void success(User user, Response response) {
                        ContraUtils.log("LoginUtils", "d", "Successfully marked user as anonymous: " + archiveUserId);
                        // Proceed with login
                        LoginUtil.this.login(username, password, () -> callback.success(fragmentActivity), () -> callback.failure(null), mustLaunch, logoutCurrentUserOnFailure);
                    }
                });
            }
        });
    }

    /**
     * Logs in the user using federated token
     *
     * @param federatedToken    federated token
     * @param federatedType     federated type
     * @param onFinish          execute runnable when request finishes
     * @param mustLaunch        flag to apply the fetched settings
     * @param logoutCurrentUserOnFailure   flag passed to the api client login
     */
    public void loginWithFedToken(final String federatedToken, final String federatedType, final Runnable onFinish, final Runnable onFailed, boolean mustLaunch,  boolean logoutCurrentUserOnFailure) {
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        FragmentActivity fragmentActivity = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;

        apiClient.loginWithFederatedToken(federatedToken, federatedType, new LanravoCallback(fragmentActivity, false, false) {
                    @Override
                    public void success(Object authToken) {
                        // After a federated login the stored account is removed before the user is
                        // fetched.
                        deletePasswordAndFireCallback(userApi, onFinish, onFailed, mustLaunch);
                    }

                    @Override
                    public void failure(LanravoError error) {
                        // App-disabled responses stop here without calling onFailed.
                        if (checkAppDisabled(error.getResponse())) return;

                        onFailed.run();
                    }
                }
                , logoutCurrentUserOnFailure);
    }

    /**
     * Login with an identity provider token
     *
     * @param federatedType             type of sign in
     * @param federatedToken            token returned by login
     * @param shouldArchiveUser         if true then archive the anonymous user
     * @param fragmentActivity          fragment activity used for the verification callback
     * @param onFinish                  runnable to call on success
     * @param mustLaunch                flag to apply the fetched settings
     * @param logoutCurrentUserOnFailure   flag passed to the api client login
     */
    public void loginWithIDP(final String federatedType, final String federatedToken, final boolean shouldArchiveUser, final FragmentActivity fragmentActivity
            , final Runnable onFinish, final Runnable onFailed, boolean mustLaunch, boolean logoutCurrentUserOnFailure) {
        final ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        // Credentials are verified before any archive or login request, so an invalid token
        // archives nothing.
        apiClient.verifyCredentialsWithFedToken(federatedToken, federatedType, new LanravoCallback(fragmentActivity, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log("LoginUtils", "d", "Failed to validate credentials, don't attempt login.");
                // If we failed to validate credentials, just abort
                if (checkAppDisabled(error.getResponse())) return;

                onFailed.run();
            }

            @Override
            public void success(Object result) {
                final UserApi userApi = apiClient.user();
                final User anonymousUser = mPrefs.getUser();
                // Archiving happens only when requested and a user is stored; otherwise the
                // federated login runs directly.
                if (!shouldArchiveUser
                        || anonymousUser == null) {
                    // anonymous user archive not needed or no anonymous user stored
                    loginWithFedToken(federatedToken, federatedType, onFinish, onFailed, mustLaunch, logoutCurrentUserOnFailure);
                } else {
                    ContraUtils.log("LoginUtils", "d", "Login credentials validated, archiving anonymous user");
                    final String archiveUserId = anonymousUser.getId();
                    UserApi.UserPatch userPatch = new UserApi.UserPatch();
                    userPatch.archive_user = true;
                    // Either result of the archive request continues with the federated login.
                    userApi.updateUser(archiveUserId, userPatch, new Callback<User>() {
                        @Override
                        public void failure(RetrofitError error) {
                            ContraUtils.log("LoginUtils", "d", "Error while marking user as anonymous: " + error.getMessage());
                            // Proceed with login
                            LoginUtil.this.loginWithFedToken(federatedToken, federatedType, onFinish, onFailed, mustLaunch, logoutCurrentUserOnFailure);
                        }

                        @Override
                        public void success(User user, Response response) {
                            ContraUtils.log("LoginUtils", "d", "Successfully marked user as anonymous: " + archiveUserId);
                            // Proceed with login
                            LoginUtil.this.loginWithFedToken(federatedToken, federatedType, onFinish, onFailed, mustLaunch, logoutCurrentUserOnFailure);
                        }
                    });
                }
            }
        });
    }

    /**
     * Login with an existing user in lanravo
     *
     * @param username                  existing username
     * @param password                  existing password
     * @param shouldArchiveUser         if true then archive the anonymous user
     * @param fragmentActivity          fragment activity to give to calling login to keep pattern consistent
     * @param logoutCurrentUserOnFailure   flag passed to the api client login
     * @param mustLaunch                flag to apply the fetched settings
     */
    public void loginWithUser(final String username, final String password, final boolean shouldArchiveUser, final FragmentActivity fragmentActivity, boolean logoutCurrentUserOnFailure, boolean mustLaunch, LanravoCallback<Activity> callback) {
        final ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        // Unlike loginWithAnonymousArchival, verification runs even when no user is stored.
        apiClient.verifyCredentials(username, password, new LanravoCallback(fragmentActivity, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log("LoginUtils", "d", "Failed to validate credentials, don't attempt login.");
                // If we failed to validate credentials, just abort
                callback.failure(error);
            }

            @Override
            public void success(Object result) {
                ContraUtils.log("LoginUtils", "d", "Login credentials validated, archiving anonymous user");
                final UserApi userApi = apiClient.user();
                final User anonymousUser = mPrefs.getUser();
                // Archiving happens only when requested and a user is stored; otherwise the login
                // runs directly.
                if (!shouldArchiveUser
                        || anonymousUser == null) {
                    // anonymous user archive not needed or no anonymous user stored
                    LoginUtil.this.login(username, password, () -> callback.success(fragmentActivity), () -> callback.failure(null), mustLaunch, logoutCurrentUserOnFailure);
                } else {
                    final String archiveUserId = anonymousUser.getId();
                    UserApi.UserPatch userPatch = new UserApi.UserPatch();
                    userPatch.archive_user = true;
                    // Either result of the archive request continues with the same login call, and
                    // the login callback gets null on failure.
                    userApi.updateUser(archiveUserId, userPatch, new Callback<User>() {
                        @Override
                        public void failure(RetrofitError error) {
                            ContraUtils.log("LoginUtils", "d", "Error while marking user as anonymous: " + error.getMessage());
                            // Proceed with login
                            LoginUtil.this.login(username, password, () -> callback.success(fragmentActivity), () -> callback.failure(null), mustLaunch, logoutCurrentUserOnFailure);
                        }

                        @Override
                        public void success(User user, Response response) {
                            ContraUtils.log("LoginUtils", "d", "Successfully marked user as anonymous: " + archiveUserId);
                            // Proceed with login
                            LoginUtil.this.login(username, password, () -> callback.success(fragmentActivity), () -> callback.failure(null), mustLaunch, logoutCurrentUserOnFailure);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns a callback that deals with a successful users validation
     *
     * @param activity activity
     * @param onFinish onFinish runnable
     * @param onFailed runnable to call when login request fails
     * @return Callback<User>
     */
    public Callback<User> mUserCallback(final Context activity, final Runnable onFinish, final Runnable onFailed, boolean mustLaunch) {
        return new Callback<User>() {
            @Override
            public void success(final User user, Response response) {

                LanravoTrackingManager.initTracker(LoginUtil.this.activity.getApplicationContext());
                LanravoTrackingManager.sendIdentityLinkEvent(user.getId(), true, false, LoginUtil.this.activity.getApplicationContext());

                LanravoPreferences.instance(activity).setShouldForceSaveAccount(false);

                // check in the user
                LoginUtil.this.userApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null) {
                    @Override
                    public void failure(LanravoError error) {
                        ContraUtils.log("LoginUtils", "e", "getUserCheckin failed: " + ((null != error) ? error.getMessage() : "unknown"));
                    }

                    @Override
                    public void success(Response response) {
                        ContraUtils.log(this.getClass().getSimpleName(), "i", "getUserCheckin success");
                    }
                });

                if (checkDatabase(activity)) {
                    LanravoDBHelper.getInstance(activity).clearDB();
                }

                LanravoPreferences.instance(activity).clearPrefsExceptGrantInfoAndOtaConfig();
                LanravoModule.disableTutorialsForLogin(LoginUtil.this.activity);

                LoginUtil.this.mPrefs.updateUser(user);
                LoginUtil.this.mPrefs.setFirstLaunch(false);
                LoginUtil.this.mPrefs.setHasSeenFTUE(true);
                // Get PreLaunchManager for coordination
                PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();

                // OPTIMIZATION: Try to use cached settings if available
                if (preLaunchManager != null) {
                    SettingCell[] cachedSettings = preLaunchManager.getCachedSettings();
                    if (cachedSettings != null) {
                        // Validate cache belongs to the current user
                        String currentUserId = user.getId();
                        String cacheUserId = preLaunchManager.getCachedUserId();
                        
                        // Cached settings are reused only for a non-empty user id equal to the
                        // cached one. For example, id "42" with cached "42" skips getSettings;
                        // cached "17" clears the user cache and fetches. A null or empty id always
                        // clears and fetches.
                        if (currentUserId != null && !currentUserId.isEmpty()) {
                            if (currentUserId.equals(cacheUserId)) {
                                // Same user - cache is valid, use it
                                ContraUtils.log("LoginUtils", "i", 
                                    "🚀 OPTIMIZATION: Using cached settings for same user (" + currentUserId + ") in LoginUtil, skipping redundant API call");
                                // When mustLaunch is false the cached settings are not applied,
                                // but onFinish still runs and no request is made.
                                if (mustLaunch) {
                                    LoginUtil.this.prefGlobal.updateSettings(cachedSettings);
                                }
                                onFinish.run();
                                // Returning here skips the fetch below. onFinish must not run a
                                // second time on this path.
                                return;
                            } else {
                                // Different user - invalidate cache and fetch fresh settings
                                ContraUtils.log("LoginUtils", "d", 
                                    "User changed during login (" + cacheUserId + " -> " + currentUserId + "), cache invalid, making fresh API call");
                                preLaunchManager.clearUserSpecificCache();
                            }
                        } else {
                            // No current user id - clear any user-specific cache
                            ContraUtils.log("LoginUtils", "d", 
                                "NEW USER DETECTED in LoginUtil: currentUserId is null/empty, clearing cache and making fresh API call");
                            preLaunchManager.clearUserSpecificCache();
                        }
                    }
                }

                // If we reach here, either no cached settings are available or the cache is not valid for this user - make the call
                ContraUtils.log("LoginUtils", "d", 
                    "No valid cached settings available for current user, making fresh API call from LoginUtil");
                LoginUtil.this.lanravoApi.getSettings(new Callback<SettingCell[]>() {
                    @Override
                    public void failure(RetrofitError error) {
                        // Both failure paths in this callback dismiss the progress dialog and show
                        // a toast before onFailed runs.
                        LoginUtil.this.progress.dismiss();
                        ContraUtils.log("LoginUtils", "e", error.getMessage());
                        Toast.makeText(LoginUtil.this.activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }

                    @Override
                    public void success(SettingCell[] settings, Response response) {
                        // The fresh settings go into the PreLaunchManager cache even when
                        // mustLaunch is false, so a later login for the same user can take the
                        // cached path.
                        if (mustLaunch) {
                            LoginUtil.this.prefGlobal.updateSettings(settings);
                        }
                        
                        // COORDINATION: Update PreLaunchManager cache with fresh data for future use
                        PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                        if (preLaunchManager != null) {
                            preLaunchManager.updateSettingsCache(settings);
                            ContraUtils.log("LoginUtils", "d", "COORDINATION: Updated PreLaunchManager with fresh settings (LoginUtil)");
                        }
                        
                        onFinish.run();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                LoginUtil.this.progress.dismiss();
                ContraUtils.log("LoginUtils", "e", error.getMessage());
                Toast.makeText(LoginUtil.this.activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                onFailed.run();
            }
        };
    }

    /**
     * Follows the same path as a federated login: the stored account is removed, then the user is
     * fetched through mUserCallback.
     */
    public void phoneAuthenticationCallback(final Runnable onFinish, final Runnable onFailed, boolean mustLaunch) {
        deletePasswordAndFireCallback(userApi, onFinish, onFailed, mustLaunch);
    }
}
