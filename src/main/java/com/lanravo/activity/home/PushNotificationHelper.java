package com.lanravo.activity.home;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Push handling while the home screen is open: the current chat room, one push deep link parked
 * until home can navigate, and the queue of pushes shown one at a time as in-app banners
 * (InAppNotification.DISPLAY_LENGTH on screen, DISPLAY_INTERVAL between two banners). All
 * methods run on the main thread.
 */
class PushNotificationHelper {
    private static final String TAG = "PushNotificationHelper";
    private static final String ROOM_NAME_KEY = "roomName=";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Queue<PushMessage> sPushQueue = new ArrayDeque<>();
    private static final Runnable sShowNextRunnable = new Runnable() {
        @Override
        public void run() {
            showNextPushNotification();
        }
    };

    private static String sChatRoom;
    private static PushMessage sPendingDeepLink;
    /**
     * True from the moment a banner is shown until the slot after it has passed with nothing
     * queued.
     */
    private static boolean sIsShowing;

    private PushNotificationHelper() {
    }

    static void setChatRoom(String roomName) {
        sChatRoom = roomName;
    }

    /**
     * Drops the banners still waiting; called when the home screen goes away.
     */
    static void clearPushNotifications() {
        sHandler.removeCallbacks(sShowNextRunnable);
        sPushQueue.clear();
        sIsShowing = false;
    }

    /**
     * The room a chat push belongs to, taken from the last roomName parameter of its deep link
     * (the link may wrap another link). Without a message, the room currently open.
     */
    static String getChatRoom(PushMessage message) {
        if (message == null) {
            return sChatRoom;
        }
        String url = message.deepLinkUrl;
        if (url == null) {
            return null;
        }
        int index = url.lastIndexOf(ROOM_NAME_KEY);
        if (index < 0) {
            return null;
        }
        String roomName = url.substring(index + ROOM_NAME_KEY.length());
        int end = roomName.indexOf('&');
        if (end >= 0) {
            roomName = roomName.substring(0, end);
        }
        return Uri.decode(roomName);
    }

    static PushMessage retrievePushPendingDeepLink() {
        PushMessage message = sPendingDeepLink;
        sPendingDeepLink = null;
        return message;
    }

    static boolean isChatNotification(PushMessage message) {
        return message != null && (PushMessage.Navigation.CHAT.equals(message.navigation)
                || PushMessage.Type.SHOW_CHAT.equalsIgnoreCase(message.action));
    }

    /**
     * Only the latest push is kept.
     */
    static void setPushPendingDeepLink(PushMessage message) {
        sPendingDeepLink = message;
    }

    /**
     * Shows the next queued banner after delayMs, replacing any earlier schedule. 0 is used when
     * the user dismissed a banner early, so the next one follows at once.
     */
    static void handlePushNotifications(int delayMs) {
        sHandler.removeCallbacks(sShowNextRunnable);
        sHandler.postDelayed(sShowNextRunnable, delayMs);
    }

    /**
     * Replays the pushes stored while another activity was in front (reading them clears the
     * store). Their tray copies are removed, since they are shown here now.
     */
    static void handleStoredNotifications() {
        Context context = HomeActivityHelper.getActivity();
        if (context == null) {
            context = LanravoApplicationDelegate.getContext();
        }
        PushMessage[] storedMessages = LanravoPreferences.instance(context).getPushMessages();
        if (storedMessages == null || storedMessages.length == 0) {
            return;
        }
        NotificationManagerCompat.from(context).cancelAll();
        for (PushMessage message : storedMessages) {
            onPushAvailable(message);
        }
    }

    /**
     * A push arriving while home is open. A chat push for the room the user has open is not
     * shown; anything else waits its turn as an in-app banner.
     */
    static void onPushAvailable(PushMessage message) {
        if (message == null) {
            return;
        }
        if (isChatNotification(message) && sChatRoom != null && sChatRoom.equals(getChatRoom(message))) {
            ContraUtils.log(TAG, "d", "Push for the open chat room is not shown");
            return;
        }
        sPushQueue.add(message);
        if (!sIsShowing) {
            handlePushNotifications(0);
        }
    }

    private static void showNextPushNotification() {
        PushMessage message = sPushQueue.poll();
        if (message == null) {
            sIsShowing = false;
            return;
        }
        sIsShowing = true;

        InAppNotification notification = new InAppNotification();
        Bundle args = new Bundle();
        args.putParcelable(InAppNotification.ARG_PUSH_MSG, message);
        notification.setArguments(args);
        HomeActivityControllerImpl.showInAppNotification(notification);

        // The banner dismisses itself after DISPLAY_LENGTH; the next one follows DISPLAY_INTERVAL
        // later unless the user dismisses this one early.
        handlePushNotifications(InAppNotification.DISPLAY_LENGTH + InAppNotification.DISPLAY_INTERVAL);
    }
}
