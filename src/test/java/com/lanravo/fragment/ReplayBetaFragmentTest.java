package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.model.ReplaySettings;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplayBetaFragmentTest extends HomeScreens {
    /** Runs the home screen for this many seconds of its clock. */
    private static void runFor(int seconds) {
        int[] ticks = {0};
        HomeScreens.until(() -> ++ticks[0] > seconds * 10);
    }

    /**
     * Replay beta (from JS, over Help) shows the time a ping of the game server takes; back on
     * Help, its pings stop instead of running on in the closed screen.
     */
    @Test
    public void backOnHelpTheReplayBetaPingsStop() {
        home.gotoDestination("HelpCenterMenu", null, null);
        HomeScreens.shown(home, HelpFragment.class);
        home.gotoDestination("ReplayBeta", null, null);
        ReplayBetaFragment screen = HomeScreens.shown(home, ReplayBetaFragment.class);
        TextView tsPing = screen.getView().findViewById(R.id.text_ts_ping);
        HomeScreens.until(() -> tsPing.getText().toString().matches("\\d+\\.\\d+"));

        home.getSupportFragmentManager().popBackStack();
        HomeScreens.gone(home, ReplayBetaFragment.class);
        runFor(15);
        assertFalse(home.isFinishing());
    }

    /** Sync with the bit rate field cleared saves nothing and leaves the screen open. */
    @Test
    public void syncWithAnEmptyFieldKeepsTheStoredSettings() {
        LanravoPreferences prefs = LanravoPreferences.instance(home);
        prefs.updateReplaySettings(Lanravo.GSON.fromJson("{\"bit_rate\":2000000,\"frame_rate\":30}", ReplaySettings.class));
        home.gotoDestination("ReplayBeta", null, null);
        ReplayBetaFragment screen = HomeScreens.shown(home, ReplayBetaFragment.class);
        ((EditText) screen.getView().findViewById(R.id.edit_bit_rate)).setText("");
        HomeScreens.tap(screen.getView().findViewById(R.id.button_sync_settings));

        assertEquals(2000000, prefs.getReplaySettings().getBitRate());
        assertFalse(home.isFinishing());
    }
}
