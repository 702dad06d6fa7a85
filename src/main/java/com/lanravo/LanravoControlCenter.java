package com.lanravo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.safedk.android.utils.Logger;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.progression.internal.Progression;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.tracking.CleverTapManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AbortSentinelFile;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class LanravoControlCenter implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoControlCenter> {

	public interface RequiredSetupListener {
		void onRequirementsComplete();
	}

	private static LanravoControlCenter mControlCenter;
	private static final String TAG = "LANRAVO_CONTROL_CENTER";

	public static LanravoControlCenter get() { return mControlCenter; }

	public static void create(Context context) {
		// Only the first call builds the instance. Contexts passed to later calls are ignored.
		if (null == mControlCenter) {
			mControlCenter = new LanravoControlCenter(context);
		}
	}

	private List<RequiredSetupListener>  mRequirementsListeners;

	@Inject @Named("Current") Provider<Activity> mActivity;
	@Inject DeviceUtils mDeviceUtils;
    @Inject IntegrationVerification mIntegration;
	@Inject LanravoApi mLanravoApi;
	@Inject ReportScoreManager mReportScoreManager;
	@Inject PreferencesManager.LanravoManager mLanravoPreferences;
	@Inject LanravoReactNativeController mReactController;
    @Inject DeepLinkUtil mDeepLinkUtil;

	private boolean settingsCallCompleted = false; // Track if settings call succeeded
	private int fetchSettingsRetryCount = 0; // Track retry attempts
	private static final int MAX_FETCH_SETTINGS_RETRIES = 2; // Max retries for fetch settings
	private static final int RETRY_SETTINGS_DELAY_MS = 1000; // Delay between retry calls
	private static final int SETTINGS_CALL_TIMEOUT_MS = 15000; // 15 second timeout for settings call
	private static final int LOADING_DELAY_MS = 500; // Delay for UI loading transitions
	private volatile boolean settingsTimedOut = false; // Track if settings call timed out
	private final Handler mainHandler = new Handler(Looper.getMainLooper()); // Handler for timeout
	/* Current settings timeout task; cancelled on call completion. */
	private Runnable settingsTimeoutRunnable;

	private boolean mHasFinishedPollingSyncScores = false; // change to true once scores have successfully been reported

	private Context mContext;
	private Component mControlCenterComponent;

    private InitializationListener callbackListener;

	/**
	 * Interface for receiving the callback when the SDK initialization finishes
	 */
	public interface InitializationListener {

		/**
		 * To be called when the SDK finishes successfully
		 */
		void onSuccess();

		/**
		 * To be called when the SDK fails with a given error
		 * @param errorMsg The error message
		 * @param appDisabledMode Mode Lanravo game is in, leverage to provide appropriate operations
		 */
		void onError(String errorMsg, LanravoConstants.AppDisabledMode appDisabledMode);
	}

	private final ReportScoreManager.ReportScoreListener mReportScoreListener = new ReportScoreManager.ReportScoreListener() {
		@Override
		public void onReportResult(HashMap reportScoreResponse, boolean displayResults) {
			// A null response means the submission failed. Nothing is tracked or displayed.
			if (reportScoreResponse == null) {
				ContraUtils.log(TAG, "d", "SubmitScore for Match Failed: null");
				return;
			}

			// Match Return Handoff: Log score submission success event
			GameUtils.trackHandoffEvent("SDK_MATCH_RETURN_SCORE_SUBMIT_SUCCESS",
					LanravoContext.getCurrentTournament(), LanravoContext.getCurrentMatch(), 4);

			if (displayResults) {
                // serializeNulls keeps null-valued keys, so the emitted JSON always carries every
                // key of the response.
                Gson gson = new GsonBuilder().serializeNulls().create();
                String rn_param = gson.toJson(reportScoreResponse);
				emitDisplayMatchResults(rn_param);
			}
		}
	};

	private LanravoControlCenter(Context context) {
		mContext = context;
		mRequirementsListeners = new ArrayList<>();
		// The returned preferences are discarded. The call only loads the default preferences file
		// early.
		PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void inject(LanravoApplicationDelegate.AppComponent component, LanravoControlCenter injectable) {
		mControlCenterComponent = component.controlCenterBuilder().controlCenter(injectable).controlModule(new ControlModule()).build();
		mControlCenterComponent.inject(this);
	}

	public void initialize(Activity activity, InitializationListener listener) {
		callbackListener = listener;
		LanravoApplicationDelegate.initDagger(activity);

		// Perform inject, In case we have a singleton reference to SCC but we need to inject components everytime.
		mControlCenter.inject(LanravoApplicationDelegate.getComponent(), mControlCenter);

		// If verification fails, settings are never fetched and neither onSuccess nor onError is
		// called from here.
		if (!this.mIntegration.verify(this.callbackListener)) {
			return;
		}

		requiredSetup();
	}

	public void processDeepLinkIntent(Intent intent) {
		mDeepLinkUtil.processDeepLinkIntent(intent);
    }

	public void retryFetchSettings() {
		fetchSettings();
	}

	public void cancelUnfinishedGameNotification(Activity activity) {
		Intent intent = new Intent(activity, LocalNotificationReceiver.class);
		// AlarmManager.cancel matches a PendingIntent by request code and intent identity,
		// ignoring extras. The request code and the receiver class must therefore equal the ones
		// used when the alarm was scheduled.
		PendingIntent operation = PendingIntent.getBroadcast(activity, LocalNotificationService.LOCAL_ALARM,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(operation);
	}

	void registerActivity(Activity activity){
		LanravoApplicationDelegate.registerDaggerActivity(activity);
	}

	private ReportScoreManager.ReportScoreListener getReportScoreListener(Boolean isServerSync, boolean plow) {
		// Sync matches get a fresh listener that defers to the polling state. All other matches
		// share mReportScoreListener.
		if (isServerSync) {
			return new ReportScoreManager.ReportScoreListener() {
				@Override
				public void onReportResult(HashMap reportScoreResponse, boolean displayResults) {
					handleSyncPLOWTransition(reportScoreResponse, displayResults);
				}
			};
		} else {
			return mReportScoreListener;
		}
	}

	public boolean hasLaunchRequirements() {
		return settingsCallCompleted;
	}

	public void addRequirementsListener(RequiredSetupListener listener) {
		mRequirementsListeners.add(listener);
	}

	void executeGameCleanup(Activity activity) {
		ReplayUtil.stopReplay();
		LanravoContext.clearCurrentMatch();
		cancelUnfinishedGameNotification(activity);
		mDeviceUtils.sendPreviousOrientation();
	}

    void reportScoreWithBot(Activity activity, BigDecimal score, BigDecimal botScore, ReportScoreManager.ReportScoreListener listener) {
        // Bot scores are reported only while a match is current. Otherwise the listener is never
        // called.
        if (LanravoContext.getCurrentMatch() != null) {
            reportBotMatchScores(activity, score, botScore, listener);
        }
    }

	void displayTournamentResultsWithScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
		reportTournamentResultInternal(activity, score, listener, null, true);
	}

	void returnToLanravo(Activity activity, boolean isPlow, Runnable runnable) {
		Tournament tournament = LanravoContext.getCurrentTournament();
		Match match = LanravoContext.getCurrentMatch();
		Intent resultsIntent = new Intent(activity, HomeActivity.class);
		// Lets the receiving side unmarshal the Match stored under plow_match.
		resultsIntent.setExtrasClassLoader(Thread.currentThread().getContextClassLoader());

		if (isPlow) {
			resultsIntent.putExtra("plow_type", LanravoConstants.SUBMIT_SCORE);
			resultsIntent.putExtra("plow_match", match);
		} else {
			resultsIntent.putExtra("plow_type", LanravoConstants.NO_PLOW);
		}

		// The activity start, the transition override and the runnable all run on the UI thread in
		// this order. overridePendingTransition only applies when it is called right after the
		// start.
		activity.runOnUiThread(() -> {
			safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, resultsIntent, Lanravo.START_LANRAVO_CODE);

			activity.overridePendingTransition(androidx.appcompat.R.anim.abc_fade_in, androidx.appcompat.R.anim.abc_fade_out);
			
			// Match Return Handoff: Log results UI presented event
			GameUtils.trackHandoffEvent("SDK_MATCH_RETURN_UI_PRESENTED",
					tournament, match, 6);

			if (runnable != null) {
				runnable.run();
			}
		});
	}

	void returnToLanravoFromNonMatch(Activity activity) {
		CognitoTrackManager mCognitoTrackManager = LanravoApplicationDelegate.getCognitoTrackManager();
		mCognitoTrackManager.trackEvent("RETURN_TO_LANRAVO_NOT_IN_MATCH", null, null);
		returnToLanravo(activity, false, () -> Progression.setViewingProgressionRoom(false));
	}

	void submitScoreWithoutPlow(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback scoreCallback) {
		reportTournamentResultInternal(activity, score, listener, scoreCallback, false);
	}

	/*
	 *  reportTournamentResultInternal is the flow for SYNC and ASYNC PLOW completions. 
	 */
	private void reportTournamentResultInternal(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback scoreCallback, boolean isPlow) {
		Match match = LanravoContext.getCurrentMatch();
		if (match != null) {
			if (match.isLanravoServerSync()) {
				reportSyncScore(activity, score, listener, scoreCallback, isPlow);
			} else if (match.isCustomServerSync()) {
				reportCustomServerSyncScore(activity, score, listener, scoreCallback, isPlow);
			} else {
				reportAsyncScore(activity, score, listener, scoreCallback, isPlow);
			}
		}
	}

	/*
	 *  MATCH COMPLETED
	 *      |
	 *  SUBMIT SCORE
	 *      |
	 *  FETCH SYNC SCORES
	 *    /   \
	 * either go to RETURN TO LANRAVO or RETURN TO MATCH
	 */
	private void reportSyncScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback scoreCallback, boolean isPlow){
		// A sync match whose tournament is not yet completed neither submits nor polls. Results
		// are shown once the bridge reports completion. That path re-enters
		// reportTournamentResultInternal with isPlow true, and by then the score is submitted.
		if (isSyncTournamentPending()) {
			handleMatchCompleted(activity, score, listener);
			return; // don't submit scores, don't shut down connections, don't poll.
		}
		
		handleSyncShutdown();
		submitScore(activity, score, null, 0, scoreCallback, isPlow);
		// Cleared before polling starts. handleSyncPLOWTransition then waits for this round of
		// polling before it shows results.
		mHasFinishedPollingSyncScores = false;
		final Handler handler = new Handler(Looper.getMainLooper());
		pollSyncScores(handler, activity, listener);
	}
	
	/*
	 * Defers displaying the results until Yojimbo reports the match as completed.
	 */
	private void handleMatchCompleted(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener){
		YojimboSyncBridge.handleMatchCompleted(() -> displayTournamentResultsWithScore(activity, score, listener));
	}
	
	/*
	 * We have to poll the BE until the recent scores are reported.
	 */
	private void pollSyncScores(Handler handler, Activity activity, ReportScoreManager.ReportScoreListener listener){
		if (mReportScoreManager.areScoresReported()){
			listener.onScoresReported();
			mHasFinishedPollingSyncScores = true;
		} else {
			mReportScoreManager.fetchSyncScores(activity);
			// Polls every 500 ms on the main looper with no attempt limit. It stops only when
			// areScoresReported returns true.
			handler.postDelayed(() -> pollSyncScores(handler, activity, listener), 500);
		}
	}
	
	/*
	 * We have to wait until the scores are polled and then handle the PLOW transition
	 */
	private void handleSyncPLOWTransition(HashMap reportScoreResponse, boolean displayResults){
		// A null response skips the wait and goes straight to the shared listener, which only logs
		// the failure.
		if (reportScoreResponse != null && !mHasFinishedPollingSyncScores){
			// we need to wait until polling is complete before we do the PLOW transition stuff
			// poll every 500 ms
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> handleSyncPLOWTransition(reportScoreResponse, displayResults), 500);
		} else {
			mReportScoreListener.onReportResult(reportScoreResponse, displayResults);
		}
	}
	
	/*
	 * Custom server sync matches report their score like async matches
	 */
	private void reportCustomServerSyncScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback scoreCallback, boolean isPlow){
		reportAsyncScore(activity, score, listener, scoreCallback, isPlow);
	}
	
	/*
	 * The "normal" async flow for non-sync games
	 */
	private void reportAsyncScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback scoreCallback, boolean isPlow){
		// For async matches the listener is notified as soon as the submission is queued with a
		// 500 ms delay, not after the server answers.
		submitScore(activity, score, null, 500, scoreCallback, isPlow);
		listener.onScoresReported();
	}
	
	private void reportBotMatchScores(Activity activity, BigDecimal score, BigDecimal botScore, ReportScoreManager.ReportScoreListener listener) {
		submitScore(activity, score, botScore, 500, null, true);
		listener.onScoresReported();
	}

	boolean checkSubmittedScoreAndReturnToLanravo(Activity activity, String matchId) {
		if (hasSubmittedScoreForMatch(matchId)) {
			// Re-shows the last stored result JSON 1000 ms after the results screen is started.
			returnToLanravo(activity, true, () -> new Handler(Looper.getMainLooper()).postDelayed(() -> emitDisplayMatchResults(mLanravoPreferences.getLastReportedMatchJson()), 1000));
			return true;
		}
		ContraUtils.log(TAG, "e", "Provided match id has no score submitted, please submit score before calling this");
		return false;
	}

	boolean hasSubmittedScoreForMatch(String currentMatchId) {
		String lastReportedMatchId = mLanravoPreferences.getLastReportedMatchId();
		// currentMatchId must not be null. If nothing was stored for the last reported id, the
		// result is false.
		return currentMatchId.equals(lastReportedMatchId);
	}

    private void submitScore(Activity activity, BigDecimal score, BigDecimal botScore, int delay, LanravoScoreCallback lanravoScoreCallback, boolean isPlow) {
        AbortObserver mAbortObserver = AbortObserver.getInstance();
        Match match = LanravoContext.getCurrentMatch();
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity);
        User user = userPrefs.getUser();

        // With no current match or no stored user, nothing is submitted and the listener is not
        // called from here.
        if (match != null && user != null) {
            // Match Return Handoff: Log score submission started event
            GameUtils.trackHandoffEvent("SDK_MATCH_RETURN_SCORE_SUBMIT_BEGIN",
                    LanravoContext.getCurrentTournament(), match, 3);

            ReportScoreManager.ReportScoreListener listener = getReportScoreListener(match.isLanravoServerSync(), isPlow);
            if (score != null) {
                mReportScoreManager.submit(user, match, score, botScore, listener, lanravoScoreCallback, delay, isPlow);
            } else {
                // A null score turns the submission into an abort, carrying the abort type
                // recorded by AbortObserver.
                AbortSentinelFile.MatchAbortType abnormalAbortType = mAbortObserver.getAbnormalAbortType();
                mReportScoreManager.abort(user, match, botScore, listener, delay, abnormalAbortType, isPlow);
            }
        }
    }

	private boolean isSyncTournamentPending() {
		Tournament tournament = LanravoContext.getCurrentTournament();
		Match match = LanravoContext.getCurrentMatch();
		// Without a current tournament, the match is not treated as pending.
		return tournament != null && match.isLanravoServerSync() && !tournament.isSyncCompleted();
	}

	private void handleSyncShutdown() {
		if (shouldMakeYojimboCall()) {
			ContraUtils.log(TAG, "d", "Lanravo received match completion. Shutting down yojimbo...");
			YojimboSyncBridge.disconnectClient();
		}
	}

	private boolean shouldMakeYojimboCall() {
		Match match = LanravoContext.getCurrentMatch();
		return match != null && match.isLanravoServerSync();
	}

	/**
	 * Only logs. Asset URLs are set when React Native queries them.
	 */
	private void ensureAssetUrlsConfigured() {
		// Asset URLs are configured when React Native queries them; this only logs.
		ContraUtils.log(TAG, "d", "ASSET FIX: Asset URLs will be configured automatically when React Native queries them");
		ContraUtils.log(TAG, "d", "ASSET FIX: Settings and OTA config are now available for asset URL generation");
	}

	private void requiredSetup() {
		fetchSettings();
	}
	
	private void cancelSettingsTimeout() {
		if (settingsTimeoutRunnable != null) {
			mainHandler.removeCallbacks(settingsTimeoutRunnable);
			settingsTimeoutRunnable = null;
		}
	}

	private void fetchSettings() {
		ContraUtils.log(TAG, "d", "=== LANRAVO CONTROL CENTER SETTINGS FETCH ===");

		// OPTIMIZATION: Check if PreLaunchManager has cached settings
		PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
		if (preLaunchManager != null) {
			SettingCell[] cachedSettings = preLaunchManager.getCachedSettings();
			if (cachedSettings != null) {
				ContraUtils.log(TAG, "d", "OPTIMIZATION: Using cached settings from PreLaunchManager, skipping API call");

				// Ensure asset URLs are configured using cached settings
				ensureAssetUrlsConfigured();

				// Process the cached settings using the same logic as API call
				onSettingsSuccess(cachedSettings);
				// Store the cached settings back in PreLaunchManager
				preLaunchManager.updateSettingsCache(cachedSettings);
				return;
			} else if (preLaunchManager.isPreLoadingInProgress()) {
				// COORDINATION: PreLaunchManager is still preloading, wait briefly for completion
				ContraUtils.log(TAG, "d", "COORDINATION: PreLaunchManager is preloading, waiting briefly...");
				
				// Wait a short time for preloading to complete, then check cache again
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					SettingCell[] delayedCachedSettings = preLaunchManager.getCachedSettings();
					if (delayedCachedSettings != null) {
						ContraUtils.log(TAG, "d", "COORDINATION SUCCESS: Got cached settings after brief wait");
						ensureAssetUrlsConfigured();
						onSettingsSuccess(delayedCachedSettings);
					} else {
						ContraUtils.log(TAG, "d", "COORDINATION: Cache still empty after wait, proceeding with API call");
						makeSettingsApiCall();
					}
				}, 500); // Wait 500ms for preloading to complete
				return;
			} else {
				ContraUtils.log(TAG, "d", "PreLaunchManager available but no cached settings, proceeding with API call");
			}
		} else {
			ContraUtils.log(TAG, "d", "PreLaunchManager not available, proceeding with API call");
		}

		// Fallback: Make the traditional API call
		makeSettingsApiCall();
	}

	private void makeSettingsApiCall() {
		ContraUtils.log(TAG, "d", "Making settings API call (this should be rare after preloading)");

		final PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();

		// Reset state (re-entrant call / retry) and arm a fresh timeout for THIS call.
		settingsCallCompleted = false;
		settingsTimedOut = false;
		cancelSettingsTimeout();

		// Fire an error if the settings call doesn't complete in SETTINGS_CALL_TIMEOUT_MS.
		settingsTimeoutRunnable = () -> {
			// A call that already succeeded turns this into a no-op, even if the runnable was not
			// removed in time.
			if (settingsCallCompleted) return;
			settingsTimedOut = true;
			ContraUtils.log(TAG, "e", "Settings API call timed out after " + SETTINGS_CALL_TIMEOUT_MS + "ms - showing error screen");

			//Call back to external listener
			if (callbackListener != null) {
				callbackListener.onError("Settings request timed out. Please check your network connection.", LanravoConstants.AppDisabledMode.NO_NETWORK_MODE);
			}
		};
		mainHandler.postDelayed(settingsTimeoutRunnable, SETTINGS_CALL_TIMEOUT_MS);

		//Call Web API to get game settings
		mLanravoApi.getSettings(new Callback<SettingCell[]>() {
			@Override
			public void success(SettingCell[] settingCells, Response response) {
				cancelSettingsTimeout();
				// Cancel first, then check the flag. A response that arrives after the timeout has
				// already reported an error must not also call onSuccess.
				if (settingsTimedOut) return; // The timeout already reported an error; discard result.

				ContraUtils.log(TAG, "d", "Settings API call successful");
				if (preLaunchManager != null) {
					preLaunchManager.updateSettingsCache(settingCells);
					ContraUtils.log(TAG, "d", "COORDINATION: Updated PreLaunchManager with fresh settings");
				}

				onSettingsSuccess(settingCells);
			}

			@Override
			public void failure(RetrofitError error) {
				cancelSettingsTimeout();
				if (settingsTimedOut) return; // The timeout already reported an error; discard result.

				ContraUtils.log(TAG, "e", "Settings API call failed");
				ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "Error getting Game Settings: msg: %s, response: %s, url: %s, successType: %s, cause: %s", error.getMessage(), error.getResponse(), error.getUrl(), error.getSuccessType(), error.getCause()));
				if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
					// Binary disabled
					onSettingsFailure(true, false, false, error);
				} else if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
					// Bad token - clear local Lanravo credentials
					onSettingsFailure(false, false, true, error);
				} else {
					// A 403 maps to BINARY_DISABLED_MODE. Every other final failure, including the
					// timeout, is reported as NO_NETWORK_MODE.
					onSettingsFailure(false, error.getKind() == RetrofitError.Kind.NETWORK, false, error);
				}
			}
		});
	}

	private void onSettingsFailure(boolean binaryDisabled, boolean recoverable, boolean badToken, RetrofitError error) {
		if (badToken) {
			// Bad or expired token, clear local preferences data
			LanravoPreferences mPrefs = LanravoPreferences.instance(mContext);
			// The grant is cleared on a 401 before the retry decision. A bad token is passed as
			// not recoverable, so it always ends in onError.
			mPrefs.clearGrant();
			
			// COORDINATION: Invalidate PreLaunchManager cache on 401 token errors
			try {
				PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
				if (preLaunchManager != null) {
					preLaunchManager.invalidateCacheOnTokenChange();
					ContraUtils.log(TAG, "d", "COORDINATION: PreLaunchManager cache invalidated on 401 token error");
				}
			} catch (Exception e) {
				ContraUtils.log(TAG, "e", "Error invalidating PreLaunchManager cache on 401: " + e.getMessage());
			}
		}

		// Check if error is potentially retryable, if so retry after a delay
		if (recoverable && !binaryDisabled && fetchSettingsRetryCount < MAX_FETCH_SETTINGS_RETRIES) {
			fetchSettingsRetryCount++;
			ContraUtils.log(TAG, "w", "Settings call failed, retrying. Retry count: " + fetchSettingsRetryCount);
			// This Handler binds to the looper of the calling thread. The retry goes back through
			// fetchSettings, so it may pick up cached settings instead of calling the API again.
			new Handler().postDelayed(this::retryFetchSettings, RETRY_SETTINGS_DELAY_MS);
		}
		else {
			// The counter is reset when giving up, so a later retryFetchSettings starts again with
			// the full retry budget.
			fetchSettingsRetryCount = 0;
			
			// Determine error mode for tracking
			LanravoConstants.AppDisabledMode errorMode = binaryDisabled
					? LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE
					: LanravoConstants.AppDisabledMode.NO_NETWORK_MODE;
			
			// Track settings call failure for debugging
			Map<String, String> errorProps = new HashMap<>();
			errorProps.put("errorMode", errorMode.name());
			errorProps.put("binaryDisabled", String.valueOf(binaryDisabled));
			errorProps.put("isRecoverable", String.valueOf(recoverable));
			errorProps.put("badToken", String.valueOf(badToken));
			errorProps.put("retryCount", String.valueOf(fetchSettingsRetryCount));
			errorProps.put("platform", "Android");
			errorProps.put("source", "LanravoControlCenter.onSettingsFailure");

			// Add error details if available
			if (error != null) {
				errorProps.put("errorMessage", error.getMessage() != null ? error.getMessage() : "unknown");
				errorProps.put("errorKind", error.getKind() != null ? error.getKind().toString() : "unknown");
				errorProps.put("errorUrl", error.getUrl() != null ? error.getUrl() : "unknown");
				if (error.getResponse() != null) {
					errorProps.put("httpStatusCode", String.valueOf(error.getResponse().getStatus()));
				}
				if (error.getCause() != null) {
					errorProps.put("errorCause", error.getCause().toString());
				}
			}

			CognitoTrackManager cognitoTrackManager = LanravoApplicationDelegate.getCognitoTrackManager();
			if (cognitoTrackManager != null) {
				cognitoTrackManager.trackEvent(
						"SETTINGS_CALL_FAILED_LAUNCHING_ERROR_SCREEN",
						errorProps,
						null,
						false
				);
			}
			
			//Call back to external listener
			callbackListener.onError("Settings call failed.", errorMode);
		}
	}

	private void onSettingsSuccess(SettingCell[] settings) {
		mLanravoPreferences.updateSettings(settings);

		// Set the completion flag
		settingsCallCompleted = true;

		// Listeners run after the settings are stored and settingsCallCompleted is set.
		// They fire at most once per success, because the list is cleared afterwards.
		updateRequirementsListeners();

        prepareSDK();
		
		// A tracker setup failure is only logged and never blocks onSuccess. Tracking starts only
		// when a user is stored.
		try {
			LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(mContext);
			User currentUser = userPrefs.getUser();
			if (currentUser != null) {
				ContraUtils.log(TAG, "d", "Initializing CleverTap");
				CleverTapManager.initTracker(mContext, settings, currentUser.getId(), currentUser.getUsername(), currentUser.getEmail(), null);
				// Ensure push is registered with CleverTap for the current user
				CleverTapManager.ensurePushRegisteredForCurrentUser(mContext);
			}
		} catch (Exception e) {
			ContraUtils.log(TAG, "e", "CleverTap initialization failed: " + e.getMessage());
		}
		
		// Call back to external listener
		callbackListener.onSuccess();
	}

    private void prepareSDK() {
        mReactController.releaseStaleAssets();
    }

	private void updateRequirementsListeners() {
		// A callback must not add a listener during this loop, because the list is being iterated.
		for (RequiredSetupListener listener : mRequirementsListeners) {
			listener.onRequirementsComplete();
		}
		// Cleared after the loop. A listener added later waits for the next successful settings
		// load, so callers should check hasLaunchRequirements first.
		mRequirementsListeners.clear();
	}

	/*
	 * SafeDK-instrumented wrapper around startActivityForResult; skips a null intent.
	 */
	public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		// A null intent is skipped silently, so no activity starts and no result arrives for the
		// request code.
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	@Subcomponent(modules = ControlModule.class)
	@ControlCenterScope
	public interface Component {

		@Subcomponent.Builder
		interface Builder {
			@BindsInstance Builder controlCenter(LanravoControlCenter controlCenter);
			Builder controlModule(ControlModule module);
			Component build();
		}

		void inject(LanravoControlCenter controlCenter);
	}

	@dagger.Module
	class ControlModule {
		ControlModule() { }
	}

	@Scope
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@interface ControlCenterScope {}


    private void emitDisplayMatchResults(String rnPayload) {
		// Match Return Handoff: Log RN event emission
		GameUtils.trackHandoffEvent("SDK_MATCH_RETURN_RN_EVENT_SENT",
			LanravoContext.getCurrentTournament(), LanravoContext.getCurrentMatch(), 5);

		this.mReactController.emit("DisplayMatchResults", rnPayload);
	}

}
