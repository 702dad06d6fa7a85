/*
 * Chooses, fetches and checks the React Native JS bundle, the theme JSON and the image prefetch
 * list. For each one it picks a versioned download under an "ota" directory, a file packaged in
 * assets, or a raw resource. Remote URLs come from LanravoPreferences settings, and local target
 * paths add the SDK version to each file name, so files saved under another SDK version stop
 * matching. The getters resolve a path and record in mJsBundleSource or mThemeSource where the
 * data came from, so the source getters report the last resolution. Downloads go through
 * LanravoAssetManager, which reports back through onUpdateResult; signature checks send analytics
 * events and can close the current activity when the JS bundle fails.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.security.SecurityUtil;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.OtaPackageType;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.MemoryLogger;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * One instance lives per React Native scope. It registers itself as the FileUpdateObserver for
 * background downloads, so the request-code fields below tie each callback to the file it asked
 * for.
 */
@LanravoReactNativeController.LanravoReactNativeScope
class LanravoOTAPackage implements LanravoAssetManager.FileUpdateObserver {

    /**
     * Prefix marking a path as a packaged asset rather than a file under app storage; path
     * comparisons in this class test for it with startsWith or equals.
     */
    static final String ASSETS_SCHEME = "assets://";
    static final String JS_BUNDLE_FILE_NAME = "index_android_bundle";
    static final String THEME_JSON = "theme.json";
    static final String CUSTOM_THEME_JSON = "custom_theme.json";
    static final String INDEX_ANDROID_BUNDLE = "index.android.bundle";
    static final String BASE_PACKAGE_URL = "theme.base.url";
    static final String CUSTOM_THEME_URL = "theme.custom.url";
    static final String IMAGE_PREFETCH_JSON = "image-prefetch-list.json";
    /**
     * Keys and values for the analytics properties map sent through CognitoTrackManager.
     */
    private static final String RESULT = "result";
    private static final String UPDATE_APPLIED = "UPDATE_APPLIED";
    private static final String DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
    private static final String UPDATE_FAILED = "UPDATE_FAILED";
    private static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    private static final String NOT_REQUIRED = "NOT_REQUIRED";
    private static final String TAG = "LANRAVO_OTA_PACKAGE";
    private static final String CLIENT_FAILED_UPDATE = "CLIENT_FAILED_UPDATE";
    private static final String CLIENT_FAILED_DOWNLOAD = "CLIENT_FAILED_DOWNLOAD";
    private static final String VALIDATION_FAILED = "VALIDATION_FAILED";
    private static final String VALIDATION_PASSED = "VALIDATION_PASSED";
    private static final String ROOTED_DEVICE_DETECTED = "Rooted Device Detected!";
    /**
     * Passed to isMinimumFileSize as the smallest size accepted for a downloaded theme JSON before
     * it is preferred over packaged copies.
     */
    private static final int MINIMUM_THEME_JSON_SIZE = 5000;

    /**
     * Same gate for a downloaded JS bundle; a smaller file makes getJsBundlePath fall back to the
     * packaged bundle.
     */
    private static final int MINIMUM_JS_BUNDLE_SIZE = 4000000;

    /**
     * Keys of the map built by getSemanticVersions; VERSION_BUILD is always present when the regex
     * matched.
     */
    private static final String VERSION_MAJOR = "versionMajor";
    private static final String VERSION_MINOR = "versionMinor";
    private static final String VERSION_PATCH = "versionPatch";
    private static final String VERSION_BUILD = "versionBuild";

    /**
     * Keys shared by the remote-URL and local-path maps, so the same key picks a file's download
     * URL and its target path.
     */
    private static final String THEME_URL = "THEME_URL";
    private static final String PACKAGE_URL = "PACKAGE_URL";
    private static final String IMAGE_URL = "IMAGE_URL";

    /**
     * Analytics event names; the first two carry signature results, the last two carry download
     * results.
     */
    private static final String JS_VALIDATION_RESULT = "JS_VALIDATION_RESULT";
    private static final String THEME_VALIDATION_RESULT = "THEME_VALIDATION_RESULT";
    private static final String UPDATE_THEME_RESULT = "UPDATE_THEME_RESULT";
    private static final String UPDATE_JS_RESULT = "UPDATE_JS_RESULT";

    @Inject
    LanravoAssetManager mAssetManager;

    @Inject
    Context mContext;

    @Inject
    @Named("Current")
    Provider<Activity> mActivity;

    @Inject
    CognitoTrackManager mCognitoTrackManager;

    /**
     * Holds the stored OTA version, the forced-packaged flag, the local-packager flag, ETags and
     * OTA preference cleanup.
     */
    private PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * Defaults to ASSETS until getJsBundlePath picks a download; it is only rewritten by that
     * method.
     */
    private LanravoReactNativeControllerImpl.Source mJsBundleSource = LanravoReactNativeControllerImpl.Source.ASSETS;
    private LanravoReactNativeControllerImpl.Source mThemeSource = LanravoReactNativeControllerImpl.Source.NONE;
    /**
     * Ids from getFileUpdateId, stored by updateOtaAndThemeOnBackground so onUpdateResult can tell
     * the two downloads apart. Until then both hold 0.
     */
    private int mJsBundleRequestCode;
    private int mThemeRequestCode;
    /**
     * Cached copy of the stored OTA version, refreshed by onLaunchDataUpdated.
     */
    private String mVersion;

    /**
     * Reads the stored OTA version once at construction, so getOTAVersion works before any launch
     * data arrives.
     */
    @Inject
    LanravoOTAPackage(final PreferencesManager.LanravoManager lanravoPreferences) {
        mLanravoPreferences = lanravoPreferences;
        mVersion = mLanravoPreferences.getOTAVersion();
    }

    /**
     * Both maps must pass; used before a download so that neither a URL nor a target path is
     * missing.
     */
    private boolean arePathsValid(Map<String, String> remoteUrls, Map<String, String> localPaths) {
        return arePathsValid(remoteUrls) &&
                arePathsValid(localPaths);
    }

    /**
     * Checks only that the keys exist, not their values. A map from getRemoteUrls with null URLs
     * still passes, because that method always puts all three keys.
     */
    private boolean arePathsValid(Map<String, String> paths) {
        return paths != null &&
                paths.containsKey(PACKAGE_URL) &&
                paths.containsKey(THEME_URL);
    }

    /**
     * Reads the file and verifies its signature, then reports the result (theme event, no UI). On
     * success it returns the decrypted or plain text; on failure it falls back to the raw resource
     * theme. This also sets mThemeSource to ASSETS or RAW, which getThemeJsonString reads
     * afterwards.
     */
    private String getAuthenticatedThemeJsonString(String themeJsonPath) {
        final String themeJsonString = mAssetManager.getLocalFileDataString(themeJsonPath);
        final boolean isJsonAuthenticated = SecurityUtil.verifyThemeJsonSignature(themeJsonString);
        handleAuthenticationResults(isJsonAuthenticated, false);

        return isJsonAuthenticated ? getDecryptedThemeJson(themeJsonString) : getResourceThemeJson();
    }

    /**
     * Decrypts only when SecurityUtil reports encrypted content; otherwise the verified text is
     * used as is. Marking ASSETS here is how callers learn that verification passed.
     */
    private String getDecryptedThemeJson(String themeJson) {
        final String jsonString = SecurityUtil.isEncrypted(themeJson) ?
                SecurityUtil.getDecryptedThemeJson(themeJson) : themeJson;
        mThemeSource = LanravoReactNativeControllerImpl.Source.ASSETS;
        return jsonString;
    }

    /**
     * Order of choice: a downloaded list that exists and matches the SDK version (size floor 0, so
     * any size passes), unless packaged files are forced; then the packaged asset; otherwise null.
     * Callers must handle null.
     */
    private String getImagePrefetchJsonPath() {
        final Map<String, String> localPaths = getLocalPaths();
        final String imagePrefetchJsonFile;

        if (isValidLocalFile(localPaths, IMAGE_URL, 0) &&
                !mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            imagePrefetchJsonFile = localPaths.get(IMAGE_URL);
        } else if (mAssetManager.existsLocalFile(ASSETS_SCHEME + IMAGE_PREFETCH_JSON)) {
            imagePrefetchJsonFile = ASSETS_SCHEME + IMAGE_PREFETCH_JSON;
        } else {
            imagePrefetchJsonFile = null;
        }

        return imagePrefetchJsonFile;
    }

    /**
     * Maps a download result to an analytics value: -1 gives CLIENT_FAILED_UPDATE, 200 gives
     * UPDATE_APPLIED, 304 gives NOT_REQUIRED, and any other code, such as 500, stays
     * UPDATE_FAILED.
     */
    private String getJsBundleResultMessage(int result) {
        String message = UPDATE_FAILED;
        switch (result) {
            case -1:
                message = CLIENT_FAILED_UPDATE;
                break;
            case HttpURLConnection.HTTP_OK:
                message = UPDATE_APPLIED;
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                message = NOT_REQUIRED;
                break;
        }
        return message;
    }

    /**
     * Builds a new map on each call; each value is a relative path such as
     * ota/theme.json-2026.0.14.0, so changing the SDK version changes every target path.
     */
    private Map<String, String> getLocalPaths() {
        Map<String, String> map = new HashMap<>();
        map.put(PACKAGE_URL, getFormattedFilePath(INDEX_ANDROID_BUNDLE));
        map.put(THEME_URL, getFormattedFilePath(THEME_JSON));
        map.put(IMAGE_URL, getFormattedFilePath(IMAGE_PREFETCH_JSON));
        return map;
    }

    /**
     * Picks the JS bundle base URL in this order: the local packager address for the shellgame
     * package when the static override is on, then the OTA config bundle URL, then the settings
     * base URL. It returns null when none applies.
     */
    private String getPackageRemoteUrl() {
        LanravoPreferences preferences = LanravoPreferences.instance();
        boolean isOtaLoadBundleUrlUsed = preferences.isOtaLoadBundleEnabled();
        String packageRemoteUrl = null;

        if (mContext.getPackageName().contains("lanravo.android.shellgame") && preferences.useStaticOverrideBundle()) {
            String overrideUrl = preferences.getLocalPackagerIp();

            if (!overrideUrl.startsWith("http")) {
                overrideUrl = "http://" + overrideUrl;
            }
            return overrideUrl;
        } else if (isOtaLoadBundleUrlUsed) {
            packageRemoteUrl = preferences.getOtaConfigBundleUrl();
        } else if (preferences.getSettings().containsKey(LanravoOTAPackage.BASE_PACKAGE_URL) &&
                !isOtaLoadBundleUrlUsed) {
            packageRemoteUrl = preferences.getSettings().get(LanravoOTAPackage.BASE_PACKAGE_URL);
        }

        return packageRemoteUrl;
    }

    /**
     * Returns null when preferences or their settings are missing. Otherwise all three keys are
     * present, but any of them may hold null when its base URL could not be found.
     */
    private Map<String, String> getRemoteUrls() {
        LanravoPreferences preferences = LanravoPreferences.instance();
        Map<String, String> settings = null;
        if (preferences != null) {
            settings = preferences.getSettings();
        }

        if (settings == null) {
            return null;
        }

        Map<String, String> remoteUrls = new HashMap<>();

        final String packageRemoteUrl = getPackageRemoteUrl();
        final String themeRemoteUrl = getThemeRemoteUrl();

        String packageJsonUrl = null;
        String themeJsonUrl = null;
        String imagePrefetchJsonUrl = null;

        // Base Url for Theme is different from the one for Package
        if (packageRemoteUrl != null) {
            // The image prefetch list is fetched from the same base as the JS bundle, not the
            // theme base.
            packageJsonUrl = packageRemoteUrl + "/" + INDEX_ANDROID_BUNDLE;
            imagePrefetchJsonUrl = packageRemoteUrl + "/" + IMAGE_PREFETCH_JSON;
        }

        if (themeRemoteUrl != null) {
            themeJsonUrl = themeRemoteUrl + "/" + THEME_JSON;
        }


        remoteUrls.put(PACKAGE_URL, packageJsonUrl);
        remoteUrls.put(THEME_URL, themeJsonUrl);
        remoteUrls.put(IMAGE_URL, imagePrefetchJsonUrl);

        return remoteUrls;
    }

    /**
     * Sets the source to RAW before reading, so a failed theme signature leaves getThemeSource
     * reporting RAW. If the path is not an Integer the result is an empty string.
     */
    private String getResourceThemeJson() {
        mThemeSource = LanravoReactNativeControllerImpl.Source.RAW;
        Object themeJsonFile = getThemeJsonPath(true);
        String json = "";
        if (themeJsonFile instanceof Integer) {
            json = mAssetManager.getResourceFileDataString((Integer) themeJsonFile);
        }
        return json;
    }

    /**
     * Always yields four numeric parts because getSemanticVersions sets the build to 0 when it is
     * absent: "2026.0.14" gives "2026.0.14.0".
     */
    private String getSDKVersionCode() {
        Map<String, Integer> sdkVersion = getSemanticVersions("2026.0.14");
        return String.format(Locale.US, "%d.%d.%d.%d",
                sdkVersion.get(VERSION_MAJOR),
                sdkVersion.get(VERSION_MINOR),
                sdkVersion.get(VERSION_PATCH),
                sdkVersion.get(VERSION_BUILD)
        );
    }

    /**
     * Uses find, not matches, so the first version inside a longer string is taken. For example,
     * "theme.json-2026.0.14.0" gives 2026, 0, 14 and 0. With no match the map is empty.
     */
    private HashMap<String, Integer> getSemanticVersions(String semanticVersion) {
        HashMap<String, Integer> versions = new HashMap<>();
        final String SEMANTIC_VERSION_REGEX = "(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+))?";
        final Pattern pattern = Pattern.compile(SEMANTIC_VERSION_REGEX);
        final Matcher matcher = pattern.matcher(semanticVersion);

        if (matcher.find()) {
            versions.put(VERSION_MAJOR, toInt(matcher.group(1)));
            versions.put(VERSION_MINOR, toInt(matcher.group(2)));
            versions.put(VERSION_PATCH, toInt(matcher.group(3)));
            // Preset so the map always has four keys once the regex matched; three-part versions
            // compare with build 0.
            versions.put(VERSION_BUILD, 0);
            if (matcher.group(4) != null) {
                // group(4) is optional
                versions.put(VERSION_BUILD, toInt(matcher.group(4)));
            }
        }
        return versions;
    }

    /**
     * Returns either a String path or the Integer id of the raw theme resource, and callers branch
     * on the type. With resourceOnly the raw resource is returned without looking at disk.
     * Otherwise it prefers a downloaded theme of at least MINIMUM_THEME_JSON_SIZE (unless packaged
     * files are forced), then the packaged custom theme asset, then the raw resource.
     */
    private Object getThemeJsonPath(boolean resourceOnly) {
        Object themeJsonFile;
        Map<String, String> localPaths = getLocalPaths();

        if (!resourceOnly) {
            if (isValidLocalFile(localPaths, THEME_URL, MINIMUM_THEME_JSON_SIZE) &&
                    !mLanravoPreferences.shouldForcePackagedOtaBundle()) {
                themeJsonFile = localPaths.get(THEME_URL);
            } else if (mAssetManager.existsLocalFile(ASSETS_SCHEME + CUSTOM_THEME_JSON)) {
                themeJsonFile = ASSETS_SCHEME + CUSTOM_THEME_JSON;
            } else {
                themeJsonFile = R.raw.theme;
            }

        } else {
            themeJsonFile = R.raw.theme;
        }
        return themeJsonFile;
    }

    /**
     * Unlike the package URL, a CUSTOM_THEME_URL setting wins over the OTA config bundle URL. The
     * last fallback is the settings base URL, which may be null.
     */
    private String getThemeRemoteUrl() {
        String themeRemoteUrl;
        LanravoPreferences preferences = LanravoPreferences.instance();
        Map<String, String> settings = null;
        if (preferences != null) {
            settings = preferences.getSettings();
        }
        if (mContext.getPackageName().contains("lanravo.android.shellgame") && preferences.useStaticOverrideBundle()) {
            String overrideUrl = preferences.getLocalPackagerIp();
            if (!overrideUrl.startsWith("http")) {
                overrideUrl = "http://" + overrideUrl;
            }
            return overrideUrl;
        } else if (settings.containsKey(CUSTOM_THEME_URL)) {
            themeRemoteUrl = settings.get(CUSTOM_THEME_URL);
        } else if (preferences.isOtaLoadBundleEnabled()) {
            themeRemoteUrl = preferences.getOtaConfigBundleUrl();
        } else {
            themeRemoteUrl = preferences.getSettings().get(BASE_PACKAGE_URL);
        }
        return themeRemoteUrl;
    }

    /**
     * Like getJsBundleResultMessage but with download wording: -1 gives CLIENT_FAILED_DOWNLOAD,
     * 200 gives DOWNLOAD_SUCCESS, 304 gives NOT_REQUIRED, and anything else gives DOWNLOAD_FAILED.
     */
    private String getThemeResultMessage(int result) {
        String message = DOWNLOAD_FAILED;
        switch (result) {
            case -1:
                message = CLIENT_FAILED_DOWNLOAD;
                break;
            case HttpURLConnection.HTTP_OK:
                message = DOWNLOAD_SUCCESS;
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                message = NOT_REQUIRED;
                break;
        }
        return message;
    }

    /**
     * Every call sends one validation event, whether or not the check passed. Only a failed JS
     * bundle check changes the UI; a failed theme check is only recorded, because the caller has
     * already fallen back to the raw theme.
     */
    private void handleAuthenticationResults(boolean isAuthenticated, boolean isJsBundle) {
        final String event = isJsBundle ? JS_VALIDATION_RESULT : THEME_VALIDATION_RESULT;
        final Map<String, String> properties = new HashMap<>();
        properties.put(RESULT, isAuthenticated ? VALIDATION_PASSED : VALIDATION_FAILED);
        mCognitoTrackManager.trackEvent(event, properties, null);

        final Activity activity = mActivity.get();

        // Nothing happens when no activity is current. A plain Activity gets a toast and is
        // finished at once, since the dialog needs the support fragment manager of an
        // AppCompatActivity.
        if (!isAuthenticated && isJsBundle && activity != null) {
            if (!(activity instanceof AppCompatActivity)) {
                Toast.makeText(activity, ROOTED_DEVICE_DETECTED, Toast.LENGTH_LONG).show();
                activity.finish();
            } else {
                // Disable game
                showAuthenticationFailureDialog((AppCompatActivity) activity);
            }
        }
    }

    private boolean isStaleVersion(HashMap<String, Integer> assetVersion, HashMap<String, Integer> runningVersion) {
        double assetVersionCode = assetVersion.get(VERSION_MAJOR) * 10000 +
                assetVersion.get(VERSION_MINOR) * 100 +
                assetVersion.get(VERSION_PATCH) +
                assetVersion.get(VERSION_BUILD) * 0.01;
        double runningVersionCode = runningVersion.get(VERSION_MAJOR) * 10000 +
                runningVersion.get(VERSION_MINOR) * 100 +
                runningVersion.get(VERSION_PATCH) +
                runningVersion.get(VERSION_BUILD) * 0.01;

        return assetVersionCode < runningVersionCode;
    }

    /**
     * A downloaded file is usable only if the path map has the required keys, the file exists, the
     * version in its name is not older than the SDK version, and it meets minFileSize. Any failed
     * check sends callers to the packaged copy.
     */
    private boolean isValidLocalFile(Map<String, String> localPaths, String filePath, int minFileSize) {
        return arePathsValid(localPaths) &&
                mAssetManager.existsLocalFile(localPaths.get(filePath)) &&
                !isStaleVersion(getSemanticVersions(localPaths.get(filePath)), getSemanticVersions("2026.0.14")) &&
                mAssetManager.isMinimumFileSize(localPaths.get(filePath), minFileSize);
    }

    /**
     * Cancel is hidden and both listener callbacks finish the activity, so the user cannot keep
     * the unverified bundle running. The cancel flag and listener are set through static methods
     * on GeneralAlertDialog before show.
     */
    private void showAuthenticationFailureDialog(AppCompatActivity activity) {
        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_block_unverified_code_title,
                R.string.skz_block_unverified_code_message,
                R.string.skz_ok);
        GeneralAlertDialog.setShowCancelButton(false);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                activity.finish();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                activity.finish();
            }
        });
        dialog.show(activity.getSupportFragmentManager());
    }

    /**
     * Returns -1 when parsing fails. The regex only passes digits, so this happens when a digit
     * run is too large for an int.
     */
    private int toInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Builds the path as "ota", the platform separator, the file name, a dash, then the SDK
     * version code, for example ota/index.android.bundle-2026.0.14.0.
     */
    String getFormattedFilePath(String filename) {
        return String.format(Locale.getDefault(), "%s%s%s-%s", "ota", File.separator, filename, getSDKVersionCode());
    }

    /**
     * Returns null rather than an empty string when no list is available on disk or in assets.
     */
    public String getImagePrefetchJsonString() {
        String jsonPath = getImagePrefetchJsonPath();
        return jsonPath == null ? null : mAssetManager.getLocalFileDataString(jsonPath);
    }

    public String getJsBundlePath() {
        String path;
        Map<String, String> localPaths = getLocalPaths();
        if (isValidLocalFile(localPaths, PACKAGE_URL, MINIMUM_JS_BUNDLE_SIZE) &&
                !mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            mJsBundleSource = LanravoReactNativeControllerImpl.Source.OTA;
            path = mAssetManager.getFileAbsolutePath(localPaths.get(PACKAGE_URL));
        } else {
            mJsBundleSource = LanravoReactNativeControllerImpl.Source.ASSETS;
            path = ASSETS_SCHEME + JS_BUNDLE_FILE_NAME;
        }
        return path;
    }

    /**
     * The local packager setting overrides whatever getJsBundlePath last chose.
     */
    public LanravoReactNativeControllerImpl.Source getJsBundleSource() {
        if (mLanravoPreferences.useLocalPackager()) {
            return LanravoReactNativeControllerImpl.Source.LOCAL;
        }
        return mJsBundleSource;
    }

    /**
     * Value from construction or the last onLaunchDataUpdated call.
     */
    public String getOTAVersion() {
        return mVersion;
    }

    /**
     * Returns an empty string when nothing could be read, and sets mThemeSource to RAW, ASSETS,
     * OTA or NONE to match the data returned. Signature checks run only for String paths; the raw
     * resource is read directly.
     */
    public String getThemeJsonString() {
        Object path = getThemeJsonPath(false);
        String json = "";
        if (path instanceof Integer) {
            mThemeSource = LanravoReactNativeControllerImpl.Source.RAW;
            json = mAssetManager.getResourceFileDataString((Integer) path);
        } else if (path instanceof String &&
                ((String) path).startsWith(ASSETS_SCHEME)) {
            mThemeSource = LanravoReactNativeControllerImpl.Source.ASSETS;
            json = getAuthenticatedThemeJsonString((String) path);
        } else if (path instanceof String) {
            json = getAuthenticatedThemeJsonString((String) path);
            if (mThemeSource == LanravoReactNativeControllerImpl.Source.ASSETS) {
                mThemeSource = LanravoReactNativeControllerImpl.Source.OTA;
            }
        } else {
            mThemeSource = LanravoReactNativeControllerImpl.Source.NONE;
        }
        return json;
    }

    public LanravoReactNativeControllerImpl.Source getThemeSource() {
        return mThemeSource;
    }

    /**
     * Verifies the JS bundle signature off the main thread. THREAD_POOL_EXECUTOR lets it run
     * alongside other AsyncTasks instead of queueing behind them.
     */
    void handleJsBundleFileAuthentication() {
        AsyncTask<Void, Void, Boolean> authenticationTask = new AsyncTask<Void, Void, Boolean>() {
            // getJsBundlePath here also refreshes mJsBundleSource from the background thread. The
            // whole bundle is read into one String before the signature check.
            @Override
            protected Boolean doInBackground(Void... voids) {
                final String jsBundlePath = getJsBundlePath();

                if (!jsBundlePath.startsWith(ASSETS_SCHEME)) {
                    File jsBundle = new File(jsBundlePath);
                    MemoryLogger.logFileSize("JS Bundle (OTA)", jsBundle);
                } else {
                    ContraUtils.log(TAG, "i", "JS Bundle from assets: " + jsBundlePath);
                }

                String jsBundle = mAssetManager.getLocalFileDataString(jsBundlePath);
                ContraUtils.log(TAG, "i", String.format(Locale.US, "JS Bundle loaded into memory: %.2f MB", jsBundle.length() / 1024.0 / 1024.0));
                final boolean isJsBundleLegit = SecurityUtil.verifyJsBundleSignature(jsBundle);

                // A downloaded bundle that fails the check is deleted so the next getJsBundlePath
                // falls back to the packaged bundle. The packaged bundle itself is never deleted.
                if (!isJsBundleLegit) {
                    // If OTA was invalid, release it!
                    if (!jsBundlePath.equals(ASSETS_SCHEME + JS_BUNDLE_FILE_NAME)) {
                        File oldJsBundle = new File(jsBundlePath);
                        boolean deleted = oldJsBundle.exists() && oldJsBundle.delete();
                        ContraUtils.log(TAG, "w", "Invalid OTA JS bundle detected: deleting file, success: " + deleted);
                    }
                }

                return isJsBundleLegit;
            }

            // onPostExecute runs on the main thread, which handleAuthenticationResults needs
            // because it may show a toast or dialog and finish the activity.
            @Override
            protected void onPostExecute(Boolean isJsBundleLegit) {
                super.onPostExecute(isJsBundleLegit);
                handleAuthenticationResults(isJsBundleLegit, true);
            }
        };
        authenticationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * While the local packager is in use, the stored version is kept and written back unchanged.
     * Otherwise the given version replaces both the cached field and the stored preference.
     */
    public void onLaunchDataUpdated(String otaVersion) {
        final String version;
        if (mLanravoPreferences.useLocalPackager()) {
            version = mLanravoPreferences.getOTAVersion();
        } else {
            version = otaVersion;
        }
        mVersion = version;
        mLanravoPreferences.setOTAVersion(version);
    }

    /**
     * Results whose request code matches neither stored id are ignored. The JS bundle check comes
     * first, so if both ids were equal, every result would be reported as a JS bundle result.
     */
    @Override
    public void onUpdateResult(int requestCode, int resultCode) {
        final Map<String, String> properties = new HashMap<>();
        if (requestCode == mJsBundleRequestCode) {
            properties.put(RESULT, getJsBundleResultMessage(resultCode));
            mCognitoTrackManager.trackEvent(UPDATE_JS_RESULT, properties, null);

        } else if (requestCode == mThemeRequestCode) {
            properties.put(RESULT, getThemeResultMessage(resultCode));
            mCognitoTrackManager.trackEvent(UPDATE_THEME_RESULT, properties, null);
        }
    }

    /**
     * Deletes downloaded files that no longer match and clears ETags for files that are not in
     * use. It does nothing when remote URLs cannot be built, since the ETags are keyed by those
     * URLs.
     */
    void releaseStaleAssets() {
        Map<String, String> remoteUrls = getRemoteUrls();
        if (!arePathsValid(remoteUrls)) {
            return;
        }
        boolean forcePackagedOtaBundle = mLanravoPreferences.shouldForcePackagedOtaBundle();
        // The running version is re-parsed on every pass, and cleanOtaPrefs runs once for each
        // file that gets deleted.
        for (String filename : mAssetManager.getDirectoryFileNames("ota")) {
            final HashMap<String, Integer> assetVersion = getSemanticVersions(filename);
            final HashMap<String, Integer> runningVersion = getSemanticVersions("2026.0.14");
            // When the packaged bundle is forced, every file under "ota" is deleted. Otherwise
            // only files whose name's version is older than the running SDK are deleted.
            // A name without a version is no file of this class's; it is left unless forced.
            if (forcePackagedOtaBundle || !assetVersion.isEmpty() && isStaleVersion(assetVersion, runningVersion)) {
                mLanravoPreferences.cleanOtaPrefs();
                final String pathToAsset = "ota" + File.separator + filename;
                final boolean deleted = mAssetManager.deleteLocalFile(pathToAsset);
                if (deleted) {
                    ContraUtils.log(TAG, "d", "Deleted file: " + filename);
                } else {
                    ContraUtils.log(TAG, "d", "Unable to delete local file: " + filename);
                }
            }
        }
        // When the packaged bundle is used, or packaged files are forced, the stored ETag for the
        // bundle URL is removed, because the downloaded copy is not the one in use.
        // getJsBundlePath also resets mJsBundleSource here.
        if (getJsBundlePath().equals(ASSETS_SCHEME + JS_BUNDLE_FILE_NAME) ||
                forcePackagedOtaBundle) {
            mLanravoPreferences.removeETag(remoteUrls.get(PACKAGE_URL));
        }
        // The && binds first: the ETag is cleared when the theme resolves to the raw resource, to
        // the packaged custom theme, or when packaged files are forced.
        Object themeJsonObject = getThemeJsonPath(false);
        if (themeJsonObject instanceof Integer &&
                (Integer) themeJsonObject == R.raw.theme ||
                (ASSETS_SCHEME + CUSTOM_THEME_JSON).equals(themeJsonObject) ||
                forcePackagedOtaBundle) {
            mLanravoPreferences.removeETag(remoteUrls.get(THEME_URL));
        }
        // A null path means no list exists anywhere, so only the forced flag can clear that ETag.
        String pathPrefetchJson = getImagePrefetchJsonPath();
        if ((pathPrefetchJson != null &&
                pathPrefetchJson.equals(ASSETS_SCHEME + IMAGE_PREFETCH_JSON)) ||
                forcePackagedOtaBundle) {
            mLanravoPreferences.removeETag(remoteUrls.get(IMAGE_URL));
        }
    }

    /**
     * Like the other progress updates, it reports through onError when packaged files are forced
     * or paths are invalid, so the receiver always gets a callback in those cases. A null receiver
     * is skipped.
     */
    void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver) {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            if (fileUpdateProgressReceiver != null) {
                fileUpdateProgressReceiver.onError(new FileUpdateFailedException("Forcing packaged image prefetch list"));
            }
            return;
        }

        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();
        if (!arePathsValid(remoteUrls, localPaths)) {
            if (fileUpdateProgressReceiver != null) {
                fileUpdateProgressReceiver.onError(new FileUpdateFailedException("Invalid paths"));
            }
            return;
        }
        String imagesUrl = remoteUrls.get(IMAGE_URL);
        String targetPath = localPaths.get(IMAGE_URL);
        // The request id is derived from the target path, so repeated updates of the same file
        // share one id.
        int imagePrefetchRequestCode = mAssetManager.getFileUpdateId(targetPath);
        mAssetManager.forceUpdateLocalFile(imagePrefetchRequestCode, imagesUrl, targetPath, OtaPackageType.ImagePrefetchList, fileUpdateProgressReceiver);
    }

    /**
     * Unlike the progress variants, it returns silently on a forced package or invalid paths and
     * uses this instance as the observer. Results arrive later through onUpdateResult.
     */
    void updateOtaAndThemeOnBackground() {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            return;
        }

        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();
        if (!arePathsValid(remoteUrls, localPaths)) {
            return;
        }

        String packageUrl = remoteUrls.get(PACKAGE_URL);
        String targetPackagePath = localPaths.get(PACKAGE_URL);

        String themeUrl = remoteUrls.get(THEME_URL);
        String targetThemePath = localPaths.get(THEME_URL);

        // Both ids must be stored before either updateLocalFile call, because a result may arrive
        // before this method returns.
        mJsBundleRequestCode = mAssetManager.getFileUpdateId(targetPackagePath);
        mThemeRequestCode = mAssetManager.getFileUpdateId(targetThemePath);
        mAssetManager.updateLocalFile(mJsBundleRequestCode, packageUrl, targetPackagePath, this, false, OtaPackageType.JsBundle);
        mAssetManager.updateLocalFile(mThemeRequestCode, themeUrl, targetThemePath, this, false, OtaPackageType.Theme);
    }

    /**
     * Downloads only the JS bundle; progress and errors go to the receiver rather than to
     * onUpdateResult.
     */
    void updateOtaPackageWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver) {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            if (fileUpdateProgressReceiver != null) {
                fileUpdateProgressReceiver.onError(new FileUpdateFailedException("Forcing packaged OTA bundle"));
            }
            return;
        }

        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();
        if (!arePathsValid(remoteUrls, localPaths)) {
            if (fileUpdateProgressReceiver != null) {
                fileUpdateProgressReceiver.onError(new FileUpdateFailedException("Invalid paths"));
            }
            return;
        }
        String packageUrl = remoteUrls.get(PACKAGE_URL);
        String targetPackagePath = localPaths.get(PACKAGE_URL);
        int packageRequestCode = mAssetManager.getFileUpdateId(targetPackagePath);
        mAssetManager.forceUpdateLocalFile(packageRequestCode, packageUrl, targetPackagePath, OtaPackageType.JsBundle, fileUpdateProgressReceiver);
    }

    /**
     * Downloads only the theme JSON, with the same checks and receiver handling as
     * updateOtaPackageWithProgress.
     */
    void updateThemeWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver) {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            if (fileUpdateProgressReceiver != null) {
                fileUpdateProgressReceiver.onError(new FileUpdateFailedException("Forcing packaged theme"));
            }
            return;
        }

        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();
        if (!arePathsValid(remoteUrls, localPaths)) {
            if (fileUpdateProgressReceiver != null) {
                fileUpdateProgressReceiver.onError(new FileUpdateFailedException("Invalid paths"));
            }
            return;
        }
        String themeUrl = remoteUrls.get(THEME_URL);
        String targetThemePath = localPaths.get(THEME_URL);
        int themeRequestCode = mAssetManager.getFileUpdateId(targetThemePath);
        mAssetManager.forceUpdateLocalFile(themeRequestCode, themeUrl, targetThemePath, OtaPackageType.Theme, fileUpdateProgressReceiver);
    }
}
