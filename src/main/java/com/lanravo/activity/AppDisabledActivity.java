/*
 * Shows a blocking screen chosen by a mode name passed in the launch intent: a binary-disabled
 * dialog, an integration-error alert, a device-time prompt, a React Native locked-out view, or a
 * generic disabled fragment. onCreate injects dependencies and records a major-error tracking
 * event with the mode and any error messages. It then picks the handler and finishes the home
 * activity if that is still alive. A static flag reports whether the screen is up; it is set in
 * onCreate and cleared on back, on destroy, and when onRestart closes the screen after the time
 * prompt. Back navigation sets a result code and then either finishes or, for the invalid-currency
 * mode, logs the user out.
 */
package com.lanravo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.lanravo.R;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SystemTimeErrorDialog;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.ErrorAttributesHelper;
import com.lanravo.util.LanravoConstants;

import dagger.BindsInstance;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Scope;

public class AppDisabledActivity extends PassThroughActivity implements
        ReactInstanceManager.ReactInstanceEventListener,
        LanravoApplicationDelegate.LanravoComponentInitializer<
                LanravoApplicationDelegate.AppComponent,
                AppDisabledActivity> {
    static final public int BINARY_DISABLED_ON_INTERCEPTOR_REQUEST = 4876;
    static final public int LOADING_OTA_FAILED_REQUEST = 4875;
    /**
     * Result codes handed back to the caller: ON_BACK_PRESSED_RESULT from onBackPressed and
     * SYSTEM_TIME_PROMPT_RESULT from onRestart.
     */
    static final public int ON_BACK_PRESSED_RESULT = 1;
    static final public int SYSTEM_TIME_PROMPT_RESULT = 2;
    /**
     * Intent extra keys. EXTRA_MODE holds an AppDisabledMode constant's name(), which onCreate
     * compares against each mode's name().
     */
    static final public String EXTRA_MODE = "AppDisabledMode";
    static final public String EXTRA_INTEGRATION_ERROR_MESSAGE = "IntegrationErrorMessage";
    static final public String EXTRA_SERVER_ERROR_MESSAGE = "ServerErrorMessage";
    /**
     * Fragment tags used to look up the shown dialog or fragment, so duplicates can be detected or
     * replaced.
     */
    static final private String BINARY_DISABLED_FRAGMENT = "BinaryDisabledFragment";
    static final private String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    static final private String SYSTEM_TIME_ERROR_FRAGMENT = "SystemTimeErrorFragment";
    /**
     * Static, so it outlives any one instance and can be read through isPresented() without a
     * reference to the activity.
     */
    private static boolean isPresented = false;
    /**
     * Set when the time prompt is shown, so the next onRestart closes this screen with
     * SYSTEM_TIME_PROMPT_RESULT.
     */
    private boolean hasShownSystemTimePrompt = false;

    @Inject
    LanravoActionManager lanravoActionManager;

    private String appDisabledMode;
    private Component appDisabledActivityComponent;

    @Inject
    LanravoReactNativeController reactController;

    @Override
    public void onBackPressed() {
        // The result is set before finishing or logging out, so the caller receives
        // ON_BACK_PRESSED_RESULT either way.
        setResult(ON_BACK_PRESSED_RESULT, new Intent());
        isPresented = false;

        // A null mode falls through to finish().
        if (appDisabledMode != null && appDisabledMode.equals(LanravoConstants.AppDisabledMode.INVALID_CURRENCY.name())) {
            lanravoActionManager.logOut(this);
        } else {
            finish();
        }
    }

    public static void displayAppDisabled(Context context, final LanravoConstants.AppDisabledMode mode) {
        // Built on the application context and started with FLAG_ACTIVITY_NEW_TASK, so a caller
        // holding a non-activity context can launch it; the mode travels as its name().
        Intent intent = new Intent(LanravoApplicationDelegate.getContext(), AppDisabledActivity.class);
        intent.putExtra(EXTRA_MODE, mode.name());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private
    Fragment getFragment(FragmentManager fragmentManager, final String fragment) {
        // Returns null when there is no fragment manager or no fragment under that tag.
        return (fragmentManager != null) ? fragmentManager.findFragmentByTag(fragment) : null;
    }

    public static boolean isPresented() {
        return isPresented;
    }


    @AppDisabledActivityScope
    @Subcomponent
    public interface Component extends AndroidInjector<AppDisabledActivity> {
        @Override
        void inject(AppDisabledActivity activity);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder appDisabledActivity(AppDisabledActivity activity);

            Component build();
        }
    }

    /**
     * Scope annotation that ties scoped bindings to one Component instance.
     */
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface AppDisabledActivityScope {
    }

    private void showAppDisabledFragment(final String appDisabledMode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Skipping when a fragment with this tag already exists keeps a recreated activity from
        // stacking a second copy.
        if (fragmentManager != null &&
                getFragment(fragmentManager, APP_DISABLED_FRAGMENT) == null) {
            // The fragment's button goes through onBackPressed, so the result code, isPresented
            // and the currency logout rule apply just as for the hardware back key.
            AppDisabledFragment fragment = AppDisabledFragment.newInstance(appDisabledMode,
                    view -> onBackPressed());

            View reactRoot = findViewById(R.id.react_container);
            // The React container is hidden so it does not show alongside the fragment placed in
            // contents_container.
            reactRoot.setVisibility(View.GONE);
            fragmentManager.beginTransaction()
                    .replace(R.id.contents_container, fragment, APP_DISABLED_FRAGMENT)
                    .addToBackStack(APP_DISABLED_FRAGMENT)
                    .commit();

        }
    }

    private void showBinaryDisabled() {
        BinaryDisabledDialog fragment = BinaryDisabledDialog.newInstance();
        fragment.show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
    }

    private void showIntegrationError(final String message) {
        GeneralAlertDialog generalAlertDialog = GeneralAlertDialog.newInstance(
                getString(R.string.skz_integration_menu_alert),
                message, getString(R.string.skz_ok));

        // setShowCancelButton and setListener are called on the GeneralAlertDialog class rather
        // than on this instance; both buttons route to onBackPressed.
        GeneralAlertDialog.setShowCancelButton(false);

        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                onBackPressed();
            }

            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                onBackPressed();
            }
        });

        generalAlertDialog.show(getSupportFragmentManager());
    }

    private void showSystemTimePrompt(final String errorMessage) {
        SystemTimeErrorDialog systemTimeErrorDialog = SystemTimeErrorDialog.newInstance(errorMessage);
        systemTimeErrorDialog.show(getSupportFragmentManager(), SYSTEM_TIME_ERROR_FRAGMENT);
        // Marks the prompt as shown so onRestart can close this screen when the user comes back to
        // it.
        hasShownSystemTimePrompt = true;
    }

    private void showLockedOutModal(final Bundle bundle) {
        reactController.getReactInstanceManager();
        View reactRoot = findViewById(R.id.react_container);
        reactRoot.setVisibility(View.VISIBLE);
        // The intent extras, including forceRecreateReactRootView, are handed to the React root
        // view setup.
        reactController.setupReactRootView(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so lanravoActionManager and reactController are set
        // before any mode handler uses them.
        LanravoApplicationDelegate.initDagger(this);
        this.inject(LanravoApplicationDelegate.getComponent(), this);
        // Set before the content is built, so isPresented() reports true while the mode handlers
        // run.
        isPresented = true;
        mControlCenter = LanravoControlCenter.get();
        super.onCreate(savedInstanceState);

        // This layout must supply react_container and contents_container, which the mode handlers
        // look up.
        setContentView(R.layout.binary_disabled);

        Intent intent = getIntent();
        appDisabledMode = intent.getStringExtra(EXTRA_MODE);

        Map<String, Object> attributes = ErrorAttributesHelper.errorAttributesWithSource("AppDisabledActivity.onCreate", null, null, null);
        Map<String, Object> extras = new HashMap<>();

        // Add error mode when available
        extras.put("errorMode", appDisabledMode == null ? "unknown" : appDisabledMode);

        // Add screen name
        extras.put("screen", "AppDisabledActivity");

        // Add integration error message if present
        if (intent.hasExtra(EXTRA_INTEGRATION_ERROR_MESSAGE)) {
            extras.put("integrationErrorMessage", intent.getStringExtra(EXTRA_INTEGRATION_ERROR_MESSAGE));
        }

        // Add server error message if present
        if (intent.hasExtra(EXTRA_SERVER_ERROR_MESSAGE)) {
            extras.put("serverErrorMessage", intent.getStringExtra(EXTRA_SERVER_ERROR_MESSAGE));
        }

        // The extras are merged into the source attributes and then turned into a String-valued
        // map for the tracking event.
        ErrorAttributesHelper.addToResult(attributes, extras);

        Map<String, String> awsAttributes = ErrorAttributesHelper.convertToAwsAttributes(attributes);

        CognitoTrackManager cognitoTrackManager = LanravoApplicationDelegate.getCognitoTrackManager();
        // Tracking is skipped when no track manager is available.
        if (cognitoTrackManager != null) {
            cognitoTrackManager.trackEvent("MAJOR_ERROR_SCREEN_DISPLAYED", awsAttributes, null, false);
        }

        // A null mode still tracks the event but shows nothing. Example: "BINARY_DISABLED_MODE"
        // goes to showBinaryDisabled, and any name not matched by these branches goes to
        // showAppDisabledFragment.
        if (appDisabledMode != null) {
            if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name())) {
                showBinaryDisabled();
            } else if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.INTEGRATION_ERROR.name())) {
                showIntegrationError(intent.getStringExtra(EXTRA_INTEGRATION_ERROR_MESSAGE));
            }  else if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME.name())) {
                showSystemTimePrompt(intent.getStringExtra(EXTRA_SERVER_ERROR_MESSAGE));
            } else if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.INVALID_CURRENCY.name())) {
                // The flag is added to the intent before its extras are copied, so the React setup
                // receives it.
                intent.putExtra("forceRecreateReactRootView", true);
                showLockedOutModal(intent.getExtras());
            } else {
                showAppDisabledFragment(appDisabledMode);
            }
        }

        // Runs for every mode, null included, after the screen has been set up.
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity != null && !homeActivity.isDestroyed()) {
            homeActivity.finish();
        }
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so isPresented() reports false once this instance is
        // gone.
        isPresented = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the time-prompt case closes on restart; the flag is reset first so a later restart
        // does not repeat this.
        if (hasShownSystemTimePrompt) {
            hasShownSystemTimePrompt = false;
            // The result is set before finish() so the caller gets SYSTEM_TIME_PROMPT_RESULT.
            setResult(SYSTEM_TIME_PROMPT_RESULT, new Intent());
            finish();
            isPresented = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a binary-disabled dialog is already tagged in the fragment manager, a fresh one
        // replaces it under the same tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(BINARY_DISABLED_FRAGMENT);
        // When a binary-disabled dialog is found, it is removed and a new one is shown under the
        // same tag.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            BinaryDisabledDialog binaryDisabledDialog = BinaryDisabledDialog.newInstance();
            binaryDisabledDialog.show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent,
                       AppDisabledActivity introActivity) {
        // Builds the subcomponent from the app component with this activity bound, keeps it in
        // appDisabledActivityComponent, and then injects the @Inject fields.
        appDisabledActivityComponent = appComponent.appDisabledActivityBuilder()
                .appDisabledActivity(introActivity)
                .build();
        appDisabledActivityComponent.inject(this);
    }
}
