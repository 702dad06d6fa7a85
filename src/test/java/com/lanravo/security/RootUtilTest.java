/*
 * Checks clone detection end to end. Each test sets the lanravo_production metadata, fakes a
 * process list holding the game and a second app under another uid, and starts the SDK from a host
 * game through the loading activity. It then takes the newest recorded request carrying
 * X-Lanravo-State. The two tests compare bit 1 of that header, the Lanravo-secure header and the
 * debug menu's root line for production and non-production.
 */
package com.lanravo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.lanravo.Lanravo;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.testing.SdkSession;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Root and clone detection: a phone where a cloning app runs is flagged to the server in the
 * X-Lanravo-State header (bit 1) and as not secure (Lanravo-secure: 0, the debug menu's root check
 * "fail"), but only for a game in production.
 */
@RunWith(RobolectricTestRunner.class)
public class RootUtilTest {
    private SdkSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    /** The phone runs a cloning app next to the game; the game starts the SDK. */
    private StandInServer.RecordedRequest lastRequestWithProduction(boolean production) throws Exception {
        // Each test makes its own session here, and tearDown stops it.
        session = SdkSession.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The metadata is set before the SDK starts, so launch reads the value for this test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("lanravo_production", production);
        // The game's process uses this process's own pid and uid.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        game.uid = android.os.Process.myUid();
        // The cloning app gets the next pid and uid, so it appears as a separate app running
        // beside the game.
        ActivityManager.RunningAppProcessInfo cloner = new ActivityManager.RunningAppProcessInfo(
                "com.polestar.super.clone", android.os.Process.myPid() + 1, null);
        cloner.uid = android.os.Process.myUid() + 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(game, cloner));

        ExampleGameActivity host = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // launch starts the loading activity for result; the test builds that activity from the
        // captured intent, as Android would.
        Lanravo.launch(host);
        session.nextActivity(Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get());

        // the state goes with the SDK's API requests made since
        List<StandInServer.RecordedRequest> requests = session.server.requests();
        // Scans from the newest request backwards and returns the first that carries the header.
        // The loop has no lower bound, so at least one request must carry it.
        for (int i = requests.size() - 1; ; i--) {
            if (requests.get(i).header("X-Lanravo-State") != null) {
                return requests.get(i);
            }
        }
    }

    @Test
    public void clonedGameInProductionIsFlagged() throws Exception {
        StandInServer.RecordedRequest request = lastRequestWithProduction(true);
        // "& 1" keeps only bit value 1; a header of "3" gives 1, a header of "2" gives 0.
        assertEquals(1, Integer.parseInt(request.header("X-Lanravo-State")) & 1);
        assertEquals("0", request.header("Lanravo-secure"));
        // A new fragment builds its debug text from the root check's current result.
        String debugText = new DebugMenuFragment().getDebugText();
        assertTrue(debugText, debugText.contains("r: fail"));
    }

    @Test
    public void gameOutsideProductionIsNeverFlagged() throws Exception {
        StandInServer.RecordedRequest request = lastRequestWithProduction(false);
        // Outside production the bit stays clear, even with the same cloning app running.
        assertEquals(0, Integer.parseInt(request.header("X-Lanravo-State")) & 1);
        assertEquals("1", request.header("Lanravo-secure"));
        String debugText = new DebugMenuFragment().getDebugText();
        assertTrue(debugText, debugText.contains("r: pass"));
    }
}
