/*
 * Connects React Native JavaScript to native auth, error-dialog and environment settings.
 * getConstants gives JS the numeric codes for error behaviors and environments, plus the current
 * environment and the OS API level. JS then passes one of those behavior codes back into
 * displayDialogForError, which shows a one- or two-button dialog on the current HomeActivity and
 * reports the user's choice through the callback. fetchAuthCredential reads the stored OAuth grant
 * from LanravoPreferences, and refreshAuthToken hands off to ApiCommon. The module keeps no state
 * of its own; each call reads preferences or singletons afresh.
 */
package com.lanravo.react.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiCommon;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

import retrofit.LanravoError;

/**
 * The annotation and getName both use SKZAPIMANAGER, so JS reaches this module as SKZAPIManager;
 * keep the two in step.
 */
@ReactModule(name = LanravoAPIManagerModule.SKZAPIMANAGER)
public class LanravoAPIManagerModule extends ReactContextBaseJavaModule {

    public static final String SKZAPIMANAGER = "SKZAPIManager";
    /**
     * Environment codes sent to JS. Only Production, QA, Sandbox, Staging and Custom go into the
     * Environment map, and no stored name maps to DevelopmentSDK (1) or Local (5), so neither
     * value is ever exported.
     */
    public static final int SKZDevelopmentQA = 0;
    public static final int SKZDevelopmentSDK = 1;
    public static final int SKZProduction = 2;
    public static final int SKZStaging = 3;
    public static final int SKZSandbox = 4;
    public static final int SKZLocal = 5;
    public static final int SKZCustom = 6;
    /**
     * SKZNone has the value 6, the same as SKZCustom, so JS gets the same number for either
     * environment.
     */
    public static final int SKZNone = 6;
    /**
     * Top-level keys of the map from getConstants; JS reads them as SKZAPIManager.OSVersion,
     * CurrentEnvironment, OnError and Environment.
     */
    private static final String OS_VERSION = "OSVersion";
    private static final String CURRENT_ENVIRONMENT = "CurrentEnvironment";
    private static final String ON_ERROR = "OnError";
    private static final String ENVIRONMENT = "Environment";
    /**
     * Keys inside the OnError map, each paired with one of the kSKZ behavior codes below.
     */
    private static final String FAIL_SILENTLY = "failSilently";
    private static final String PROMPT_RETRY = "promptRetry";
    private static final String MAJOR_ERROR = "majorError";
    private static final String SIMPLE_ERROR = "simpleError";
    private static final String PROMPT_RETRY_WITHOUT_CANCEL = "promptRetryWithoutCancel";
    /**
     * Keys of the Environment map. PRODUCTION and DEVELOPMENT are used only to match the stored
     * environment name in getConstants, while STAGING, SANDBOX and CUSTOM serve both roles.
     */
    private static final String PROD = "Prod";
    private static final String QA = "QA";
    private static final String STAGING = "Staging";
    private static final String SANDBOX = "Sandbox";
    private static final String CUSTOM = "Custom";
    private static final String PRODUCTION = "Production";
    private static final String DEVELOPMENT = "Development";
    /**
     * Error behavior enums.
     */
    private static final int kSKZFailSilentlyAction = 0;
    private static final int kSKZRetryPromptAction = 1;
    private static final int kSKZMajorErrorAction = 2;
    /**
     * Code 3 behaves exactly like code 2: both show a single Okay button that reports false.
     */
    private static final int kSKZErrorDialogueAction = 3;
    private static final int kSKZRetryNoCancelAction = 4;

    public LanravoAPIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return SKZAPIMANAGER;
    }

    // This function does nothing; it is only a placeholder on Android.
    @ReactMethod
    public void recordClickWithType(String type) {
    }

    /**
     * Gives JS the stored access token, or an empty string when LanravoPreferences holds no grant,
     * so the callback gets exactly one argument either way.
     */
    @ReactMethod
    public void fetchAuthCredential(Callback callback) {
        OAuthApi.Grant grant = LanravoPreferences.instance(getReactApplicationContext()).getGrant();
        if (grant != null) {
            callback.invoke(grant.accessToken);
        } else {
            callback.invoke("");
        }
    }

    @ReactMethod
    public void displayDialogForError(String message, int errorBehavior, Callback callback) {
        // A null message from JS falls back to the generic text; the default branch below ignores
        // the given message entirely.
        if (message == null) {
            message = "Uh oh! Doesn't look like that worked. Please try again.";
        }
        // Codes map as follows. 0 invokes the callback with false and shows nothing. 1 shows
        // Okay/Retry, reporting false or true. 2 and 3 show Okay, reporting false. 4 shows Retry,
        // reporting true. Any other code, such as 7, shows the generic text with Okay. Without a
        // HomeActivity, every case except 0 leaves the callback uncalled.
        switch (errorBehavior) {
            case kSKZFailSilentlyAction:
                callback.invoke(false);
                break;
            case kSKZRetryPromptAction:
                displayDialogForError(callback, message, "Okay", "Retry");
                break;
            case kSKZMajorErrorAction:
                displayDialogForError(callback, message, "Okay", false);
                break;
            case kSKZErrorDialogueAction:
                displayDialogForError(callback, message, "Okay", false);
                break;
            case kSKZRetryNoCancelAction:
                displayDialogForError(callback, message, "Retry", true);
                break;
            default:
                // Default to a generic error and no retry option.
                displayDialogForError(callback, "Uh oh! Doesn't look like that worked. Please try again.", "Okay", false);
                break;
        }
    }

    /**
     * Success and failure both invoke the callback with no arguments, so JS learns only that the
     * refresh finished, not whether it worked.
     */
    @ReactMethod
    public void refreshAuthToken(final Callback callback) {
        ApiCommon.getInstance().refreshTokenWithCallback(new LanravoCallback(null, false, false) {
            @Override
            public void success(Object o) {
                if (callback != null) {
                    callback.invoke();
                }
            }
            @Override
            public void failure(LanravoError error) {
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
    }

    /**
     * React Native exports these as module constants, so the current environment computed here
     * reflects the stored name when they are read.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> errorBehavior = new HashMap<>();
        errorBehavior.put(FAIL_SILENTLY, kSKZFailSilentlyAction);
        errorBehavior.put(PROMPT_RETRY, kSKZRetryPromptAction);
        errorBehavior.put(MAJOR_ERROR, kSKZMajorErrorAction);
        errorBehavior.put(SIMPLE_ERROR, kSKZErrorDialogueAction);
        errorBehavior.put(PROMPT_RETRY_WITHOUT_CANCEL, kSKZRetryNoCancelAction);

        Map<String, Object> environment = new HashMap<>();
        environment.put(PROD, SKZProduction);
        environment.put(QA, SKZDevelopmentQA);
        environment.put(SANDBOX, SKZSandbox);
        environment.put(STAGING, SKZStaging);
        environment.put(CUSTOM, SKZCustom);

        // Starts at QA (0), so a stored name matching no case keeps 0. For example, "Production"
        // gives 2, "Sandbox" gives 4, and "DevelopmentSandbox" gives 6.
        int currentEnvironment = SKZDevelopmentQA;
        String currentEnvironmentString = LanravoPreferences.instance(getReactApplicationContext()).getEnvironmentName();
        switch (currentEnvironmentString) {
            case PRODUCTION:
                currentEnvironment = SKZProduction;
                break;
            case STAGING:
                currentEnvironment = SKZStaging;
                break;
            case "StagingSandbox":
            case "DevelopmentSandbox":
                currentEnvironment = SKZNone;
                break;
            case DEVELOPMENT:
                currentEnvironment = SKZDevelopmentQA;
                break;
            case SANDBOX:
                currentEnvironment = SKZSandbox;
                break;
            case CUSTOM:
                currentEnvironment = SKZCustom;
                break;
        }

        final Map<String, Object> constants = new HashMap<>();
        constants.put(ON_ERROR, errorBehavior);
        constants.put(ENVIRONMENT, environment);
        // SDK_INT is the device's Android API level as an int.
        constants.put(OS_VERSION, Build.VERSION.SDK_INT);
        constants.put(CURRENT_ENVIRONMENT, currentEnvironment);
        return constants;
    }

    /**
     * Single-button dialog. The callback fires only from the button, with retryOption as its
     * argument. No cancel listener is set, so closing the dialog another way leaves the callback
     * uncalled. Without a HomeActivity it returns without showing anything or invoking the callback.
     */
    private void displayDialogForError(final Callback callback, String message, String positiveLabel, boolean retryOption) {
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(message)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int buttonId) {
                        dialog.dismiss();
                        if (callback != null) {
                            // retryOption is fixed per behavior: true for code 4, false for codes
                            // 2, 3 and the default.
                            callback.invoke(retryOption);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Used only for behavior 1. The negative button and a cancel, such as the back button, report
     * false; the positive button reports true.
     */
    private void displayDialogForError(final Callback callback, String message, String negativeLabel, String positiveLabel) {
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(message)
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int buttonId) {
                        // dismiss() rather than cancel(), so the cancel listener below does not
                        // also fire and invoke the callback a second time.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.invoke(false);
                        }
                    }

                })
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int buttonId) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.invoke(true);
                        }
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.invoke(false);
                        }
                    }
                })
                .create()
                .show();
    }
}
