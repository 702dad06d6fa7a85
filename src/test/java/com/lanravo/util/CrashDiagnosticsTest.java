package com.lanravo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.react.ReactBridgeHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the SDK leaves for a crash's diagnosis: breadcrumbs of React Native's start, handed to JS,
 * and the last known state written when the home screen starts React Native, read at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashDiagnosticsTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        // a new process: the memory guard is not monitoring yet
        ReflectionHelpers.setStaticField(MemoryGuard.class, "sInstance", null);
        bridge = ReactBridgeHarness.launch();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void breadcrumbsOfTheReactStartReachJsOldestFirst() {
        bridge.call("LanravoModule", "addTestBreadcrumb", "store opened");
        List<String> messages = new ArrayList<>();
        ReactBridgeHarness.runUntil(() -> {
            messages.clear();
            for (ReactBridgeHarness.Event event : bridge.events(LanravoConstants.NATIVE_BREADCRUMB)) {
                messages.add(((ReadableMap) event.data).getString("message"));
            }
            return messages.contains("store opened");
        });

        int built = messages.indexOf("Bridge: ReactInstanceManager built");
        assertTrue(built >= 0 && built < messages.indexOf("store opened"));
    }

    @Test
    public void stateLeftAtReactsStartIsReadOnceAtTheNextStart() throws Exception {
        File state = new File(bridge.activity.getFilesDir(), "last_state.txt");
        String written = new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("Checkpoint: RN_INIT_"));

        // the process ends, its memory monitor with it; the game is started again
        MemoryGuard.getInstance(bridge.activity).cleanup();
        bridge.stop();
        bridge = ReactBridgeHarness.signIn();

        assertFalse(state.exists());
    }
}
