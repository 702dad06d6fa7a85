/*
 * Runs Android runtime-permission requests for the current activity and sends each answer to a
 * callback registered under the permission's name. The public request methods answer at once
 * through the observer when the permission is already granted or no activity is available.
 * Otherwise they choose between a rationale dialog, the system prompt, or a prompt that leads to
 * the app's settings screen, guided by a stored per-permission denied flag. System prompts park
 * the observer in a map, and their results must be passed to onRequestPermissionsResult, which
 * notifies each matching observer and then drops it.
 */
package com.lanravo.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PermissionUtils {
    /**
     * Request code for launching the app-details settings screen from the go-to-settings prompt.
     */
    public static final int SETTINGS_REQUEST_CODE = 151;
    public static final String TAG = "PERMISSION_UTILS";

    @Inject
    Context mContext;
    /**
     * Kept as a provider and read through get() on every use, so each call sees whichever activity
     * the "Current" binding supplies at that moment rather than one fixed at injection.
     */
    @Inject
    @Named("Current")
    Provider<Activity> mActivity;
    @Inject
    PreferencesManager.LanravoManager mPreferencesManager;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;
    /**
     * Goes up by one each time the settings screen is launched without error; it stays unchanged
     * when that launch throws ActivityNotFoundException.
     */
    public int comingBackFromSettingsCount = 0;

    public interface PermissionObserver {
        void onPermissionResult(String permission, boolean granted);
    }

    /**
     * Holds one pending observer per permission name, so a second request for the same permission
     * before a result arrives replaces the first observer.
     */
    private Map<String, PermissionObserver> mObservers = new HashMap<>();

    @Inject
    PermissionUtils() {
    }

    private synchronized void addObserver(String permission, PermissionObserver observer) {
        mObservers.put(permission, observer);
    }

    /**
     * Picks the path in a fixed order: a rationale dialog when title and message are given and the
     * system asks for a rationale, then a direct system request if the permission was never
     * recorded as denied, and last a go-to-settings prompt if a cancel message is given.
     */
    private void internalRequestPermission(String permission, String title, String message, String cancelMessage, PermissionObserver observer) {
        if (title != null && message != null && mActivity != null && mActivity.get().shouldShowRequestPermissionRationale(permission)) {
            showSoftPromptWithRational(permission, title, message, observer);
        } else if (!mLanravoPreferences.hasDeniedPermission(permission)) {
            doRequestPermission(permission, observer);
        } else if (cancelMessage != null) {
            showSoftPromptWithGoToSettings(permission, cancelMessage, observer);
        }
    }

    public void requestPermission(String permission, PermissionObserver observer) {
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
        } else {
            doRequestPermission(permission, observer);
        }
    }

    /**
     * Counts either location permission as enough, checking fine before coarse, and requests only
     * coarse when neither is held; with no activity it reports coarse as refused.
     */
    public void requestLocationPermission(String title, String rationale, String cancelMessage, PermissionObserver observer){
        if(mActivity != null && mActivity.get() != null){
            if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                if(!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    internalRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, title, rationale, cancelMessage, observer);
                }else{
                    observer.onPermissionResult(Manifest.permission.ACCESS_COARSE_LOCATION, true);
                }
            }else{
                observer.onPermissionResult(Manifest.permission.ACCESS_FINE_LOCATION, true);
            }
        }else{
            ContraUtils.log(TAG, "w", "calling requestLocationPermission with null Activity");
            observer.onPermissionResult(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        }
    }

    public void requestPermission(String permission, String title, String message, String cancelMessage, PermissionObserver observer) {
        // With no activity, hasPermission is false, so the observer is told the permission was
        // refused.
        if (hasPermission(permission) || mActivity.get() == null) {
            observer.onPermissionResult(permission, hasPermission(permission));
        } else {
            internalRequestPermission(permission, title, message, cancelMessage, observer);
        }
    }

    /**
     * Calendar and location requests always go through the home activity, whatever activity is
     * current.
     */
    private void doRequestPermission(final String permission, PermissionObserver observer) {
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
        } else if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            showLocationPermissionDialog(observer);
        } else if(permission.equals(Manifest.permission.WRITE_CALENDAR)) {
            showCalendarPermissionDialog(observer);
        } else if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            showPushNotificationPermissionDialog(permission, observer);
        }else {
            //use the home activity when the current one is the deep-link dispatcher
            AppCompatActivity appCompatActivity = (mActivity.get() instanceof DeepLinkDispatcherActivity)
                    ? HomeActivity.getHomeActivity() : (AppCompatActivity) mActivity.get();
            if (appCompatActivity == null) {
                observer.onPermissionResult(permission, false);
            } else {
                // The observer must be registered before the request, because the result can only
                // be delivered through onRequestPermissionsResult.
                addObserver(permission, observer);
                ActivityCompat.requestPermissions(appCompatActivity, new String[]{permission}, 0);
            }

        }
    }

    private void showCalendarPermissionDialog(PermissionObserver observer) {
        // One observer answers the request once: it hears the write permission's result only.
        addObserver(Manifest.permission.WRITE_CALENDAR, observer);
        ActivityCompat.requestPermissions(HomeActivity.getHomeActivity(), new String[]{Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CALENDAR}, 0);
    }

    private void showLocationPermissionDialog(PermissionObserver observer) {
        // Both location permissions are requested, but the observer is registered under coarse
        // only, so it hears just the coarse result.
        addObserver(Manifest.permission.ACCESS_COARSE_LOCATION, observer);
        ActivityCompat.requestPermissions(HomeActivity.getHomeActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    private void showPushNotificationPermissionDialog(String permission, PermissionObserver observer) {
        // Below API 33 there is nothing to request: the answer is whether notifications are on.
        if (Build.VERSION.SDK_INT >= 33) {
            ContraUtils.log(TAG, "w", "calling showPushNotificationPermissionDialog for build version >= 33");
            AppCompatActivity appCompatActivity = (mActivity.get() instanceof DeepLinkDispatcherActivity)
                    ? HomeActivity.getHomeActivity() : (AppCompatActivity) mActivity.get();
            if (appCompatActivity == null) {
                observer.onPermissionResult(permission, false);
            } else {
                addObserver(permission, observer);
                // The request code differs from the 0 used elsewhere, but results are matched by
                // permission name, so it does not change which observer is called.
                ActivityCompat.requestPermissions(appCompatActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        } else {
            observer.onPermissionResult(permission, NotificationManagerCompat.from(LanravoApplicationDelegate.getContext()).areNotificationsEnabled());
        }
    }

    private synchronized void removeObserver(String permission) {
        mObservers.remove(permission);
    }

    public boolean hasPermission(String permission) {
        // Returns false whenever no activity is available, even if the permission is granted.
        return mActivity.get() != null && ContextCompat.checkSelfPermission(mActivity.get(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Name of the last permission sent to the settings screen.
     */
    public String settingPermissionToCheck;

    private void showSoftPromptWithGoToSettings(final String permission, final String message, PermissionObserver observer) {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(message, true, true);
        String settings = HomeActivity.getHomeActivity().getResources().getString(R.string.settings);
        dialog.setOkButtonText(settings);
        dialog.setCancelable(false);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                // Clears the denied flag so that a later request goes to the system prompt again
                // instead of straight back to this dialog.
                mLanravoPreferences.setHasDeniedPermission(permission, false);
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                intent.setData(uri);
                intent.putExtra("Permission", permission);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // The observer stays registered until a result for this permission reaches
                // onRequestPermissionsResult.
                addObserver(permission, observer);
                settingPermissionToCheck = permission;
                try {
                    mActivity.get().startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    comingBackFromSettingsCount++;
                } catch (ActivityNotFoundException e) {
                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                observer.onPermissionResult(permission, false);
            }
        });

        // Uses the current activity directly, with no deep-link dispatcher substitution; if there
        // is none, no dialog is shown.
        AppCompatActivity activity = (AppCompatActivity) mActivity.get();
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager());
        }
    }

    private void showSoftPromptWithRational(final String permission, String title, String rational, final PermissionObserver observer) {
        // An empty or null rationale skips the dialog and goes straight to the system request.
        if (rational == null || rational.length() <= 0) {
            doRequestPermission(permission, observer);
            return;
        }
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(title, rational, "OK");
        dialog.setCancelable(false);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                doRequestPermission(permission, observer);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                observer.onPermissionResult(permission, false);
                // Recording the denial sends later requests for this permission to the
                // go-to-settings prompt when a cancel message is supplied.
                mLanravoPreferences.setHasDeniedPermission(permission, true);
            }
        });

        AppCompatActivity activity = (mActivity.get() instanceof DeepLinkDispatcherActivity)
                ? HomeActivity.getHomeActivity() : (AppCompatActivity) mActivity.get();
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager());
        }
    }

    /**
     * Walks permissions and grantResults in step by index. For example, permissions [FINE, COARSE]
     * with results [DENIED, GRANTED] and only COARSE registered gives one call, (COARSE, true).
     * The request code is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i = 0;
        for (String permission : permissions) {
            PermissionObserver observer = mObservers.get(permission);
            if (observer != null) {
                observer.onPermissionResult(permission, grantResults[i] == PackageManager.PERMISSION_GRANTED);
                // Removing the observer after notifying it makes each registration fire at most
                // once.
                removeObserver(permission);
            }
            i++;
        }
    }
}
