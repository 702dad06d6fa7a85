/*
 * Builds and shows a debug screen describing the running app: build and OTA versions, user,
 * security check results, recent IP and ping, device, JS bundle and theme sources, and counters
 * from three tracking managers. `getDebugText` assembles the full text from preferences and static
 * state through five string resources. `updateDebugText` shows that text at once, then swaps two
 * placeholders for the push token and CleverTap ID as each becomes available. `onCreateView`
 * renders the text, asks for an IP fetch whose callback refreshes it, and wires buttons that
 * toggle logging, sync analytics and other preferences, re-register push, or force OTA and theme
 * downloads.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.security.SecurityUtil;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.AppsFlyerManager;
import com.lanravo.tracking.SingularManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.MemoryProfiler;

import java.util.HashMap;
import java.util.Locale;

public class DebugMenuFragment extends BaseLanravoFragment {
    /**
     * The two placeholders are written into the text by `getDebugText` and later found by exact
     * `String.replace` in `updateDebugText`, so each must match the text verbatim and stay unique
     * within the message.
     */
    final String PLACEHOLDER_TOKEN = "(LOADING TOKEN...)";
    final String PLACEHOLDER_CLEVERTAP_ID = "(LOADING CLEVERTAP ID...)";
    /**
     * Computed once, when the class is initialised, and reused for every render.
     */
    static final boolean is64bit = check64Bit();

    /**
     * From Android O the process's own bitness is used; before that the ABI string is matched, so
     * "arm64-v8a" gives true and "armeabi-v7a" gives false. Any exception leaves the result false.
     */
    private static boolean check64Bit() {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = android.os.Process.is64Bit();
            } else {
                result = Build.CPU_ABI.contains("64");
            }
        } catch (Exception re) {
            ContraUtils.log("DebugMenuFragment", "d", "caught exception while checking for 64 bit");
        }
        return result;
    }

    /**
     * Chooses the theme or JS bundle source, then prefixes the OTA URL when one is set. For
     * example, ota "abc" with a source printing "X" gives "abc (X)", while a null or empty ota
     * gives just "X".
     */
    private String formatWithSource(LanravoReactNativeController reactNativeController, String ota, boolean isTheme) {
        LanravoReactNativeControllerImpl.Source source;
        if (isTheme) {
            source = reactNativeController.getThemeSource();
        } else {
             source = reactNativeController.getJsBundleSource();
        }
        if (ota == null || ota.equals("")) {
            return String.format(Locale.getDefault(), "%s", source.toString());
        } else {
            return String.format(Locale.getDefault(), "%s (%s)", ota, source.toString());
        }
    }


    /**
     * The full text is set synchronously first, and the placeholders are filled in later. Each
     * call rebuilds the text with placeholders again, so every refresh re-runs both lookups.
     */
    private void updateDebugText(View view) {
        final TextView textView = (TextView) byId(view, R.id.debug_menu_text);
        textView.setText(getDebugText());
        try {
            // Only a success listener is attached, so if the token request fails the token
            // placeholder stays in the text. The replace runs against whatever text the view holds
            // when the token arrives.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String token) {
                            ContraUtils.log("Firebase token: ", "d", token);
                            textView.setText(
                                    textView.getText()
                                    .toString()
                                    .replace(PLACEHOLDER_TOKEN, token)
                            );
                        }
                    });
        } catch (Exception e) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "No Firebase integrated");
        }

        try {
            // When no CleverTap instance exists, nothing is replaced and the ID placeholder
            // remains visible. Exceptions from a missing integration are logged and swallowed.
            HashMap<String, CleverTapAPI> instances = CleverTapAPI.getInstances();
            if (instances != null && !instances.isEmpty()) {
                // `HashMap` iteration order is unspecified, so with several instances the one
                // shown is whichever iterates first.
                CleverTapAPI cleverTapAPI = instances.values().iterator().next();
                if (cleverTapAPI != null) {
                    String cleverTapID = cleverTapAPI.getCleverTapID();
                    if (cleverTapID == null || cleverTapID.isEmpty()) {
                        cleverTapID = "No CleverTap ID";
                    }
                    textView.setText(
                            textView.getText()
                                    .toString()
                                    .replace(PLACEHOLDER_CLEVERTAP_ID, cleverTapID)
                    );
                    ContraUtils.log("CleverTap ID: ", "d", cleverTapID);
                }
            }
        } catch (Exception e) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "No CleverTap integrated");
        }
    }

    /**
     * Works attached or not (LanravoDebug reads it from a fragment it never attaches).
     */
    public String getDebugText() {
        // The application's context, so the text can be read without the fragment being attached.
        final Context context = LanravoApplicationDelegate.getContext();
        // Every value below is read at call time from singletons and static fields, so the text is
        // a snapshot taken when the method runs.
        LanravoReactNativeController reactNativeController = LanravoApplicationDelegate.getReactController();
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
        String packageName = context.getPackageName();
        String unityStatus = lanravoPreferences.isUnity() ? "true" : "false";
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(context);
        // With no stored user, the username and id render as empty strings.
        User user = userPreferences.getUser();
        String username = "";
        String userId = "";
        if (user != null) {
            username = user.getUsername();
            userId = user.getId();
        }
        // Each check is three-valued: "n/a" until it has run. The root result is inverted, so a
        // rooted device reads "fail".
        String isRooted = SecurityUtil.sHasCheckedRootedDevice ? (SecurityUtil.sIsDeviceRooted ? "fail" : "pass") : "n/a";
        String isBasicIntegrity = SecurityUtil.sHasCheckedAttestation ? (SecurityUtil.sBasicIntegrity ? "pass" : "fail") : "n/a";
        String ctsProfileMatches = SecurityUtil.sHasCheckedAttestation ? (SecurityUtil.ctsProfileMatch ? "pass" : "fail") : "n/a";
        // For example, root checked and clean with no attestation yet gives "r: pass b: n/a c:
        // n/a".
        String securityStatus = String.format("r: %s b: %s c: %s", isRooted, isBasicIntegrity, ctsProfileMatches);

        String tsIP = userPreferences.getMostRecentIp();
        String tsIPTimeStamp = userPreferences.getMostRecentIpTimeStamp();
        // Ping values are cast to int, so any fractional part is dropped: 42.9 shows as "42".
        String recentPing = Integer.toString((int)NetworkConnectivityManager.getRecentPing());
        String averagePing = Integer.toString((int)NetworkConnectivityManager.getAveragePing());
        final DeviceUtils deviceUtils = LanravoApplicationDelegate.getDeviceUtils();

        String jsSourceString = formatWithSource(reactNativeController, lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL), false);
        String thmSourceString = formatWithSource(reactNativeController, lanravoPreferences.getSetting(GameSetting.CUSTOM_THEME_URL), true);
        String packageBundleURLString = lanravoPreferences.getOtaConfigBundleUrl();
        String imageString = lanravoPreferences.getSourceImageUrl();
        // Exactly one of the two loading paths is marked " (ACTIVE)": the OTA config bundle URL
        // when bundle loading is enabled, otherwise the JS source line.
        if (lanravoPreferences.isOtaLoadBundleEnabled()) {
            packageBundleURLString += " (ACTIVE)";
        } else {
            jsSourceString += " (ACTIVE)";
        }

        // Argument order must match the positional placeholders in the string resource. The two
        // placeholder constants are inserted here so that `updateDebugText` can later substitute
        // the real token and CleverTap ID.
        String placeholderTokenMessage = context.getString(
            R.string.skz_debug_menu_message_1,
            "2026.0.14 (2)",
            reactNativeController.getOTAVersion(),
            lanravoPreferences.getApplicationVersion(),
            packageName,
            "Release",
            lanravoPreferences.getEnvironmentName(),
            lanravoPreferences.getGameId(),
            unityStatus,
            username,
            userId,
            PLACEHOLDER_TOKEN,
            "",
            securityStatus,
            tsIP,
            tsIPTimeStamp,
            recentPing,
            averagePing,
            Build.MANUFACTURER,
            PLACEHOLDER_CLEVERTAP_ID
        );

        // Device and source section: model, OS release, process bitness, device id, then the JS,
        // theme, bundle URL and image strings built above.
        String debugMessage = context.getString(
            R.string.skz_debug_menu_message_2,
            Build.MODEL,
            Build.VERSION.RELEASE,
            is64bit ? "Yes" : "No",
            deviceUtils.getDeviceId(context),
            jsSourceString,
            thmSourceString,
            packageBundleURLString,
            imageString
        );

        // The three tracking sections all pass the same seven values in the same order
        // (initialised flag, id, events attempted and skipped, links made and skipped, last linked
        // id), each through its own resource.
        String kochavaRealDebugMessage = context.getString(
            R.string.skz_debug_menu_message_3,
            TrackManager.getIsKochavaInitialized(),
            TrackManager.getKochavaID(),
            TrackManager.getEventsAttempted(),
            TrackManager.getSkippedEvents(),
            TrackManager.getIdentityLinksMade(),
            TrackManager.getSkippedLinks(),
            TrackManager.getLastLinkedId()
        );

        String singularRealDebugMessage = context.getString(
          R.string.skz_debug_menu_message_4,
          SingularManager.getIsSingularInitialized(),
          SingularManager.getSingularID(),
          SingularManager.getEventsAttempted(),
          SingularManager.getSkippedEvents(),
          SingularManager.getIdentityLinksMade(),
          SingularManager.getSkippedLinks(),
          SingularManager.getLastLinkedId()
        );

        String AppsFlyerRealDebugMessage = context.getString(
                R.string.skz_debug_menu_message_5,
                AppsFlyerManager.getIsAppsFlyerInitialized(),
                AppsFlyerManager.getAppsFlyerID(context),
                AppsFlyerManager.getEventsAttempted(),
                AppsFlyerManager.getSkippedEvents(),
                AppsFlyerManager.getIdentityLinksMade(),
                AppsFlyerManager.getSkippedLinks(),
                AppsFlyerManager.getLastLinkedId()
        );

        // Sections are joined with no separator, so any line breaks between them must come from
        // the string resources.
        return placeholderTokenMessage + debugMessage + kochavaRealDebugMessage + singularRealDebugMessage + AppsFlyerRealDebugMessage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as fragments must, because the fragment manager adds the
        // view to the container itself.
        final View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        // Runs when `fetchIP` delivers its message. If the React module exists, it pings once and
        // refreshes after the ping's callback; otherwise it refreshes at once. Either way the
        // update is posted to the UI thread, since the callback may not arrive there.
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(LanravoModule.getInstance() != null) {
                    LanravoModule.getInstance().pingTSOnceWithCallback(timestamp -> UiThreadUtil.runOnUiThread(() -> updateDebugText(view)));
                } else {
                    UiThreadUtil.runOnUiThread(() -> updateDebugText(view));
                }
                return true;
            }
        };
        // The IP fetch is started before the first render; the later refresh picks up the new IP
        // and ping values.
        ContraUtils.fetchIP(handlerCallback);
        // Renders immediately so the screen shows data while the IP fetch and ping are pending.
        updateDebugText(view);
        byIdWithClick(view, R.id.debug_menu_ok, v -> getFragmentManager().popBackStack());

        byIdWithClick(view, R.id.debug_menu_register, v -> {
            // Need to re-register
            final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getActivity());
            // Push is marked enabled before registering, so the stored preference already reflects
            // the new registration.
            lanravoPreferences.setPushEnabled(true);

            PushRegistrationService.register(getActivity().getApplicationContext());

            Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
            // The text is refreshed afterwards so the token placeholder is resolved again.
            updateDebugText(getView());
        });

        byIdWithClick(view, R.id.debug_menu_toggle_logging, v -> {
            // Each toggle button flips the stored flag first and then reads it back, so the toast
            // reports the state after the change.
            final LanravoPreferences preferences = LanravoPreferences.instance();
            preferences.toggleLoggingStatus();
            String text;

            if (preferences.getLoggingStatus()) {
                text = "Logging enabled";
            } else {
                text = "Logging disabled";
            }

            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        });

        byIdWithClick(view, R.id.debug_menu_toggle_chat_logging, v -> {
            final LanravoPreferences preferences = LanravoPreferences.instance();
            preferences.toggleChatLoggingStatus();
            String text;

            if (preferences.getChatLoggingStatus()) {
                text = "Chat Logging enabled";
            } else {
                text = "Chat Logging disabled";
            }

            // The event tells the JS side to re-read the chat logging flag that was just changed.
            HomeActivity.emitRCTDeviceEvent("ChatLoggingStateChange");

            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        });

        byIdWithClick(view, R.id.debug_menu_toggle_yojimbo_logging, v -> {
            final LanravoPreferences preferences = LanravoPreferences.instance();
            preferences.toggleYojimboLoggingStatus();
            String text;

            if (preferences.getYojimboLoggingStatus()) {
                text = "Yojimbo Logging enabled";
            } else {
                text = "Yojimbo Logging disabled";
            }

            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        });

        // Both theme and OTA package updates start with a null progress argument, so no progress
        // is reported here; the modal below is only a fixed timer.
        byIdWithClick(view, R.id.debug_menu_force_update, v -> {
          final LanravoReactNativeController existingReactController = LanravoApplicationDelegate.getReactController();

            existingReactController.updateThemeWithProgress(null);
            existingReactController.updateOtaPackageWithProgress(null);

            // This is checked after the updates are started, so downloads begin even when the
            // fragment is detached; only the UI feedback is skipped.
            if (getActivity() == null) return;

            ProgressModalDialog.show("Loading...", getActivity().getSupportFragmentManager());
            // A new `Handler` made on the click thread posts back to the main looper. After 10000
            // ms it dismisses the modal and claims completion based only on elapsed time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have detached during the 10 s wait, so the activity is
                    // checked again before touching the fragment manager.
                    if (getActivity() == null) return;
                    ProgressModalDialog.dismiss(getActivity().getSupportFragmentManager());
                    Toast.makeText(getActivity(), "Download Should Be Finished", Toast.LENGTH_LONG).show();
                }
            }, 10000);

            Toast.makeText(getActivity(), "Download Started (approx. 10s)", Toast.LENGTH_LONG).show();

        });

        byIdWithClick(view, R.id.debug_menu_toggle_memory_logging, v -> {
            final LanravoPreferences preferences = LanravoPreferences.instance();
            preferences.toggleMemoryLoggingStatus();
            String message;

            if (preferences.getMemoryLoggingStatus()) {
                message = "Memory logging enabled";
            } else {
                message = "Memory logging disabled";
            }
            // The profiler is set from the stored flag just after toggling, so both always agree.
            MemoryProfiler.setEnabled(preferences.getMemoryLoggingStatus());

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });

        byIdWithClick(view, R.id.debug_menu_toggle_analytics, v -> {
            final LanravoPreferences preferences = LanravoPreferences.instance();
            preferences.toggleSyncAnalyticsStatus();
            // The toggle's sequence is defined in preferences; here each stored int is mapped to a
            // label. For example, 2 shows "Sync Internal Analytics Enabled", and any value outside
            // -1 to 3 shows "Error".
            int status = preferences.getSyncAnalyticsStatus();
            String message;

            // Sync analytics status values as stored in preferences
            switch (status) {
                case 0: {
                    message = "Sync Analytics Disabled";
                    break;
                }
                case -1: {
                    message = "All Sync Analytics Enabled";
                    break;
                }
                case 1: {
                    message = "Sync Client API Analytics Enabled";
                    break;
                }
                case 2: {
                    message = "Sync Internal Analytics Enabled";
                    break;
                }
                case 3: {
                    message = "Sync JNI Bridge Analytics Enabled";
                    break;
                }
                default: {
                    // Error State
                    message = "Error";
                }
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });

        return view;
    }

}
