/*
 * Fans tracking calls out to TrackManager, SingularManager and AppsFlyerManager, and at start-up
 * also initializes CleverTapManager, so callers have one entry point for every tracker.
 * initTracker must run first. In a cloud gaming environment it skips all four initializations,
 * while the send methods still call each manager, leaving each one to deal with its own
 * uninitialized state.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

public class LanravoTrackingManager {

	/**
	 * These are public, non-final string constants shared with the tracker managers; TrackManager
	 * reads SKZ_TRACKING_GAME_ID, SKZ_TRACKING_IDENTITY_USERID and
	 * SKZ_TRACKING_EVENT_LOGIN_IDENTITY.
	 */
	public static String SKZ_TRACKING_EVENT_NAME_IDENTITY_USERID = "IdentityUserId";
	public static String SKZ_TRACKING_IDENTITY_USERID = "lanravo_userId";
	public static String SKZ_TRACKING_GAME_ID = "partnerId";

	//Events
	public static String SKZ_TRACKING_EVENT_LOGIN_IDENTITY = "login_identity";

	public static String SKZ_TRACKING_EVENT_NAME_DEPOSIT = "Deposit";
	public static String SKZ_TRACKING_EVENT_DEPOSIT = "deposit";

	public static String SKZ_TRACKING_EVENT_NAME_VIRTUAL_PURCHASE = "VirtualPurchase";
	public static String SKZ_TRACKING_EVENT_VIRTUAL_PURCHASE = "virtual_purchase";

	public static String SKZ_TRACKING_EVENT_NAME_LEVELS_ADD_NEW_GAME = "PlayerLevelsAddNewGame";
	public static String SKZ_TRACKING_EVENT_LEVELS_ADD_NEW_GAME = "player_levels_add_new_game";


	public static String TAG = "LanravoTrackingManager";

	public LanravoTrackingManager() {
	}

	public static void initTracker(Context context) {

		if (LanravoPreferences.instance(context).getIsCloudGaming()){
			ContraUtils.log(TAG, "d", "Cloud gaming environment detected; NOT initializing tracking");
		}else{
			ContraUtils.log(TAG, "d", "Initializing tracking");
			//Initialize Kochava
			TrackManager.initTracker(context);
			//Initialize Singular
			SingularManager.initTracker(context);
			//Initialize AppsFlyer
			AppsFlyerManager.initTracker(context);
			//Initialize Clever-tap
			CleverTapManager.initTracker(context);
		}
	}

	/**
	 * When it was never initialized, for example in a cloud gaming environment, TrackManager
	 * counts the call as skipped instead of sending it.
	 */
	public static void sendDepositEvent(String eventName, double amount, String currency, Context context) {
		TrackManager.sendDepositEvent(eventName, amount, currency);
		SingularManager.sendDepositEvent(eventName, amount, currency);
		AppsFlyerManager.sendDepositEvent(eventName, amount, currency, context);
	}

	public static void sendEvent(String eventName, String eventData, Context context) {
		TrackManager.sendEvent(eventName, eventData);
		SingularManager.sendEvent(eventName, eventData);
		AppsFlyerManager.sendEvent(eventName, eventData, context);
	}

	/**
	 * isNewUser reaches only AppsFlyerManager. shouldSendLoginEvent makes TrackManager send a
	 * login_identity event five seconds after a successful link.
	 */
	public static void sendIdentityLinkEvent(String userToken, boolean shouldSendLoginEvent, boolean isNewUser, Context context) {
		TrackManager.sendIdentityLinkEvent(userToken, shouldSendLoginEvent);
		SingularManager.sendIdentityLinkEvent(userToken, shouldSendLoginEvent);
		AppsFlyerManager.sendIdentityLinkEvent(userToken, shouldSendLoginEvent, isNewUser, context);
	}

}
