/*
 * Delivers pushes the way FCM does and checks what the player sees. The deliver helper looks up
 * the app's only messaging service through the package manager, calls onMessageReceived and then
 * drains the main looper. If the app is not running, a system notification is posted and its tap
 * goes through the deep-link dispatcher to home. If home is open, an in-app banner is shown and no
 * notification is posted.
 */
package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes delivered as FCM delivers them: the one service of the manifest that declares the
 * messaging event gets onMessageReceived with the RemoteMessage built from the data bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {
    private SdkSession sdk;

    @After
    public void tearDown() {
        // Each test sets sdk before doing anything else, and it is stopped here so the next test
        // starts from a new process.
        sdk.stop();
    }

    @Test
    public void pushToTheStoppedAppIsShownAndItsTapOpensHomeOnTheScreenItNames() throws Exception {
        // A new process with no screen open, so the push has to be shown as a system notification.
        sdk = SdkSession.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        deliver(leaguePush());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Weekly league", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your league results are in", notification.extras.getString(Notification.EXTRA_TEXT));
        // Android 8 and later drop a notification whose channel does not exist, so the channel id
        // it names must resolve to a channel.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        // the tap opens the dispatcher, which starts the SDK and hands the push on to home
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkDispatcherActivity.class.getName(), tap.getComponent().getClassName());
        // The queue is cleared so that the next started activity found afterwards is the one the
        // dispatcher starts, not this tap.
        shadowOf(app).clearNextStartedActivities();
        DeepLinkDispatcherActivity dispatcher = Robolectric.buildActivity(DeepLinkDispatcherActivity.class, tap).setup().get();
        Intent toHome = sdk.nextActivity(dispatcher);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // Home gets the push as a bundle extra. Its navigation must be LEADERBOARD, which follows
        // from the showLeaderboards deep link in leaguePush.
        PushMessage carried = PushMessage.unwrapFrom(toHome.getBundleExtra(PushRouter.EXTRA_PUSH_MSG_BUNDLE));
        assertEquals(PushMessage.Navigation.LEADERBOARD, carried.navigation);
        assertEquals("lanravo://showLeaderboards", carried.deepLinkUrl);
    }

    @Test
    public void cleverTapPushIsShownFromItsOwnKeysAndItsTapOpensItsDeepLink() throws Exception {
        sdk = SdkSession.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // A push in the other key format: the wzrk_pn flag and the nt and nm keys stand in place
        // of title and message.
        Bundle data = new Bundle();
        data.putString("wzrk_pn", "true");
        data.putString("wzrk_id", "1700000000_20240101");
        data.putString("nt", "Daily bonus");
        data.putString("nm", "Your bonus is waiting");
        data.putString("wzrk_dl", "lanravo://showStore");
        deliver(data);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Daily bonus", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your bonus is waiting", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        posted.get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkDispatcherActivity.class.getName(), tap.getComponent().getClassName());
        // The deep link becomes the data URI of the tap's intent, and wzrk_id is copied to the
        // intent as an extra.
        assertEquals("lanravo://showStore", tap.getDataString());
        assertEquals("1700000000_20240101", tap.getStringExtra("wzrk_id"));
    }

    @Test
    public void pushWhileHomeIsOpenIsShownAsAnInAppBanner() throws Exception {
        // Here home is already showing, so the push must become a banner and not a system
        // notification.
        sdk = SdkSession.launchToHome();
        HomeActivity home = sdk.home.get();
        deliver(leaguePush());
        SdkTestEnv.runUntil(() -> banner(home) != null, Duration.ofSeconds(10));

        // The banner holds the parsed PushMessage as a parcelable argument under ARG_PUSH_MSG.
        PushMessage shown = banner(home).requireArguments().getParcelable(InAppNotification.ARG_PUSH_MSG);
        assertEquals("Weekly league", shown.title);
        assertEquals(PushMessage.Navigation.LEADERBOARD, shown.navigation);
        // No system notification may be posted while the banner is shown.
        assertTrue(shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /**
     * The deepLinkUrl showLeaderboards is what gives the LEADERBOARD navigation checked on both
     * paths.
     */
    private static Bundle leaguePush() {
        Bundle data = new Bundle();
        data.putString("title", "Weekly league");
        data.putString("message", "Your league results are in");
        data.putString("deepLinkUrl", "lanravo://showLeaderboards");
        return data;
    }

    /** As FCM does: to the one service of the app that declares the messaging event. */
    private static void deliver(Bundle data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The query is limited to the app's own package, the way FCM targets the app that owns the
        // token.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Exactly one service must declare the messaging event. With none or with two, FCM's
        // choice would not be fixed.
        assertEquals(1, services.size());
        // The class comes from the manifest entry rather than from a fixed name, so the test
        // exercises whatever service the manifest registers.
        FirebaseMessagingService service = Robolectric.buildService(
                Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // onMessageReceived may post work to the main thread, and idling runs that work before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InAppNotification banner(HomeActivity home) {
        // Returns the first InAppNotification attached to home, or null while none is attached,
        // which is the condition the wait polls.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InAppNotification) {
                return (InAppNotification) fragment;
            }
        }
        return null;
    }
}
