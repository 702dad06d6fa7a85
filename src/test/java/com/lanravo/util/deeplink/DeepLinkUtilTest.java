package com.lanravo.util.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.HomeScreens;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The deep-link router: a lanravo:// link the system hands to DeepLinkDispatcherActivity while
 * the home screen is up is routed to the home screen's React Native side.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkUtilTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.launch();
        // the home screen finishes its set-up (it waits a moment for the preloading)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the home screen's JS reports it is mounted
        bridge.call("LanravoModule", "setHomeScreenMounted", true);
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /** Opens the link as the system does: a VIEW intent for DeepLinkDispatcherActivity. */
    private static void open(Intent link) {
        link.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), DeepLinkDispatcherActivity.class));
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class, link).create();
    }

    private static void open(String uri) {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private Object lastEvent(String name) {
        List<ReactBridgeHarness.Event> events = bridge.events(name);
        assertTrue("no " + name + " event", !events.isEmpty());
        return events.get(events.size() - 1).data;
    }

    @Test
    public void linkOpenedWhileHomeIsUpTakesThePlayerThere() {
        open("lanravo://showStore");

        assertEquals("STORE", lastEvent("switchToTab"));
        assertEquals(1, bridge.events("closeOpenModals").size());
    }

    /**
     * A friend's invitation to a tournament of another game: the SDK opens that game with the
     * invitation, and the SDK inside that game presents it.
     */
    @Test
    public void friendTournamentInvitationIsHandedToTheInvitedGame() {
        String otherGame = "com.example.othergame";
        IntentFilter gameLinks = new IntentFilter(Intent.ACTION_VIEW);
        gameLinks.addCategory(Intent.CATEGORY_DEFAULT);
        gameLinks.addDataScheme("lanravo.gamelinks." + otherGame);
        ComponentName otherGameLinks = new ComponentName(otherGame, otherGame + ".Links");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(otherGameLinks);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(otherGameLinks, gameLinks);

        // (httpMethod, appId, matchId, matchCode, type) as DeepLinkUtil reads the bridge's arguments
        bridge.call("LanravoModule", "handleWrongGameDeepLink", 0, otherGame, "m-77", "code-9",
                DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_INVITE);
        Intent toOtherGame = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("lanravo.gamelinks." + otherGame, toOtherGame.getData().getScheme());

        // the other game's SDK receives the link (here the same SDK plays the other game)
        open(toOtherGame);
        ReadableMap invitation = (ReadableMap) lastEvent("PresentDeeplinkFriendTournament");
        assertEquals(HomeScreens.userId(), invitation.getString("userId"));
        assertEquals("m-77", invitation.getString("matchId"));
        assertEquals("code-9", invitation.getString("matchCode"));
    }

    /** Without the invited game on the phone the invitation goes out as a web link. */
    @Test
    public void invitationToAGameThatIsNotInstalledOpensTheWebInvitation() {
        bridge.call("LanravoModule", "handleWrongGameDeepLink", 7, "com.example.absent", "m-1", "c-2",
                DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN);

        Uri web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("https", web.getScheme());
        assertEquals("/invite/7", web.getPath());
        assertEquals(HomeScreens.userId(), web.getQueryParameter("user_id"));
        assertEquals("m-1", web.getQueryParameter("tournament_id"));
        assertEquals("c-2", web.getQueryParameter("matchCode"));
        assertEquals("join", web.getQueryParameter("type"));
    }

    /** A link that arrives before the home screen is mounted waits until JS asks for it. */
    @Test
    public void linkArrivingBeforeTheHomeScreenIsMountedIsRoutedOnceItIs() {
        bridge.call("LanravoModule", "setHomeScreenMounted", false);
        open("lanravo://showNews");
        assertEquals(0, bridge.events("LaunchLanravoNews").size());

        bridge.call("LanravoModule", "setHomeScreenMounted", true);
        bridge.call("LanravoModule", "processDeepLinkIntent");
        assertEquals(1, bridge.events("LaunchLanravoNews").size());
    }

    /**
     * joinTournament with a template begins joining it; without one (which once made the router
     * call itself until the stack overflowed) it goes to React Native like any unknown link.
     */
    @Test
    public void joinTournamentLinksWithAndWithoutATemplate() {
        open("lanravo://joinTournament/?templateId=42");
        assertEquals("42", ((ReadableMap) lastEvent("BeginTournamentJoinFlow")).getString("templateId"));

        open("lanravo://joinTournament");
        ReadableMap forwarded = (ReadableMap) lastEvent("HandleDeepLinkReactNative");
        assertEquals("joinTournament", forwarded.getString("action"));
        assertEquals("lanravo://joinTournament", forwarded.getString("url"));
    }

    /** Both forms the router accepts for a tournament template highlight that tournament. */
    @Test
    public void tournamentTemplateLinksHighlightTheTournament() {
        open("lanravo://promo?link=tournaments/?templateId=12&text=Big%20Cup");
        ReadableMap highlighted = (ReadableMap) lastEvent("HighlightTournamentFromDeepLink");
        assertEquals(12, highlighted.getInt("id"));
        assertEquals("Big Cup", highlighted.getString("text"));

        open("lanravo://promo?link=tournaments?templateId=13&text=Cup");
        assertEquals(13, ((ReadableMap) lastEvent("HighlightTournamentFromDeepLink")).getInt("id"));
    }

    /** A percent sign that starts no escape stays in the name as written. */
    @Test
    public void tournamentTemplateNameWithABarePercentSign() {
        open("lanravo://promo?link=tournaments/?templateId=14&text=100%");
        ReadableMap highlighted = (ReadableMap) lastEvent("HighlightTournamentFromDeepLink");
        assertEquals(14, highlighted.getInt("id"));
        assertEquals("100%", highlighted.getString("text"));
    }
}
