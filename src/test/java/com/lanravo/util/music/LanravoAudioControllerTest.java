/*
 * Checks that the home screen starts looping lobby music at the user's saved volume, and that
 * bridge calls change music and sound-effect volumes, play the win sound and stop the music. setUp
 * makes every media source playable, records each MediaPlayer as it is created, and zeroes
 * LanravoAudioController's static activityCounter so the home screen counts as the first screen.
 * playerOf finds a recorded player by its raw resource id.
 */
package com.lanravo.util.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Lobby music and sound effects on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LanravoAudioControllerTest {
    /**
     * Filled by the create listener in creation order; playerOf returns the first player that
     * matches.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() {
        // every sound the SDK ships can be played
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // a new process: no screen has started the music yet
        ReflectionHelpers.setStaticField(LanravoAudioController.class, "activityCounter", 0);
    }

    @After
    public void tearDown() {
        // The listener is static; clearing it stops later tests from adding players to this list.
        ShadowMediaPlayer.setCreateListener(null);
        bridge.stop();
    }

    private MediaPlayer playerOf(int resId) {
        for (MediaPlayer player : players) {
            // A player may be given either the resource id itself or a URI ending in "/" and the
            // id; both forms match.
            if (shadowOf(player).getSourceResId() == resId
                    || String.valueOf(shadowOf(player).getDataSource()).endsWith("/" + resId)) {
                return player;
            }
        }
        // The message names the resource entry, so a failure shows which sound never got a player.
        throw new AssertionError("no player for " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId));
    }

    @Test
    public void homeScreenPlaysTheLobbyLoopAndJsPlaysTheWinSound() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        // Saved before the home screen is built, so the lobby player starts at 0.5.
        LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).setLanravoMusicVolume(0.5f);
        Robolectric.buildActivity(HomeActivity.class, bridge.toHome).setup();

        MediaPlayer lobby = playerOf(R.raw.music_lobby_loop_skz);
        assertTrue(lobby.isPlaying());
        assertTrue(lobby.isLooping());
        // Zero tolerance works because the volume is passed through exactly.
        assertEquals(0.5f, shadowOf(lobby).getLeftVolume(), 0f);

        bridge.call("LanravoModule", "updateLanravoMusicVolume", 0.25f);
        // The running lobby player is updated in place rather than replaced.
        assertEquals(0.25f, shadowOf(lobby).getLeftVolume(), 0f);

        // The effects volume is set before the sound plays, so the win player starts at 0.75.
        bridge.call("LanravoModule", "updateSFXVolume", 0.75f);
        bridge.call("LanravoModule", "playWinSound");
        MediaPlayer win = playerOf(R.raw.sound_win_skz);
        assertTrue(win.isPlaying());
        assertEquals(0.75f, shadowOf(win).getLeftVolume(), 0f);

        bridge.call("LanravoModule", "stopBackgroundMusic");
        // Stopping the background music affects the lobby loop.
        assertFalse(lobby.isPlaying());
    }
}
