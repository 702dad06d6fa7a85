package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The memory guard the home screen sets up before React Native starts: it listens to the
 * system's memory signals and decides how React Native may start.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryGuardTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a new process: no guard yet, no memory release asked of Unity yet
        ReflectionHelpers.setStaticField(MemoryGuard.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UnityUtils.class, "sLastMemoryReleaseRequest", 0L);
        phoneMemory(2048, 256, false);
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    private void phoneMemory(long availMb, long thresholdMb, boolean lowMemory) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096L << 20;
        memory.availMem = availMb << 20;
        memory.threshold = thresholdMb << 20;
        memory.lowMemory = lowMemory;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private static int unityReleaseRequests() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains("MemoryManager.UnloadUnusedAssets")) {
                count++;
            }
        }
        return count;
    }

    /**
     * A Unity game under the SDK: the app going out of sight is no emergency, so Unity is not
     * asked to free memory then; a critically low system is, and Unity is asked.
     */
    @Test
    public void unityIsAskedToFreeMemoryWhenTheSystemRunsCriticallyLowNotWhenHidden() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        MemoryGuard.getInstance(app);

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, unityReleaseRequests());

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, unityReleaseRequests());
    }

    /** When the system reports memory pressure, React Native never starts in parallel. */
    @Test
    public void systemMemoryPressureKeepsReactNativeFromStartingInParallel() {
        MemoryGuard guard = MemoryGuard.getInstance(app);

        phoneMemory(2048, 256, true);
        assertNotEquals(MemoryGuard.InitDecision.PROCEED_PARALLEL, guard.preFlightCheck().decision);

        phoneMemory(400, 256, false);
        assertNotEquals(MemoryGuard.InitDecision.PROCEED_PARALLEL, guard.preFlightCheck().decision);
    }
}
