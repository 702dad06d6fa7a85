package com.lanravo.tracking;

import android.content.Context;
import android.os.Handler;

import com.kochava.base.Tracker;
import com.lanravo.storage.LanravoPreferences;

public class TrackManager {

	private static String SKZ_KOCHAVA_PARTNER_NAME = "lanravo";

	/**
	 * Counters and lastLinkedId are diagnostics read through the getters. lastLinkedId stays "0"
	 * until the first link.
	 */
	private static Integer eventsAttempted = Integer.valueOf(0);
	private static Integer identityLinksSkipped = Integer.valueOf(0);
	private static Integer eventsSkipped = Integer.valueOf(0);
	private static Integer identityLinksMade = Integer.valueOf(0);

	private static String lastLinkedId = "0";
	private static boolean isInited = false;

	public static Integer getEventsAttempted() {
		return eventsAttempted;
	}

	public static Integer getIdentityLinksMade() {
		return identityLinksMade;
	}

	public static Boolean getIsKochavaInitialized() {
		return isInited;
	}

	public static String getKochavaID() {
		return Tracker.getDeviceId();
	}

	public static String getLastLinkedId() {
		return lastLinkedId;
	}

	public static Integer getSkippedEvents() {
		return eventsSkipped;
	}

	public static Integer getSkippedLinks() {
		return identityLinksSkipped;
	}

	public static void initTracker(Context context) {
		boolean isKochavaEnabled = LanravoPreferences.instance(context).getIsKochavaEnabled();
		// Configures at most once per process, and only when enabled and in production. Otherwise
		// every send below is counted as skipped.
		if (!isInited && isKochavaEnabled && LanravoPreferences.instance(context).isProductionEnvironment()) {
			// configure the Kochava Tracker
			Tracker.Configuration trackerConfiguration = new Tracker.Configuration(context)
				// set the Kochava Partner name
				.setPartnerName(SKZ_KOCHAVA_PARTNER_NAME)
				// add custom data for enrichment
				.addCustom(LanravoTrackingManager.SKZ_TRACKING_GAME_ID, LanravoPreferences.instance(context).getGameId())
				// set logging level
				.setLogLevel(3);
			// start the Kochava Tracker
			Tracker.configure(trackerConfiguration);
			isInited = true;

		}
	}

	public static void sendDepositEvent(String eventName, double amount, String currency) {
		// Events sent before initialization are counted and dropped, not queued for later.
		if(!isInited) {
			//log deposit fail
			eventsSkipped++;
			return;
		}
		Tracker.sendEvent(new Tracker.Event(eventName).setPrice(amount).setCurrency(currency));
		eventsAttempted++;
	}

	public static void sendEvent(String eventName, String eventData) {

		if(!isInited) {
			//log event fail
			eventsSkipped++;
			return;
		}
		Tracker.sendEvent(eventName, eventData);
		eventsAttempted++;
	}

	/**
	 * Uses kochava to attach a userToken to every outgoing request
	 * @param userToken The token we use to identify users
	 */
	public static void sendIdentityLinkEvent(final String userToken, boolean shouldSendLoginEvent) {
		//If the userToken is null, we should do nothing. Additionally, if kochava is not inited we should do nothing.
		if (!isInited || userToken == null || userToken.length() == 0) {
			// A null or empty token, or a tracker that is not initialized, counts as a skipped
			// link and sends no login event.
			identityLinksSkipped++;
			return;
		}
		Tracker.setIdentityLink(new Tracker.IdentityLink()
			// add our userToken to the identity link
			.add(LanravoTrackingManager.SKZ_TRACKING_IDENTITY_USERID, userToken));
		identityLinksMade++;
		lastLinkedId = userToken;

		//If shouldSendLoginEvent is true, we should send an additional event to kochava
		if(shouldSendLoginEvent) {
			// Send the login event after a short delay
			Handler h = new Handler();
			// new Handler() binds to the calling thread's Looper, so the caller needs one. The
			// login event fires 5000 ms later through sendEvent and is counted like any other
			// event.
			h.postDelayed(new Runnable() { public void run() {
				sendEvent(LanravoTrackingManager.SKZ_TRACKING_EVENT_LOGIN_IDENTITY, "");
			}}, 5000);
		}
	}

}
