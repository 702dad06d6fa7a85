/*
 * Runs one screen-capture video stream over RTSP at a time and keeps its state in static fields
 * guarded by the class lock. startReplay checks isReplayRecordingEnabled, reserves a new
 * RtspClient in mClient, then posts setup to a background handler thread. That task builds a
 * ProjectionVideoSource and a video-only H.264 Session sized from the screen, points the client at
 * the host, port and path from ReplaySettings, and starts streaming. stopReplay stops any client
 * and clears the client, session and source, which is also how a queued setup learns it was
 * cancelled. trackReplayEvent reports the outcome as a tracking event.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowMetrics;

import androidx.lifecycle.MutableLiveData;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.HashMap;
import java.util.Map;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class ReplayUtil {

	private static final String TAG = "ReplayUtil";
	private static ProjectionVideoSource sVideoSource;
	private static RtspClient mClient;
	private static Session mSession;
	/**
	 * Created on the first start and reused, so queued setups run one after another on its single
	 * thread.
	 */
	private static Handler mHandler;
	private static MutableLiveData<Surface> sRecordingSurface;

	// Replay recording
	private static final String REPLAY_END_API_REQUEST = "REPLAY_END_API_REQUEST";

	/**
	 * Synchronized so that concurrent first calls share one LiveData.
	 */
	public synchronized static MutableLiveData<Surface> getRecordingSurface() {
		if (sRecordingSurface == null) {
			sRecordingSurface = new MutableLiveData<>();
		}
		return sRecordingSurface;
	}

	public static boolean isReplayRecordingEnabled(Activity activity,
												   Match match,
												   Tournament tournament) {
		return isReplayRecordingEnabled(activity, match, tournament, false);
	}

	public static boolean isReplayRecordingEnabled(Activity activity,
												   Match match,
												   Tournament tournament,
												   boolean customReplays){
		// A held client blocks a normal start but not a custom-replays check, and a null match
		// always gives false.
		if ((mClient == null || customReplays) && match != null) {
			boolean capable = false;
			try {
				LanravoPreferences preferences = LanravoPreferences.instance(activity.getApplicationContext());
				ReplaySettings rs = preferences.getReplaySettings();
				String setting = preferences.getReplayRecordingSetting();
				// Example: "alwaysOn" enables recording whatever the match says, "alwaysOff"
				// disables it, and any other value follows match.getRecordReplay(); a null setting
				// throws, and the catch below turns that into false.
				boolean recordingEnable = setting.equals("alwaysOn")
						|| (match.getRecordReplay() && !setting.equals("alwaysOff"));
				capable = rs != null && tournament != null && recordingEnable;
			} catch (Exception e) {
				capable = false;
				e.printStackTrace();
			}
			return capable;
		} else {
			if (mClient != null && !customReplays) {
				ContraUtils.log(TAG, "i", mClient != null ? "Replay was already started" :
						"OS version does not support streaming");
			}
			return false;
		}
	}

	public synchronized static void startReplay(final Activity activity, final Match match, final Tournament tournament) {
		if (!isReplayRecordingEnabled(activity, match, tournament)) {
			return;
		}
		try {
			// postValue hands the null to the main thread later, so observers see the old surface
			// cleared only after this call returns.
			ReplayUtil.getRecordingSurface().postValue(null);

			LanravoPreferences preferences = LanravoPreferences.instance(activity.getApplicationContext());
			LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());
			final ReplaySettings rs = preferences.getReplaySettings();

			HandlerThread handlerThread;
			if (mHandler == null) {
				handlerThread = new HandlerThread("com.lanravo.sdk.replays");
				handlerThread.start();
				mHandler = new Handler(handlerThread.getLooper());
			}
			// The client is reserved here so a second start or an early stop sees it.
			final RtspClient client = new RtspClient();
			mClient = client;
			// This runs on the handler thread. Failures inside it are caught and logged here.
			Runnable runnable = () -> {
              synchronized (ReplayUtil.class) {
               try {
                // A stopReplay or a newer start since posting leaves a different mClient, so this
                // stale setup does nothing.
                if (mClient != client) {
                    return;
                }
                // With no matching player, player.getId() throws and the catch below stops the
                // replay.
                Player player = match.getPlayerByUser(lanravoUserPreferences.getUser());
                ContraUtils.log(TAG, "d", "Replay player id: " + player.getId());
                Context context = activity.getApplicationContext();
                sVideoSource = new ProjectionVideoSource(context,
                        LanravoContext.getReplayResultCode(), LanravoContext.getReplayResultData());
                VideoQuality mTargetQuality = new VideoQuality();
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager()
                        .getDefaultDisplay().getRealMetrics(metrics);
                boolean landscape = false;
                int max = Math.max(metrics.heightPixels, metrics.widthPixels);
                int min = Math.min(metrics.heightPixels, metrics.widthPixels);
                // Short side is fixed at 384px, long side keeps the screen's aspect ratio
                int scaleHeight = (int) (max * (384.0 / min));
                // On API 30 and later the current window's bounds replace the display's real
                // metrics, so the size follows the window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                    scaleHeight =
                            (int) (Math.max(windowMetrics.getBounds().height(), windowMetrics.getBounds().width()) *
                                    (384.0 / Math.min(windowMetrics.getBounds().height(), windowMetrics.getBounds().width())));
                }
                // Example: 1080x1920 gives 1920 * 384 / 1080 = 682.67, cut to 682, then rounded to
                // 43 * 16 = 688; 1080x2340 gives exactly 832, already a multiple of 16.
                scaleHeight = (int) Math.round(scaleHeight / 16.0) * 16;
                // 384 is 24 * 16, so this is always 384.
                int scaleWidth = (int) Math.round(384 / 16.0) * 16;
                int requestedOrientation = activity.getRequestedOrientation();

                // Only these four requested orientations count as landscape; any other request,
                // including unspecified or plain sensor, gives a portrait-shaped stream.
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                    landscape = true;
                }
                // Landscape puts the long side on X: for the 688 example, landscape streams
                // 688x384 and portrait streams 384x688.
                mTargetQuality.resX = landscape ? Math.max(scaleWidth, scaleHeight) : Math.min(scaleWidth, scaleHeight);
                mTargetQuality.resY = landscape ? Math.min(scaleWidth, scaleHeight) : Math.max(scaleWidth, scaleHeight);

                mTargetQuality.framerate = rs.getFrameRate();
                mTargetQuality.bitrate = rs.getBitRate();

                mSession = SessionBuilder.getInstance()
                        .setContext(activity.getApplicationContext())
                        .setAudioEncoder(SessionBuilder.AUDIO_NONE)
                        .setVideoEncoder(SessionBuilder.VIDEO_H264)
                        .setPreviewOrientation(1)
                        .setVideoSource(sVideoSource)
                        .build();

                mSession.getVideoTrack().setVideoQuality(mTargetQuality);

                mClient.setSession(mSession);
                mClient.setCredentials(rs.getLogin(), rs.getPassword());
                // A non-numeric port makes parseInt throw, and the catch below turns that into a
                // stop.
                mClient.setServerAddress(rs.getHost(), Integer.parseInt(rs.getPort()));
                mClient.setStreamPath("/" + rs.getApplicationName() + "/" + player.getId());
                // 0 = UDP, 1 = TCP
                mClient.setTransportMode("udp".equals(rs.getNetworkProtocol()) ? 0 : 1);
                mClient.startStream();
               } catch (Exception e) {
                ContraUtils.log(TAG, "e", e, "Could not start replay");
                // stopReplay takes the class lock already held here, which Java allows because
                // monitors are reentrant.
                stopReplay();
               }
              }
            };
			mHandler.post(runnable);
		} catch (Exception e) {
			// Failures while preparing or posting release the reserved client the same way.
			ContraUtils.log(TAG, "e", e,"Could not start replay");
			stopReplay();
		}
	}

	public synchronized static void stopReplay() {
		try {
			if (mClient != null) {
				mClient.stopStream();
			}
		} catch (Exception e) {
			ContraUtils.log(TAG, "e", e,"Could not stop replay");
		} finally {
			// Cleared in finally even if stopStream throws, so a later start is not blocked by a
			// held client.
			mClient = null;
			mSession = null;
			sVideoSource = null;
		}
	}

	// Event Tracking
	public static void trackReplayEvent(boolean success) {
		LanravoControlCenter.get();
		Map<String, String> eventData = new HashMap<>();

		// With no match in progress the result is "no_replay" whatever success says.
		if (!Lanravo.isMatchInProgress()) {
			eventData.put("result", "no_replay");
		} else {
			if (success) {
				eventData.put("result", "success");
			} else {
				eventData.put("result", "failure");
			}
		}

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(REPLAY_END_API_REQUEST,
				eventData, null);
	}
}
