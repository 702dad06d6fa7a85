/*
 * Tests HomeActivity against a launched SDK session with tutorials turned off. Each test builds
 * the home screen from a copy of the session's home intent and attaches a ReactBridgeHarness over
 * it. The harness calls LanravoModule methods as JS would and reads the events sent back to JS.
 * The Android side effects are checked through Robolectric shadows. For the contacts test,
 * PhoneContacts is installed as the contacts provider so that its query results are fixed.
 */
package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.R;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRouter;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private SdkSession session;

    @Before
    public void setUp() throws Exception {
        session = SdkSession.launch();
        // a player past the tutorials, whose React view would otherwise be rebuilt anyway
        LanravoModule.disableTutorialsForLogin(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // session stays null when launch in setUp threw, and the check keeps tearDown from adding
        // a second failure.
        if (session != null) {
            session.stop();
        }
    }

    /** A home screen opened after the previous one was closed starts React Native afresh. */
    @Test
    public void aHomeScreenOpenedAfterTheLastOneClosedRebuildsTheReactView() {
        // A fresh copy of session.toHome for each build keeps changes to one intent out of the
        // others.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup();
        // The React root is expected to be the first child of react_container.
        View firstRoot = ((ViewGroup) first.get().findViewById(R.id.react_container)).getChildAt(0);
        assertTrue(firstRoot instanceof ReactRootView);
        // The first screen is taken all the way through destroy before the second one is built.
        first.pause().stop().destroy();

        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup();
        ViewGroup secondContainer = second.get().findViewById(R.id.react_container);
        View secondRoot = secondContainer.getChildAt(0);
        assertTrue(secondRoot instanceof ReactRootView);
        // Different instances show the view was built anew rather than attached again.
        assertNotSame(firstRoot, secondRoot);

        // back from the background, the same home screen keeps its React view
        second.pause().stop().restart().start().resume();
        // The same instance after a restart: going to the background alone must not rebuild the
        // view.
        assertSame(secondRoot, secondContainer.getChildAt(0));
    }

    /**
     * Returns the data of the newest event of that name sent to JS, and fails with the event name
     * when none was sent.
     */
    private static Object lastEvent(ReactBridgeHarness bridge, String name) {
        List<ReactBridgeHarness.Event> events = bridge.events(name);
        assertTrue("no " + name + " event", !events.isEmpty());
        return events.get(events.size() - 1).data;
    }

    /** A push tapped while the app was closed opens home, which goes to the push's tab once JS has mounted home. */
    @Test
    public void pushThatOpenedHomeOpensItsTabOnceHomeIsMounted() {
        PushMessage push = new PushMessage("showLeaderboards");
        push.navigation = "leaderboard";
        push.deepLinkUrl = "lanravo://showLeaderboards";
        // The push is packed with wrapInBundle under the pushMessageBundle extra of the home
        // intent.
        Intent intent = new Intent(session.toHome).putExtra("pushMessageBundle", push.wrapInBundle());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home);
        // No tab switch may happen before JS reports home mounted, so the push has to wait until
        // then.
        assertTrue(bridge.events("switchToTab").isEmpty());

        bridge.call("LanravoModule", "setHomeScreenMounted", true);

        // The leaderboard navigation comes out as the LEAGUES tab name sent to JS.
        assertEquals("LEAGUES", lastEvent(bridge, "switchToTab"));
    }

    /** A push arriving while home is up shows as a banner; tapping it takes the player to the push's tab. */
    @Test
    public void tappedPushBannerOpensItsTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup().get();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home);
        // Unlike the previous test, home is marked mounted before the push arrives.
        bridge.call("LanravoModule", "setHomeScreenMounted", true);
        PushMessage push = new PushMessage("showLeaderboards");
        push.title = "Weekly league";
        push.navigation = "leaderboard";
        push.deepLinkUrl = "lanravo://showLeaderboards";

        // The push posted on PUSH_MESSAGE_BUS must show up on the visible home screen as an
        // InAppNotification.
        PushRouter.PUSH_MESSAGE_BUS.post(push);
        InAppNotification banner = HomeScreens.shown(home, InAppNotification.class);
        View root = banner.getView().findViewById(R.id.skz_notification_root);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, on the banner's root view make one tap; both
        // events pass the same down time.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));

        HomeScreens.until(() -> !bridge.events("switchToTab").isEmpty());
        assertEquals("LEAGUES", lastEvent(bridge, "switchToTab"));
        // The tap must also remove the banner.
        HomeScreens.gone(home, InAppNotification.class);
    }

    /** JS's "watch replay": the match's recording plays, with its winner and loser named above it. */
    @Test
    public void replayFromJsPlaysTheMatchRecording() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup().get();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home);
        // The recording lives on the test server, and the video view must be given exactly this
        // URI.
        String recording = session.server.url() + "/replays/4711.mp4";
        JavaOnlyMap match = JavaOnlyMap.of("id", 4711.0, "name", "Head to Head", "type", "VERSUS",
                "share", JavaOnlyMap.of("replay_url", recording));

        // The two player maps supply the names; ann is passed first and is named first in the "ann
        // vs bob" label.
        bridge.call("LanravoModule", "gotoReplay", match, JavaOnlyMap.of("id", 11.0, "user_id", 1001.0, "name", "ann"),
                JavaOnlyMap.of("id", 12.0, "user_id", 1002.0, "name", "bob"), "VERSUS");

        WatchReplayFragment replay = HomeScreens.shown(home, WatchReplayFragment.class);
        ViewGroup screen = (ViewGroup) replay.getView();
        VideoView video = null;
        TextView players = null;
        // Only the fragment's direct children are searched by type, and the last VideoView and the
        // last TextView found are kept.
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            if (child instanceof VideoView) {
                video = (VideoView) child;
            } else if (child instanceof TextView) {
                players = (TextView) child;
            }
        }
        assertEquals(recording, shadowOf(video).getVideoURIString());
        assertEquals("ann vs bob", players.getText().toString());
    }

    /** The "sync" notification home leaves when the player goes away: its tap brings home back on the Play tab. */
    @Test
    public void syncNotificationTapBringsHomeBackOnThePlayTab() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home.get());
        // Home goes to the background before the notification is sent, as when the player leaves.
        home.pause().stop();
        home.get().sendLocalNotification("Match synced", "Your score is in");

        // Exactly one notification must be posted; its content intent is unwrapped to the intent a
        // tap would fire.
        List<Notification> posted = shadowOf(home.get().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The tap's intent is delivered as a new intent to the same stopped home, which is then
        // brought back to the front and must switch JS to PLAY.
        home.newIntent(tap).restart().start().resume();

        assertEquals("PLAY", lastEvent(bridge, "switchToTab"));
    }

    /** JS's share button: the text and link go to the system's share sheet; a screenshot goes as a shared file. */
    @Test
    public void shareFromJsOpensTheShareSheet() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup().get();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home);

        // The arguments are title, text, link, an empty fourth string and the screenshot flag.
        bridge.call("LanravoModule", "presentShareView", "My score", "Beat me", "https://game.example/m/7", "", false);

        // The share goes out through a chooser that wraps the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and link are joined with a newline into EXTRA_TEXT.
        assertEquals("Beat me\nhttps://game.example/m/7", share.getStringExtra(Intent.EXTRA_TEXT));

        // With the screenshot flag set and no link, the share becomes an image share.
        bridge.call("LanravoModule", "presentShareView", "My score", "Beat me", "", "", true);

        Intent shot = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shot.getType());
        Uri file = shot.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes as a content URI whose authority is the package name followed by
        // ".com.lanravo.fileprovider".
        assertEquals(home.getPackageName() + ".com.lanravo.fileprovider", file.getAuthority());
    }

    /** JS asks for the phone's contacts: each contact with its numbers and addresses, or a permission error. */
    @Test
    public void deviceContactsGoToJsOnlyWithThePermission() {
        // Registering PhoneContacts under the contacts authority makes it answer every
        // ContactsContract query in this test.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(session.toHome)).setup().get();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home);

        ReactBridgeHarness.RecordingCallback refused = new ReactBridgeHarness.RecordingCallback();
        bridge.call("LanravoModule", "getDeviceContacts", refused);
        ReactBridgeHarness.runUntil(refused::invoked);
        // Without READ_CONTACTS, the callback's first argument is the error name
        // SKZContactsNeedPermission.
        assertEquals("SKZContactsNeedPermission", refused.arg(0));

        // Granting the permission on the application shadow lets the second call read the
        // provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ReactBridgeHarness.RecordingCallback contacts = new ReactBridgeHarness.RecordingCallback();
        bridge.call("LanravoModule", "getDeviceContacts", contacts);
        ReactBridgeHarness.runUntil(contacts::invoked);

        // The second callback argument is the list; the provider's rows must come together as one
        // contact with one number and one address.
        ReadableArray list = contacts.args.getArray(1);
        assertEquals(1, list.size());
        ReadableMap ada = list.getMap(0);
        assertEquals("Ada King Lovelace", ada.getString("name"));
        assertEquals("+15550100", ada.getArray("phoneNumbers").getString(0));
        assertEquals("ada@example.com", ada.getArray("emailAddresses").getString(0));
    }

    /** The phone's contacts provider with one contact (raw contact 5 of contact 9). */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each row below has two values, so the caller's projection must name exactly two
            // columns, or MatrixCursor's addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The phone and email rows both point at raw contact 5, the raw-contacts row maps 5 to
            // contact 9, and the contacts row names contact 9; that chain is what ties the number
            // and address to "Ada King Lovelace".
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor.addRow(new Object[]{5L, "+15550100"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                cursor.addRow(new Object[]{5L, "ada@example.com"});
            } else if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                cursor.addRow(new Object[]{5L, 9L});
            } else if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // The contact id is given as a string here, while the ids in the other rows are
                // longs.
                cursor.addRow(new Object[]{"9", "Ada King Lovelace"});
            }
            // Any other URI gets an empty cursor with the requested columns.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type and write methods do nothing: null for type and insert, 0 rows for delete
            // and update.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
