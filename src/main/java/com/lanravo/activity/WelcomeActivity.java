/*
 * WelcomeActivity decides how a launch proceeds from the welcome screen. onCreate injects fields
 * through a Dagger subcomponent and registers with the event bus. It then either shows startup
 * errors, or asks for storage permission before calling checkUserState. checkUserState shows the
 * welcome fragment, or tries single sign-on with stored accounts: a lone account outside sandbox
 * logs in automatically, and otherwise an account picker is shown. Both paths go through
 * loginWithAnonymousArchival, whose callbacks either launch home or finish with FAILED_SSO. Bus
 * registration and background music follow onStart and onStop.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.music.LanravoAudioController;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.LanravoError;

public class WelcomeActivity extends PassThroughActivity implements ForgotLoginDialog.ResetPasswordListener, LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, WelcomeActivity> {
    /**
     * Result code, sent with an empty Intent, whenever this activity finishes without signing in:
     * automatic login failed, the picker returned no account, or no SSO prompt was due.
     */
    public static final Integer FAILED_SSO = 1444;
    /**
     * Boolean intent extra read in onCreate; true shows the welcome fragment instead of trying
     * SSO.
     */
    public static final String SHOW_FTUE_SLIDESHOW = "lanravo.show_ftue_slideshow";
    public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";

    public static final String WELCOME_ACTIVITY = "WELCOME_ACTIVITY";
    public static final String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";
    //flag to identify if onDestroy is called
    private volatile boolean isOnDestroyCalled;
    private LoginUtil util;
    public User mUser;
    private LanravoPreferences globalPref;
    public static String EMULATOR_ERROR = "lanravo_emulator_error";
    /**
     * String-list intent extra; a non-empty list makes onCreate show the error dialog and stop
     * there.
     */
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    @Inject
    CrashlyticsUtils mCrashlyticsUtils;
    private LanravoUserPreferences mPref;
    private LanravoAudioController lanravoAudioController;

    public WelcomeActivity() {
        isOnDestroyCalled = false;
    }

    /**
     * Callback for the automatic single-account login. Failure only logs, then finishes with
     * FAILED_SSO and shows no dialog. Success clears the pending account, launches home without
     * the FTUE and refreshes crash-report data.
     */
    private LanravoCallback<Activity> mSsoAutomaticSignInCallback(final FragmentActivity activity) {
        return new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Welcome failed to login user");
                setResult(FAILED_SSO, new Intent());
                finish();
            }

            @Override
            public void success(Activity resultActivity) {
                AccountAuthController controller = AccountAuthController.getInstance(WelcomeActivity.this);
                controller.clearPendingAccount(WelcomeActivity.this);

                LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                mCrashlyticsUtils.updateCrashlyticsData();
            }
        };
    }

    /**
     * One stored account outside the sandbox logs in directly with its stored credential. Two or
     * more accounts, or a sandbox environment, open the picker, whose selection may be null.
     */
    private void promptSSO(AccountAuthController controller) {
        if (controller.getAccountCount() == 1 && !globalPref.isSandboxEnvironment()) {
            LanravoAccount account = controller.getLanravoAccounts().get(0);
            loginWithAnonymousArchival(account.getName(), controller.getUserCredential(account.getName()), mSsoAutomaticSignInCallback(WelcomeActivity.this));
            return;
        }

        LanravoAccountPicker.displayAccountPicker(this, new LanravoAccountPicker.AccountPickerHandler() {
            @Override
            public void completion(LanravoAccount account) {
                WelcomeActivity.this.handleSelectedAccount(account);
            }
        });
    }

    /**
     * A null account means nothing was picked, so the seen-FTUE flag is cleared and the activity
     * finishes with FAILED_SSO. A real account logs in with the picker callback, which keeps the
     * activity open on failure.
     */
    private void handleSelectedAccount(LanravoAccount account) {
        if (account != null) {
            AccountAuthController controller = AccountAuthController.getInstance(WelcomeActivity.this);
            String accountName = account.getName();
            String password = controller.getUserCredential(accountName);
            loginWithAnonymousArchival(accountName, password, mSsoAccountPickerCallback(WelcomeActivity.this));
        } else {
            mPref.setSeenFTUE(false);
            setResult(FAILED_SSO, new Intent());
            finish();
        }
    }

    /**
     * Callback for a login started from the picker. On failure, when checkAppDisabled returns true
     * for the response, nothing more is shown. Otherwise a dialog offers the forgot-password flow
     * or the sign-in fragment. On success the pending account is cleared and home is launched only
     * from inside checkDeferredFriendTournament's runnable, after a progress dialog appears.
     */
    private LanravoCallback<Activity> mSsoAccountPickerCallback(final FragmentActivity activity) {
        return new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void failure(LanravoError lanravoError) {
                if (LoginUtil.checkAppDisabled(lanravoError.getResponse())) {
                    return;
                }
                new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(R.string.skz_sign_in_error_title)
                        .setMessage(R.string.skz_sign_in_error_prompt)
                        .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchForgotPassword();
                            }
                        })
                        .setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFragment(new SignInFragment(), "SKZ_SIGN_IN_FRAGMENT");
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public void success(Activity resultActivity) {
                AccountAuthController controller = AccountAuthController.getInstance(WelcomeActivity.this);
                controller.clearPendingAccount(WelcomeActivity.this);

                util.checkDeferredFriendTournament(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.show(WelcomeActivity.this.getSupportFragmentManager());
                        LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                    }
                });
            }
        };
    }

    /**
     * Cancelling the dialog falls back to the sign-in fragment; a sent request is reported through
     * resetPasswordRequestSent.
     */
    private void launchForgotPassword() {
        final ForgotLoginDialog dialog = ForgotLoginDialog.newInstance();
        dialog.setOnCancelRunnable(new Runnable() {
            @Override
            public void run() {
                WelcomeActivity.this.setFragment(new SignInFragment(), "SKZ_SIGN_IN_FRAGMENT");
            }
        });
        dialog.show(getSupportFragmentManager(), "forgot_login_dialog");
    }

    /**
     * Wrapper that forwards LoginUtil's success or failure unchanged to postLoginCallback, so both
     * SSO paths share one login call.
     */
    private void loginWithAnonymousArchival(String username, String password, LanravoCallback<Activity> postLoginCallback) {
        util.loginWithAnonymousArchival(username, password, this, true, true, new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity activity) {
                postLoginCallback.success(activity);
            }

            @Override
            public void failure(LanravoError error) {
                postLoginCallback.failure(error);
            }
        });
    }


    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("SKZ_SIGN_IN_FRAGMENT") != null) {
            if (LanravoPreferences.instance(this).isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                RelaunchActivity.relaunch(this);
            }
        } else {
            GameUtils.exitLanravoWithDelay(this, 300);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so injected fields are already set while the base
        // class's onCreate runs.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);
        util = LoginUtil.getInstance(this);

        // Registered here and again in onStart; onStop unregisters and pauses the bus.
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);

        mPref = LanravoUserPreferences.instance(this);
        globalPref = LanravoPreferences.instance(this);
        mUser = mPref.getUser();
        lanravoAudioController = LanravoAudioController.getInstance(this);
        ArrayList<String> startupErrors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);
        // Startup errors take priority. The permission request and user check are skipped, and the
        // only way forward is the dialog's OK, which exits Lanravo.
        if (startupErrors != null && startupErrors.size() > 0) {
            showErrorAlertDialogue(startupErrors);
            return;
        }
        // The permission is requested only if it is not held and has not been denied before. A
        // denial is stored, so later launches skip the request. checkUserState runs in both
        // branches, in the callback or right away.
        if (!mPermissions.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && !globalPref.hasDeniedPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            mPermissions.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", (permission, wasPermissionGranted) -> {
                if (!wasPermissionGranted) {
                    globalPref.setHasDeniedPermission("android.permission.WRITE_EXTERNAL_STORAGE", true);
                }
                checkUserState(getIntent().getBooleanExtra(SHOW_FTUE_SLIDESHOW, false));
            });
        } else {
            checkUserState(getIntent().getBooleanExtra(SHOW_FTUE_SLIDESHOW, false));
        }
    }

    /**
     * With showFTUE false, SSO is tried only if at least one account exists and the SSO FTUE flag
     * is unset. The flag is set right after prompting. For example, two accounts on first launch
     * show the picker and set the flag, and the next launch finishes with FAILED_SSO.
     */
    public void checkUserState(boolean showFTUE) {
        if (showFTUE) {
            setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
        } else {
            boolean seenFTUE = mLanravoUserPreferences.hasSeenFTUESSO();
            AccountAuthController controller = AccountAuthController.getInstance(this, true);
            if (controller.getAccountCount() >= 1 && !seenFTUE) {
                promptSSO(controller);
                mLanravoUserPreferences.setHasSeenFTUESSO(true);
            } else {
                setResult(FAILED_SSO, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so callers polling the flag see it as early as possible.
        isOnDestroyCalled = true;
        super.onDestroy();
        // Music is destroyed and any progress dialog dismissed, so neither outlives the activity.
        lanravoAudioController.destroyLanravoBackgroundMusic();
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the sandbox warning can appear again after returning to the
        // screen.
        AppUtils.warnIfSandbox(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Music restarts on each start, with music and effects at full volume 1f.
        lanravoAudioController.playLanravoBackgroundMusic(this);
        lanravoAudioController.setLanravoMusicVolume(1f);
        lanravoAudioController.setSFXVolume(1f);
        // A failure to register again is only printed, so onStart still completes.
        try {
            // Repeats the registration from onCreate; this catch and the one in onStop only print
            // errors.
            SingletonBus.INSTANCE.register(this);
            SingletonBus.INSTANCE.setPaused(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: music stops, and the bus is unregistered and paused while the activity
        // is not visible.
        lanravoAudioController.stopLanravoBackgroundMusic();
        try {
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetPasswordRequestSent() {
        GeneralAlertDialog.newInstance(
                R.string.skz_password_reset_sent,
                false,
                true,
                false).show(getSupportFragmentManager());
    }

    /**
     * Does nothing once the activity is destroyed. Otherwise it replaces the container contents
     * and adds the change to the "welcome" back stack. commitAllowingStateLoss lets dialog and
     * login callbacks call this after the state is saved, at the cost that the change may be lost
     * on restore.
     */
    private void setFragment(Fragment fragment, String tag) {
        if (isDestroyed()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment, tag)
                .addToBackStack("welcome")
                .commitAllowingStateLoss();
    }

    //returns isOnDestroyCalled flag
    public boolean isOnDestroyCalled() {
        return isOnDestroyCalled;
    }

    /**
     * The list's toString is reshaped into lines, e.g. [a, b] becomes "a, b" and then "a\n b" (the
     * space after each comma stays). OK is the only button and exits the app.
     */
    private void showErrorAlertDialogue(ArrayList<String> startupErrors) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.skz_integration_menu_alert)
                .setMessage(getString(R.string.skz_integration_menu_failure_dialog) +
                        "\n" + startupErrors.toString().replace("[", "").replace("]", "").replace(",", "\n"))
                .setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GameUtils.exitLanravo(WelcomeActivity.this);
                    }
                })
                .show();
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, WelcomeActivity activity) {
        // Builds the subcomponent with this activity bound and an empty module, keeps it, then
        // injects this activity's fields.
        mWelcomeActivityComponent = component.welcomeActivityBuilder().welcomeActivity(activity).activityModule(new ActivityModule()).build();
        mWelcomeActivityComponent.inject(this);
    }

    /**
     * Empty module that the builder still requires through activityModule.
     */
    @dagger.Module
    public class ActivityModule {

    }

    /**
     * Subcomponent scoped to WelcomeActivityScope; its builder binds the activity instance so it
     * can be injected.
     */
    @WelcomeActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder welcomeActivity(WelcomeActivity welcomeActivity);

            Builder activityModule(ActivityModule module);

            Component build();
        }

        void inject(WelcomeActivity activity);
    }

    /**
     * Runtime-retained scope annotation for bindings that live as long as one WelcomeActivity
     * component.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface WelcomeActivityScope {
    }

    /**
     * Holds the subcomponent built in inject, so it stays reachable while the activity lives.
     */
    private Component mWelcomeActivityComponent;
}
